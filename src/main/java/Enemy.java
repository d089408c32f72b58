/**
 * Runs one enemy as a per-frame state machine. update reads the player's position through
 * rectangle tests, chooses states, and moves the enemy one 1280-unit step at a time toward
 * targetPos through followPath and moveSteps. setState is the single place where state changes. It
 * also arms wait timers, routes and move targets, then calls updateFacing to choose the animation
 * for the new state. The numbered stats slots hold the per-enemy settings, and stats[0] == 1
 * selects a shorter state table. drawAllCones draws each vision cone from the coneEdges that
 * update stores, and render draws the sprite with a health bar while it is hurt.
 */
public final class Enemy extends Sprite {

    // Direction masks: 1028 up, 2304 down, 4112 left, 8256 right.

    static final int STATE_IDLE                = 0;
    static final int STATE_WATCH                         = 1;
    static final int STATE_CHASE                            = 3;
    static final int STATE_MOVE                           = 6;
    static final int STATE_ATTACK                            = 11;
    /**
     * isExhausted counts 104 as exhausted at any health, and start and respawn both set it.
     */
    static final int STATE_RESPAWN_TIMER   = 104;

    /**
     * stats is assigned after setup, so init starts from a fresh zero-filled array of 39 slots,
     * whatever setup did.
     */
    public static Sprite create(int spriteId, int entityId, int[] data) {
        Enemy e = new Enemy();
        e.setup(spriteId, data);
        e.stats = new int[39];
        init(e, entityId);
        return e;
    }

    /**
     * Reloads the shared defaultPath with 10. States 3 and 5 call this at the start of each of
     * their frames.
     */
    private void resetPath() {
        setPath(defaultPath, 10);
    }

    int state;
    int angle = 0;
    private int energy;
    /**
     * The array is static, so every Enemy passes the same array object to setPath.
     */
    private static int[] defaultPath = { 103, 104, 105, 106 };
    /**
     * A random pause drawn in setState for states 1 and 10. update compares it with GameWorld.time
     * - lastTick.
     */
    private int waitTime;
    /**
     * Route returned by Pathing.findPath when the enemy enters state 11 or 12. update hands it to
     * Pathing.moveAlong once that attack animation finishes.
     */
    private int[] pathData;
    /**
     * Holds two (dx, dy) pairs measured from the cone origin: slots 0–1 for the left edge and 2–3
     * for the right. setConeEdge writes them and drawAllCones reads them.
     */
    private int[] coneEdges = new int[4];

    /**
     * In hurt state 100 the shared GameWorld.hurtFrame replaces the parent's frame and is played
     * on anim when one exists. update calls this before refresh on every frame that reaches it.
     */
    final int currentFrame() {
        int frame;
        if (100 == state) {
            frame = GameWorld.hurtFrame;
            if (anim != null) {
                anim.play(frame);
            }
        } else {
            frame = super.currentFrame();
        }
        return frame;
    }

    /**
     * Builds a square of half-side stats[17] centred on this enemy's x, y and tests the player's
     * centre against it; a hitTest result of -1 counts as inside. With stats[17] = 100 the square
     * spans x-100 to x+100 and is 200 wide.
     */
    private boolean isPlayerInReach() {
        if (GameWorld.hitTest(GameWorld.player.getCenterX(GameWorld.player), GameWorld.player.getCenterY(GameWorld.player),
            x - stats[17], y - stats[17], 2 * stats[17], 2 * stats[17]) == -1) {
            return true;
        }
        return false;
    }

    /**
     * Tests this enemy's own position, not the player's, against a square of half-side stats[16]
     * around the home point (stats[12], stats[13]). It returns -1 when stats[16] is 0, 1 when
     * inside and 0 when outside. Most callers compare with 1, so -1 and 0 lead to the same branch
     * there.
     */
    private int checkTargetRange() {
        if (stats[16] == 0) {
            return -1;
        }
        if (GameWorld.hitTest(x, y, stats[12] - stats[16], stats[13] - stats[16], stats[16] << 1, stats[16] << 1) == -1) {
            return 1;
        }
        return 0;
    }

    // Picks a cardinal direction toward the player, or -1 when no turn should be made.
    private int chooseDirection() {
        // Only path entries whose first value is neither 1 nor 2 get a direction; entries 1 and 2
        // always give -1.
        if (pathTable[pathIndex][0] != 1 && pathTable[pathIndex][0] != 2) {
            int savedDirection = direction;
            // heading is the angle from the point returned by stepOffset for the current direction
            // to the player's centre. The probes below reuse this pattern after they overwrite
            // direction.
            int heading = Pathing.angleBetween(Pathing.stepOffset(this, pathTable[pathIndex][0], direction)[0], Pathing.stepOffset(this, pathTable[pathIndex][0], direction)[1],
                GameWorld.player.getCenterX(GameWorld.player), GameWorld.player.getCenterY(GameWorld.player));
            int dx = x - GameWorld.player.x;
            int dy = y - GameWorld.player.y;
            // With the player within 2560 on both axes, the method gives -1 before any probing.
            if (Math.abs(dx) <= 2560 && Math.abs(dy) <= 2560) {
                return -1;
            }
            // Each branch first returns -1 when the player already lies in the window of the
            // current facing. It then sets direction to the two perpendicular masks in turn and
            // returns -1 when the player lies in either window. The windows are up 330–30, right
            // 60–120, down 150–210 and left 240–300.
            if ((direction & 1028) != 0) {
                if (heading > 330 || heading < 30) {
                    return -1;
                }
                direction = 4112;
                int sideHeading;
                if ((sideHeading = Pathing.angleBetween(Pathing.stepOffset(this, pathTable[pathIndex][0], direction)[0], Pathing.stepOffset(this, pathTable[pathIndex][0], direction)[1],
                    GameWorld.player.getCenterX(GameWorld.player), GameWorld.player.getCenterY(GameWorld.player))) > 240 && sideHeading < 300) {
                    return -1;
                }
                direction = 8256;
                int otherHeading;
                if ((otherHeading = Pathing.angleBetween(Pathing.stepOffset(this, pathTable[pathIndex][0], direction)[0], Pathing.stepOffset(this, pathTable[pathIndex][0], direction)[1],
                    GameWorld.player.getCenterX(GameWorld.player), GameWorld.player.getCenterY(GameWorld.player))) > 60 && otherHeading < 120) {
                    return -1;
                }
            } else if ((direction & 2304) != 0) {
                if (heading > 150 && heading < 210) {
                    return -1;
                }
                direction = 4112;
                int sideHeading;
                if ((sideHeading = Pathing.angleBetween(Pathing.stepOffset(this, pathTable[pathIndex][0], direction)[0], Pathing.stepOffset(this, pathTable[pathIndex][0], direction)[1],
                    GameWorld.player.getCenterX(GameWorld.player), GameWorld.player.getCenterY(GameWorld.player))) > 240 && sideHeading < 300) {
                    return -1;
                }
                direction = 8256;
                int otherHeading;
                if ((otherHeading = Pathing.angleBetween(Pathing.stepOffset(this, pathTable[pathIndex][0], direction)[0], Pathing.stepOffset(this, pathTable[pathIndex][0], direction)[1],
                    GameWorld.player.getCenterX(GameWorld.player), GameWorld.player.getCenterY(GameWorld.player))) > 60 && otherHeading < 120) {
                    return -1;
                }
            } else if ((direction & 4112) != 0) {
                if (heading > 240 && heading < 300) {
                    return -1;
                }
                direction = 1028;
                int sideHeading;
                if ((sideHeading = Pathing.angleBetween(Pathing.stepOffset(this, pathTable[pathIndex][0], direction)[0], Pathing.stepOffset(this, pathTable[pathIndex][0], direction)[1],
                    GameWorld.player.getCenterX(GameWorld.player), GameWorld.player.getCenterY(GameWorld.player))) > 330 || sideHeading < 30) {
                    return -1;
                }
                direction = 2304;
                int otherHeading;
                if ((otherHeading = Pathing.angleBetween(Pathing.stepOffset(this, pathTable[pathIndex][0], direction)[0], Pathing.stepOffset(this, pathTable[pathIndex][0], direction)[1],
                    GameWorld.player.getCenterX(GameWorld.player), GameWorld.player.getCenterY(GameWorld.player))) > 150 && otherHeading < 210) {
                    return -1;
                }
            } else if ((direction & 8256) != 0) {
                if (heading > 60 && heading < 120) {
                    return -1;
                }
                direction = 1028;
                int sideHeading;
                if ((sideHeading = Pathing.angleBetween(Pathing.stepOffset(this, pathTable[pathIndex][0], direction)[0], Pathing.stepOffset(this, pathTable[pathIndex][0], direction)[1],
                    GameWorld.player.getCenterX(GameWorld.player), GameWorld.player.getCenterY(GameWorld.player))) > 330 || sideHeading < 30) {
                    return -1;
                }
                direction = 2304;
                int otherHeading;
                if ((otherHeading = Pathing.angleBetween(Pathing.stepOffset(this, pathTable[pathIndex][0], direction)[0], Pathing.stepOffset(this, pathTable[pathIndex][0], direction)[1],
                    GameWorld.player.getCenterX(GameWorld.player), GameWorld.player.getCenterY(GameWorld.player))) > 150 && otherHeading < 210) {
                    return -1;
                }
            }
            // savedDirection is restored only on this fall-through path, so a return inside the
            // probes above exits with direction still set to the mask last probed.
            direction = savedDirection;
            int current;
            // Maps the final angle to a mask. For example, 100 lies in 90–135 and gives 2304, and
            // 60 gives 1028. The exact values 0, 180 and 270 match no range and reach the final
            // return of 1028.
            if ((current = Pathing.angleBetween(Pathing.stepOffset(this, pathTable[pathIndex][0], direction)[0], Pathing.stepOffset(this, pathTable[pathIndex][0], direction)[1],
                GameWorld.player.getCenterX(GameWorld.player), GameWorld.player.getCenterY(GameWorld.player))) >= 90 && current < 135 || current >= 225 && current < 270) {
                return 2304;
            }
            if (current >= 45 && current < 90 || current > 270 && current <= 315) {
                return 1028;
            }
            if (current > 0 && current < 45 || current >= 135 && current < 180) {
                return 8256;
            }
            if (current >= 315 && current < 360 || current > 180 && current <= 225) {
                return 4112;
            }
            return 1028;
        }
        return -1;
    }

    // Returns 0 while the way ahead is walkable. Where it is blocked, turns toward the target on the
    // other axis and looks again: 1 when the new way is free, 2 when both are blocked.
    private int moveSteps(int step) {
        // Called with 0, the loop probes at most twice. The first probe uses the current
        // direction; if that is blocked, direction turns to the perpendicular axis toward
        // targetPos and the second probe uses it. When the position already equals the target on
        // that axis, direction stays as it was and the same square is probed again.
        for (; step < 2; ++step) {
            int nextX = x;
            int nextY = y;
            // A direction that is not exactly one of the four masks leaves nextX and nextY at the
            // current position.
            switch (direction) {
                case 1028: {
                    nextY -= 1280;
                    break;
                }
                case 2304: {
                    nextY += 1280;
                    break;
                }
                case 4112: {
                    nextX -= 1280;
                    break;
                }
                case 8256: {
                    nextX += 1280;
                    break;
                }
                default: {
                    break;
                }
            }
            // The probe is one 1280-unit step ahead. Facing 1028 at y = 5000, it checks y = 3720.
            if (GameWorld.isWalkable(GameWorld.fixedToInt(nextX), GameWorld.fixedToInt(nextY))) {
                return step;
            }
            if (direction == 1028 || direction == 2304) {
                if (x < targetPos[0]) {
                    direction = 8256;
                    continue;
                }
                if (x <= targetPos[0]) continue;
                direction = 4112;
                continue;
            }
            if (direction != 4112 && direction != 8256) continue;
            if (y < targetPos[1]) {
                direction = 2304;
                continue;
            }
            if (y <= targetPos[1]) continue;
            direction = 1028;
        }
        return step;
    }

    final void update() {
        // The body runs only while started is false and sets it at once, so later calls do nothing
        // until started is cleared again.
        if (started) {
            return;
        }
        started = true;
        if (isRemoved()) {
            return;
        }
        // The frame and refresh run before the frozen and awake checks, so a frozen enemy still
        // has them updated.
        currentFrame();
        refresh();
        if (isFrozen()) {
            return;
        }
        if (!isAwake()) {
            return;
        }
        Pathing player = GameWorld.player;
        // The vision cone is used only when bit 32 of stats[25] is set, and its edges are updated
        // only while the enemy is on screen.
        if ((stats[25] & 32) != 0) {
            if (isOnScreen()) {
                // Converts the 0–255 angle to degrees, for example 64 → 90. stats[32] is the
                // half-width in degrees, so with 30 the edges lie at 60° and 120°. Each edge is
                // then scaled into an index for the GameWorld sin and cos tables.
                int facing = angle * 360 >> 8;
                int leftAngle = facing - stats[32];
                int leftIndex = leftAngle * GameWorld.angleScale / 360;
                int rightAngle = facing + stats[32];
                int rightIndex = rightAngle * GameWorld.angleScale / 360;
                int leftSin = GameWorld.sin(leftIndex);
                int leftCos = GameWorld.cos(leftIndex);
                int rightSin = GameWorld.sin(rightIndex);
                int rightCos = GameWorld.cos(rightIndex);
                int originX = getX();
                int originY = getY();
                // Each tip lies stats[33]·16 along its edge. The y value subtracts the cosine, so
                // angle 0 points toward smaller y.
                int leftX = originX + GameWorld.fixedToInt((stats[33] << 4) * leftSin);
                int leftY = originY - GameWorld.fixedToInt((stats[33] << 4) * leftCos);
                int rightX = originX + GameWorld.fixedToInt((stats[33] << 4) * rightSin);
                int rightY = originY - GameWorld.fixedToInt((stats[33] << 4) * rightCos);
                int tileMask = 1;
                // Edges are recomputed only when the origin or one cone tip lies inside the
                // bounds. Otherwise the previous coneEdges remain.
                if (isInsideBounds(originX, originY) || isInsideBounds(leftX, leftY) || isInsideBounds(rightX, rightY)) {
                    // Against a blocked player of type 10, the mask gains bit 32 (1 becomes 33),
                    // so more tiles can stop the edge lines.
                    if (player.type == 10 && player.isBlocked()) {
                        tileMask = 33;
                    }
                    setConeEdge(0, originX, originY, leftX, leftY, tileMask);
                    setConeEdge(1, originX, originY, rightX, rightY, tileMask);
                }
            }
        }
        // Repeats the awake check after the cone work, this time calling endTurn before returning.
        if (!isAwake()) {
            endTurn();
            return;
        }
        // Shorter table: no movement states, no stats[35] timer and no endTurn. Every 20th frame
        // it adds health, capped at stats[31], and it always ends in Pathing.updateEnemy.
        if (stats[0] == 1) {
            if (!GameWorld.worldStarted) {
                GameWorld.worldStarted = true;
            }
            switch (state) {
                case STATE_IDLE: {
                    setState(10);
                    break;
                }
                case STATE_WATCH:
                case 10: {
                    if (isPlayerInReach()) {
                        setState(STATE_ATTACK);
                    }
                    break;
                }
                case STATE_ATTACK: {
                    // Once the wait has run out, Pathing.retarget runs on every frame that stays
                    // in 11. The enemy drops back to 1 when the player leaves reach.
                    if (GameWorld.time - lastTick > waitTime) {
                        Pathing.retarget(this, false);
                    }
                    if (isPlayerInReach()) break;
                    setState(STATE_WATCH);
                    break;
                }
                case 100: {
                    // As in the full table, a hit that leaves no energy moves on to 666.
                    if (isExhausted()) {
                        setState(666);
                        break;
                    }
                    if (GameWorld.time - lastTick > waitTime) {
                        Pathing.retarget(this, false);
                        break;
                    }
                    setState(STATE_WATCH);
                    break;
                }
                case STATE_RESPAWN_TIMER: {
                    // respawn sets state 104 again, so this case repeats respawn and the dialog on
                    // each later update until the state is changed elsewhere.
                    respawn();
                    GameWorld.showDialog(GameWorld.findSprite(stats[20]));
                    break;
                }
                case 666: {
                    setState(STATE_RESPAWN_TIMER);
                    break;
                }
            }
            // With regen(1) every 20th frame, reaching full health takes about 20 × (stats[31] −
            // health) frames.
            if (GameWorld.frameCount % 20 == 0) {
                regen(1);
                if (health > stats[31]) {
                    health = stats[31];
                }
            }
            Pathing.updateEnemy(this);
            return;
        }
        switch (state) {
            case STATE_IDLE: {
                // State 0 reacts only while the player's centre lies in the rectangle at offset
                // (stats[3], stats[4]) with size stats[5] by stats[6]. A player in reach goes to
                // 10 when no turn is needed, or to chase when stats[16] > 0. Otherwise state 5 is
                // chosen when the enemy is inside its home range.
                if (GameWorld.hitTest(GameWorld.player.getCenterX(GameWorld.player), GameWorld.player.getCenterY(GameWorld.player),
                    x + stats[3], y + stats[4], stats[5], stats[6]) == -1) {
                    if (isPlayerInReach()) {
                        int newDirection = chooseDirection();
                        if (newDirection == -1) {
                            setState(10);
                        } else if (stats[16] > 0) {
                            direction = newDirection;
                            setState(STATE_CHASE);
                        }
                    } else if (checkTargetRange() == 1) {
                        setState(5);
                    }
                }
                break;
            }
            case STATE_WATCH: {
                // The sight area is the half of a square with side 2·stats[15] that lies on the
                // facing side. With stats[15] = 1000 and facing up, it spans x-1000 to x+1000 and
                // y-1000 to y. A direction that matches no case leaves a 0 by 0 area.
                int areaX = 0;
                int areaY = 0;
                int areaWidth = 0;
                int areaHeight = 0;
                switch (direction) {
                    case 1028: {
                        areaX = x - stats[15];
                        areaY = y - stats[15];
                        areaWidth = 2 * stats[15];
                        areaHeight = stats[15];
                        break;
                    }
                    case 2304: {
                        areaX = x - stats[15];
                        areaY = y;
                        areaWidth = 2 * stats[15];
                        areaHeight = stats[15];
                        break;
                    }
                    case 4112: {
                        areaX = x - stats[15];
                        areaY = y - stats[15];
                        areaWidth = stats[15];
                        areaHeight = 2 * stats[15];
                        break;
                    }
                    case 8256: {
                        areaX = x;
                        areaY = y - stats[15];
                        areaWidth = stats[15];
                        areaHeight = 2 * stats[15];
                        break;
                    }
                }
                int inSight;
                if (GameWorld.hitTest(GameWorld.player.getCenterX(GameWorld.player), GameWorld.player.getCenterY(GameWorld.player),
                    areaX, areaY, areaWidth, areaHeight) == -1) {
                    inSight = 1;
                } else {
                    // Outside the sight area, only a home-range result of 1 counts as seeing; -1
                    // and 0 both fall to the return-home test.
                    inSight = checkTargetRange();
                }
                if (inSight == 1) {
                    if (isPlayerInReach()) {
                        int newDirection = chooseDirection();
                        if (newDirection == -1) {
                            setState(10);
                        } else if (stats[16] > 0) {
                            direction = newDirection;
                            setState(STATE_CHASE);
                        }
                    } else if (checkTargetRange() == 1) {
                        setState(5);
                    } else if (Math.abs(x - stats[12]) > GameWorld.intToFixed(2) || Math.abs(y - stats[13]) > GameWorld.intToFixed(2)) {
                        setState(STATE_MOVE);
                    }
                } else if (Math.abs(x - stats[12]) > GameWorld.intToFixed(2) || Math.abs(y - stats[13]) > GameWorld.intToFixed(2)) {
                    setState(STATE_MOVE);
                }
                break;
            }
            case STATE_CHASE: {
                // The enemy keeps chasing while it stays inside its home range; leaving the range
                // sends it home. chooseDirection giving -1 moves it to 10; any other result leaves
                // the current direction and state as they are.
                resetPath();
                followPath(false);
                if (checkTargetRange() == 1) {
                    if (isPlayerInReach()) {
                        int newDirection = chooseDirection();
                        if (newDirection == -1) {
                            setState(10);
                        }
                    }
                } else {
                    setState(STATE_MOVE);
                }
                break;
            }
            case 5: {
                resetPath();
                if (checkTargetRange() == 1) {
                    // The target depends on the offset. When both offsets are at least 1280, the
                    // target is the player's own position. Otherwise the enemy lines up on the
                    // player's row or column, 12800 from the player on its own side. For example,
                    // dx = 3000 and dy = 500 give targetPos (player.x + 12800, y).
                    int dx = x - player.x;
                    int dy = y - player.y;
                    if (Math.abs(dx) >= 1280 && Math.abs(dy) >= 1280) {
                        targetPos[0] = player.x;
                        targetPos[1] = player.y;
                    } else if (Math.abs(dx) < Math.abs(dy)) {
                        targetPos[0] = x;
                        targetPos[1] = dy < 0 ? player.y - 12800 : player.y + 12800;
                    } else {
                        targetPos[1] = y;
                        targetPos[0] = dx < 0 ? player.x - 12800 : player.x + 12800;
                    }
                    followPath(false);
                    if (isPlayerInReach()) {
                        int newDirection = chooseDirection();
                        if (newDirection == -1) {
                            setState(10);
                        } else if (stats[16] > 0) {
                            direction = newDirection;
                            setState(STATE_CHASE);
                        }
                    }
                } else {
                    setState(STATE_MOVE);
                }
                break;
            }
            case STATE_MOVE: {
                followPath(false);
                // Arrival uses >= here, while WATCH starts a return with >. On arrival the enemy
                // snaps to home, takes the home direction stats[14] and returns early, which skips
                // stats[35], endTurn and Pathing.updateEnemy for this frame.
                if (Math.abs(x - stats[12]) >= GameWorld.intToFixed(2) || Math.abs(y - stats[13]) >= GameWorld.intToFixed(2)) break;
                x = stats[12];
                y = stats[13];
                direction = stats[14];
                setState(STATE_WATCH);
                return;
            }
            case 10: {
                // After the random wait, the enemy attacks when no turn is needed and otherwise
                // goes back to watching.
                if (GameWorld.time - lastTick > waitTime) {
                    if (chooseDirection() == -1) {
                        setState(STATE_ATTACK);
                        break;
                    }
                    setState(STATE_WATCH);
                }
                break;
            }
            case STATE_ATTACK:
            case 12: {
                // Nothing happens until the attack animation ends; the route from setState is then
                // handed on. A stats[16] of -1 or less leads to 10 instead of 1.
                if (!anim.isFinished()) break;
                Pathing.moveAlong(pathData, false);
                if (stats[16] > -1) {
                    setState(STATE_WATCH);
                    break;
                }
                setState(10);
                break;
            }
            case 21: {
                int frame = anim.getFrame();
                if (frame >= 1 && frame <= 4) {
                    // On frames 1–4 the enemy moves halfway toward a point 20 pixels beside the
                    // player, limited to 8 per axis. For example, getX 100 with anchorX 140 gives
                    // 120 - 100 = 20, which becomes 8. The side depends on where the player stands
                    // relative to the middle of the player's weapon.
                    int anchorX = player.getX() > player.weapon.getX() + GameWorld.fixedToInt(player.params[2]) / 2 ? player.getX() - 20 : player.getX() + 20;
                    int stepX = (getX() + anchorX >> 1) - getX();
                    int stepY = (getY() + player.getY() >> 1) - getY();
                    if (Math.abs(stepX) >= 8) {
                        stepX = stepX * 8 / Math.abs(stepX);
                    }
                    if (Math.abs(stepY) >= 8) {
                        stepY = stepY * 8 / Math.abs(stepY);
                    }
                    // The pull is skipped while aiming is active and the player's target is this
                    // enemy.
                    if (!GameWorld.isAiming() || GameWorld.player.target != this) {
                        setX(getX() + stepX);
                        setY(getY() + stepY);
                    }
                }
                // Frame 2 copies the player's angle, frame 1 copies the player's weapon once when
                // this enemy has none, and frame 4 copies four params.
                if (frame == 2) {
                    setAngle(player.getAngle());
                } else if (frame == 1 && weapon == null) {
                    if (player.weapon != null && player.params != null) {
                        setWeapon(player.weapon.type, GameWorld.fixedToInt(player.params[0]), GameWorld.fixedToInt(player.params[1]), GameWorld.fixedToInt(player.params[2]), GameWorld.fixedToInt(player.params[3]));
                    }
                } else if (frame == 4) {
                    System.arraycopy(player.params, 0, params, 0, 4);
                }
                if (anim.isFinished()) {
                    setState(10);
                }
                break;
            }
            case 98: {
                // State 98 has no case in updateFacing, so it uses the plain facing frame until
                // its animation finishes and the enemy goes to 5.
                if (!anim.isFinished()) break;
                setState(5);
                break;
            }
            case 100: {
                // A hurt enemy with health left goes to attack or watch by the same
                // chooseDirection test as state 10; an exhausted one goes to 666.
                if (!isExhausted()) {
                    if (chooseDirection() == -1) {
                        setState(STATE_ATTACK);
                    } else {
                        setState(STATE_WATCH);
                    }
                    break;
                }
                setState(666);
                break;
            }
            case STATE_RESPAWN_TIMER: {
                // After the animation ends, this releases the sprite named by stats[20] and counts
                // one in counters[3]. respawn then sets state 104 again.
                if (!anim.isFinished()) break;
                Sprite.release(stats[20]);
                respawn();
                GameWorld.counters[3]++;
                break;
            }
            case 666: {
                if (!anim.isFinished()) break;
                setState(STATE_RESPAWN_TIMER);
                break;
            }
        }
        // The timer stops growing once it reaches 7000, so it can end up to one deltaTime above
        // 7000.
        if (stats[35] < 7000) {
            stats[35] += GameWorld.deltaTime;
        }
        endTurn();
        Pathing.updateEnemy(this);
    }

    /**
     * Returns false without change when already exhausted. For example, health 5 with amount 7
     * goes to -2, is clamped to 0 and enters 666. With amount 5, health reaches exactly 0 and
     * enters 100, and state 100 in update then moves on to 666.
     */
    final boolean spend(int amount) {
        if (isExhausted() || health < 0) {
            return false;
        }
        health -= amount;
        if (health < 0) {
            health = 0;
            setState(666);
        } else {
            setState(100);
        }
        return true;
    }

    /**
     * Both ranges include their ends: 0 to 61440 on x and 0 to 81920 on y.
     */
    private static boolean isInsideBounds(int px, int py) {
        if (px < 0 || py < 0 || px > 61440 || py > 81920) {
            return false;
        }
        return true;
    }

    // Walks the line from (fromX, fromY) to (toX, toY) and stores the offset of the first blocking tile.
    private void setConeEdge(int index, int fromX, int fromY, int toX, int toY, int tileMask) {
        int startX = GameWorld.intToFixed(fromX);
        int startY = GameWorld.intToFixed(fromY);
        int endX = GameWorld.intToFixed(toX);
        int endY = GameWorld.intToFixed(toY);

        int spanX = endX - startX;
        int spanY = endY - startY;

        // A tile is 16 units, and the line is sampled at twice the larger tile count plus two
        // points. Spans of 100 and 40 give 6 and 2 tiles, so 14 steps. The steps are taken in
        // fixed-point, so short spans still move by fractions.
        int tilesX = GameWorld.fixedToInt(spanX);
        tilesX = Math.abs(tilesX) >> 4;
        int tilesY = GameWorld.fixedToInt(spanY);
        tilesY = Math.abs(tilesY) >> 4;

        int maxTiles = Math.max(tilesX, tilesY);
        int steps = (maxTiles << 1) + 2;

        int pointX = startX;
        int pointY = startY;

        int stepX = spanX / steps;
        int stepY = spanY / steps;

        for (int i = 0; i < steps; ++i) {
            pointX += stepX;
            pointY += stepY;

            int tileX = GameWorld.fixedToInt(pointX) >> 4;
            int tileY = GameWorld.fixedToInt(pointY) >> 4;

            // The first sampled tile that matches tileMask ends the walk, and its offset from the
            // origin becomes the stored edge.
            if (GameWorld.checkTile(tileX, tileY, tileMask)) {
                coneEdges[index << 1] = GameWorld.fixedToInt(pointX) - fromX;
                coneEdges[(index << 1) + 1] = GameWorld.fixedToInt(pointY) - fromY;

                // When the hit lies at a larger y than the origin, the edge is extended by 50 in y
                // and by 50·stepX/stepY in x, so its slope stays the same. Equal steps add 50 to
                // both.
                if (coneEdges[(index << 1) + 1] > 0) {
                    int shift = GameWorld.intToFixed(50);
                    shift = shift * stepX / stepY;
                    shift = GameWorld.fixedToInt(shift);
                    coneEdges[index << 1] += shift;
                    coneEdges[(index << 1) + 1] += 50;
                }
                // Each component is clamped to the full edge length, so the extension never passes
                // the cone tip.
                if (Math.abs(coneEdges[index << 1]) > Math.abs(toX - fromX)) {
                    coneEdges[index << 1] = toX - fromX;
                }
                if (Math.abs(coneEdges[(index << 1) + 1]) > Math.abs(toY - fromY)) {
                    coneEdges[(index << 1) + 1] = toY - fromY;
                }
                return;
            }
        }
        // When no tile blocks the line, the edge runs to the full tip.
        coneEdges[index << 1] = toX - fromX;
        coneEdges[(index << 1) + 1] = toY - fromY;
        return;
    }

    final int directionFromIndex(int frame) {
        // Inverts getDirectionBonus for base 0, measured from the stats[8] frame offset: 0 up, 1
        // right, 2 down, 3 left. Any other value gives down.
        switch (frame - stats[8]) {
            case 0: {
                return 1028;
            }
            case 1: {
                return 8256;
            }
            case 2: {
                return 2304;
            }
            case 3: {
                return 4112;
            }
        }
        return 2304;
    }

    public final void resetEnergy() {
        // stats[31] serves as full health, and it is also the cap in regen and the divisor for the
        // health bar.
        health = stats[31];
        energy = stats[31];
    }

    public final void start() {
        // A removed enemy starts with 0 health in the respawn state. Otherwise it goes to idle,
        // then to chase when bit 1 of stats[25] is set and stats[7] > 0. Zero health overrides
        // both with 104.
        if (isRemoved()) {
            health = 0;
            setState(STATE_RESPAWN_TIMER);
            return;
        }
        setState(STATE_IDLE);
        if ((stats[25] & 1) != 0 && stats[7] > 0) {
            setState(STATE_CHASE);
        }
        if (isExhausted()) {
            setState(STATE_RESPAWN_TIMER);
        }
        updateFacing();
        if (needsSnap()) {
            snap();
        }
    }

    final boolean isDead() {
        if (state == 666) {
            return true;
        }
        return false;
    }

    final boolean isExhausted() {
        if (health <= 0 || state == STATE_RESPAWN_TIMER) {
            return true;
        }
        return false;
    }

    private boolean isHurt() {
        if (state == 100) {
            return true;
        }
        return false;
    }

    final boolean isOffMap() {
        int currentX = getX();
        int currentY = getY();
        // The test uses getX and getY, not the raw x and y fields.
        if (!GameWorld.isWalkable(currentX, currentY)) {
            return true;
        }
        return false;
    }

    private int getDirectionBonus(int base) {
        // The masks are tested in the order left, right, up, down, so a combined value such as
        // left|down counts as left. Facing right with base 4 gives 5.
        int bonus = 0;
        if ((super.direction & 4112) != 0) {
            bonus = 3;
        } else if ((super.direction & 8256) != 0) {
            bonus = 1;
        } else if ((super.direction & 1028) != 0) {
            bonus = 0;
        } else if ((super.direction & 2304) != 0) {
            bonus = 2;
        }
        return bonus + base;
    }

    final void setMoveDirection(int newDirection) {
        direction = newDirection;
    }

    final void updateDirection() {
        // Any non-zero stats[22] or stats[23] first clears direction. An x component beyond ±128
        // wins over y, so (200, -300) gives right; components inside ±128 leave direction at 0.
        if (stats[22] != 0 || stats[23] != 0) {
            direction = 0;
            if (stats[22] > 128) {
                direction |= 8256;
            } else if (stats[22] < -128) {
                direction |= 4112;
            } else if (stats[23] > 128) {
                direction |= 2304;
            } else if (stats[23] < -128) {
                direction |= 1028;
            }
        }
        // With no motion, angle takes the fixed GameWorld value for the facing; otherwise it comes
        // from the motion vector.
        if (stats[22] == 0 && stats[23] == 0) {
            if ((direction & 4112) != 0) {
                angle = GameWorld.angleLeft;
                return;
            }
            if ((direction & 8256) != 0) {
                angle = GameWorld.angleRight;
                return;
            }
            if ((direction & 1028) != 0) {
                angle = GameWorld.angleUp;
                return;
            }
            if ((direction & 2304) != 0) {
                angle = GameWorld.angleDown;
            }
            return;
        }
        angle = GameWorld.vectorDirection(0, 0, stats[22], stats[23], false);
    }

    private int updateFacing() {
        int current = direction;
        // facingIndex is used only when the state has no case below; every listed state replaces
        // it with getDirectionBonus.
        int facingIndex = 0;
        if ((current & 4112) != 0) {
            facingIndex = 1;
        } else if ((current & 8256) != 0) {
            facingIndex = 3;
        } else if ((current & 1028) != 0) {
            facingIndex = 0;
        } else if ((current & 2304) != 0) {
            facingIndex = 2;
        }
        int frame = facingIndex;
        // The stats[0] == 1 mode keeps its current animation and gets -1.
        if (stats[0] == 1) {
            return -1;
        }
        int loop = -1;
        // Each state has a block of four frames: 0, 1 and 10 use 0–3; 3, 5 and 6 use 4–7; 11 uses
        // 12, 12 uses 16, 100 uses 20, 666 uses 24, 104 uses 28 and 21 uses 32. loop is 1 for 11,
        // 12, 21, 100, 104 and 666. For example, hurt facing left is 20 + 3 = 23, plus stats[8].
        switch (state) {
            case STATE_IDLE:
            case STATE_WATCH:
            case 10: {
                frame = getDirectionBonus(0);
                break;
            }
            case STATE_CHASE: {
                frame = getDirectionBonus(4);
                break;
            }
            case 5:
            case STATE_MOVE: {
                frame = getDirectionBonus(4);
                break;
            }
            case 666: {
                loop = 1;
                frame = getDirectionBonus(24);
                break;
            }
            case STATE_RESPAWN_TIMER: {
                loop = 1;
                frame = getDirectionBonus(28);
                break;
            }
            case 21: {
                loop = 1;
                frame = getDirectionBonus(32);
                break;
            }
            case 100: {
                loop = 1;
                frame = getDirectionBonus(20);
                break;
            }
            case 12: {
                loop = 1;
                frame = getDirectionBonus(16);
                break;
            }
            case STATE_ATTACK: {
                loop = 1;
                frame = getDirectionBonus(12);
            }
        }
        setAnimation(frame + stats[8], loop);
        return 0;
    }

    /**
     * Picks the axis with the larger offset, and ties go horizontal. A target at the same point
     * gives 0.
     */
    private int directionTowards(int targetX, int targetY) {
        int result = 0;
        int dx = targetX - x;
        int dy = targetY - y;
        if (Math.abs(dy) > Math.abs(dx)) {
            if (dy < 0) {
                result = 1028;
            } else if (dy > 0) {
                result = 2304;
            }
        } else if (dx < 0) {
            result = 4112;
        } else if (dx > 0) {
            result = 8256;
        }
        return result;
    }

    private void setState(int newState) {
        // A request to attack is dropped unless Sprite.canSee accepts the player. Path entry 1
        // turns it into state 12.
        if (newState == STATE_ATTACK) {
            if (!Sprite.canSee(GameWorld.player)) {
                return;
            }
            switch (pathTable[super.pathIndex][0]) {
                case 1: {
                    newState = 12;
                }
            }
        }
        switch (newState) {
            case STATE_WATCH:
            case 10: {
                lastTick = GameWorld.time;
                waitTime = GameWorld.randomInRange(stats[18], stats[19]);
                break;
            }
            case STATE_CHASE: {
                int playerX = GameWorld.player.x;
                int playerY = GameWorld.player.y;
                // This calls super.moveTo, not the override, because the override itself calls
                // setState(STATE_CHASE).
                super.moveTo(GameWorld.fixedToInt(playerX), GameWorld.fixedToInt(playerY), 1280, 0);
                break;
            }
            case 5: {
                int playerX = GameWorld.player.x;
                int playerY = GameWorld.player.y;
                // Keeps Pathing.lastDir in stats[36] before the direction is reset toward the
                // player.
                stats[36] = Pathing.lastDir;
                direction = directionTowards(playerX, playerY);
                super.moveTo(GameWorld.fixedToInt(playerX), GameWorld.fixedToInt(playerY), 1280, 0);
                break;
            }
            case STATE_MOVE: {
                direction = directionTowards(stats[12], stats[13]);
                super.moveTo(GameWorld.fixedToInt(stats[12]), GameWorld.fixedToInt(stats[13]), 1280, 0);
                break;
            }
            // Without a route the state is left unchanged. A null path falls back to STATE_WATCH,
            // and that nested call sets the state.
            case STATE_ATTACK:
            case 12: {
                // Without a route the request returns before state is set. With one, the timer
                // stats[24] drops by deltaTime and stats[26] gets a random pick.
                if (Pathing.hasRoute(pathTable, pathIndex)) {
                    stats[24] -= GameWorld.deltaTime;
                    stats[26] = Math.abs(GameWorld.randomValue()) % 4;
                    pathData = Pathing.findPath(this, false);
                    if (pathData == null) {
                        setState(STATE_WATCH);
                        return;
                    }
                } else {
                    return;
                }
                break;
            }
            case STATE_RESPAWN_TIMER: {
                // Entering the respawn state sets the stats[24] timer to 5000.
                stats[24] = 5000;
                break;
            }
        }
        // state is set only after the side effects above, so updateFacing reads the new state.
        state = newState;
        updateFacing();
    }

    static void drawAllCones() {
        Enemy enemy;
        // Walks the sprite list through next, starting at sprites[0]. Only type-12 sprites are
        // cast to Enemy, and hidden, frozen, exhausted, hurt, cone-less or off-screen enemies are
        // skipped.
        Sprite sprite = Sprite.sprites[0];
        while (sprite != null) {
            if (sprite.type == 12 && !sprite.isRemoved() && !sprite.hasFlag(64) && !sprite.isFrozen()) {
                enemy = (Enemy)sprite;
                if (!enemy.isExhausted() && !enemy.isHurt() && (enemy.stats[25] & 32) != 0 && enemy.isOnScreen()) {
                    // The cone origin lies 10 pixels along the facing angle and 50 pixels above
                    // the sprite's screen position.
                    int offsetX = GameWorld.fixedToInt(10 * GameWorld.sin(enemy.angle));
                    int offsetY = -GameWorld.fixedToInt(10 * GameWorld.cos(enemy.angle));
                    int lineX = enemy.screenX + offsetX;
                    int lineY = enemy.screenY - 50 + offsetY;
                    GameWorld.graphics.setColor(1175057);
                    GameWorld.drawLine(lineX, lineY, lineX + enemy.coneEdges[0], lineY + enemy.coneEdges[1]);
                    GameWorld.drawLine(lineX, lineY, lineX + enemy.coneEdges[2], lineY + enemy.coneEdges[3]);
                }
            }
            sprite = sprite.next;
        }
    }

    final void respawn() {
        // The parent's respawn runs first, then health is set to 0 and the state to 104, so
        // isExhausted holds until start or resetEnergy runs.
        super.respawn();
        health = 0;
        setState(STATE_RESPAWN_TIMER);
        snap();
    }

    public final boolean isOnScreen() {
        int[] bounds = getBounds();
        if (bounds == null) {
            // Without bounds, the fixed-point x, y are tested against a 61440 by 81920 window
            // starting at worldX, worldY.
            if (x < GameWorld.worldX || y < GameWorld.worldY || x > GameWorld.worldX + 61440 || y > GameWorld.worldY + 81920) {
                return false;
            }
            return true;
        }
        // Cone enemies get a margin of 120 on each side horizontally and 160 vertically, so their
        // cones stay updated just off screen. The bounds are read as left, top, right, bottom.
        if ((stats[25] & 32) != 0) {
            if (bounds[2] < GameWorld.fixedToInt(GameWorld.worldX) - 120 || bounds[3] < GameWorld.fixedToInt(GameWorld.worldY) - 160 || bounds[0] > GameWorld.fixedToInt(GameWorld.worldX) + 240 + 120 || bounds[1] > GameWorld.fixedToInt(GameWorld.worldY) + 320 + 160) {
                return false;
            }
            return true;
        }
        if (bounds[2] < GameWorld.fixedToInt(GameWorld.worldX) || bounds[3] < GameWorld.fixedToInt(GameWorld.worldY) || bounds[0] > GameWorld.fixedToInt(GameWorld.worldX) + 240 || bounds[1] > GameWorld.fixedToInt(GameWorld.worldY) + 320) {
            return false;
        }
        return true;
    }

    final void moveTo(int targetX, int targetY, int speed, int flags) {
        super.moveTo(targetX, targetY, speed, flags);
        int newDirection = 0;
        // Uses single bits of the direction masks, so the & tests in getDirectionBonus and
        // updateFacing still match. A target up and to the right gives 8192|1024, which
        // getDirectionBonus reads as right.
        if (targetX > getX()) {
            newDirection = 8192;
        } else if (targetX < getX()) {
            newDirection = 4096;
        }
        if (targetY > getY()) {
            newDirection |= 2048;
        } else if (targetY < getY()) {
            newDirection |= 1024;
        }
        super.direction = newDirection;
        setState(STATE_CHASE);
        updateFacing();
    }

    private boolean followPath(boolean immediate) {
        // Returns true only when there is no target. Every other path returns false.
        if (targetPos == null) {
            return true;
        }
        // A result of 1 means moveSteps turned the enemy, so the animation is refreshed. A result
        // of 2 means both ways are blocked, and the enemy stays put this frame.
        int steps = moveSteps(0);
        if (steps == 1) {
            updateFacing();
        } else if (steps >= 2) {
            return false;
        }
        int nextX = x;
        int nextY = y;
        // Each case steps 1280 along the axis and clamps to targetPos when it would overshoot. On
        // reaching the target it turns onto the other axis, or switches to STATE_WATCH once both
        // axes match. A direction that matches no case leaves x and y unchanged.
        switch (direction) {
            case 1028: {
                nextY -= 1280;
                if (nextY > targetPos[1]) break;
                nextY = targetPos[1];
                if (x == targetPos[0]) {
                    setState(STATE_WATCH);
                    break;
                }
                if (x < targetPos[0]) {
                    direction = 8256;
                    updateFacing();
                    break;
                }
                direction = 4112;
                updateFacing();
                break;
            }
            case 2304: {
                nextY += 1280;
                if (nextY < targetPos[1]) break;
                nextY = targetPos[1];
                if (x == targetPos[0]) {
                    setState(STATE_WATCH);
                    break;
                }
                if (x < targetPos[0]) {
                    direction = 8256;
                    updateFacing();
                    break;
                }
                direction = 4112;
                updateFacing();
                break;
            }
            case 8256: {
                nextX += 1280;
                if (nextX < targetPos[0]) break;
                nextX = targetPos[0];
                if (y == targetPos[1]) {
                    setState(STATE_WATCH);
                    break;
                }
                if (y < targetPos[1]) {
                    direction = 2304;
                    updateFacing();
                    break;
                }
                direction = 1028;
                updateFacing();
                break;
            }
            case 4112: {
                nextX -= 1280;
                if (nextX > targetPos[0]) break;
                nextX = targetPos[0];
                if (y == targetPos[1]) {
                    setState(STATE_WATCH);
                    break;
                }
                if (y < targetPos[1]) {
                    direction = 2304;
                    updateFacing();
                    break;
                }
                direction = 1028;
                updateFacing();
            }
        }
        // The position is written after the switch, so a step that reaches the target still lands
        // exactly on it even when setState(STATE_WATCH) ran inside the switch.
        x = nextX;
        y = nextY;
        return false;
    }

    public final void render() {
        if (isRemoved()) {
            return;
        }
        if (isFrozen()) {
            return;
        }
        if (hasFlag(64)) {
            return;
        }
        updateScreenPosition();
        GameWorld.trackSprite(screenX, screenY);
        // The blink flag is on only in hurt state 100 while the animation is on frame 0.
        if (state == 100 && anim.getFrame() == 0) {
            blink = 1;
        } else {
            blink = 0;
        }
        anim.renderer.setFlag(blink);
        anim.setPosition(screenX, screenY);
        anim.update();
        GameWorld.drawSprite(this);
        if (isHurt()) {
            // energy is refreshed from health only here. The fill is energy·29/stats[31] wide, so
            // 10 of 20 health gives 14 pixels inside a 30 by 4 outline.
            energy = health;
            int barX = screenX - 15;
            int barY = screenY - 65;
            int fillWidth = energy * 29 / stats[31];
            GameWorld.graphics.setColor(16777215);
            GameWorld.graphics.drawRect(barX, barY, 30, 4);
            GameWorld.graphics.setColor(16711680);
            GameWorld.graphics.fillRect(barX + 1, barY + 1, fillWidth, 3);
        }
    }
}

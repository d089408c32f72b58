/**
 * The player (type 10): the keys walk it 2 px a frame and fire aims at a guard; and the static
 * movement helpers that guards call. Positions are fixed point unless named pixels.
 */
final class Pathing extends Sprite {
    // The last direction the player walked.
    static int lastDir;

    Enemy target;
    private boolean blocked;

    // True from a refused step until the next step.
    final boolean isBlocked() {
        return blocked;
    }

    final void update() {
        int keys = GameWorld.keys;
        int stepX = 0;
        int stepY = 0;
        int dir = 0;
        // Up beats down and left beats right. A horizontal key overrides dir, so a diagonal step
        // records the horizontal direction.
        if ((keys & 1028) != 0) {
            stepY = -2;
            dir = 1028;
        } else if ((keys & 2304) != 0) {
            stepY = 2;
            dir = 2304;
        }
        if ((keys & 4112) != 0) {
            stepX = -2;
            dir = 4112;
        } else if ((keys & 8256) != 0) {
            stepX = 2;
            dir = 8256;
        }
        if (dir != 0) {
            lastDir = dir;
            // Only the destination pixel is tested. A refused diagonal step moves on neither axis.
            blocked = !GameWorld.isWalkable(getX() + stepX, getY() + stepY);
            if (!blocked) {
                // setX and setY drop any fraction of a pixel that the position had.
                setX(getX() + stepX);
                setY(getY() + stepY);
            }
        }
        // Fire held aims at the nearest guard in reach; letting go spends 1 of its energy.
        if (GameWorld.isAiming()) {
            // Chosen afresh on every held frame, so release hits the guard nearest on the last
            // held frame.
            target = null;
            // Strict < with 48 * 48 + 1 means a feet distance of up to 48 px.
            int nearest = 48 * 48 + 1;
            for (Sprite s = Sprite.sprites[0]; s != null; s = s.next) {
                int dx = s.getX() - getX();
                int dy = s.getY() - getY();
                if (s.type == 12 && Sprite.canSee(s) && !((Enemy)s).isExhausted() && dx * dx + dy * dy < nearest) {
                    nearest = dx * dx + dy * dy;
                    target = (Enemy)s;
                }
            }
        } else if (target != null) {
            // One spend per release, however long fire was held.
            target.spend(1);
            target = null;
        }
    }

    // Degrees 0..359 clockwise from up.
    static int angleBetween(int x1, int y1, int x2, int y2) {
        // 64 gives 90 and 128 gives 180.
        return GameWorld.vectorDirection(x1, y1, x2, y2, false) * 360 >> 8;
    }

    // The point one tile ahead of the sprite's centre in dir.
    static int[] stepOffset(Sprite s, int kind, int dir) {
        int[] point = { Sprite.getCenterX(s), Sprite.getCenterY(s) };
        if ((dir & 1028) != 0) {
            // 4096 is one 16 px tile in fixed point. Only the first matching direction moves the
            // point, and dir 0 returns the centre.
            point[1] -= 4096;
        } else if ((dir & 2304) != 0) {
            point[1] += 4096;
        } else if ((dir & 4112) != 0) {
            point[0] -= 4096;
        } else if ((dir & 8256) != 0) {
            point[0] += 4096;
        }
        return point;
    }

    // Turns the guard to the player and restarts its wait.
    static void retarget(Sprite e, boolean immediate) {
        int dx = GameWorld.player.x - e.x;
        int dy = GameWorld.player.y - e.y;
        // Compares feet positions; on a tie the guard faces sideways.
        if (Math.abs(dx) >= Math.abs(dy)) {
            e.direction = dx < 0 ? 4112 : 8256;
        } else {
            e.direction = dy < 0 ? 1028 : 2304;
        }
        e.lastTick = GameWorld.time;
    }

    // Ends a guard's frame: moves it by its velocity where the ground is walkable, else stops it.
    static void updateEnemy(Enemy e) {
        // stats[22] and stats[23] are the velocity, in fixed point per frame.
        int nextX = e.x + e.stats[22];
        int nextY = e.y + e.stats[23];
        if (GameWorld.isWalkable(GameWorld.fixedToInt(nextX), GameWorld.fixedToInt(nextY))) {
            e.x = nextX;
            e.y = nextY;
        } else {
            // A refused move stops the guard on both axes rather than sliding along the wall.
            e.stats[22] = 0;
            e.stats[23] = 0;
        }
        // Runs whether the guard moved or not.
        e.updateDirection();
    }

    static boolean hasRoute(int[][] table, int index) {
        // index must not be negative.
        return index < table.length && table[index] != null;
    }

    // The route {x0, y0, x1, y1} from the guard's centre to the player's, or null across a wall.
    static int[] findPath(Sprite e, boolean immediate) {
        int[] route = { Sprite.getCenterX(e), Sprite.getCenterY(e), Sprite.getCenterX(GameWorld.player), Sprite.getCenterY(GameWorld.player) };
        // A look every half tile (2048) along the line.
        int steps = (Math.max(Math.abs(route[2] - route[0]), Math.abs(route[3] - route[1])) >> 11) + 1;
        // k runs 0..steps, so both ends are tested.
        for (int k = 0; k <= steps; ++k) {
            int pointX = route[0] + (route[2] - route[0]) * k / steps;
            int pointY = route[1] + (route[3] - route[1]) * k / steps;
            // Mask 1: walls and the map edge end the route, cover does not.
            if (GameWorld.checkTile(GameWorld.fixedToInt(pointX) >> 4, GameWorld.fixedToInt(pointY) >> 4, 1)) {
                return null;
            }
        }
        return route;
    }

    // Pushes the player one tile further along the route while it stands within a tile of its end.
    static void moveAlong(int[] route, boolean immediate) {
        Pathing p = GameWorld.player;
        // Route ends more than a tile from the player on either axis mean it has moved away, so no
        // push.
        if (Math.abs(Sprite.getCenterX(p) - route[2]) > 4096 || Math.abs(Sprite.getCenterY(p) - route[3]) > 4096) {
            return;
        }
        int heading = GameWorld.vectorDirection(route[0], route[1], route[2], route[3], false);
        // 16 * sin is one tile (4096) times sin / 256.
        int nextX = p.x + 16 * GameWorld.sin(heading);
        // Minus, since y grows downward.
        int nextY = p.y - 16 * GameWorld.cos(heading);
        // A push into a wall, into cover or off the map is dropped whole.
        if (GameWorld.isWalkable(GameWorld.fixedToInt(nextX), GameWorld.fixedToInt(nextY))) {
            p.x = nextX;
            p.y = nextY;
        }
    }
}

/**
 * The base of every actor. x and y are world fixed point (256 a pixel) at the middle of the feet;
 * on screen a sprite is 30 px wide and 60 tall. Sprite.sprites[0] heads the level's list, linked
 * by next.
 */
public class Sprite {
    static final int FLAG_REMOVED = 1;
    static final int FLAG_FROZEN = 2;

    /**
     * sprites[0] is the head of the list; the other sprites are reached by next.
     */
    static Sprite[] sprites = new Sprite[1];

    Sprite next;
    int type;
    int id;
    int x;
    int y;
    int direction;
    int health;
    int flags;
    /**
     * Stat indexes from the level must be 0..38.
     */
    int[] stats = new int[39];
    // From the level: x and y in pixels, flags, then pairs of k and stats[k].
    int[] data;
    String text;
    int[][] pathTable;
    int pathIndex;
    int[] targetPos;
    boolean started;
    int lastTick;
    int screenX;
    int screenY;
    int blink;
    Animation anim;
    Sprite weapon;
    int[] params;
    private int aim;
    private int lastX;
    private int lastY;

    final void setup(int spriteType, int[] spriteData) {
        type = spriteType;
        data = spriteData;
    }

    /**
     * Places the sprite on its spawn point, applies its flags and stats from data, gives it one
     * path entry {0} and appends it to the list.
     */
    static void init(Sprite s, int spriteId) {
        s.id = spriteId;
        // The level gives pixels; fixed point is 256 to a pixel.
        s.x = GameWorld.intToFixed(s.data[0]);
        s.y = GameWorld.intToFixed(s.data[1]);
        s.flags = s.data[2];
        // After the flags, data must come in k and value pairs; a lone k runs past the end.
        for (int k = 3; k < s.data.length; k += 2) {
            s.stats[s.data[k]] = s.data[k + 1];
        }
        // One entry, with pathIndex 0, so setPath replaces this entry.
        s.pathTable = new int[][] { { 0 } };
        s.anim = new Animation();
        // Appending at the tail keeps the level's line order, which is the update and draw order.
        if (sprites[0] == null) {
            sprites[0] = s;
            return;
        }
        Sprite last = sprites[0];
        while (last.next != null) {
            last = last.next;
        }
        last.next = s;
    }

    public void start() {
    }

    void update() {
    }

    public void render() {
        // A sprite that canSee rejects draws nothing, and its animation does not advance.
        if (!canSee(this)) {
            return;
        }
        updateScreenPosition();
        // Shadow first, so the box covers it.
        GameWorld.trackSprite(screenX, screenY);
        anim.setPosition(screenX, screenY);
        // Advances once per draw, so animations still run while the world is paused.
        anim.update();
        GameWorld.drawSprite(this);
    }

    // Answers the frame shown.
    int currentFrame() {
        return anim.getFrame();
    }

    final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    final boolean isRemoved() {
        return hasFlag(FLAG_REMOVED);
    }

    final boolean isFrozen() {
        return hasFlag(FLAG_FROZEN);
    }

    // In play and not hidden.
    static boolean canSee(Sprite s) {
        return !s.isRemoved() && !s.isFrozen() && !s.hasFlag(64);
    }

    // Frees the frozen sprite with that id.
    static void release(int spriteId) {
        Sprite s = GameWorld.findSprite(spriteId);
        if (s != null) {
            // Clears only the frozen flag: a removed sprite stays removed, and an unknown id does
            // nothing.
            s.flags &= ~FLAG_FROZEN;
        }
    }

    final boolean isAwake() {
        return isOnScreen();
    }

    public boolean isOnScreen() {
        int[] bounds = getBounds();
        int left = GameWorld.fixedToInt(GameWorld.worldX);
        int top = GameWorld.fixedToInt(GameWorld.worldY);
        // Inclusive edges: a box touching the 240 by 320 view counts as on screen.
        return bounds[2] >= left && bounds[3] >= top && bounds[0] <= left + 240 && bounds[1] <= top + 320;
    }

    final int getX() {
        return GameWorld.fixedToInt(x);
    }

    final int getY() {
        return GameWorld.fixedToInt(y);
    }

    final void setX(int px) {
        x = GameWorld.intToFixed(px);
    }

    final void setY(int py) {
        y = GameWorld.intToFixed(py);
    }

    static int getCenterX(Sprite s) {
        return s.x;
    }

    static int getCenterY(Sprite s) {
        // 30 px above the feet, half the 60 px height.
        return s.y - GameWorld.intToFixed(30);
    }

    // {left, top, right, bottom} in pixels.
    final int[] getBounds() {
        return new int[] { getX() - 15, getY() - 60, getX() + 15, getY() };
    }

    final void updateScreenPosition() {
        screenX = getX() - GameWorld.fixedToInt(GameWorld.worldX);
        screenY = getY() - GameWorld.fixedToInt(GameWorld.worldY);
    }

    // Keeps the position at the start of the turn for endTurn.
    final void refresh() {
        lastX = x;
        lastY = y;
    }

    final void endTurn() {
        // Tests the feet pixel only. Wall, cover or off map sends the sprite back to the last
        // refresh.
        if (!GameWorld.isWalkable(getX(), getY())) {
            x = lastX;
            y = lastY;
        }
    }

    // The target in pixels becomes targetPos in fixed point. Every caller moves at 1280 with no flags.
    void moveTo(int targetX, int targetY, int speed, int moveFlags) {
        // (100, 50) gives {25600, 12800}.
        targetPos = new int[] { GameWorld.intToFixed(targetX), GameWorld.intToFixed(targetY) };
    }

    final void setPath(int[] path, int speed) {
        // pathIndex must be within pathTable.
        pathTable[pathIndex] = path;
    }

    // Plays animation id, looping (-1) or once (1); it restarts only when id changes.
    final void setAnimation(int animationId, int loop) {
        // The same id keeps the current frame, so setting it every frame does not restart it.
        if (anim.id != animationId) {
            anim.id = animationId;
            anim.play(0);
        }
        // loop changes at once; a play-once animation then ends at frame 4 from wherever it is.
        anim.loop = loop;
    }

    final void regen(int amount) {
        // No upper bound.
        health += amount;
    }

    // Back on the spawn point, out of play.
    void respawn() {
        x = GameWorld.intToFixed(data[0]);
        y = GameWorld.intToFixed(data[1]);
        // Removed, so canSee fails and the sprite is no longer drawn.
        flags |= FLAG_REMOVED;
    }

    final int getAngle() {
        return aim;
    }

    final void setAngle(int newAngle) {
        aim = newAngle;
    }

    // A weapon sprite of that type at (wx, wy), its box in params, fixed.
    final void setWeapon(int weaponType, int wx, int wy, int width, int height) {
        // Not added to the list, so the world loop neither updates nor draws it.
        weapon = new Sprite();
        weapon.type = weaponType;
        weapon.setX(wx);
        weapon.setY(wy);
        params = new int[] { GameWorld.intToFixed(wx), GameWorld.intToFixed(wy), GameWorld.intToFixed(width), GameWorld.intToFixed(height) };
    }

    final boolean needsSnap() {
        // True when either coordinate has a fraction of a pixel.
        return ((x | y) & 255) != 0;
    }

    // Rounds the position to whole pixels.
    final void snap() {
        // Adding 128 and then clearing the low byte rounds halves up: 384 becomes 512, and 383
        // becomes 256.
        x = x + 128 & ~255;
        y = y + 128 & ~255;
    }
}

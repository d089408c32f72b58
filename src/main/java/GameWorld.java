import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The static world: the tile map, the sprites, the clock, the camera, the drawing and the level.
 * Tiles are 16 px: '#' a wall (flag 1), '%' cover (flag 32), any other character floor.
 */
final class GameWorld {
    /**
     * Angles on the 256 circle run clockwise from up: a quarter turn is 64.
     */
    static final int angleScale = 256;
    static final int angleUp = 0;
    static final int angleRight = 64;
    static final int angleDown = 128;
    static final int angleLeft = 192;
    // The frame a hurt guard is held on.
    static final int hurtFrame = 0;
    // Fire or 5, in the pattern of the direction masks: 1 << digit, and a bit of the game action.
    static final int FIRE = 16416;

    static Pathing player;
    static boolean worldStarted;
    static int time;
    static int deltaTime = 50;
    static int frameCount;
    static int[] counters = new int[4];
    static int worldX;
    static int worldY;
    static Graphics graphics;
    // The direction masks and FIRE of the keys held.
    static int keys;
    static boolean paused;
    // The sprite whose text is shown, or null.
    static Sprite dialog;
    static String[] map = new String[0];

    private static final Random random = new Random();
    // sin on the 256 circle, 16384 for 1.
    private static final int[] sinTable = new int[256];

    static {
        for (int a = 0; a < 256; ++a) {
            // Rounded to the nearest: a = 64 gives 16384, a = 192 gives -16384.
            sinTable[a] = (int)Math.floor(Math.sin(a * Math.PI / 128) * 16384 + 0.5);
        }
    }

    static int fixedToInt(int v) {
        return v >> 8;
    }

    static int intToFixed(int v) {
        return v << 8;
    }

    // -256..256 for any int on the 256 circle.
    static int sin(int a) {
        // Masking with 255 wraps any int: sin(64 - 256) reads sinTable[64] and gives 16384 + 32 >>
        // 6 = 256.
        return sinTable[a & 255] + 32 >> 6;
    }

    static int cos(int a) {
        // A quarter turn ahead. With y growing downward, a heading a points along (sin a, -cos a).
        return sin(a + 64);
    }

    // The angle on the 256 circle, clockwise from up, that points most nearly from (x0, y0) to (x1, y1).
    static int vectorDirection(int x0, int y0, int x1, int y1, boolean exact) {
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int a = 0; a < 256; ++a) {
            // Dot product with the unit vector at a. Long math keeps a large offset times 16384
            // from overflowing.
            long dot = (long)(x1 - x0) * sinTable[a] - (long)(y1 - y0) * sinTable[a + 64 & 255];
            // Strict >, so ties keep the lowest angle, and a zero vector returns 0 (up).
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    // -1 when the point lies inside the rectangle, else 0.
    static int hitTest(int px, int py, int rx, int ry, int rw, int rh) {
        // Half open: hitTest(15, 10, 10, 10, 5, 5) is 0 because the right edge is x 15.
        if (px >= rx && px < rx + rw && py >= ry && py < ry + rh) {
            return -1;
        }
        return 0;
    }

    // True off the map, or where the tile's flags share a bit with mask.
    static boolean checkTile(int tx, int ty, int mask) {
        // Rows may differ in length, so each row's own length bounds tx. Off the map every flag
        // matches, so nothing walks beyond the edge.
        if (ty < 0 || ty >= map.length || tx < 0 || tx >= map[ty].length()) {
            return true;
        }
        char c = map[ty].charAt(tx);
        // Mask -1 matches wall and cover, mask 1 walls only, and mask 0 nothing on the map.
        return ((c == '#' ? 1 : c == '%' ? 32 : 0) & mask) != 0;
    }

    // True on a floor tile inside the map; px and py in pixels.
    static boolean isWalkable(int px, int py) {
        // Cover blocks walking too, since the mask is -1. For example, (70, 360) lies in tile (4,
        // 22).
        return !checkTile(px >> 4, py >> 4, -1);
    }

    static int randomValue() {
        return random.nextInt();
    }

    static int randomInRange(int low, int high) {
        // The bounds are inclusive and high must not be below low. abs of the remainder keeps it
        // in 0..high - low.
        return low + Math.abs(random.nextInt() % (high - low + 1));
    }

    static boolean isPaused() {
        return paused;
    }

    static boolean isAiming() {
        return (keys & FIRE) != 0;
    }

    static Sprite findSprite(int spriteId) {
        // The first sprite with that id wins, and an empty list gives null.
        for (Sprite s = Sprite.sprites[0]; s != null; s = s.next) {
            if (s.id == spriteId) {
                return s;
            }
        }
        return null;
    }

    static void showDialog(Sprite s) {
        dialog = s;
    }

    /**
     * Loads /level.txt: the map, one line a row, then after a blank line one line a sprite:
     * type id x y [k=stats[k] ...] flags [: text], x and y in pixels.
     */
    static void resetLevel() {
        // Dropping the head drops the old list; Sprite.init appends after it.
        Sprite.sprites[0] = null;
        player = null;
        dialog = null;
        time = 0;
        frameCount = 0;
        // A fresh array, so nothing counted in the last level carries over.
        counters = new int[4];
        String level = readLevel();
        Vector rows = new Vector();
        boolean inMap = true;
        int start = 0;
        while (start < level.length()) {
            int end = level.indexOf('\n', start);
            if (end < 0) {
                end = level.length();
            }
            // trim drops \r and indentation, so a line of only spaces counts as blank.
            String line = level.substring(start, end).trim();
            start = end + 1;
            // The first blank line ends the map. Later blank lines are skipped, and every other
            // line is a sprite.
            if (line.length() == 0) {
                inMap = false;
            } else if (inMap) {
                rows.addElement(line);
            } else {
                addSprite(line);
            }
        }
        map = new String[rows.size()];
        rows.copyInto(map);
        // Every guard's energy is set before any sprite's start runs.
        for (Sprite s = Sprite.sprites[0]; s != null; s = s.next) {
            if (s.type == 12) {
                ((Enemy)s).resetEnergy();
            }
        }
        for (Sprite s = Sprite.sprites[0]; s != null; s = s.next) {
            s.start();
        }
        // Needs a type 10 line and at least one map row.
        followPlayer();
    }

    private static String readLevel() {
        StringBuffer level = new StringBuffer();
        try {
            InputStream in = GameWorld.class.getResourceAsStream("/level.txt");
            int c;
            while ((c = in.read()) != -1) {
                // One byte per char, so only single-byte text reads as written.
                level.append((char)c);
            }
            in.close();
        } catch (IOException e) {
            // Rethrown unchecked, so resetLevel and its callers declare nothing.
            throw new RuntimeException("level.txt: " + e.getMessage());
        }
        return level.toString();
    }

    private static void addSprite(String line) {
        int colon = line.indexOf(':');
        String text = null;
        if (colon >= 0) {
            text = line.substring(colon + 1).trim();
            line = line.substring(0, colon);
        }
        // The numbers of the line: type, id, x, y, then k and stats[k] pairs, then flags.
        Vector numbers = new Vector();
        // '=' becomes a space so k=v splits into two numbers. The trailing space ends the last
        // number, and double spaces give end == at and are skipped.
        line = line.replace('=', ' ').trim() + " ";
        for (int at = 0, end; at < line.length(); at = end + 1) {
            end = line.indexOf(' ', at);
            if (end > at) {
                numbers.addElement(Integer.valueOf(line.substring(at, end)));
            }
        }
        int n = numbers.size();
        // Needs at least five numbers. "12 1 100 200 5=3 0" gives n = 7 and data {100, 200, 0, 5,
        // 3}.
        int[] data = new int[n - 2];
        data[0] = number(numbers, 2);
        data[1] = number(numbers, 3);
        data[2] = number(numbers, n - 1);
        for (int k = 4; k < n - 1; ++k) {
            data[k - 1] = number(numbers, k);
        }
        int type = number(numbers, 0);
        Sprite s;
        if (type == 12) {
            s = Enemy.create(12, number(numbers, 1), data);
        } else {
            s = type == 10 ? new Pathing() : new Sprite();
            s.setup(type, data);
            Sprite.init(s, number(numbers, 1));
        }
        if (type == 10) {
            // If several type 10 lines appear, the last one is the player.
            player = (Pathing)s;
        }
        // null when the line has no colon.
        s.text = text;
    }

    private static int number(Vector numbers, int index) {
        return ((Integer)numbers.elementAt(index)).intValue();
    }

    // One frame of play: the clock, each sprite, then the camera.
    static void update() {
        time += deltaTime;
        ++frameCount;
        for (Sprite s = Sprite.sprites[0]; s != null; s = s.next) {
            // started is cleared for every sprite just before its update.
            s.started = false;
            s.update();
        }
        followPlayer();
    }

    // The camera keeps the player in the middle of the screen, within the map.
    private static void followPlayer() {
        // Fixed point: the player sits at 120 of 240 and 160 of 320, clamped to the map. A map
        // narrower than the screen clamps to 0; the width comes from row 0.
        worldX = Math.max(0, Math.min(player.x - intToFixed(120), intToFixed((map[0].length() << 4) - 240)));
        worldY = Math.max(0, Math.min(player.y - intToFixed(160), intToFixed((map.length << 4) - 320)));
    }

    static void draw() {
        int left = fixedToInt(worldX);
        int top = fixedToInt(worldY);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        for (int ty = 0; ty < map.length; ++ty) {
            for (int tx = 0; tx < map[ty].length(); ++tx) {
                // Walls are tested before cover, so a tile gets one of three colours.
                graphics.setColor(checkTile(tx, ty, 1) ? 4210752 : checkTile(tx, ty, 32) ? 3171376 : 10526880);
                graphics.fillRect((tx << 4) - left, (ty << 4) - top, 16, 16);
            }
        }
        for (Sprite s = Sprite.sprites[0]; s != null; s = s.next) {
            // List order: later sprites draw over earlier ones. Cones, the counter and the dialog
            // then draw over all sprites.
            s.render();
        }
        Enemy.drawAllCones();
        graphics.setColor(16777215);
        graphics.drawString("" + counters[3], 4, 4, Graphics.TOP | Graphics.LEFT);
        if (dialog != null) {
            graphics.setColor(0);
            graphics.fillRect(10, 250, 220, 60);
            graphics.setColor(16777215);
            graphics.drawRect(10, 250, 220, 60);
            // drawString draws one line with no wrapping.
            graphics.drawString(dialog.text, 16, 256, Graphics.TOP | Graphics.LEFT);
        }
    }

    static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    // A sprite's shadow at its feet.
    static void trackSprite(int sx, int sy) {
        graphics.setColor(2105376);
        // A 24 by 8 ellipse centred on the feet point.
        graphics.fillArc(sx - 12, sy - 4, 24, 8, 0, 360);
    }

    // The placeholder art: a box by type, white while the renderer's flag is set.
    static void drawSprite(Sprite s) {
        Animation a = s.anim;
        graphics.setColor(a.renderer.flag != 0 ? 16777215 : s.type == 10 ? 3170559 : s.type == 12 ? 13643824 : 14729248);
        // x - 15 to x + 15 and y - 60 to y, the same box as getBounds.
        graphics.fillRect(a.screenX - 15, a.screenY - 60, 30, 60);
    }
}

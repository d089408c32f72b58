/*
 * Loads the level fresh before each test and runs update then draw directly on an offscreen 240 by
 * 320 image, with keys written straight into GameWorld.keys. Positions passed to place and read
 * with getX and getY are pixels, while x, y and stats[12..13] are fixed point.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The level as GameWorld.resetLevel loads it, played frame by frame by the loop's own code.
public class GameTest {
    @BeforeClass
    public static void startTheDevice() throws Exception {
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "JMIDlet" });
        // The tests run the frames themselves.
        JMIDlet.midlet.destroyApp(true);
        // Lets the device loop see loopState -1 and stop, so it cannot update the world alongside
        // a test.
        Thread.sleep(200);
    }

    @Before
    public void loadTheLevel() {
        // draw paints through GameWorld.graphics, so each test gets its own screen-sized image to
        // draw into.
        GameWorld.graphics = Image.createImage(240, 320).getGraphics();
        // resetLevel leaves keys alone, so keys are cleared here to stop them leaking between
        // tests.
        GameWorld.keys = 0;
        GameWorld.resetLevel();
    }

    // One pass of the loop: update, then draw.
    private static void frames(int n) {
        for (int k = 0; k < n; ++k) {
            GameWorld.update();
            GameWorld.draw();
        }
    }

    /**
     * Keys are cleared afterwards because letting go of fire is what makes the player spend its
     * target's energy.
     */
    private static void hold(int keys, int n) {
        GameWorld.keys = keys;
        frames(n);
        GameWorld.keys = 0;
    }

    // Fire held for a frame, then let go.
    private static void hit() {
        // The held frame picks the nearest visible guard within 48 px, and the next frame, with no
        // keys, spends 1 of its energy.
        hold(GameWorld.FIRE, 1);
        frames(1);
    }

    private static Enemy guard(int id) {
        return (Enemy)GameWorld.findSprite(id);
    }

    private static void place(Sprite s, int px, int py) {
        s.setX(px);
        s.setY(py);
    }

    private static int[] coneEdges(Enemy e) throws Exception {
        Field f = Enemy.class.getDeclaredField("coneEdges");
        f.setAccessible(true);
        return (int[])f.get(e);
    }

    @Test
    public void thePlayerWalksAndAWallStopsIt() {
        Pathing player = GameWorld.player;
        // 8256 is right, so 10 frames at 2 px each move the player 20 px, to x 60.
        hold(8256, 10);
        assertEquals(60, player.getX());
        assertFalse(player.isBlocked());
        // Thirty frames would cover 60 px, but the walk stops at 16, because the step to 14 lands
        // in tile column 0; the refused step leaves blocked set.
        hold(4112, 30);
        assertEquals(16, player.getX());
        assertTrue(player.isBlocked());
        // Digit 8 gives 256, a bit shared with down (2304 = 2048 + 256), so one step of 2 px moves
        // the player down and clears blocked.
        hold(1 << 8, 1);
        assertEquals(442, player.getY());
        assertFalse(player.isBlocked());
    }

    @Test
    public void aGuardChasesThePlayerAndGoesHomeWhenItLeavesItsGround() {
        Enemy e = guard(1);
        place(GameWorld.player, 40, 380);
        frames(20);
        assertTrue(e.getX() < 60 && e.getY() > 330);
        place(GameWorld.player, 40, 150);
        boolean wentHome = false;
        for (int k = 0; k < 100 && !wentHome; ++k) {
            frames(1);
            // Only an exact return to the fixed-point spot kept in stats[12] and stats[13] counts.
            wentHome = e.x == e.stats[12] && e.y == e.stats[13];
        }
        assertTrue(wentHome);
    }

    @Test
    public void aChasingGuardTurnsAlongAWallInsteadOfWalkingIntoIt() {
        Enemy e = guard(1);
        place(GameWorld.player, 175, 330);
        frames(15);
        assertTrue(e.getX() < 144);
        assertTrue(e.getY() > 310);
        assertTrue(GameWorld.isWalkable(e.getX(), e.getY()));
    }

    @Test
    public void aViewConeStopsAtAWallAndAtCoverOnlyWhileThePlayerIsBlocked() throws Exception {
        Enemy e = guard(1);
        place(GameWorld.player, 200, 440);
        // Facing up, the edges run 47 px left and right and 83 up: from (100, 200) both end at the wall row at y 144.
        place(e, 100, 200);
        frames(1);
        assertTrue(coneEdges(e)[2] < 40);
        assertTrue(coneEdges(e)[0] > -40 && coneEdges(e)[1] > -70 && coneEdges(e)[3] > -70);
        // From x 60 it crosses the cover at y 352..368.
        place(e, 60, 400);
        frames(1);
        // 47 is the full edge length, so the cover does not cut the cone while the player walks
        // freely.
        assertEquals(47, coneEdges(e)[2]);
        // Twenty frames of down run the player into a wall, setting blocked, and after that the
        // cover clips the edge.
        hold(2304, 20);
        assertTrue(GameWorld.player.isBlocked());
        assertTrue(coneEdges(e)[2] < 30);
    }

    @Test
    public void aGuardsAttackPushesThePlayerAlongTheRoute() {
        Enemy e = guard(1);
        Pathing player = GameWorld.player;
        place(player, 40, 380);
        int attacks = 0;
        for (int k = 0; k < 60 && attacks == 0; ++k) {
            int before = player.getY();
            frames(1);
            // moveAlong pushes one tile, 16 px, so a jump of at least 14 px in one frame, with no
            // keys held, can only come from that push.
            if (player.getY() - before >= 14) {
                ++attacks;
            }
        }
        assertEquals(1, attacks);
        // Across the wall at x 144..160 there is no route.
        place(e, 100, 330);
        place(player, 200, 330);
        assertNull(Pathing.findPath(e, false));
        place(player, 130, 330);
        assertNotNull(Pathing.findPath(e, false));
    }

    @Test
    public void thePlayersHitsKillAGuardThatFreesWhatItHeldOnce() {
        Enemy e = guard(1);
        place(GameWorld.player, 100, 330);
        hit();
        // One hit takes health from 3 to 2, and flag 1 makes drawSprite paint the guard white.
        assertEquals(2, e.health);
        assertEquals(1, e.anim.renderer.flag);
        hit();
        hit();
        assertTrue(e.isExhausted());
        // Once exhausted, a further spend is refused.
        assertFalse(e.spend(1));
        frames(20);
        assertTrue(e.isRemoved());
        assertFalse(GameWorld.findSprite(5).isFrozen());
        assertEquals(1, GameWorld.counters[3]);
        frames(20);
        // A second run of 20 frames checks that the count of defeated guards does not rise again.
        assertEquals(1, GameWorld.counters[3]);
    }

    @Test
    public void aStayingGuardRegainsEnergyAndShowsTheTextItNamesWhenDefeated() {
        Enemy e = guard(2);
        place(GameWorld.player, 180, 440);
        hit();
        assertEquals(2, e.health);
        frames(20);
        assertEquals(3, e.health);
        for (int k = 0; k < 10 && !e.isRemoved(); ++k) {
            hit();
        }
        assertTrue(e.isRemoved());
        assertEquals("You took the guard's key.", GameWorld.dialog.text);
        assertEquals(0, GameWorld.counters[3]);
        // App is built with no display, since keyPressed only touches GameWorld; KEY_NUM5 maps to
        // 1 << 5 = 32, a bit of FIRE (16416 = 16384 + 32), so the dialog closes.
        new App(JMIDlet.midlet, null).keyPressed(Canvas.KEY_NUM5);
        assertNull(GameWorld.dialog);
    }

    @Test
    public void enemysOwnCalls() {
        Enemy e = guard(3);
        e.moveTo(e.getX() + 40, e.getY() - 10, 1280, 0);
        assertEquals(3, e.state);
        // The target is 40 px right and 10 px up, so both the right (8192) and up (1024) bits are
        // set.
        assertEquals(8192 | 1024, e.direction);
        e.stats[22] = 512;
        e.updateDirection();
        assertEquals(8256, e.direction);
        assertEquals(GameWorld.angleRight, e.angle);
        e.stats[22] = 0;
        e.setMoveDirection(4112);
        e.updateDirection();
        assertEquals(GameWorld.angleLeft, e.angle);
        assertEquals(8256, e.directionFromIndex(e.stats[8] + 1));
        assertEquals(2304, e.directionFromIndex(e.stats[8] + 7));
        assertFalse(e.isOffMap());
        place(e, 150, 300);
        assertTrue(e.isOffMap());
        assertTrue(e.spend(5));
        assertTrue(e.isDead());
        e.resetEnergy();
        assertEquals(e.stats[31], e.health);
    }

    @Test
    public void theWorldsRules() {
        assertEquals(-1, GameWorld.hitTest(10, 10, 10, 10, 5, 5));
        // The right edge is exclusive: 15 is 10 + 5, so the point falls outside.
        assertEquals(0, GameWorld.hitTest(15, 10, 10, 10, 5, 5));
        // Off the map counts as blocked, even with mask 0.
        assertTrue(GameWorld.checkTile(-1, 5, 0));
        assertTrue(GameWorld.checkTile(0, 5, 1));
        assertFalse(GameWorld.checkTile(4, 22, 1));
        // Tile (4, 22) is cover: wall mask 1 misses it, but 33 includes 32.
        assertTrue(GameWorld.checkTile(4, 22, 33));
        // Pixel (70, 360) falls in tile (4, 22), the cover, and isWalkable tests every flag with
        // mask -1.
        assertFalse(GameWorld.isWalkable(70, 360));
        assertTrue(GameWorld.isWalkable(40, 440));
        // East is 64 on the 256 circle, and 64 * 360 >> 8 is 90.
        assertEquals(90, Pathing.angleBetween(0, 0, 100, 0));
        assertEquals(180, Pathing.angleBetween(0, 0, 0, 100));
        assertEquals(GameWorld.angleLeft, GameWorld.vectorDirection(0, 0, -100, 0, false));
        assertEquals(GameWorld.angleUp, GameWorld.vectorDirection(0, 0, 0, -100, false));
        // -192 & 255 is 64, which gives table value 16384, and (16384 + 32) >> 6 is 256.
        assertEquals(256, GameWorld.sin(64 - 256));
    }
}

/*
 * Starts the MIDlet once for the class under MicroEmulator with no window, then checks it against
 * the shared static world. The first test expects the App canvas on screen, the level loaded and
 * the loop ticking. The second test expects pausing to freeze frameCount, starting again to resume
 * it with the same player, and destroying to set loopState to -1, after which no more frames run.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import org.junit.BeforeClass;
import org.junit.Test;

// The MIDlet started by MicroEmulator with no window, as the device starts it.
public class AppTest {
    @BeforeClass
    public static void startTheDevice() throws Exception {
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "JMIDlet" });
        // At deltaTime 50 ms, 300 ms gives the loop thread about six frames, so frameCount is past
        // 0 before any test reads it.
        Thread.sleep(300);
    }

    @Test
    public void startAppBuildsTheAppAndTheLevel() {
        assertTrue(Display.getDisplay(JMIDlet.midlet).getCurrent() instanceof App);
        assertEquals(30, GameWorld.map.length);
        assertEquals(9, GameWorld.player.id);
        assertTrue(GameWorld.findSprite(1) instanceof Enemy);
        assertTrue(GameWorld.frameCount > 0);
    }

    @Test
    public void pauseResumeAndExit() throws Exception {
        Pathing player = GameWorld.player;
        JMIDlet.midlet.pauseApp();
        assertTrue(GameWorld.isPaused());
        int frames = GameWorld.frameCount;
        Thread.sleep(200);
        assertEquals(frames, GameWorld.frameCount);
        JMIDlet.midlet.startApp();
        Thread.sleep(200);
        assertTrue(GameWorld.frameCount > frames);
        assertSame(player, GameWorld.player);
        JMIDlet.midlet.destroyApp(true);
        assertEquals(-1, App.loopState);
        // The loop checks loopState only at the top of a pass, so this wait lets a pass already
        // under way finish before frameCount is sampled.
        Thread.sleep(200);
        frames = GameWorld.frameCount;
        Thread.sleep(200);
        assertEquals(frames, GameWorld.frameCount);
    }
}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The app: the full-screen canvas that runs the game loop and takes the keys.
 */
final class i extends Canvas implements Runnable {
    // -1 stops the loop.
    static int k_3;

    private final Display display;

    i(MIDlet midlet, Display display) {
        this.display = display;
    }

    // Loads the level, shows the canvas and starts the loop.
    final void g_4() {
        GameWorld.resetLevel();
        setFullScreenMode(true);
        display.setCurrent(this);
        k_3 = 0;
        new Thread(this).start();
    }

    final void f_4() {
        GameWorld.paused = false;
    }

    final void e_5() {
        GameWorld.paused = true;
    }

    // Ends the game.
    static void b() {
        JMIDlet.midlet.notifyDestroyed();
    }

    public final void run() {
        while (k_3 != -1) {
            if (!GameWorld.isPaused() && GameWorld.dialog == null) {
                GameWorld.update();
            }
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(GameWorld.deltaTime);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected final void paint(Graphics g) {
        GameWorld.graphics = g;
        GameWorld.draw();
    }

    protected final void keyPressed(int keyCode) {
        int mask = maskOf(getGameAction(keyCode));
        if (mask == GameWorld.FIRE && GameWorld.dialog != null) {
            GameWorld.dialog = null;
            return;
        }
        GameWorld.keys |= mask;
    }

    protected final void keyReleased(int keyCode) {
        GameWorld.keys &= ~maskOf(getGameAction(keyCode));
    }

    private static int maskOf(int action) {
        switch (action) {
            case UP:
                return 1028;
            case DOWN:
                return 2304;
            case LEFT:
                return 4112;
            case RIGHT:
                return 8256;
            case FIRE:
                return GameWorld.FIRE;
        }
        return 0;
    }
}

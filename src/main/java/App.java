import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The app: the full-screen canvas that runs the game loop and takes the keys.
 */
final class App extends Canvas implements Runnable {
    // -1 stops the loop.
    static int loopState;

    private final Display display;

    App(MIDlet midlet, Display display) {
        this.display = display;
    }

    // Loads the level, shows the canvas and starts the loop.
    final void start() {
        GameWorld.resetLevel();
        setFullScreenMode(true);
        display.setCurrent(this);
        loopState = 0;
        new Thread(this).start();
    }

    final void resume() {
        GameWorld.paused = false;
    }

    final void pause() {
        GameWorld.paused = true;
    }

    // Ends the game.
    static void exit() {
        JMIDlet.midlet.notifyDestroyed();
    }

    public final void run() {
        while (loopState != -1) {
            // While paused or while a dialog is up, the world does not advance, but every pass
            // still repaints.
            if (!GameWorld.isPaused() && GameWorld.dialog == null) {
                GameWorld.update();
            }
            repaint();
            // Waits until paint has run, so update on this thread never overlaps draw.
            serviceRepaints();
            try {
                // update adds the same deltaTime to time, so time counts the milliseconds slept.
                Thread.sleep(GameWorld.deltaTime);
            } catch (InterruptedException e) {
                // An interrupt ends the loop for good.
                return;
            }
        }
    }

    protected final void paint(Graphics g) {
        GameWorld.graphics = g;
        GameWorld.draw();
    }

    protected final void keyPressed(int keyCode) {
        int mask = maskOf(keyCode);
        // Fire, or 5, which shares a bit with FIRE, only closes a shown dialog and is not kept as
        // held.
        if ((mask & GameWorld.FIRE) != 0 && GameWorld.dialog != null) {
            GameWorld.dialog = null;
            return;
        }
        // Masks are ORed, so several keys can be held at once.
        GameWorld.keys |= mask;
    }

    protected final void keyReleased(int keyCode) {
        // Clears every bit of the released key's mask, including bits another held key also sets.
        GameWorld.keys &= ~maskOf(keyCode);
    }

    // A digit key gives 1 << digit, a game action the high bit of its mask: up 1028, down 2304,
    // left 4112, right 8256, fire 16416 each hold both.
    private int maskOf(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << keyCode - KEY_NUM0;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1024;
            case DOWN:
                return 2048;
            case LEFT:
                return 4096;
            case RIGHT:
                return 8192;
            case FIRE:
                return 16384;
        }
        // Any other key gives 0 and changes nothing.
        return 0;
    }
}

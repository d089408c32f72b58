/*
 * Hands MIDlet lifecycle calls to a single App, built on the first startApp, and publishes this
 * instance statically.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class JMIDlet extends MIDlet {
	private static App app;
	public static JMIDlet midlet;

	public JMIDlet() {
		midlet = this;
	}

	public final void startApp() {
		// startApp recurs after each pause, so the null check keeps one App and later calls only
		// resume it.
		if (app == null) {
			app = new App(this, Display.getDisplay(this));
			app.start();
		}
		app.resume();
	}

	public final void pauseApp() {
		app.pause();
	}

	public final void destroyApp(boolean paramBoolean) {
		if (app != null) {
			App.exit();
			App.loopState = -1;
		}
	}
}

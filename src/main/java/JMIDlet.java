import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class JMIDlet extends MIDlet {
	private static i app;
	public static JMIDlet midlet;

	public JMIDlet() {
		// Kept in a static field so other code can reach the running MIDlet.
		midlet = this;
	}

	/**
	 * startApp can run again after a pause; the app is built only on the first call, later calls
	 * just resume it.
	 */
	public final void startApp() {
		if (this.app == null) {
			this.app = new i(this, Display.getDisplay(this));
			this.app.g_4();
		}
		this.app.f_4();
	}

	public final void pauseApp() {
		this.app.e_5();
	}

	public final void destroyApp(boolean paramBoolean) {
		if (this.app != null) {
			i.b();
			i.k_3 = -1;
		}
	}
}

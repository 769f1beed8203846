/*
 * Ties the MIDlet lifecycle to one shared GameCanvas built in the constructor; pausing does
 * nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

	public static GameCanvas game;

	public MainMidlet() {
		game = new GameCanvas(this, Display.getDisplay(this));
	}

	public final void startApp() {
		game.start();
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		game.stop();
	}

	public final void exit() {
		// Stops the canvas before notifyDestroyed tells the platform to end.
		destroyApp(false);
		notifyDestroyed();
	}

}

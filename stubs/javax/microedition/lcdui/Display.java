// Stand-in for the MIDP class javax.microedition.lcdui.Display, drawn with android.graphics.
package javax.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

public class Display {
	private static final Display display = new Display();
	static int width = 240;
	static int height = 320;
	static Runnable repaintListener;
	private Displayable current;
	private Image screen;

	private Display() {
	}

	public static Display getDisplay(MIDlet midlet) {
		// Ignores midlet; MIDP keeps one Display per MIDlet, this one serves all.
		return display;
	}

	public void setCurrent(Displayable next) {
		current = next;
	}

	public Displayable getCurrent() {
		return current;
	}

	// Host hook: the device screen size that Canvas.getWidth/getHeight report.
	public static void setSize(int w, int h) {
		width = w;
		height = h;
	}

	// Host hook: run after each repaint serviced into the screen image.
	public static void setRepaintListener(Runnable listener) {
		repaintListener = listener;
	}

	// Host hook: the image the current Canvas was last painted into (lock it while reading).
	public Image getScreen() {
		return screen;
	}

	synchronized Image screenImage() {
		if (screen == null || screen.getWidth() != width || screen.getHeight() != height) {
			screen = Image.createImage(width, height);
		}
		return screen;
	}
}

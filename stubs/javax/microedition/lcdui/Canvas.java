// Stand-in for the MIDP class javax.microedition.lcdui.Canvas, drawn with android.graphics.
package javax.microedition.lcdui;

public abstract class Canvas extends Displayable {
	private boolean repaintPending;

	protected Canvas() {
	}

	protected abstract void paint(Graphics g);

	protected void keyPressed(int keyCode) {
	}

	protected void keyReleased(int keyCode) {
	}

	protected void pointerPressed(int x, int y) {
	}

	protected void pointerReleased(int x, int y) {
	}

	protected void pointerDragged(int x, int y) {
	}

	public boolean hasPointerEvents() {
		return true;
	}

	public final void repaint() {
		// Unlike MIDP, nothing paints until serviceRepaints is called.
		repaintPending = true;
	}

	// Paints a pending repaint into the Display's screen image at once, if this canvas is shown.
	public final void serviceRepaints() {
		Display display = Display.getDisplay(null);
		if (!repaintPending || display.getCurrent() != this) {
			return;
		}
		repaintPending = false;
		Image screen = display.screenImage();
		synchronized (screen) {
			paint(screen.getGraphics());
		}
		if (Display.repaintListener != null) {
			Display.repaintListener.run();
		}
	}
}

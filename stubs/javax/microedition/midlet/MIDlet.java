// Stand-in for the MIDP class javax.microedition.midlet.MIDlet, run by the Android host.
package javax.microedition.midlet;

public abstract class MIDlet {
	private static Runnable destroyListener;

	protected MIDlet() {
	}

	protected abstract void startApp();

	protected abstract void pauseApp();

	protected abstract void destroyApp(boolean unconditional);

	// Tells the host that the MIDlet has finished.
	public final void notifyDestroyed() {
		if (destroyListener != null) {
			destroyListener.run();
		}
	}

	// Host hook: run when the MIDlet calls notifyDestroyed().
	public static void setDestroyListener(Runnable listener) {
		destroyListener = listener;
	}
}

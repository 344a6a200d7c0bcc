// Stand-in for the MMAPI interface javax.microedition.media.Player: a player of a silent sound device
// that keeps its MMAPI state, loop count and volume and plays nothing.
package javax.microedition.media;

import javax.microedition.media.control.VolumeControl;

public class Player {
	public static final int CLOSED = 0;
	public static final int UNREALIZED = 100;
	public static final int REALIZED = 200;
	public static final int PREFETCHED = 300;
	public static final int STARTED = 400;

	private int state = UNREALIZED;
	private int loopCount = 1;
	private final VolumeControl volume = new VolumeControl() {
		private int level = 100;

		public int setLevel(int level) {
			this.level = Math.max(0, Math.min(100, level));
			return this.level;
		}

		public int getLevel() {
			return level;
		}
	};

	Player() {
	}

	public int getState() {
		return state;
	}

	public int getLoopCount() {
		return loopCount;
	}

	public void realize() throws MediaException {
		checkOpen();
		state = Math.max(state, REALIZED);
	}

	public void prefetch() throws MediaException {
		checkOpen();
		state = Math.max(state, PREFETCHED);
	}

	public void start() throws MediaException {
		checkOpen();
		// Stays STARTED until stop or close, since no sound ever reaches its end.
		state = STARTED;
	}

	public void stop() throws MediaException {
		checkOpen();
		if (state == STARTED) {
			state = PREFETCHED;
		}
	}

	public void deallocate() {
		checkOpen();
		if (state >= PREFETCHED) {
			state = REALIZED;
		}
	}

	public void close() {
		state = CLOSED;
	}

	public void setLoopCount(int count) {
		checkOpen();
		if (state == STARTED) {
			throw new IllegalStateException("player is started");
		}
		if (count == 0) {
			throw new IllegalArgumentException("loop count 0");
		}
		loopCount = count;
	}

	public Control getControl(String type) {
		checkOpen();
		if (state == UNREALIZED) {
			throw new IllegalStateException("player is unrealized");
		}
		return "VolumeControl".equals(type) || "javax.microedition.media.control.VolumeControl".equals(type) ? volume : null;
	}

	// MMAPI throws IllegalStateException for every call but close() once the player is closed.
	private void checkOpen() {
		if (state == CLOSED) {
			throw new IllegalStateException("player is closed");
		}
	}
}

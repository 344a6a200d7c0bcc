import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Moves a copied position to random points inside bounds on a shared timer, first after 3 s and
 * then every 10 s.
 */
public final class WanderTimer {
	public BattleUnit target;
	private Rect2 bounds;
	public ShortPoint position;
	public boolean running;
	public long delayMs;
	public long periodMs;
	private TimerTask task;
	public static Timer sharedTimer;

	public WanderTimer(Rect2 bounds, ShortPoint position) {
		this.bounds = bounds;
		this.position = new ShortPoint(position.posX, position.posY);
		this.delayMs = 3000L;
		this.periodMs = 10000L;
	}

	// Moves the position to a random point derived from the bounds.
	public static void randomizePosition(WanderTimer instance) {
		short left = instance.bounds.x;
		short top = instance.bounds.y;
		short right = (short) (instance.bounds.x + instance.bounds.width);
		short bottom = (short) (instance.bounds.y + instance.bounds.height);

		Random random = new Random();
		random.setSeed(System.currentTimeMillis());

		// Maps a non-negative int down to the height range; a zero height divides by zero. Because
		// nextInt exceeds 32767, the offset can overshoot bounds, e.g. height 100 gives scale 327.
		int scale = 32767 / (bottom - top);
		short randomY = (short) (top + (short) (Math.abs(random.nextInt()) / scale));
		instance.position.posY = randomY;
		int scale1 = 32767 / (right - left);
		short randomX = (short) (left + (short) (Math.abs(random.nextInt()) / scale1));
		instance.position.posX = randomX;
	}

	public final void start() {
		// running is never set true here, so repeated calls each schedule another task.
		if(!running) {

				// One Timer thread is shared by every instance.
				if(sharedTimer == null) {
					sharedTimer = new Timer();
				}

				this.task = new WanderTask(this);
				sharedTimer.schedule(this.task, this.delayMs, this.periodMs);

		}
	}

	public final void stop() {
		if(this.task != null) {
			this.task.cancel();
			this.task = null;
		}

		running = false;
	}

}

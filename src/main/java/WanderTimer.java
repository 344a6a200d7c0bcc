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

		// Picks an offset inside the height and the width; a zero height or width throws.
		short randomY = (short) (top + random.nextInt(bottom - top));
		instance.position.posY = randomY;
		short randomX = (short) (left + random.nextInt(right - left));
		instance.position.posX = randomX;
	}

	public final void start() {
		// A running timer keeps its one task; stop lets it start again.
		if(!running) {
				running = true;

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

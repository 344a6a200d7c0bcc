/*
 * Timer callback that moves its owner's position to a random point within the owner's bounds and
 * marks the target as moved.
 */
import java.util.TimerTask;

public final class WanderTask extends TimerTask {
    private final WanderTimer owner;

    public WanderTask(WanderTimer owner) {
        this.owner = owner;
    }

	@Override
	public final void run() {
		WanderTimer.randomizePosition(owner);
		if(owner.target != null) {
			owner.target.positionChanged = true;
		}
	}
}

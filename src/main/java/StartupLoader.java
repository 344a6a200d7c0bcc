/**
 * Startup background loader
 */
public final class StartupLoader implements Runnable {
    public Thread thread;
    private final GameEngine owner;

    /**
     * The images are loaded on the calling thread before the background thread starts, so they
     * exist before loadResources runs.
     */
    public StartupLoader(GameEngine owner) {
        this.owner = owner;
        thread = null;
        owner.swordSprite = Collision.loadImage("/sys/sword.ps");
        owner.swordRedSprite = Collision.loadImage("/sys/swordred.ps");
        owner.logoImage = Collision.loadImage("/sys/legamelogo.png");
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public final void run() {
        owner.loadResources();
        try {
            // Setting owner.loaded is delayed by 500 ms after loadResources returns. An interrupt
            // ends the wait early and is printed, and loaded is still set.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        owner.loaded = true;
    }
}

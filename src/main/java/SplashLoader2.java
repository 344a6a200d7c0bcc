/**
 * Loads the sword and logo images on the calling thread. It then runs owner.loadResources on a new
 * thread and sets owner.loaded once that returns.
 */
public final class SplashLoader2 implements Runnable {
    public Thread thread;
    private final GameEngine owner;

    public SplashLoader2(GameEngine owner) {
        this.owner = owner;
        owner.swordSprite = Collision.loadImage("/sys/sword.ps");
        owner.swordRedSprite = Collision.loadImage("/sys/swordred.ps");
        owner.logoImage = Collision.loadImage("/sys/legamelogo.png");
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public final void run() {
        owner.loadResources();
        owner.loaded = true;
    }
}

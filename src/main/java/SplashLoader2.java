public final class SplashLoader2 implements Runnable {
    public Thread thread;
    private final GameEngine owner;

    public SplashLoader2(GameEngine owner) {
        this.owner = owner;
        // These three load on the caller's thread before the worker starts, so they are set once
        // the constructor returns.
        owner.swordSprite = Collision.loadResource("/sys/sword.ps");
        owner.swordRedSprite = Collision.loadResource("/sys/swordred.ps");
        owner.logoImage = Collision.loadResource("/sys/legamelogo.png");
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public final void run() {
        GameEngine.loadResources(owner);
        // Set only after loadResources returns.
        owner.loaded = true;
    }
}

/**
 * Loads the sword and logo images on the constructing thread, then starts a background thread that
 * runs the host's loadResources and, when delaySplash is set, sleeps 200 ms before finishing.
 */
public final class SplashLoader implements Runnable {
   public Thread loaderThread = null;
   private final GameEngine host;

   public SplashLoader(GameEngine host) {
      this.host = host;
      this.host.swordSprite = Collision.loadImage("/sys/sword.ps");
      this.host.swordRedSprite = Collision.loadImage("/sys/swordred.ps");
      this.host.logoImage = Collision.loadImage("/sys/legamelogo.png");
      this.loaderThread = new Thread(this);
      this.loaderThread.start();
   }

   @Override
   public final void run() {
      this.host.loadResources();
      if (GameMIDlet.settings.delaySplash) {
         try {
            Thread.sleep(200L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

      // Set only after loading and the optional delay, so host.loaded stays false until
      // loadResources has returned.
      this.host.loaded = true;
   }
}

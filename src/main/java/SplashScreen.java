/**
 * Shows a fixed sequence of splash pages, one resource per page, and advances them as a side
 * effect of painting. Each paint loads the current page's resource once, draws it and counts
 * frameTick. After 35 counted paints the next call moves to the following page, and after the last
 * page it sets finished and calls settings.onLoadComplete.
 */
public final class SplashScreen {
   public boolean finished;
   public javax.microedition.lcdui.Image image;
   public SpriteAnimation animation;
   public AnimationData animationData;
   public byte frameTick;
   public String[] resourcePaths = new String[]{"/sys/yd.ps", "/sys/hechuang.png", "/sys/legame.ani"};
   public byte pageIndex = 0;
   /**
    * One flag per resource path, so each page's resource is loaded only on the first paint that
    * shows that page.
    */
   public boolean[] loadedFlags = new boolean[this.resourcePaths.length];

   public final void paint(javax.microedition.lcdui.Graphics g) {
      synchronized(this) {
         g.setColor(16777215);
         g.fillRect(0, 0, Screen.width, Screen.height);
         g.drawRect(0, 0, Screen.width, Screen.height);
         g.fillRect(0, 0, Screen.width, Screen.height);
         if (!this.finished) {
            // Image pages count every paint, so they stay for 35 paints. An animation page counts
            // only once its last frame is reached, so it holds that frame for 35 paints.
            if (this.frameTick < 35) {
               if (!this.loadedFlags[this.pageIndex]) {
                  if (this.resourcePaths[this.pageIndex].toLowerCase().endsWith(".ani")) {
                     this.animationData = new AnimationData(this.resourcePaths[this.pageIndex]);
                     this.animationData.setBasePath("/sys/");
                     this.animation = new SpriteAnimation();
                     this.animation.anim = this.animationData;
                     this.animation.setPosition(Screen.width / 2, Screen.height / 2);
                  } else if (this.resourcePaths[this.pageIndex].toLowerCase().endsWith(".ps") || this.resourcePaths[this.pageIndex].toLowerCase().endsWith(".png")) {
                     this.image = Collision.loadImage(this.resourcePaths[this.pageIndex]);
                  }

                  this.loadedFlags[this.pageIndex] = true;
               }

               if (!this.resourcePaths[this.pageIndex].toLowerCase().endsWith(".ps") && !this.resourcePaths[this.pageIndex].toLowerCase().endsWith(".png")) {
                  if (this.resourcePaths[this.pageIndex].toLowerCase().endsWith(".ani") && this.animation != null) {
                     g.setColor(0);
                     g.fillRect(0, 0, Screen.width, Screen.height);
                     g.drawRect(0, 0, Screen.width, Screen.height);
                     this.animation.paint(g);
                     // Advances one frame on every third tick of the shared game context, so
                     // animation speed follows that counter rather than the number of paint calls.
                     if (this.animation.frameIndex < this.animation.getFrameCount(0) - 1) {
                        if (GameContext.current.tick % 3 == 0) {
                           this.animation.nextFrame();
                        }
                     } else {
                        ++this.frameTick;
                     }
                  }
               } else {
                  if (this.image != null) {
                     g.drawImage(this.image, Screen.width / 2, Screen.height / 2, 3);
                  }

                  ++this.frameTick;
               }
            } else if (this.pageIndex < this.resourcePaths.length - 1) {
               ++this.pageIndex;
               this.frameTick = 0;
            } else {
               this.finished = true;
               GameMIDlet.settings.onLoadComplete();
            }
         }
      }
   }
}

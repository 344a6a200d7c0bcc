/*
 * Runs the game on its own thread: start launches a loop that, about every 50 ms, advances tick,
 * updates the game and draws into the buffer. Key presses arrive on the event thread and wait in a
 * bounded queue until update takes them all at once and sends each to the battle, the open menu or
 * the world. draw shows the splash while loader is null, then the loading screen until loaded is
 * true, then the world. loadResources raises progress, which the loading screen reads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main canvas and game loop, about 20 frames a second: the splash pages, then the loading
 * screen while loadResources runs on the loader thread, then the world with its menu and battles.
 */
public final class GameEngine extends ScreenCanvas implements Runnable {
   /** What a player object needs: the equipment owner id and a timed message box. */
   public static final class Player {
      public byte playerId;
      private String message;
      /**
       * Frames the box stays up; paint takes one off per drawn frame, so 40 ticks last about two
       * seconds.
       */
      private short messageTicks;

      public void showMessage(String text, short ticks) {
         message = text;
         messageTicks = ticks;
      }

      void paint(Graphics g) {
         if (messageTicks > 0) {
            messageTicks--;
            World.drawBox(g, message, Screen.height / 2);
         }
      }
   }

   public static int savedMapId;
   public int tick;
   public World state = new World();
   public Player player = new Player();
   public GameMenu menu;
   public Image swordSprite;
   public Image swordRedSprite;
   public Image logoImage;
   /**
    * Until true, update throws away queued keys and draw keeps showing the loading screen.
    */
   public volatile boolean loaded;
   public BlinkTask[] blinkTasks = new BlinkTask[4];
   public boolean blinking;
   public SplashLoader loader;
   private SplashScreen splash = new SplashScreen();
   /**
    * Percent 0..100 set by loadResources at each stage; draw scales the red sword's clip by it.
    */
   private volatile int progress;
   private volatile boolean running;
   /**
    * Holds at most 16 codes between two updates; keyPressed drops any more.
    */
   private int[] keyQueue = new int[16];
   private int keyCount;

   public GameEngine() {
      ModeController.iconImage = Collision.loadImage("/sys/touch.png");
   }

   public void start() {
      if (!running) {
         running = true;
         new Thread(this).start();
      }
   }

   public void stop() {
      running = false;
   }

   /** The bulk load on the loader thread: the data tables, the new game's party, the first map. */
   public void loadResources() {
      Unit.loadTables();
      progress = 20;
      Skill.load();
      Screen.loadShopTable();
      Screen.loadNames();
      progress = 40;
      Screen.newGame();
      progress = 60;
      state.startMap(Screen.nextScene);
      progress = 100;
   }

   public void run() {
      while (running) {
         long start = System.currentTimeMillis();
         tick++;
         update();
         draw(buffer.getGraphics());
         setClip(0, 0, width, height);
         // A 30 ms frame sleeps 20 ms; a frame of 50 ms or more still sleeps 1 ms so other threads
         // get time.
         long wait = 50 - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(wait > 0 ? wait : 1);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }
   }

   public void keyPressed(int keyCode) {
      super.keyPressed(keyCode);
      // keyPressed and update run on different threads, so both lock the queue.
      synchronized (keyQueue) {
         if (keyCount < keyQueue.length) {
            keyQueue[keyCount++] = keyCode;
         }
      }
   }

   protected void pointerPressed(int x, int y) {
      // The hint button stands for the menu/back key in every mode.
      if (GameMIDlet.settings.touchEnabled && ModeController.findHintAt(x, y) != null) {
         keyPressed(KeyMapper.keyPound);
         keyReleased(KeyMapper.keyPound);
      }
   }

   private void update() {
      int[] keys;
      synchronized (keyQueue) {
         // Copies the keys and empties the queue under the lock, so the handlers below run without
         // holding it.
         keys = new int[keyCount];
         System.arraycopy(keyQueue, 0, keys, 0, keyCount);
         keyCount = 0;
      }
      // The queue is emptied before this check, so presses made during the splash or loading are
      // dropped, not replayed later.
      if (loader == null || !loaded) {
         return;
      }
      for (int i = 0; i < keys.length; i++) {
         int key = KeyMapper.mapKeyCode(keys[i]);
         if (state.mode == 4) {
            // Battle input gets the raw device code; the menu and world get the mapped one.
            BattleKeyHandler.handleKeyPress(keys[i]);
         } else if (menu != null && menu.visible) {
            menu.keyPressed(key);
         } else {
            state.keyPressed(key);
         }
      }
      if (menu != null && !menu.visible) {
         // Dropping a closed menu lets the world update in this same frame.
         menu = null;
      }
      if (state.mode == 4 && state.battle != null) {
         state.battle.update();
      } else if (menu == null) {
         state.update(pressedKeys);
      }
   }

   private void draw(Graphics g) {
      if (loader == null) {
         splash.paint(g);
      } else if (!loaded) {
         // Loading screen: the logo, and the red sword filling the sword as the load goes on.
         g.setColor(0);
         g.fillRect(0, 0, width, height);
         if (logoImage != null) {
            g.drawImage(logoImage, width / 2, height / 3, 3);
         }
         if (swordSprite != null && swordRedSprite != null) {
            int x = (width - swordSprite.getWidth()) / 2;
            int y = height * 2 / 3;
            g.drawImage(swordSprite, x, y, 20);
            // The clip shows only part of the red sword: 100 px wide at progress 40 shows 40 px of
            // red over the plain sword.
            g.setClip(x, y, swordRedSprite.getWidth() * progress / 100, swordRedSprite.getHeight());
            g.drawImage(swordRedSprite, x, y, 20);
            g.setClip(0, 0, width, height);
         }
      } else {
         if (state.mode == 4 && state.battle != null) {
            state.battle.paint(g);
         } else {
            state.paint(g);
            if (menu != null) {
               menu.paint(g);
            }
         }
         player.paint(g);
         for (int i = 0; GameMIDlet.settings.touchEnabled && ModeController.hints != null && i < ModeController.hints.size(); i++) {
            Collider c = (Collider) ModeController.hints.elementAt(i);
            if (ModeController.iconImage != null) {
               // Icons sit side by side, 26 px square in one strip; frame 2 takes the part from x
               // = 52.
               g.drawRegion(ModeController.iconImage, c.frame * 26, 0, 26, 26, 0, c.bounds.x, c.bounds.y, 20);
            }
         }
      }
   }
}

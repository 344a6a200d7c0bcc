import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: holds the device flags (one static handle, settings), sets the key codes and
 * runs the main canvas.
 */
public class GameMIDlet extends MIDlet {
   public static GameMIDlet settings;
   public boolean splitImages;
   public String deviceModel = "";
   public boolean preloadAnimations;
   public boolean debug;
   public boolean autoBattle;
   public boolean freeFlight;
   public boolean skipPlayerClose;
   public boolean unitCollision = true;
   public boolean delaySplash = true;
   public boolean featureSupported;
   public boolean hasSound = true;
   public boolean soundOn = true;
   public boolean touchEnabled;
   public MidiPlayer music = new MidiPlayer();
   /** The track the game is at (the map's or the battle's); kept while the music is off or the app paused. */
   public String track;

   public GameMIDlet() {
      // The static handle points at the latest instance; the rest of the game reads these fields
      // through it.
      settings = this;
   }

   protected void startApp() {
      // After a pause, the existing canvas and key codes are kept; only the first start builds
      // them.
      if (GameContext.current == null) {
         // The runtime's codes: DPAD up/down/left/right -1..-4, centre -5, soft keys -6/-7.
         KeyMapper.keyUp = -1;
         KeyMapper.keyDown = -2;
         KeyMapper.keyLeft = -3;
         KeyMapper.keyRight = -4;
         KeyMapper.keyDefault = -5;
         KeyMapper.keyStar = -6;
         KeyMapper.keyPound = -7;
         GameContext.current = new GameEngine();
         touchEnabled = GameContext.current.hasPointerEvents();
      }
      Display.getDisplay(this).setCurrent(GameContext.current);
      GameContext.current.start();
      // Restarts the track that pauseApp stopped. A null track plays nothing.
      playMusic(track);
   }

   protected void pauseApp() {
      GameContext.current.stop();
      stopMusic();
   }

   protected void destroyApp(boolean unconditional) {
      GameContext.current.stop();
      stopMusic();
   }

   /** Makes track the game's music: the one loaded stops and goes; track plays where the device has sound and it is on. */
   public synchronized void playMusic(String track) {
      // Recorded even when nothing plays, so resuming or turning sound on can play it again.
      this.track = track;
      // The old track always stops first, so two tracks never overlap.
      stopMusic();
      if (track != null && hasSound && soundOn) {
         music.load(track);
         music.play();
      }
   }

   public synchronized void stopMusic() {
      music.stop();
      music.release();
   }

   /** The splash pages are done: show the loading screen while the game data loads. */
   public void onLoadComplete() {
      // A non-null loader moves draw from the splash pages to the loading screen.
      GameContext.current.loader = new SplashLoader(GameContext.current);
   }
}

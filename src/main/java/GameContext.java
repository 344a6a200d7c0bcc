/**
 * The one static root of the running game: the main canvas, whose state is the world.
 */
public final class GameContext {
   /**
    * Set once by the first startApp and kept across pauses, so resuming reuses the same canvas.
    */
   public static GameEngine current;
}

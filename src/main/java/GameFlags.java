/**
 * Holds static flags only; nothing here is per instance.
 */
public final class GameFlags {
	/** Cleared while a GameMenu is being built. */
	public static boolean initialized;
}

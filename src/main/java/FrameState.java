/**
 * Mutable holder of three byte fields: mode, phase and level.
 */
public final class FrameState {
   public byte mode;
   public byte phase;
   public byte level;
}

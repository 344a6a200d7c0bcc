/**
 * Mutable holder for one frame's image and palette bytes, size, parts, anchor, children and flip
 * flags, with repeatCount starting at 1.
 */
public final class FrameData {
   public byte[] imageBytes;
   public short width;
   public short height;
   public byte[] paletteBytes;
   public int[] frameIndices;
   public Skill[] parts;
   public Size anchor;
   public Unit[] children;
   public byte flipX;
   public byte flipY;
   public byte repeatCount = 1;
}

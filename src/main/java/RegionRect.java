/**
 * A rectangle structure
 */
public final class RegionRect {
    /**
     * Edges are absolute coordinates, not offsets.
     */
    public short left;
    /**
     * Width is right - left and height is bottom - top.
     */
    public short top;
    public short right;
    public short bottom;
}

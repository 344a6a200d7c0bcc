/**
 * A rectangle structure
 */
public final class Rect3 {
    /**
     * Edges are absolute coordinates, not offsets.
     */
    public short left;
    public short top;
    public short right;
    public short bottom;
}

/**
 * Mutable width and height pair stored as shorts.
 */
public final class Size {
    public short width;
    public short height;
}

/**
 * Pair of short coordinates; the int constructor truncates each value to 16 bits.
 */
public final class ShortPoint {

    public short posX;
    public short posY;

    public ShortPoint() {
    }

    public ShortPoint(int _x, int _y) {
        posX = (short) _x;
        posY = (short) _y;
    }
}

/*
 * Static store of rectangles. add appends a rectangle, contains reports whether any stored
 * rectangle intersects a given one, drawAll outlines each in red, and clear empties the store.
 */
import javax.microedition.lcdui.Graphics;

public final class RectRegistry {
    private static Rect2[] rects;
    private static short count;

    public static void clear() {
        rects = null;
        count = 0;
    }

    public static void drawAll(Graphics g) {
        for (int i = 0; rects != null && i < rects.length && i < count; i++) {
            g.setColor(0xff0000);
            g.drawRect(rects[i].x, rects[i].y, rects[i].width, rects[i].height);
        }
    }

    public static boolean contains(Rect2 rect) {
        boolean r = false;
        if (rect != null) {
            for (int i = 0; rects != null && i < rects.length && i < count; i++) {
                if (Collision.intersects(rect, rects[i])) {
                    r = true;
                    break;
                }
            }
        }
        return r;
    }

    /**
     * Storage starts with 10 slots and grows by 10 once full. For example, the eleventh add sees
     * count 10 > 9 and copies into 20 slots.
     */
    public static void add(Rect2 rect) {
        if (rects == null) {
            rects = new Rect2[10];
        } else if (count > rects.length - 1) {
            Rect2[] rs = new Rect2[10 + rects.length];
            System.arraycopy(rects, 0, rs, 0, rects.length);
            rects = null;
            rects = rs;
        }
        rects[count] = rect;
        count++;
    }
}

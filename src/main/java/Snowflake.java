/*
 * Snow particle: each paint draws a short white line, then moves the flake by (dx, dy), placing it
 * back above the screen once it drifts out of range.
 */
import java.util.Random;

/**
 * Falling snow particle drawn as a short line.
 */
public final class Snowflake extends Sprite {
    public static Random random;
    public byte width2 = -3;
    public byte height2 = 6;
    public byte dx;
    public byte dy;

    public Snowflake() {
        layer = 6;
        if (random == null) {
            random = new Random();
        }
        // The start x is random from 0 to twice the screen height minus one, and y is from -49 to
        // 0, so flakes enter from above at scattered points.
        x = (short) (Math.abs(random.nextInt()) % (Screen.height + Screen.height));
        y = (short) -Math.abs(random.nextInt() % 50);
        dx = -5;
        dy = 10;
    }

    @Override
    public final void paint(javax.microedition.lcdui.Graphics g) {
        if (!enabled) {
            return;
        }
        g.setColor(16777215);
        g.drawLine(x, y, x + width2, y + height2);
        if (x < -50 || x > Screen.width + 150 || y > Screen.height + 200) {
            x = (short) (Math.abs(random.nextInt()) % (Screen.height + Screen.height));
            y = (short) -Math.abs(random.nextInt() % 50);
        }
        x += dx;
        y += dy;
    }

    @Override
    public final Rect2 getBounds() {
        return null;
    }
}

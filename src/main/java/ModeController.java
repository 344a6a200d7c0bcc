/*
 * Keeps a static game mode and, when touch input is enabled, a list of touch hint areas. setMode
 * replaces the hint list with one 26-by-26 corner area for modes 1 to 3 and empties it for mode 0.
 * findHintAt maps a touched screen point to the hint under it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ModeController {
    public static byte mode = 0;//游戏情境模式
    public static Vector hints = null;
    public static Image iconImage;
    public static Image barImage;
    public static Image arrowImage;

    private static void clearHints() {
        if (GameMIDlet.settings.touchEnabled) {
            hints = null;
        }
    }

    /**
     * Modes 1, 2 and 3 use frames 1, 3 and 2 respectively. Any other value, or touch being
     * disabled, changes neither the mode nor the hints.
     */
    public static void setMode(int m) {
        if (GameMIDlet.settings.touchEnabled) {
            if (m == 0) {
                clearHints();
                mode = 0;
            } else if (m == 1) {
                clearHints();
                Collider indicator = new Collider();
                indicator.frame = 1;
                // The area sits flush with the bottom-right corner; on a 240 by 320 screen it
                // starts at x 214 and y 294.
                indicator.bounds = new Rect2(Screen.width - 26, Screen.height - 26, 26, 26);
                addHint(indicator);

                mode = 1;
            } else if (m == 2) {
                clearHints();
                Collider indicator = new Collider();
                indicator.frame = 3;
                indicator.bounds = new Rect2(Screen.width - 26, Screen.height - 26, 26, 26);
                addHint(indicator);

                mode = 2;
            } else if (m == 3) {
                clearHints();
                Collider indicator = new Collider();
                indicator.frame = 2;
                indicator.bounds = new Rect2(Screen.width - 26, Screen.height - 26, 26, 26);
                addHint(indicator);

                mode = 3;
            }
        }
    }

    private static void addHint(Collider collider) {
        if (GameMIDlet.settings.touchEnabled && collider != null) {
            if (hints == null) {
                hints = new Vector(1, 1);
            }

            hints.addElement(collider);
        }
    }

    public static Collider findHintAt(int screenX, int screenY) {
        Collider r = null;
        if (GameMIDlet.settings.touchEnabled) {
            for (int i = 0; hints != null && i < hints.size(); i++) {
                // Tests a zero-size rectangle at the point against every hint without stopping, so
                // when several overlap, the last one in the list wins. A null result means no hint
                // was hit.
                r = Collision.intersects(((Collider) hints.elementAt(i)).bounds, new Rect2(screenX, screenY, 0, 0)) ? (Collider) hints.elementAt(i) : r;
            }
        }
        return r;
    }
}

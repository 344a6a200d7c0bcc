/**
 * Holds an ordered sprite array and paints it in array order, with an optional clip window. add
 * and remove rebuild the array one slot larger or smaller on each call. sortByY reorders the
 * array, so sprites with larger y are painted later. setClip stores a window that paint applies
 * both to the Graphics clip and to its visibility test, then restores the previous clip
 * afterwards.
 */
public final class SpriteGroup {
    private boolean clipEnabled;
    private short clipX;
    private short clipY;
    private short clipWidth;
    private short clipHeight;
    public Sprite[] sprites;

    // Shell sort by ascending y so sprites further down are painted on top
    public final void sortByY() {
        if (sprites == null) {
            return;
        }
        // Positions here are 1-based: n is the length plus one, and position p maps to sprites[p -
        // 1]. The gap i halves each round until it reaches 0.
        int n = sprites.length + 1;
        int i = n / 2;
        while (i > 0) {
            int g = i;
            while (g < n) {
                for (int h = g - i; h >= i; h -= i) {
                    Sprite a = sprites[h - 1];
                    Sprite b = sprites[(h + i) - 1];
                    // Equal y counts as already in order, so two sprites with the same y are never
                    // swapped with each other.
                    int cmp = (a.y < b.y ? -1 : (a.y > b.y ? 1 : 0));
                    if (cmp <= 0) {
                        break;
                    }
                    Sprite t = sprites[h - 1];
                    sprites[h - 1] = sprites[(h + i) - 1];
                    sprites[(h + i) - 1] = t;
                }
                g++;
            }
            i /= 2;
        }
    }

    public final void setClip(int x, int y, int width, int height) {
        clipEnabled = true;
        clipX = (short) x;
        clipY = (short) y;
        clipWidth = (short) width;
        clipHeight = (short) height;
    }

    public final void paint(javax.microedition.lcdui.Graphics graphics, int x, int y) {
        int clipLeft;
        int clipRight;
        int clipTop;
        int clipBottom;
        if (sprites == null) {
            return;
        }
        int prevX = graphics.getClipX();
        int prevY = graphics.getClipY();
        int prevW = graphics.getClipWidth();
        int prevH = graphics.getClipHeight();
        if (clipEnabled) {
            // The Graphics clip is set at x 0 and the given y, using the stored width and height.
            // The stored clipX and clipY are used only by the visibility test and the translation
            // below.
            graphics.setClip(0, y, clipWidth, clipHeight);
            clipLeft = clipX;
            clipRight = clipLeft + clipWidth;
            clipTop = clipY;
            clipBottom = clipTop + clipHeight;
        } else {
            clipLeft = 0;
            // Without a stored clip, the test window is the current clip's width and height placed
            // at (0, y).
            clipRight = prevW + 0;
            clipTop = y;
            clipBottom = y + prevH;
        }
        for (int i = 0; sprites != null && i < sprites.length; i++) {
            Sprite s = sprites[i];
            if (s.enabled) {
                // Each sprite is treated as spanning from its position minus its width (or height)
                // to its position plus that amount. A sprite at x 100 with width 20 spans 80 to
                // 120 and passes if that overlaps the window. Layer 1 uses width for the top test
                // and allows 64 extra pixels below.
                int sx = s.x;
                int sy = s.y;
                int w = s.width;
                int h = s.height;
                int n = s.layer;
                // Skip sprites outside the visible area unless they are marked dirty
                if (n != 1
                        ? s.dirty || (sx + w >= clipLeft && sx - w <= clipRight && sy + h >= clipTop && sy - h <= clipBottom)
                        : s.dirty || (sx + w >= clipLeft && sx - w <= clipRight && sy + w >= clipTop && sy - h - 64 <= clipBottom)) {
                    if (!s.dirty) {
                        // A sprite that is not dirty is drawn shifted by (-clipX, y - clipY). With
                        // clipX 40, clipY 30 and y 10, x 100 lands at 60 and y moves up 20. The
                        // shift is undone right after painting, so each sprite starts from the
                        // same origin.
                        graphics.translate(0 - clipX, y - clipY);
                    }
                    s.paint(graphics);
                    if (!s.dirty) {
                        graphics.translate(-(0 - clipX), -(y - clipY));
                    }
                }
            }
        }
        if (clipEnabled) {
            // The previous clip is restored only when a stored clip replaced it.
            graphics.setClip(prevX, prevY, prevW, prevH);
        }
    }

    public final void add(Sprite sprite) {
        if (sprites == null) {
            // Each add grows the array by exactly one and copies every element, so n adds copy
            // about n²/2 references in total.
            sprites = new Sprite[1];
        } else {
            Sprite[] tmp = new Sprite[sprites.length + 1];
            System.arraycopy(sprites, 0, tmp, 0, sprites.length);
            sprites = tmp;
        }
        sprites[sprites.length - 1] = sprite;
    }

    public final void remove(Sprite sprite) {
        if (sprites == null) {
            return;
        }
        boolean removed = false;
        // After the first match, each later element shifts left one slot, and the last slot is
        // dropped by copying into a shorter array. Later duplicates stay, and a sprite that is not
        // found leaves the array unchanged.
        for (int i = 0; sprites != null && i < sprites.length; i++) {
            Sprite current = sprites[i];
            if (removed) {
                if (i < sprites.length - 1) {
                    sprites[i] = sprites[i + 1];
                }
            } else if (current == sprite) {
                if (i < sprites.length - 1) {
                    sprites[i] = sprites[i + 1];
                }
                removed = true;
            }
        }
        if (removed) {
            if (sprites.length <= 1) {
                // Removing the only sprite makes the array null. paint and sortByY then treat the
                // group as empty, and add starts a new array.
                sprites = null;
            } else {
                Sprite[] tmp = new Sprite[sprites.length - 1];
                System.arraycopy(sprites, 0, tmp, 0, sprites.length - 1);
                sprites = tmp;
            }
        }
        // Every call, even one that removed nothing, requests garbage collection and sleeps 20 ms
        // on the calling thread. An interrupt is printed and otherwise ignored.
        System.gc();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}

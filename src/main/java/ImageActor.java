/*
 * Sprite that draws one image anchored at its bottom-centre point and reports a 16-pixel-wide hit
 * box rising from that point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageActor extends Sprite {

    public short tag = 0;
    private Image image;
    public byte shape; // 为 2 时碰撞框只有一半高

    public ImageActor(Image image) {
        this.image = image;
    }

    @Override
    public final void paint(Graphics g) {
        if (enabled && image != null) {
            g.drawImage(image, x, y, 33);
        }
    }

    @Override
    public final Rect2 getBounds() {
        // The box is normally 32 high; shape 2 halves it. Both are centred on x and end at y.
        if (shape == 2) {
            return new Rect2(x - 8, y - 16, 16, 16);
        } else {
            return new Rect2(x - 8, y - 32, 16, 32);
        }
    }
}

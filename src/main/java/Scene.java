/*
 * Off-screen layer that paints its child sprites into a lazily created image, shifted by a scroll
 * offset. render clears the buffer to black and draws each child in array order, so later children
 * cover earlier ones.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Scene {
    public Sprite[] children; // 子精灵
    public Image buffer; // 双缓冲
    public short width, height; // 缓冲大小
    public short offsetX, offsetY; // 屏幕偏移（用屏幕坐标系）
    public short anchorX, anchorY;

    private Graphics graphics;

    public Scene(int width, int height) {
        this.width = (short)width;
        this.height = (short)height;
    }

    public final void render() {
        // The buffer is created once at the size held at that moment; changing width or height
        // later does not resize it.
        if (buffer == null) {
            buffer = Image.createImage(width, height);
            graphics = null;
            graphics = buffer.getGraphics();
        }
        if (GameMIDlet.settings.debug) {
            System.out.println("重绘");
        }
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        for (int i = 0; children != null && i < children.length; i++) {
            graphics.translate(children[i].x - offsetX, children[i].y - offsetY);
            children[i].paint(graphics);
            // Undoing the translate stops each child's shift from adding to the next one.
            graphics.translate(-(children[i].x - offsetX), -(children[i].y - offsetY));
        }
    }

    public final void setOffset(int x, int y) {
        offsetX = (short) x;
        offsetY = (short) y;
    }
}

/**
 * Base for positioned, layered drawables; subclasses supply bounds and painting, and new instances
 * start enabled.
 */
public abstract class Sprite {
	public short x;
	public short y;
	public short width;
	public short height;
	public byte layer;
	public byte group;
	public boolean dirty;
	public boolean enabled;

	public final void setPosition(int x, int y) {
		this.x = (short) x;
		this.y = (short) y;
	}

	public final void translate(int deltaX, int deltaY) {
		// The delta is narrowed to short before adding, and the sum wraps in short range.
		this.x = (short)(this.x + (short)deltaX);
		this.y = (short)(this.y + (short)deltaY);
	}
    public Sprite() {
		this.enabled = true;
	}

	public abstract Rect2 getBounds();
	public abstract void paint(javax.microedition.lcdui.Graphics graphics);
}

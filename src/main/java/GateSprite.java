/*
 * Draws a two-frame gate anchored at its bottom centre, taking the frame either from halves cut
 * once at construction or by clipping that half from the whole image on each paint, and reports a
 * collision box one frame wide.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A gate. The image holds two frames side by side, each half its width, chosen by frame (0 left,
 * closed; 1 right, open).
 */
public final class GateSprite extends Sprite
{
	public byte frame;
	private byte spriteWidth = 34;
	private byte spriteHeight = 42;
	private Image image;
	public Image frames[];
	public short ticks;
	public short pivotX, pivotY;
	public static byte CLOSED = 0;
	public static byte OPEN = 1;

	public GateSprite(Image image)
	{
		this.image = image;
		spriteWidth = (byte)image.getWidth();
		spriteHeight = (byte)image.getHeight();
		pivotX = (short)(spriteWidth / 2);
		pivotY = spriteHeight;
		// With splitImages set, the halves are cut once here; otherwise frames stays null and
		// paint clips the full image each time.
		if (GameMIDlet.settings.splitImages) {
			this.frames = new Image[2];
			frames[0] = Image.createImage(image, 0, 0, spriteWidth / 2, spriteHeight, 0);
			frames[1] = Image.createImage(image, spriteWidth / 2, 0, spriteWidth / 2, spriteHeight, 0);
		}
	}

	@Override
	public final void paint(Graphics g)
	{
		if (enabled) 
			if (GameMIDlet.settings.splitImages) {
				// Anchor 33 is HCENTER plus BOTTOM, so x and y mark the frame's bottom centre.
				g.drawImage(frames[frame], x, y, 33);
			} else if (image != null) {
				// For a 34-pixel-wide image and frame 1, the source region starts at 17 and is 17
				// wide.
				g.drawRegion(image, frame * spriteWidth / 2, 0, spriteWidth / 2, spriteHeight, 0, x, y, 33);
			}
	}

	@Override
	public final Rect2 getBounds()
	{
		// For a 34-wide image the box is 17 wide and starts at x minus 8, so it sits centred on x.
		return new Rect2(x - spriteWidth / 4, y - spriteHeight, 
				spriteWidth / 2, spriteHeight);
	}
}

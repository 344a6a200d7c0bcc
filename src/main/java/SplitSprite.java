/**
 * Draws one of two side-by-side halves of a strip image at the sprite position, as a global
 * setting chooses. The halves are either cut once in the constructor or taken by drawRegion from
 * the whole strip, and frame selects which half is shown.
 */
public final class SplitSprite extends Sprite
{
	public static byte MODE_STOPPED = 0;
	public static byte MODE_RUNNING = 1;
	public short frameIndexShort;
	private byte frameWidth = 32;
	private byte frameHeight = 16;
	private javax.microedition.lcdui.Image image;
	public byte frame;
	public short speed;
	public javax.microedition.lcdui.Image[] frames;

	public SplitSprite(javax.microedition.lcdui.Image image)
	{
		this.image = image;
		
		// Cut the strip into two separate frame images up front instead of drawing regions later
		if (GameMIDlet.settings.splitImages)
		{
			byte width = (byte) image.getWidth();
			byte height = (byte) image.getHeight();
			
			frames = new javax.microedition.lcdui.Image[2];
			
			frames[0] = javax.microedition.lcdui.Image.createImage(image, 0, 0, width / 2, height, 0);
			frames[1] = javax.microedition.lcdui.Image.createImage(image, width / 2, 0, width / 2, height, 0);
		}
	}

	@Override
	public final void paint(javax.microedition.lcdui.Graphics graphics)
	{
		if (!enabled)
		{
			return;
		}
		
		if (GameMIDlet.settings.splitImages)
		{
			// Anchor 33 is HCENTER|BOTTOM, so x,y is the bottom centre, and getBounds uses the
			// same point: with the 32x16 defaults the box runs from x-8 to x+8 and from y-16 to y.
			graphics.drawImage(frames[frame], x, y, 33);
		}
		else if (image != null)
		{
			graphics.drawRegion(
				image, frame * (frameWidth / 2), 0, frameWidth / 2, frameHeight, 0, x, y, 33);
		}
	}

	@Override
	public final Rect2 getBounds()
	{
		Rect2 rect = new Rect2(
			x - frameWidth / 4, 
			y - frameHeight, 
			frameWidth / 2, 
			frameHeight);
		
		return rect;
	}
}

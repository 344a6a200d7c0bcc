/**
 * Off-screen buffered canvas: the constructor snaps the device size to one of a few fixed layouts
 * and allocates an image of that size, and paint copies that buffer to the screen. Key events set
 * and clear one bit per mapped key in pressedKeys, and getWidth and getHeight report the snapped
 * size rather than the device's.
 */
public abstract class ScreenCanvas extends javax.microedition.lcdui.Canvas {
	public int width;
	public int height;
	/**
	 * Bit n is set while the key that KeyMapper maps to id n is held.
	 */
	public int pressedKeys;
	public int releasedKeys;
	public javax.microedition.lcdui.Image buffer;
	private boolean repaintPending;
	private int clipW;
	private int clipH;
	private int clipX;
	private int clipY;

	// Clears the keys released since the last call and returns the previous pressed state.
	private int consumePressedKeys() {
		int pressed = this.pressedKeys;
		this.pressedKeys &= ~releasedKeys;
		this.releasedKeys = 0;
		return pressed;
	}

	public final void setClip(int x, int y, int w, int h) {
		this.repaintPending = true;
		this.clipX = 0;
		this.clipY = 0;
		this.clipW = w;
		this.clipH = h;
		this.repaint();
		this.serviceRepaints();
	}

	public ScreenCanvas() {

			// Records in the shared settings whether the device reports pointer events.
			if(Screen.detectFeature)
			{
				if(hasPointerEvents()) {
					GameMIDlet.settings.featureSupported = true;
				} else {
					GameMIDlet.settings.featureSupported = false;
				}
			}

			width = super.getWidth();
			height = super.getHeight();
			// Example: a 128x150 screen becomes 128x160; widths 129 to 176 become 176 with height
			// at least 208; a width of exactly 240 keeps a height of at least 320; other widths
			// stay as reported.
			if(this.width <= 128) {
			this.width = 128;
			if(height < 149) {
				this.height = 149;
			} else if(height < 160) {
				this.height = 160;
			}
		} else if(this.width > 128 && this.width <= 176) {
			this.width = 176;
			if(this.height < 208) {
				this.height = 208;
			}
		} else if(this.width > 176
				&& this.width == 240
				) {
			if(this.height < 320) {
				this.height = 320;
			}
		}

		if(Screen.width == 0) {
			Screen.width = (short) this.width;
		}

		if(Screen.height == 0) {
			Screen.height = (short) this.height;
		}

		this.buffer = javax.microedition.lcdui.Image.createImage(this.width, this.height);
	}

	@Override
	public final void paint(javax.microedition.lcdui.Graphics dst) {
		if(this.repaintPending) {
			dst.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
			this.repaintPending = false;
		}

			// Anchor 20 is TOP|LEFT, so the buffer's top-left corner sits at the origin.
			dst.drawImage(this.buffer, 0, 0, 20);


	}

	@Override
	public final int getHeight() {
		return this.height;
	}

	@Override
	public final int getWidth() {
		return this.width;
	}

	@Override
	public void keyPressed(int keyCode) {
		int keyId = KeyMapper.mapKeyCode(keyCode);
		if(keyId != 0) {
			int bit = 1 << keyId;
			this.pressedKeys |= bit;
			this.releasedKeys &= ~bit;
			this.consumePressedKeys();
		}

	}

	@Override
	public void keyReleased(int keyCode) {
		int keyId = KeyMapper.mapKeyCode(keyCode);
		if(keyId != 0) {
			this.releasedKeys |= 1 << keyId;
			this.consumePressedKeys();
		}

	}
}

// Stand-in for the MIDP class javax.microedition.lcdui.Image, drawn with android.graphics.
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

public class Image {
	private final Bitmap bitmap;

	private Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	// A mutable image, white as MIDP creates it.
	public static Image createImage(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFFFFFFFF);
		return new Image(bitmap);
	}

	public static Image createImage(Image image, int x, int y, int width, int height, int transform) {
		boolean swap = transform >= 4;
		// No check that the region lies within image, which MIDP rejects with
		// IllegalArgumentException.
		Image result = new Image(Bitmap.createBitmap(swap ? height : width, swap ? width : height, Bitmap.Config.ARGB_8888));
		new Graphics(result.bitmap).drawRegion(image, x, y, width, height, transform, 0, 0, 20);
		return result;
	}

	public static Image createImage(byte[] data, int offset, int length) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length);
		if (bitmap == null) {
			throw new IllegalArgumentException("image data not decodable");
		}
		return new Image(bitmap);
	}

	// Loads an image from the app's assets.
	public static Image createImage(String name) throws IOException {
		InputStream in = MIDPHelper.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("no resource " + name);
		}
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (bitmap == null) {
				throw new IOException("not an image: " + name);
			}
			return new Image(bitmap);
		} finally {
			in.close();
		}
	}

	public Graphics getGraphics() {
		return new Graphics(bitmap);
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	// Host accessor: the pixels of this image.
	public Bitmap getBitmap() {
		return bitmap;
	}
}

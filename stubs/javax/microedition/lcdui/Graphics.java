// Stand-in for the MIDP class javax.microedition.lcdui.Graphics, drawn with android.graphics.
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

public class Graphics {
	// MIDP anchor bits.
	private static final int HCENTER = 1, VCENTER = 2, RIGHT = 8, BOTTOM = 32, BASELINE = 64;

	private final android.graphics.Canvas canvas;
	private final Paint fill = new Paint();
	private final Paint stroke = new Paint();
	private final Paint text = new Paint(Font.getDefaultFont().paint);
	private final Paint.FontMetricsInt metrics = Font.getDefaultFont().metrics;
	// The origin, and the clip in untranslated pixels; the canvas holds the clip in one save level.
	private int tx, ty, clipX, clipY, clipW, clipH;
	private int clipSave;

	Graphics(Bitmap bitmap) {
		canvas = new android.graphics.Canvas(bitmap);
		clipW = bitmap.getWidth();
		clipH = bitmap.getHeight();
		clipSave = canvas.save();
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeWidth(1);
		stroke.setStrokeCap(Paint.Cap.SQUARE);
		setColor(0);
	}

	public void setColor(int rgb) {
		fill.setColor(0xFF000000 | rgb);
		stroke.setColor(0xFF000000 | rgb);
		text.setColor(0xFF000000 | rgb);
	}

	public void translate(int x, int y) {
		tx += x;
		ty += y;
	}

	public void setClip(int x, int y, int width, int height) {
		clipX = x + tx;
		clipY = y + ty;
		clipW = width;
		clipH = height;
		canvas.restoreToCount(clipSave);
		clipSave = canvas.save();
		canvas.clipRect(clipX, clipY, clipX + width, clipY + height);
	}

	public int getClipX() {
		return clipX - tx;
	}

	public int getClipY() {
		return clipY - ty;
	}

	public int getClipWidth() {
		return clipW;
	}

	public int getClipHeight() {
		return clipH;
	}

	public void fillRect(int x, int y, int width, int height) {
		if (width > 0 && height > 0) {
			canvas.drawRect(x + tx, y + ty, x + tx + width, y + ty + height, fill);
		}
	}

	// Outlines width+1 by height+1 pixels, as MIDP does; the 1-px stroke runs through pixel centres.
	public void drawRect(int x, int y, int width, int height) {
		if (width >= 0 && height >= 0) {
			canvas.drawRect(x + tx + 0.5f, y + ty + 0.5f, x + tx + width + 0.5f, y + ty + height + 0.5f, stroke);
		}
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		canvas.drawLine(x1 + tx + 0.5f, y1 + ty + 0.5f, x2 + tx + 0.5f, y2 + ty + 0.5f, stroke);
	}

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		canvas.drawRoundRect(new RectF(x + tx, y + ty, x + tx + width, y + ty + height), arcWidth / 2f, arcHeight / 2f, fill);
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		canvas.drawRoundRect(new RectF(x + tx + 0.5f, y + ty + 0.5f, x + tx + width + 0.5f, y + ty + height + 0.5f),
				arcWidth / 2f, arcHeight / 2f, stroke);
	}

	public void drawString(String str, int x, int y, int anchor) {
		int width = Math.round(text.measureText(str));
		// Unlike MIDP, invalid anchors raise no IllegalArgumentException, and VCENTER is silently
		// ignored.
		x -= (anchor & HCENTER) != 0 ? width / 2 : (anchor & RIGHT) != 0 ? width : 0;
		// TOP (or 0) puts the top of the font at y, BOTTOM its bottom, BASELINE the baseline.
		y -= (anchor & BASELINE) != 0 ? 0 : (anchor & BOTTOM) != 0 ? metrics.descent : metrics.ascent;
		canvas.drawText(str, x + tx, y + ty, text);
	}

	public void drawImage(Image img, int x, int y, int anchor) {
		x -= (anchor & HCENTER) != 0 ? img.getWidth() / 2 : (anchor & RIGHT) != 0 ? img.getWidth() : 0;
		y -= (anchor & VCENTER) != 0 ? img.getHeight() / 2 : (anchor & BOTTOM) != 0 ? img.getHeight() : 0;
		canvas.drawBitmap(img.getBitmap(), x + tx, y + ty, null);
	}

	// Transforms 0..7 as MIDP's Sprite.TRANS_*: whether mirrored first, then the clockwise rotation.
	private static final boolean[] MIRROR = {false, true, true, false, true, false, false, true};
	private static final int[] ROTATE = {0, 180, 0, 180, 270, 90, 270, 90};

	public void drawRegion(Image src, int xSrc, int ySrc, int width, int height, int transform,
			int xDest, int yDest, int anchor) {
		// Transforms 4..7 turn the region a quarter, so the anchor applies to the swapped size.
		int w = transform >= 4 ? height : width;
		int h = transform >= 4 ? width : height;
		xDest += tx - ((anchor & HCENTER) != 0 ? w / 2 : (anchor & RIGHT) != 0 ? w : 0);
		yDest += ty - ((anchor & VCENTER) != 0 ? h / 2 : (anchor & BOTTOM) != 0 ? h : 0);
		Matrix m = new Matrix();
		m.setTranslate(-xSrc, -ySrc);
		// A transform outside 0..7 fails on the array index, not with MIDP's
		// IllegalArgumentException.
		if (MIRROR[transform]) {
			m.postScale(-1, 1);
			m.postTranslate(width, 0);
		}
		m.postRotate(ROTATE[transform]);
		m.postTranslate(ROTATE[transform] == 90 || ROTATE[transform] == 180 ? w : 0,
				ROTATE[transform] == 180 || ROTATE[transform] == 270 ? h : 0);
		m.postTranslate(xDest, yDest);
		canvas.save();
		canvas.clipRect(xDest, yDest, xDest + w, yDest + h);
		canvas.drawBitmap(src.getBitmap(), m, null);
		canvas.restore();
	}
}

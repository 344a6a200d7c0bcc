// Stand-in for the MIDP class javax.microedition.lcdui.Font, drawn with android.graphics.
package javax.microedition.lcdui;

import android.graphics.Paint;

public class Font {
	private static Font defaultFont;
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final Paint.FontMetricsInt metrics;

	private Font() {
		paint.setTextSize(12);
		metrics = paint.getFontMetricsInt();
	}

	public static synchronized Font getDefaultFont() {
		if (defaultFont == null) {
			defaultFont = new Font();
		}
		return defaultFont;
	}

	public int getHeight() {
		return metrics.descent - metrics.ascent;
	}

	public int stringWidth(String str) {
		return Math.round(paint.measureText(str));
	}
}

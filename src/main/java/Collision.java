import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers: image and text loading, rectangle tests, text and number drawing, array edits.
 */
public final class Collision {
	public static final Font font = Font.getDefaultFont();
	public static final int lineHeight = font.getHeight();

	/** A .ps file goes through PngLoader, anything else is a plain PNG; null if it cannot be read. */
	public static Image loadImage(String path) {
		try {
			// Only the ".ps" suffix selects PngLoader.
			return path.endsWith(".ps") ? new PngLoader(path).decodeImage() : Image.createImage(path);
		} catch (Exception e) {
			System.out.println("loadImage " + path + ": " + e);
			return null;
		}
	}

	/** Overlap of two boxes; a zero-size box counts as one pixel, and a null box overlaps nothing. */
	public static boolean intersects(Rect2 a, Rect2 b) {
		// Boxes that only touch do not overlap: a box at x 0 with width 10 and one at x 10 are
		// apart.
		return a != null && b != null
				&& b.x < a.x + Math.max(a.width, 1) && a.x < b.x + Math.max(b.width, 1)
				&& b.y < a.y + Math.max(a.height, 1) && a.y < b.y + Math.max(b.height, 1);
	}

	/** Breaks text into lines no wider than maxWidth, at any character and at line breaks. */
	public static String[] wrapLines(String text, int maxWidth) {
		Vector lines = new Vector();
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
			} else if (i > start && font.stringWidth(text.substring(start, i + 1)) > maxWidth) {
				lines.addElement(text.substring(start, i));
				start = i;
			}
		}
		// A trailing line break adds no empty last line, and empty text gives no lines.
		if (start < text.length()) {
			lines.addElement(text.substring(start));
		}
		String[] r = new String[lines.size()];
		lines.copyInto(r);
		return r;
	}

	/** Text in color with a one-pixel outline in outlineColor. */
	public static void drawText(Graphics g, String s, int x, int y, int color, int outlineColor, int anchor) {
		// The outline is drawn first at the four neighbors, so the text drawn last covers the
		// center.
		g.setColor(outlineColor);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/** A number from separate glyph images 0..9, glyph 10 being the minus sign. */
	public static void drawNumbers(Graphics g, int value, int x, int y, Image[] glyphs, int glyphW, int anchor) {
		drawDigits(g, value, x, y, glyphs, null, glyphW, glyphs[0].getHeight(), anchor);
	}

	/** The same from one strip of glyphs, each glyphW x glyphH. */
	public static void drawNumberImage(Graphics g, int value, int x, int y, Image strip, int glyphW, int glyphH, int anchor) {
		drawDigits(g, value, x, y, null, strip, glyphW, glyphH, anchor);
	}

	private static void drawDigits(Graphics g, int value, int x, int y, Image[] glyphs, Image strip, int w, int h, int anchor) {
		String s = String.valueOf(value);
		// The width is digits times w. For example, "-25" with w 8 is 24 wide, so HCENTER moves x
		// left by 12.
		x -= (anchor & 1) != 0 ? s.length() * w / 2 : (anchor & 8) != 0 ? s.length() * w : 0; // HCENTER, RIGHT
		y -= (anchor & 2) != 0 ? h / 2 : (anchor & 32) != 0 ? h : 0; // VCENTER, BOTTOM
		for (int i = 0; i < s.length(); i++) {
			// A negative value needs an 11th glyph for the minus sign.
			int d = s.charAt(i) == '-' ? 10 : s.charAt(i) - '0';
			if (glyphs != null) {
				g.drawImage(glyphs[d], x + i * w, y, 20);
			} else {
				g.drawRegion(strip, d * w, 0, w, h, 0, x + i * w, y, 20);
			}
		}
	}

	public static int digitCount(int value) {
		// The sign is not counted: -25 gives 2.
		return String.valueOf(Math.abs(value)).length();
	}

	/** A whole UTF-8 resource; "" if it is missing. */
	public static String readText(String path) {
		try {
			InputStream in = MIDPHelper.getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[256];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			in.close();
			// Any failure while reading gives "" instead of throwing.
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			System.out.println("readText " + path + ": " + e);
			return "";
		}
	}

	/**
	 * The rows of a table file: one record per line, fields separated by commas; empty lines and
	 * lines starting with '#' are skipped.
	 */
	public static String[][] readTable(String path) {
		String[] lines = split(readText(path), "\n");
		Vector rows = new Vector();
		for (int i = 0; i < lines.length; i++) {
			// trim also drops the '\r' of CRLF line ends. Fields themselves are not trimmed.
			String line = lines[i].trim();
			if (line.length() > 0 && !line.startsWith("#")) {
				rows.addElement(split(line, ","));
			}
		}
		String[][] r = new String[rows.size()][];
		rows.copyInto(r);
		return r;
	}

	/** The text between startMark and the next endMark, without the line breaks next to them; null if startMark is absent. */
	public static String sectionText(String text, String startMark, String endMark) {
		int start = text.indexOf(startMark);
		if (start < 0) {
			return null;
		}
		start += startMark.length();
		int end = text.indexOf(endMark, start);
		String s = end < 0 ? text.substring(start) : text.substring(start, end);
		// Only CR and LF are stripped at the ends; spaces stay.
		while (s.startsWith("\r") || s.startsWith("\n")) {
			s = s.substring(1);
		}
		while (s.endsWith("\r") || s.endsWith("\n")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	/** Splits at delimiter and wraps each part to maxWidth. */
	public static String[] splitText(String text, String delimiter, int maxWidth) {
		String[] parts = split(text, delimiter);
		Vector lines = new Vector();
		for (int i = 0; i < parts.length; i++) {
			String[] wrapped = wrapLines(parts[i], maxWidth);
			for (int k = 0; k < wrapped.length; k++) {
				lines.addElement(wrapped[k]);
			}
		}
		String[] r = new String[lines.size()];
		lines.copyInto(r);
		return r;
	}

	private static String[] split(String text, String delimiter) {
		Vector parts = new Vector();
		int start = 0;
		for (int i; (i = text.indexOf(delimiter, start)) >= 0; start = i + delimiter.length()) {
			// Empty parts are kept: "a,,b" gives three parts, and "" gives one empty part.
			parts.addElement(text.substring(start, i));
		}
		parts.addElement(text.substring(start));
		String[] r = new String[parts.size()];
		parts.copyInto(r);
		return r;
	}

	/** The body of section "name:" … "end". */
	public static String findSection(String text, String name) {
		// The first "end" after the mark closes the section.
		return sectionText(text, name + ":", "end");
	}

	/** The numbers of a section, separated by sep, e.g. "3=7=12"; null if the section is absent. */
	public static short[] parseShortSection(String text, String startMark, String endMark, String sep) {
		String body = sectionText(text, startMark, endMark);
		if (body == null) {
			return null;
		}
		// Parts are trimmed, so "3 = 7" with sep "=" also parses.
		String[] parts = split(body.trim(), sep);
		short[] r = new short[parts.length];
		for (int i = 0; i < parts.length; i++) {
			r[i] = Short.parseShort(parts[i].trim());
		}
		return r;
	}

	/** The third value of the row {from, key, to}; 0 if there is none. */
	public static byte findOption(byte[][] table, int from, int key) {
		for (int i = 0; i < table.length; i++) {
			if (table[i][0] == from && table[i][1] == key) {
				// The first matching row wins.
				return table[i][2];
			}
		}
		return 0;
	}

	public static Unit[] appendUnit(Unit[] a, Unit u) {
		return append(a, u);
	}

	public static Skill[] appendSkill(Skill[] a, Skill s) {
		return append(a, s);
	}

	/** Without element i; null when nothing is left, as ItemList gives for an empty list. */
	public static byte[] removeAt(byte[] a, int i) {
		if (a.length == 1) {
			return null;
		}
		byte[] r = new byte[a.length - 1];
		System.arraycopy(a, 0, r, 0, i);
		// i must lie within a. Later elements shift down by one.
		System.arraycopy(a, i + 1, r, i, r.length - i);
		return r;
	}

	public static Unit[] removeAt(Unit[] a, int i) {
		if (a.length == 1) {
			return null;
		}
		Unit[] r = new Unit[a.length - 1];
		System.arraycopy(a, 0, r, 0, i);
		System.arraycopy(a, i + 1, r, i, r.length - i);
		return r;
	}

	/** a with v added at its end; a null a counts as empty, and then v (not null) gives the element type. */
	public static <T> T[] append(T[] a, T v) {
		// When a is null, the new array's type is v's runtime class, so appending another type
		// later throws ArrayStoreException. A copy keeps a's type.
		T[] r = a == null ? (T[]) Array.newInstance(v.getClass(), 1) : Arrays.copyOf(a, a.length + 1);
		r[r.length - 1] = v;
		return r;
	}

	public static byte[] appendByte(byte[] a, byte v) {
		// A null a counts as empty.
		byte[] r = new byte[a == null ? 1 : a.length + 1];
		if (a != null) {
			System.arraycopy(a, 0, r, 0, a.length);
		}
		r[r.length - 1] = v;
		return r;
	}

	/** The part types a character may wear, for traces. */
	public static String describeCategory(byte[] category) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < category.length; i++) {
			s.append(i > 0 ? "," : "").append(category[i]);
		}
		return s.toString();
	}

	public static boolean matchesCategory(byte[] category, byte partType) {
		for (int i = 0; i < category.length; i++) {
			if (category[i] == partType) {
				return true;
			}
		}
		return false;
	}
}

import java.io.DataInputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One .ani file: tracks of frames, each frame a box and an image region. Loaded on first use.
 * Layout (big-endian): u8 0xFF, u8 0x01; u8 N, N x UTF image name (read from basePath + name);
 * u8 T tracks; per track u8 F frames; per frame s16 x, y, w, h (box from the draw point),
 * u8 image, s16 srcX, srcY, u8 transform.
 */
public final class AnimationData {
	public String id;
	public String name;
	private String filePath;
	private String basePath;
	private boolean tried;
	private String[] imageNames;
	private Image[] images;
	public short[] frameCounts;
	/** [track][frame] = {x, y, w, h, image, srcX, srcY, transform}. */
	public short[][][] sequences;
	public short[][][] animations;

	public AnimationData() {
	}

	public AnimationData(String path) {
		filePath = path;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	/** Reads the file: filePath, else name if it is absolute, else basePath + name. Leaves everything null on failure. */
	public boolean load() {
		tried = true;
		// With no filePath, name must be set. An absolute name, or a missing basePath, uses name
		// as it stands.
		String file = filePath != null ? filePath : name.startsWith("/") || basePath == null ? name : basePath + name;
		try {
			DataInputStream in = new DataInputStream(MIDPHelper.getResourceAsStream(file));
			// Skips the two header bytes.
			in.readUnsignedByte();
			in.readUnsignedByte();
			String[] imgs = new String[in.readUnsignedByte()];
			for (int i = 0; i < imgs.length; i++) {
				imgs[i] = in.readUTF();
			}
			short[] counts = new short[in.readUnsignedByte()];
			short[][][] tracks = new short[counts.length][][];
			for (int t = 0; t < counts.length; t++) {
				counts[t] = (short) in.readUnsignedByte();
				tracks[t] = new short[counts[t]][];
				for (int f = 0; f < counts[t]; f++) {
					tracks[t][f] = new short[]{in.readShort(), in.readShort(), in.readShort(), in.readShort(),
							(short) in.readUnsignedByte(), in.readShort(), in.readShort(), (short) in.readUnsignedByte()};
				}
			}
			in.close();
			if (basePath == null) {
				// Image names resolve against the file's folder with its trailing slash, e.g.
				// "/ani/hero.ani" gives "/ani/".
				basePath = file.substring(0, file.lastIndexOf('/') + 1);
			}
			imageNames = imgs;
			// Slots stay null until draw first needs that image.
			images = new Image[imgs.length];
			frameCounts = counts;
			// Both fields name the same array, so a change made through one shows through the
			// other.
			sequences = animations = tracks;
			return true;
		} catch (Exception e) {
			System.out.println("AnimationData " + file + ": " + e);
			return false;
		}
	}

	private short[] frame(int track, int frame) {
		// tried is set before reading, so a failed file is not read again, and every frame lookup
		// then returns null.
		if (!tried) {
			load();
		}
		if (frameCounts == null || track < 0 || track >= frameCounts.length || frame < 0 || frame >= frameCounts[track]) {
			return null;
		}
		return sequences[track][frame];
	}

	/** {x + dx, y + dy, w, h} of the frame's box; null if there is no such frame. */
	public short[] getFrameBounds(int track, int frame, int dx, int dy, int unused) {
		short[] f = frame(track, frame);
		return f == null ? null : new short[]{(short) (f[0] + dx), (short) (f[1] + dy), f[2], f[3]};
	}

	public short[] getFrameData(int track, int frame, int dx, int dy, int unused) {
		return getFrameBounds(track, frame, dx, dy, unused);
	}

	public void draw(Graphics g, int track, int frame, int x, int y) {
		short[] f = frame(track, frame);
		if (f == null) {
			return;
		}
		if (images[f[4]] == null) {
			// A failed load leaves the slot null, so it is tried again on the next draw.
			images[f[4]] = Collision.loadImage(basePath + imageNames[f[4]]);
		}
		if (images[f[4]] != null) {
			// The box size is also the size of the source region. Anchor 20 is TOP | LEFT, placed
			// at the draw point plus the box offset.
			g.drawRegion(images[f[4]], f[5], f[6], f[2], f[3], f[7], x + f[0], y + f[1], 20);
		}
	}

	public void paintFrame(Graphics g, int track, int frame, int x, int y) {
		draw(g, track, frame, x, y);
	}
}

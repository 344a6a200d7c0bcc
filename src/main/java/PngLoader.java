/*
 * Reads a whole resource into a byte array, then rebuilds a PNG by adding 5 to every eighth byte
 * and prefixing a fixed 16-byte header before decoding it. decodeImage rewrites bytes in place, so
 * it expects a freshly loaded buffer each time it is called.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

import javax.microedition.lcdui.Image;

public final class PngLoader
{
	public byte bytes[];
	public int  pos;
	public int  size;
	// PNG signature followed by the IHDR chunk length and type, stripped from the stored files
	private static final byte PNG_HEADER[] =
	{
		-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 
		0, 13, 73, 72, 68, 82 
	};

	public PngLoader()
	{
		pos = 0;
		size = 0;
	}
	
	public PngLoader(String name)
	{
		String path = null;
		try {
        	if (!name.startsWith("/"))
        		path = "/" + name;
        	else
        		path = name;
			InputStream in = MIDPHelper.getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream(256);
			byte buffer[] = new byte[256];
			// Inside this loop size holds each chunk's read count; it becomes the total length
			// only after the loop.
			for (; (size = in.read(buffer)) != -1; out.write(buffer, 0, size));
			bytes = out.toByteArray();
			in.close();
			out.close();
			size = bytes.length;
			pos = 0;
        	return;
        } catch (Exception e) {
        	// On failure bytes stays null, so a later decodeImage call throws.
        	System.out.println("读取文件：" + path + "出错");
        }
	}

	public final void clear()
	{
		bytes = null;
		size = 0;
		pos = 0;
	}

	public final void skip(int i)
	{
		pos += i;
		// Moving past the end wraps the cursor back to 0 instead of stopping there.
		if (pos >= size)
			pos = 0;
	}

	public final byte readByte()
	{
		return bytes[pos++];
	}

	public final short readShort()
	{
		// Big-endian order: the bytes 1 and 2 give 258.
		return (short)(((bytes[pos++] & 0xff) << 8) + (bytes[pos++] & 0xff));
	}

	public final Image decodeImage()
		throws IOException
	{
		size = bytes.length;
		pos = 0;
		// undo the offset applied to every eighth stored byte
		for (int r = 7; r < size; r += 8)
			bytes[r] += 5;

		size = bytes.length + 16;
		byte data[] = new byte[size];
		// data[16] receives bytes[0], shifting the whole body past the header slot.
		for (int r = 16; r < size; r++)
			data[r] = readByte();

		for (int i = 0; i < 16; i++)
			data[i] = PNG_HEADER[i];

		bytes = data;
		return Image.createImage(bytes, 0, size);
	}
}

// Stands in for the porting runtime (Briviro): bitmap decoding.
package org.briviro.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public final class GraphicsManager {

	/** Decodes the stream and closes it. */
	public static Bitmap decodeBitmap(InputStream in) throws IOException {
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}
}

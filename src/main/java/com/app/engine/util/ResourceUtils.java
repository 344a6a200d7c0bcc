package com.app.engine.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import aldavik.hi.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;

import org.briviro.core.GraphicsManager;
import org.briviro.core.SystemManager;

public final class ResourceUtils {

	private static String basePath;

	/**
	 * Store all bitmap in cache.
	 */
	private static final HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

	/**
	 * Set the path of resources.
	 * 
	 * @param path
	 */
	public static void setBasePath(String path) {
		if (path != null) {
			// The separator is appended here so names can be joined directly onto the path.
			basePath = path + File.separator;
		} else {
			basePath = null;
		}
	}

	public static final String getResourcePath(String filename) {
		return "abresource" + File.separator + filename;
	}

	private static int getDrawableId(String pn) throws IOException {
		try {
			return getResourceId(R.drawable.class, pn);
		} catch (Exception e) {
			throw new IOException("Fail to get resource id:" + pn);
		}
	}

	public static int getRawId(String pn) throws IOException {
		try {
			return getResourceId(R.raw.class, pn);
		} catch (Exception e) {
			throw new IOException("Fail to get raw id:" + pn);
		}
	}

	/**
	 * Parse the format string to rect. The string should be in the format of
	 * "x,y,width,height". For example,"0,60,320,180";
	 */
	public static Rect parseRect(String str) {
		if (str == null) {
			Log.w(LOG_TAG, "Rect string couldn't be null.");
			return null;
		}

		// Width and height are added to the origin, e.g. "0,60,320,180" gives Rect(0,60,320,240).
		String[] pos = str.split(",");
		if (pos.length != 4) {
			throw new IllegalArgumentException("Invalid rect string:" + str);
		}

		int x1 = Integer.parseInt(pos[0].trim());
		int y1 = Integer.parseInt(pos[1].trim());
		int width = Integer.parseInt(pos[2].trim());
		int height = Integer.parseInt(pos[3].trim());

		// Rect is exclusive.
		return new Rect(x1, y1, x1 + width, y1 + height);
	}

	/**
	 * Load bitmap from the specific path.
	 * 
	 * @param pn
	 *            the file path
	 * @return the bitmap
	 * @throws IOException
	 *             file not found
	 */
	public static Bitmap loadBitmap(String pn) throws IOException {
		if (pn == null) {
			Log.e(LOG_TAG, "Bitmap string couldn't be null.");
			return null;
		}

		if (pn.trim().length() == 0) {
			return null;
		}

		Bitmap bitmap = null;

		// A hit returns the same Bitmap instance that was stored, so callers share it.
		if (bitmapCache.containsKey(pn)) {
			bitmap = bitmapCache.get(pn);
		} else if (basePath != null) {
			// With a base path set, the ".png" extension is appended here. The cache key stays the
			// untrimmed name, so " a" and "a" are cached separately.
			bitmap = GraphicsManager.decodeBitmap(SystemManager.openResourceStream(basePath + pn + ".png"));

			bitmapCache.put(pn, bitmap);
		} else {

			Resources res = SystemManager.getActivity().getResources();

			try {
				// Without a base path, the trimmed name must match a public field of R.drawable.
				// Any failure, including an unknown name, surfaces as IOException.
				bitmap = BitmapFactory.decodeResource(res, getDrawableId(pn.trim()));
				bitmapCache.put(pn, bitmap);
			} catch (Exception ex) {
				throw new IOException("Fail to load bitmap " + pn + ":" + ex.toString());
			}
		}

		return bitmap;
	}

	/**
	 * parse bitmap file names, split them by ","
	 * 
	 * @param names
	 *            string of bitmap file names
	 * @throws IOException
	 */
	public static Bitmap[] loadBitmaps(String names) throws IOException {
		if (names == null) {
			Log.e(LOG_TAG, "Bitmap string couldn't be null.");
			return null;
		}

		String[] bitmaps = names.split(",");
		// This is only reached for input made solely of commas. Splitting an empty string still
		// yields one empty name.
		if (bitmaps.length <= 0) {
			return null;
		}

		Bitmap[] result = new Bitmap[bitmaps.length];
		for (int i = 0; i < bitmaps.length; i++) {
			// Empty names load as null entries rather than failing the whole array.
			result[i] = loadBitmap(bitmaps[i].trim());
		}

		return result;
	}

	public static final String getParentDir(String absPath) {
		int separatorIndex = absPath.lastIndexOf(File.separator);
		if (separatorIndex == -1) {
			return "";
		}

		// The trailing separator is kept, e.g. "a/b/c.png" gives "a/b/". A path without a
		// separator gives "".
		return absPath.substring(0, separatorIndex + 1);
	}

	public static final String getFileName(String str) {
		int separatorIndex = str.lastIndexOf(File.separator);
		if (separatorIndex != -1) {
			str = str.substring(separatorIndex + 1);
		}
		return str;
	}

	/**
	 * Get resource id.
	 * 
	 * @param rClass
	 *            Resource Class
	 * @param pn
	 *            resource name
	 * @return resource id
	 * @throws IllegalAccessException
	 * @throws NoSuchFieldException
	 */
	private static int getResourceId(Class<?> rClass, String pn) throws IllegalAccessException,
			NoSuchFieldException {
		// The field must be public and static, since it is read with a null instance.
		Field f = rClass.getField(pn);
		return f.getInt(null);
	}

	/**
	 * Remove all cached bitmaps.
	 */
	public static void clearBitmapCache() {
		bitmapCache.clear();
	}

	public static final String LOG_TAG = "ResourceUtils";
}

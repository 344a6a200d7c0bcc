// Stand-in for the porting runtime's javax.microedition.enhance.MIDPHelper: resources come from the app's assets.
package javax.microedition.enhance;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public final class MIDPHelper {
	private static Context context;

	// Host hook: the app context whose assets hold the MIDlet's resources.
	public static void setContext(Context appContext) {
		context = appContext;
	}

	// Opens the asset at path (a leading "/" is dropped), or returns null if there is none.
	public static InputStream getResourceAsStream(String path) {
		try {
			return context.getAssets().open(path.startsWith("/") ? path.substring(1) : path);
		} catch (IOException e) {
			return null;
		}
	}
}

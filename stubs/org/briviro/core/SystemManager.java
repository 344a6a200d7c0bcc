// Stands in for the porting runtime (Briviro): the app's files and the running activity.
package org.briviro.core;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;

public final class SystemManager {

	/** Opens the app asset at path. */
	public static InputStream openResourceStream(String path) throws IOException {
		return AppManager.activity.getAssets().open(path);
	}

	public static Activity getActivity() {
		return AppManager.activity;
	}
}

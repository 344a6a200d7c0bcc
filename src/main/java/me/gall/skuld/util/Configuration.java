/*
 * Returns one manifest meta-data entry for this package as a string, or null when the key is
 * absent or the package lookup fails; integer entries are turned into their decimal text.
 */
package me.gall.skuld.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public final class Configuration {
	private static final String LOG_TAG = "skuld:Configuration";

	public static String getMetaValue(Context context, String metaKey) {
		ApplicationInfo appInfo = null;
		String value = null;
		try {
			appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			value = appInfo.metaData.getString(metaKey);
			// When getString gives null for a key that is present, the entry is re-read as an int,
			// so a value of 5 comes back as "5".
			if (value == null && appInfo.metaData.containsKey(metaKey)) {
				value = String.valueOf(appInfo.metaData.getInt(metaKey));
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(LOG_TAG, e.getMessage() + " unknown meta key or not exist:"
					+ metaKey);
		} catch (ClassCastException e) {
			// Int may be return...
			value = String.valueOf(appInfo.metaData.getInt(metaKey));

		}
		return value;
	}

}

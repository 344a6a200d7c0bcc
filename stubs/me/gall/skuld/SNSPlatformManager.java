// Stands in for the Skuld social sign-in and sharing service: it keeps one adapter and does nothing else.
package me.gall.skuld;

import android.app.Activity;
import android.os.Bundle;

import java.util.Map;

import me.gall.skuld.adapter.SNSPlatformAdapter;

public final class SNSPlatformManager {

	private static SNSPlatformAdapter adapter;

	public static void initialize(Activity activity, Bundle gameInfo, Map<String, String> extra) {
		adapter = new SNSPlatformAdapter();
	}

	public static SNSPlatformAdapter getAdapter() {
		return adapter;
	}

	public static void onResume() {
	}

	public static void onPause() {
	}

	public static void onDestroy() {
	}
}

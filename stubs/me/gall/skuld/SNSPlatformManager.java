// Stands in for the Skuld social sign-in and sharing service: it keeps one adapter, records the lifecycle calls and does nothing else.
package me.gall.skuld;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.gall.skuld.adapter.SNSPlatformAdapter;

public final class SNSPlatformManager {

	private static SNSPlatformAdapter adapter;

	/** Every lifecycle call ("resume", "pause", "destroy"), in order. */
	public static final List<String> lifecycle = new ArrayList<String>();

	public static void initialize(Activity activity, Bundle gameInfo, Map<String, String> extra) {
		adapter = new SNSPlatformAdapter();
	}

	public static SNSPlatformAdapter getAdapter() {
		return adapter;
	}

	public static void onResume() {
		lifecycle.add("resume");
	}

	public static void onPause() {
		lifecycle.add("pause");
	}

	public static void onDestroy() {
		lifecycle.add("destroy");
	}
}

/*
 * Implements Logger with no behaviour: each lifecycle, sync, send and callback method returns at
 * once, and the queries report no context, no offline data and no sandbox mode.
 */
package me.gall.tinybee;

import android.content.Context;

import java.util.Map;

/**
 * A logger that records and sends nothing.
 */
public class EmptyLogger implements Logger {

	@Override
	public void init() {
	}

	@Override
	public void finish() {
	}

	@Override
	public Context getContext() {
		// Callers get null here, not a Context.
		return null;
	}

	@Override
	public boolean hasOfflineData() {
		return false;
	}

	@Override
	public void syncOfflineData() {
	}

	@Override
	public boolean isSandboxMode() {
		return false;
	}

	@Override
	public void onPause(Context context) {
	}

	@Override
	public void onResume(Context context) {
	}

	@Override
	public void send(String eventId) {
	}

	@Override
	public void send(String eventId, Map<String, String> params) {
	}

	/**
	 * The callback is dropped, so this class never invokes it.
	 */
	@Override
	public void setOnlineParamCallback(OnlineParamCallback callback) {
	}
}

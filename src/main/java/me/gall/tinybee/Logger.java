/*
 * Declares an analytics logger's contract: init and finish, pause and resume with an Android
 * Context, sending events with optional string parameters, offline-data sync and an
 * online-parameter callback.
 */
package me.gall.tinybee;

import android.content.Context;

import java.util.Map;

/**
 * An analytics logger as LoggerManager hands it out.
 */
public interface Logger {

	void init();

	void finish();

	Context getContext();

	boolean hasOfflineData();

	void syncOfflineData();

	boolean isSandboxMode();

	void onPause(Context context);

	void onResume(Context context);

	void send(String eventId);

	void send(String eventId, Map<String, String> params);

	void setOnlineParamCallback(OnlineParamCallback callback);
}

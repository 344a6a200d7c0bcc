/*
 * Creates loggers and caches them by app id, channel id and channel name; when only a context is
 * given, these settings come from manifest meta-data. The first configuration saved for an app id
 * is stored in shared preferences, with one key file naming a per-app file. The network receiver
 * rebuilds loggers from those files and pushes offline data once a connection returns. A static
 * test-mode flag and a forced shutdown live here too. The shutdown finishes the cached loggers and
 * their activities, then the process.
 */
package me.gall.tinybee;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoggerManager {

	private static final String TAG = "LoggerManager";

	/**
	 * Process-wide cache keyed by generateLoggerKey; only loggers whose creation and init
	 * succeeded are put here.
	 */
	private static HashMap<String, Logger> loggers = new HashMap<String, Logger>();

	private static boolean isTestMode = false;

	/**
	 * Name of the key file that maps each app id to a per-app preferences file; that file's name
	 * is this prefix followed by the app id.
	 */
	private static final String _TB_LOGGER_KEYS = "_TB_LOGGER_KEYS_";

	private static final String LOGGER_TYPE_TINYBEE = "tinybee";

	public static void enableTestMode(boolean isTestMode) {
		LoggerManager.isTestMode = isTestMode;
	}

	/**
	 * Finishes every cached logger first, then casts and finishes each non-null logger context as
	 * an Activity, printing any failure such as a non-Activity context. Then it kills its own
	 * process and calls System.exit.
	 */
	static void forceFinish() {
		Log.w(TAG, "Force finish.");
		for (Logger logger : loggers.values()) {
			logger.finish();
		}
		for (Logger logger : loggers.values()) {
			if (logger.getContext() != null) {
				try { 
					((Activity) logger.getContext()).finish();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		System.gc();
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	/**
	 * App id "a", channel "c" and an empty name give "a_TB_c_TB_". Null parts appear as "null"
	 * because the key is built before getLogger swaps null channel values for empty strings.
	 */
	private static String generateLoggerKey(String appId, String channelId,
			String channelName) {
		return appId + "_TB_" + channelId + "_TB_" + channelName;
	}

	/**
	 * Any meta-data failure is only logged, so the overload below still runs. Absent channel keys
	 * turn into null, not the empty-string defaults. A missing app id reaches it as null and
	 * throws NullPointerException unless that key is already cached.
	 */
	public static Logger getLogger(Context context) {
		String tb_appid = null;
		String tb_channelid = "";
		String tb_channelname = "";
		boolean tb_sandboxMode = false; // 是否处于测试模式
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			tb_appid = appInfo.metaData.getString("TB_APP_ID");
			tb_channelid = appInfo.metaData.getString("TB_CHANNEL_ID");
			tb_channelname = appInfo.metaData.getString("TB_CHANNEL_NAME");
			// getBoolean yields false when TB_SANDBOX_MODE is absent.
			tb_sandboxMode = appInfo.metaData.getBoolean("TB_SANDBOX_MODE");
			if(tb_appid == null) {
				throw new Exception("TB_APP_ID must be valid.");
			}
		} catch (Exception e) {
			Log.w(TAG, e.getMessage());
		}
		return getLogger(context, tb_appid, tb_channelid, tb_channelname,tb_sandboxMode);
	}

	public static Logger getLogger(Context context, String appId) {
		return getLogger(context, appId, "");
	}

	public static Logger getLogger(Context context, String appId,
			String channelId) {
		return getLogger(context, appId, channelId, "");
	}

	public static Logger getLogger(Context context, String appId,
			String channelId, String channelName) {
		return getLogger(context,appId,channelId,channelName,false);
	}
	/**
	 * Returns the cached logger for the key when there is one. Otherwise it checks appId, builds a
	 * TinybeeLogger, saves its configuration, initializes it and caches it. If creation fails, an
	 * uncached EmptyLogger is returned, so the next call tries creation again.
	 */
	public static Logger getLogger(Context context, String appId,
			String channelId, String channelName, boolean sandboxMode) {
		String loggerKey = generateLoggerKey(appId, channelId, channelName);
		Logger logger = null;

		if (!loggers.containsKey(loggerKey)) {
			// Checked only on a cache miss, and not caught here, so it reaches the caller.
			if (appId == null || appId.equals("")) {
				throw new NullPointerException("APPID can not be null");
			}
			channelId = channelId == null ? "" : channelId;
			channelName = channelName == null ? "" : channelName;
			LoggerConfiguration config = new LoggerConfiguration(
					LOGGER_TYPE_TINYBEE, appId, channelId, channelName,
					context.getPackageName(), sandboxMode);
			try {
				logger = new TinybeeLogger(context, config);
				// The configuration is saved before init, so it stays in preferences even when
				// init throws and the logger is never cached.
				saveLoggerConfiguration(context, config);
				logger.init();
				loggers.put(loggerKey, logger);
			} catch (Exception e) {
				Log.e(TAG, "Logger could not create because of "
						+ e.getMessage());
				logger = new EmptyLogger();
			}

		}
		return loggers.containsKey(loggerKey) ? loggers.get(loggerKey) : logger;
	}

	public static boolean isTestMode() {
		return isTestMode;
	}

	/**
	 * Builds a new TinybeeLogger for each app id in the key file, reading its per-app file with
	 * defaults for missing entries. init is not called on these loggers, and the cache is neither
	 * read nor changed.
	 */
	private static List<Logger> listAllLoggers(Context context) {
		List<Logger> result = new ArrayList<Logger>();
		SharedPreferences loggerKeys = context.getSharedPreferences(
				_TB_LOGGER_KEYS, Context.MODE_PRIVATE);
		Map<String, ?> appids = loggerKeys.getAll();
		for (String appid : appids.keySet()) {
			SharedPreferences loggerPrefs = context.getSharedPreferences(
					_TB_LOGGER_KEYS + appid, Context.MODE_PRIVATE);
			if (appid != null) {
				String channelId = loggerPrefs.getString("CHANNELID", "");
				String channelName = loggerPrefs.getString("CHANNELNAME", "");
				String type = loggerPrefs.getString("TYPE", LOGGER_TYPE_TINYBEE);
				String packageName = context.getPackageName();
				boolean sandboxMode = loggerPrefs.getBoolean("SANDBOXMODE", false);
				LoggerConfiguration config = new LoggerConfiguration(type,
						appid, channelId, channelName,
						packageName, sandboxMode);
				Logger logger = new TinybeeLogger(context, config);
				result.add(logger);
			}
		}
		return result;
	}

	/**
	 * Writes only when the app id is not yet in the key file, so a later configuration for the
	 * same app id with another channel leaves the stored values unchanged. Both commits write at
	 * once, before init runs.
	 */
	private static void saveLoggerConfiguration(Context context,
			LoggerConfiguration config) {
		if (!context.getSharedPreferences(_TB_LOGGER_KEYS, Context.MODE_PRIVATE)
				.contains(config.getAppId())) {
			SharedPreferences.Editor mapping = context.getSharedPreferences(_TB_LOGGER_KEYS,
					Context.MODE_PRIVATE).edit();
			mapping.putString(config.getAppId(), _TB_LOGGER_KEYS
					+ config.getAppId());
			mapping.commit();
			SharedPreferences.Editor loggerPrefsEditor = context.getSharedPreferences(
					_TB_LOGGER_KEYS + config.getAppId(), Context.MODE_PRIVATE)
					.edit();
			loggerPrefsEditor.putString("CHANNELID", config.getChannelId());
			loggerPrefsEditor.putString("CHANNELNAME", config.getChannelName());
			loggerPrefsEditor.putString("TYPE", config.getType());
			loggerPrefsEditor.putBoolean("SANDBOXMODE", config.isSandboxMode());
			loggerPrefsEditor.commit();
		}
	}

	/**
	 * Mutable settings holder passed to TinybeeLogger and mirrored into the per-app preferences by
	 * saveLoggerConfiguration.
	 */
	static final class LoggerConfiguration {
		private String type;
		private String appId;
		private String channelId;
		private String channelName;
		private String packageName;
		private boolean sandboxMode;

		public LoggerConfiguration(String type, String appId, String channelId,
				String channelName, String packageName, boolean sandboxMode) {

			this.type = type;
			this.appId = appId;
			this.channelId = channelId;
			this.channelName = channelName;
			this.packageName = packageName;
			this.sandboxMode = sandboxMode;
		}

		public final String getAppId() {
			return this.appId;
		}

		public final String getChannelId() {
			return this.channelId;
		}

		public final String getChannelName() {
			return this.channelName;
		}

		public final String getPackageName() {
			return this.packageName;
		}

		public final String getType() {
			return this.type;
		}

		public final boolean isSandboxMode() {
			return sandboxMode;
		}

		public final void setAppId(String appId) {
			this.appId = appId;
		}

		public final void setChannelId(String channelId) {
			this.channelId = channelId;
		}

		public final void setChannelName(String channelName) {
			this.channelName = channelName;
		}

		public final void setPackageName(String packageName) {
			this.packageName = packageName;
		}

		public final void setSandboxMode(boolean sandboxMode) {
			this.sandboxMode = sandboxMode;
		}

		public final void setType(String type) {
			this.type = type;
		}

	}

	/**
	 * Registered for connectivity and Wi-Fi broadcasts. When TinybeeLogger.Config.isConnect
	 * reports a connection, it rebuilds every persisted logger and syncs the ones that report
	 * offline data.
	 */
	public static class NetworkStateChangeReceiver extends BroadcastReceiver {
		protected static final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
		protected static final String WIFI_STATE_CHANGED = "android.net.wifi.WIFI_STATE_CHANGED";
		protected static final String WIFI_STATE_CHANGED_2 = "android.net.wifi.supplicant.CONNECTION_CHANGE";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(CONNECTIVITY_CHANGE)
					|| action.equals(WIFI_STATE_CHANGED)
					|| action.equals(WIFI_STATE_CHANGED_2)) {
				if (TinybeeLogger.Config.isConnect(context)) {
					List<Logger> loggerList = listAllLoggers(context);
					for (Logger logger : loggerList) {
						if (logger.hasOfflineData()) {
							logger.syncOfflineData();
						}
					}
				}
			}
		}
	}

}

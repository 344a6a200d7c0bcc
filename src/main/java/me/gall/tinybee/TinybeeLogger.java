/*
 * Records analytics events for an Android app and posts them as JSON to a stats server on one
 * background thread. Each event becomes an EventTask queued on a single-thread executor. When
 * there is no connection, the shared network-error flag is set, or onPause shuts the executor
 * down, events are stored as numbered SharedPreferences records and replayed by syncOfflineData on
 * init or resume. Before uploading, a device registration fetches a UUID that is kept per app id
 * and sent as a header. Subclass tasks fetch live parameters and update info; stored update info
 * opens TinybeeUpdateActivity when its version exceeds the installed versionCode.
 */
package me.gall.tinybee;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.gall.tinybee.LoggerManager.LoggerConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class TinybeeLogger implements Logger {

	public static final String TAG = "TinybeeLogger";
	private static final String _TB_launch = "_TB_launch";
	/**
	 * Name of the one preferences file that maps every app id to its registered UUID.
	 */
	private static final String TINYBEE_UUIDS = "_TB_UUIDS";
	private static final String UUID = "UUID";
	/**
	 * Name of the preferences file that maps each app id to the start time written by init and
	 * read by finish.
	 */
	private static final String TINYBEE_RUNTIMES = "_TB_RUNTIMES";

	/**
	 * Static helpers for server URLs, device identifiers and network state; most getters catch
	 * their own exceptions and fall back to an empty string, null or false.
	 */
	public static final class Config {
		/**
		 * Chosen by getHost when sandbox is false, HOST_TEST when true; each URL helper appends
		 * its own path to the chosen host.
		 */
		private static final String HOST = "https://stats.example/";
		private static final String HOST_TEST = "https://test.stats.example/stats/";
		/**
		 * Static result of the last getNetwork call; when the active type name contains neither
		 * MOBILE nor WIFI it is returned unchanged from the previous call, initially "".
		 */
		protected static String network = "";

		/**
		 * True when the caller is this process itself; otherwise it asks the context whether the
		 * IPC caller holds the permission.
		 */
		protected static boolean checkCallingPermission(String permission, Context context) {
			return (Binder.getCallingPid() == android.os.Process.myPid() || context.checkCallingPermission(permission) == PackageManager.PERMISSION_GRANTED);
		}

		static boolean testConnection() {
			return false;
		}

		static String getAnalysisURL(boolean sandbox) {
			return getHost(sandbox) + "analysis/";
		}

		/**
		 * When the secure setting equals the fixed value checked below,
		 * android.os.SystemProperties.get("ro.serialno") is called by reflection instead; any
		 * reflection failure leaves the setting's value in place.
		 */
		protected static String getAndroidID(Context context) {
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if ("9774d56d682e549c".equals(androidId)) {
				try {
					Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
					Method getMethod = systemPropertiesClass.getMethod("get", new Class[] { String.class });
					androidId = (String) getMethod.invoke(systemPropertiesClass, new Object[] { "ro.serialno" });
				} catch (Exception e) {
				}
			}
			return androidId;
		}

		/**
		 * Returns the mobile network's extra info only when ACCESS_NETWORK_STATE is granted; a
		 * missing mobile NetworkInfo throws inside the try, which is printed, and null is
		 * returned.
		 */
		public static String getDataConnectionNetworkInfo(Context context) {
			String out = null;
			if (context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
				// Without the permission the info stays null.
			} else {
				try {
					out = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getExtraInfo();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return out;
		}

		protected static String getHost(boolean sandbox) {
			return sandbox ? HOST_TEST : HOST;
		}

		/**
		 * A thrown exception, such as a SecurityException for a missing phone-state permission,
		 * leaves the empty string as the result.
		 */
		protected static String getIMEI(Context context) {
			String imei = "";
			try {
				// The device IMEI code
				imei = getTelephonyManager(context).getDeviceId();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return imei;
		}

		protected static String getIMSI(Context context) {
			String imsi = "";

			try {
				imsi = getTelephonyManager(context).getSubscriberId();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return imsi;
		}

		static String getLiveParamsURL(boolean sandbox) {
			return getHost(sandbox) + "customparameters/";
		}

		/**
		 * A null WifiManager makes wifiInfo null, so getMacAddress throws a NullPointerException
		 * that is caught and "" is returned.
		 */
		protected static String getMAC(Context context) {
			String mac = "";
			try {
				WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiMgr == null ? null : wifiMgr.getConnectionInfo();
				mac = wifiInfo.getMacAddress();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mac;
		}

		protected static String getManufacturer() {
			return Build.MANUFACTURER;
		}

		protected static String getModel() {
			return Build.MODEL;
		}

		/**
		 * Returns "NONETWORK" when neither wifi nor data is reported connected. Otherwise a mobile
		 * network gives its extra info and wifi gives "WIFI". A null active NetworkInfo throws
		 * inside the try and also yields "NONETWORK".
		 */
		protected static String getNetwork(Context context) {
			final String NO_NETWORK = "NONETWORK";
			final String WIFI = "WIFI";

			if (!isConnect(context)) {
				return NO_NETWORK;
			}
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			try {
				// Type names are matched in upper case by substring, so "mobile" and "MOBILE_MMS"
				// both count as mobile, and "WIFI" maps to the constant.
				if (info.getTypeName().toUpperCase().indexOf("MOBILE") != -1) {
					network = info.getExtraInfo();
				} else if (info.getTypeName().toUpperCase().indexOf("WIFI") != -1) {
					network = WIFI;
				}
			} catch (Exception e) {
				network = NO_NETWORK;
			}

			return network;
		}

		protected static String getNumber(Context context) {
			String phoneNum = "";
			try {
				phoneNum = getTelephonyManager(context).getLine1Number();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return phoneNum;
		}

		protected static String getOs() {
			return "android";
		}

		protected static String getOsVerSion() {
			return Build.VERSION.RELEASE;
		}

		/**
		 * Joins the default display's pixel width and height with "*", e.g. a 720 by 1280 display
		 * gives "720*1280".
		 */
		protected static String getResolution(Context context) {
			DisplayMetrics metric = new DisplayMetrics();
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metric);
			int width = metric.widthPixels; // 宽度
			int height = metric.heightPixels; // 高度
			return width + "*" + height;
		}

		private static TelephonyManager getTelephonyManager(Context context) {
			return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		}

		protected static long getTimeStamp() {
			return java.lang.System.currentTimeMillis();
		}

		static String getUpdateInfoURL(boolean sandbox) {
			return getHost(sandbox) + "update/info";
		}

		/**
		 * Each check returns true when its permission is missing, so lacking either permission
		 * makes this true regardless of the real state.
		 */
		public static final boolean isConnect(Context context) {
			return (isWifiConnect(context) || isDataConnect(context));
		}

		/**
		 * Connected when the mobile NetworkInfo is connected or connecting, or telephony reports
		 * DATA_CONNECTED; a device with no mobile NetworkInfo throws a NullPointerException here
		 * and gets false.
		 */
		public static boolean isDataConnect(Context context) {
			boolean connected = true;
			if (context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
				// Without the permission the connection is assumed to be available.
				return true;
			} else {
				try {
					ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo netInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

					if (netInfo.isConnectedOrConnecting() || getTelephonyManager(context).getDataState() == TelephonyManager.DATA_CONNECTED) {
						connected = true;
					} else {
						connected = false;
					}
				} catch (Exception e) {
					connected = false;
					e.printStackTrace();
				}
				return connected;
			}
		}

		/**
		 * Gated on ACCESS_WIFI_STATE; otherwise reports whether the wifi NetworkInfo is fully
		 * connected (connecting does not count), and false on any exception.
		 */
		public static boolean isWifiConnect(Context context) {
			boolean connected = true;
			if (context.checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE") != PackageManager.PERMISSION_GRANTED) {
				// Without the permission the connection is assumed to be available.
				return true;
			}

			try {
				ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				connected = netInfo.isConnected();
			} catch (Exception e) {
				e.printStackTrace();
				connected = false;
			}

			return connected;
		}

		/**
		 * Replaces every occurrence of placeHolder in str; a null argument throws, which is
		 * logged, and the original str is returned.
		 */
		protected static final String replace(String str, final String placeHolder, final String value) {
			try {
				str = str.replace(placeHolder, value);
			} catch (Exception e) {
				Log.e(TAG, "Config.replace()出错:" + e.getMessage());
			}

			return str;
		}

		/**
		 * From Gingerbread on, reads ConnectivityManager's private mService field and invokes its
		 * hidden setMobileDataEnabled(boolean). Earlier versions get ITelephony through the hidden
		 * getITelephony and call enableDataConnectivity or disableDataConnectivity. Reflection
		 * failures reach the caller as the declared checked exceptions, and the call always blocks
		 * for 2000 ms at the end.
		 */
		public static void setMobileDataEnabled(Context context, boolean enabled) throws ClassNotFoundException,
				IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

				Field connectivityManagerField = Class.forName(cm.getClass().getName()).getDeclaredField("mService");

				connectivityManagerField.setAccessible(true);

				Object connectivityManager = connectivityManagerField.get(cm);

				Method setMobileDataEnabledMethod = Class.forName(connectivityManager.getClass().getName()).getDeclaredMethod("setMobileDataEnabled",
						Boolean.TYPE);

				setMobileDataEnabledMethod.setAccessible(true);

				setMobileDataEnabledMethod.invoke(connectivityManager, enabled);
			} else {
				TelephonyManager telephonyService = getTelephonyManager(context);

				if (telephonyService.getDataState() == TelephonyManager.DATA_CONNECTED && enabled) {

				} else if (telephonyService.getDataState() == TelephonyManager.DATA_DISCONNECTED && !enabled) {

				}

				Method getITelephonyMethod = Class.forName(telephonyService.getClass().getName()).getDeclaredMethod("getITelephony");

				getITelephonyMethod.setAccessible(true);

				Object telephonyInterface = getITelephonyMethod.invoke(telephonyService);

				if (enabled) {

					Method enableDataConnectivityMethod = Class.forName(telephonyInterface.getClass().getName()).getDeclaredMethod("enableDataConnectivity");

					enableDataConnectivityMethod.setAccessible(true);

					enableDataConnectivityMethod.invoke(telephonyInterface);

				} else {

					Method disableDataConnectivityMethod = Class.forName(telephonyInterface.getClass().getName()).getDeclaredMethod("disableDataConnectivity");

					disableDataConnectivityMethod.setAccessible(true);

					disableDataConnectivityMethod.invoke(telephonyInterface);

				}

			}

			SystemClock.sleep(2000);

		}

		/**
		 * Asks WifiManager to switch wifi and then blocks the calling thread for 2000 ms.
		 */
		public static void setWifiEnabled(Context context, boolean enabled) {

			((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(enabled);
			SystemClock.sleep(2000);
		}
	}

	/**
	 * One event upload. The event id becomes the last path segment of the analysis URL and params
	 * the JSON body; run either uploads or stores the event offline. Subclasses reuse retry and
	 * override appendOfflineData, consumeContent and run.
	 */
	static class EventTask implements Runnable {
		public static final String APPID = "APPID";
		public static final String TIMESTAMP = "TIMESTAMP";

		protected Context context;
		private LoggerConfiguration conf;
		private String eventId;
		private JSONObject params;
		/**
		 * Zero for live events; offline replays set it from the stored record, and uploadEvent
		 * sends it as the TIMESTAMP header only when nonzero.
		 */
		private long timestamp;

		/**
		 * Context and conf must be non-null; eventId may be null, as the subclasses pass.
		 */
		public EventTask(Context context, LoggerConfiguration conf, String eventId) {
			if (context == null || conf == null) {
				throw new IllegalArgumentException("Context or appId could not be null.");
			}

			this.context = context;
			this.conf = conf;
			this.eventId = eventId;
			this.params = new JSONObject();
		}

		/**
		 * A null key or value is logged and dropped; a repeated key overwrites the earlier value.
		 */
		public void addParam(String key, String value) {
			if (key == null || value == null) {
				Log.w(TAG, key + " must not be null.");
				return;
			}

			try {
				this.params.put(key, value);
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
				e.printStackTrace();
			}
		}

		/**
		 * Appends one record at index _TB_Length under three keys, then increments the count.
		 * Example: length 2 writes _TB_KEY_2event, _TB_KEY_2value and _TB_KEY_2timeStamp and sets
		 * length to 3. Empty params are stored as a null value, and the timestamp is the storing
		 * time.
		 */
		public synchronized void appendOfflineData(Context context) {
			SharedPreferences repository = context.getSharedPreferences("_TB_" + this.conf.getAppId(), Context.MODE_PRIVATE);
			int length = repository.getInt("_TB_Length", 0);

			SharedPreferences.Editor editor = repository.edit();
			String value = null;

			if (this.params.length() > 0) {
				value = this.params.toString();
			}

			long timeStamp = Config.getTimeStamp();

			editor.putString("_TB_KEY_" + length + "event", this.eventId);
			editor.putString("_TB_KEY_" + length + "value", value);
			editor.putString("_TB_KEY_" + length + "timeStamp", String.valueOf(timeStamp));
			editor.putInt("_TB_Length", length + 1);
			// commit writes synchronously, so the record is on disk before this method returns.
			editor.commit();
		}

		/**
		 * Hook: returning true makes uploadEvent accept an unexpected response code without an
		 * exception or retry; this base version always returns false.
		 */
		public boolean catchErrorCode(int responseCode) {
			return false;
		}

		/**
		 * Hook that receives the decoded body of a 200 or 201 upload response; the base version
		 * ignores it, and RequestUpdateTask overrides it.
		 */
		public void consumeContent(String result) {
		}

		public LoggerConfiguration getConf() {
			return this.conf;
		}

		public String getEventId() {
			return this.eventId;
		}

		public long getTimestamp() {
			return this.timestamp;
		}

		/**
		 * Reads the static flag shared by every task, not per-task state.
		 */
		public boolean isNetworkError() {
			return networkError;
		}

		/**
		 * Reads in 1024-byte chunks until end of stream and decodes the whole buffer once, so
		 * multibyte characters split across chunks stay intact; the input stream is not closed
		 * here.
		 */
		public String read(InputStream in, String encoding) throws IOException {
			byte[] buffer = new byte[1024];
			int len = -1;
			ByteArrayOutputStream outStream = new ByteArrayOutputStream(1024);
			while ((len = in.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			outStream.flush();
			outStream.close();
			return new String(outStream.toByteArray(), encoding);
		}

		/**
		 * POSTs a JSON body of device details to the analysis URL plus "_TB_register"; on success
		 * the returned UUID is saved per app id. A missing UUID key makes getString throw, and any
		 * failure goes to retry(3, false), which reruns run() and so re-enters uploadEvent and
		 * this registration; giving up here stores nothing offline.
		 */
		public void registerForUUID() {
			HttpURLConnection connection = null;
			try {
				URL url = new URL(Config.getAnalysisURL(this.conf.isSandboxMode()) + "_TB_register");
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setRequestMethod("POST");
				connection.setUseCaches(false);
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setConnectTimeout(10000);

				JSONObject content = new JSONObject();
				content.put("APPID", this.conf.getAppId());
				content.put("MODEL", Config.getModel());
				content.put("MANUFACTURER", Config.getManufacturer());
				content.put("OS", Config.getOs());
				content.put("RESOLUTION", Config.getResolution(this.context));
				content.put("NETWORK", Config.getNetwork(this.context));
				content.put("IMEI", Config.getIMEI(this.context));
				content.put("MAC", Config.getMAC(this.context));
				content.put("CHANNELID", this.conf.getChannelId());
				content.put("CHANNELNAME", this.conf.getChannelName());
				content.put("ANDROID_ID", Config.getAndroidID(this.context));
				content.put("IMSI", Config.getIMSI(this.context));
				content.put("PHONENUM", Config.getNumber(this.context));

				OutputStream out = connection.getOutputStream();
				out.write(content.toString().getBytes("UTF-8"));
				out.flush();
				out.close();
				int responseCode = connection.getResponseCode();
				// A 304 response is treated like success and its body is still read and parsed.
				if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED || responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
					String data = read(connection.getInputStream(), "UTF-8");
					JSONObject result = new JSONObject(data);
					String uuid = result.getString("UUID");

					// An empty UUID string is treated like an error response and triggers the
					// retry path.
					if (uuid != null && uuid.length() > 0) {
						TinybeeLogger.saveUUID(this.context, this.conf.getAppId(), uuid);
					} else {
						throw new Exception("Failed to get uuid.");
					}
				} else {
					throw new Exception("Invalid response:" + responseCode);
				}
			} catch (Exception e) {
				e.printStackTrace();
				retry(3, false);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		/**
		 * Increments the shared counter and reruns run() synchronously on the same thread while
		 * the count stays within maxCount and no network error is flagged. Example, starting from
		 * 0: three failures each rerun, the fourth raises the count to 4, networkError is set and,
		 * with offlineLock, this task stores itself once. Failures of other tasks add to the same
		 * counter.
		 */
		public void retry(int maxCount, boolean offlineLock) {
			TinybeeLogger.retry++;

			if (TinybeeLogger.retry <= maxCount && !TinybeeLogger.networkError) {
				// Retry again.
				run();
			} else {
				// Save offline data to storage.
				TinybeeLogger.networkError = true;
				if (offlineLock) {
					Log.w(TAG, "Network fatal error. Save right now.");
					appendOfflineData(this.context);
				}
			}
		}

		@Override
		public void run() {
			// Offline or after a flagged network error, the event goes to local storage and is
			// uploaded on the next syncOfflineData.
			if (!Config.isConnect(this.context) || TinybeeLogger.networkError) {
				appendOfflineData(this.context);
				return;
			}

			uploadEvent();
		}

		public void setEventId(String eventId) {
			this.eventId = eventId;
		}

		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}

		/**
		 * Registers first when no UUID is stored for the app id, then POSTs params to the analysis
		 * URL plus eventId with the UUID header. 200 and 201 bodies go to consumeContent, 304 is
		 * accepted silently, and other codes throw unless catchErrorCode accepts them. A thrown
		 * exception leads to retry(3, true); success resets the shared retry counter.
		 */
		public void uploadEvent() {
			if (TinybeeLogger.getUUID(this.context, this.conf.getAppId()) == null) {
				registerForUUID();
			}

			HttpURLConnection connection = null;
			try {
				URL url = new URL(Config.getAnalysisURL(this.conf.isSandboxMode()) + this.eventId);
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setRequestMethod("POST");
				connection.setUseCaches(false);
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setRequestProperty("UUID", TinybeeLogger.getUUID(this.context, this.conf.getAppId()));

				if (this.timestamp != 0) {
					connection.setRequestProperty("TIMESTAMP", String.valueOf(this.timestamp));
				}
				connection.setConnectTimeout(10000);
				// This adds APPID to the task's own params, so it is also present in the offline
				// record if the upload later gives up; with a non-null app id the body is never
				// empty.
				this.params.put("APPID", this.conf.getAppId());
				if (this.params.length() > 0) {
					OutputStream out = connection.getOutputStream();
					out.write(this.params.toString().getBytes("UTF-8"));
					out.flush();
					out.close();
				}
				int responseCode = connection.getResponseCode();
				switch (responseCode) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_CREATED:
					consumeContent(read(connection.getInputStream(), "UTF-8"));
					break;
				case HttpURLConnection.HTTP_NOT_MODIFIED:
					break;
				default:
					if (!catchErrorCode(responseCode)) {
						throw new Exception("Invalid response:" + responseCode);
					}
				}
				TinybeeLogger.retry = 0;

			} catch (Exception e) {
				e.printStackTrace();
				retry(3, true);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
	}

	/**
	 * Inner class: it reads the sandbox flag from the enclosing logger's conf. It fetches online
	 * parameters into the preferences file _TB_LIVE_PARAMS_ plus the app id and hands the stored
	 * map to the callback, on success and also when offline or after retries give up.
	 */
	class RequestLiveParamsTask extends EventTask {
		private static final String TB_LIVE_PARAMS = "_TB_LIVE_PARAMS_";

		private OnlineParamCallback callback;

		public RequestLiveParamsTask(Context context, LoggerConfiguration conf, OnlineParamCallback callback) {
			super(context, conf, null);

			this.callback = callback;
		}

		/**
		 * Time of the last successful fetch as a string, "0" before the first; it is sent as the
		 * TIMESTAMP header, and a 304 answer keeps the stored parameters.
		 */
		private String getLastTimestamp() {

			return this.context.getSharedPreferences("_TB_" + getConf().getAppId(), Context.MODE_PRIVATE).getString("_TB_LAST_LIVEPARAM_REQUEST_TIMESTAMP", "0");
		}

		/**
		 * The unchecked cast holds because updateLiveParams writes only string values into this
		 * file.
		 */
		@SuppressWarnings("unchecked")
		private Map<String, String> getLiveParams() {
			return (Map<String, String>) this.context.getSharedPreferences(TB_LIVE_PARAMS + getConf().getAppId(), Context.MODE_PRIVATE).getAll();
		}

		private void updateLastTimestamp(String lastTimestamp) {
			this.context.getSharedPreferences("_TB_" + getConf().getAppId(), Context.MODE_PRIVATE).edit().putString("_TB_LAST_LIVEPARAM_REQUEST_TIMESTAMP", lastTimestamp).commit();
		}

		/**
		 * Clears and commits the file first, then writes every response key as a string through
		 * getString, which converts numbers and booleans to text; an empty response leaves the
		 * store empty.
		 */
		private void updateLiveParams(JSONObject liveParams) {
			SharedPreferences preferences = this.context.getSharedPreferences(TB_LIVE_PARAMS + getConf().getAppId(), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();

			editor.clear();
			editor.commit();

			try {
				Iterator<?> keys = liveParams.keys();

				while (keys.hasNext()) {
					String key = (String) keys.next();
					editor.putString(key, liveParams.getString(key));
				}
			} catch (Exception e) {
				// Keys stored before the failure are still committed below.
			}

			editor.commit();
		}

		@Override
		public void appendOfflineData(Context context) {
			// Nothing is stored: given up or left pending, the request answers with the stored parameters.
			if (this.callback != null) {
				this.callback.requestComplete(getLiveParams());
			}
		}

		/**
		 * GETs the live-params URL plus app id and "?v=2". A 200 replaces the stored parameters,
		 * records the current device time and answers the callback; a 304 answers with the stored
		 * ones. Other codes throw into retry(3, true), which either reruns run() or, on giving up,
		 * calls the overridden appendOfflineData that answers with stored parameters.
		 */
		public void requestLiveParams() {
			HttpURLConnection connection = null;

			try {
				// The sandbox flag comes from the enclosing logger's conf and the app id from this
				// task's conf; updateOnlineParam passes the same object for both.
				URL url = new URL(Config.getLiveParamsURL(TinybeeLogger.this.conf.isSandboxMode()) + getConf().getAppId() + "?v=2");
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setRequestMethod("GET");
				connection.setUseCaches(false);

				String timestamp = getLastTimestamp();
				connection.setRequestProperty("TIMESTAMP", timestamp);

				connection.setConnectTimeout(10000);
				int responseCode = connection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					updateLiveParams(new JSONObject(read(connection.getInputStream(), "UTF-8")));
					updateLastTimestamp(String.valueOf(Config.getTimeStamp()));
					if (this.callback != null) {
						this.callback.requestComplete(getLiveParams());
					}
				} else if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
					if (this.callback != null) {
						this.callback.requestComplete(getLiveParams());
					}
				} else {
					throw new Exception("Invalid response:" + responseCode);
				}
				TinybeeLogger.retry = 0;

			} catch (Exception e) {
				e.printStackTrace();
				retry(3, true);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override
		public void run() {
			// Offline: answer with the stored parameters.
			if (!Config.isConnect(this.context) || isNetworkError()) {
				if (this.callback != null) {
					this.callback.requestComplete(getLiveParams());
				}
				return;
			}

			requestLiveParams();
		}
	}

	/**
	 * Static task that checks for an app update. appendOfflineData is a no-op, so a check that
	 * gives up or is drained by onPause is dropped, and run returns silently when offline.
	 */
	static class RequestUpdateTask extends EventTask {
		public RequestUpdateTask(Context context, LoggerConfiguration conf) {
			super(context, conf, null);
		}

		/**
		 * Time of the last completed check, "0" before the first; it is sent as the timestamp
		 * query parameter.
		 */
		private String getLastTimestamp() {

			return this.context.getSharedPreferences("_TB_" + getConf().getAppId(), Context.MODE_PRIVATE).getString("_TB_LAST_UPDATE_TIMESTAMP", "0");
		}

		private void updateLastTimestamp(String lastTimestamp) {
			this.context.getSharedPreferences("_TB_" + getConf().getAppId(), Context.MODE_PRIVATE).edit().putString("_TB_LAST_UPDATE_TIMESTAMP", lastTimestamp).commit();
		}

		@Override
		public void appendOfflineData(Context context) {
			// Do nothing.
		}

		/**
		 * Every key except DELAY is required; a missing one throws JSONException, which is logged,
		 * and then the stored info stays unchanged and no prompt is shown. DELAY defaults to 0.
		 * updateIfNeed runs on the executor thread and may open the update screen from there.
		 */
		@Override
		public void consumeContent(String result) {
			try {
				JSONObject update = new JSONObject(result);

				TinybeeLogger.saveUpdateInfo(this.context, getConf().getAppId(), update.getString("TITLE"), update.getInt("VIEW"), update.getString("CONTENT"), update.getInt("URL_TYPE"), update.getString("URL"), update.getInt("VERSION"), update.getBoolean("FORCE"), update.has("DELAY") ? update.getInt("DELAY") :0);

				TinybeeLogger.updateIfNeed(this.context, getConf());
			} catch (JSONException e) {
				Log.w(TAG, "Invalid update info:" + e);
			}
		}

		@Override
		public void run() {
			// Request for checking
			if (!Config.isConnect(this.context) || isNetworkError()) {
				return;
			}

			updateInfo();
		}

		/**
		 * The installed versionCode is sent, or "1" when the lookup fails. A 200 records the time
		 * and parses the body. A 304 only records the time. A 404 records it and clears stored
		 * info, after which Version defaults to 1 and never exceeds an installed versionCode of 1
		 * or more, so no prompt appears. Other codes go to retry(3, true).
		 */
		public void updateInfo() {
			HttpURLConnection connection = null;

			try {
				String versionCode = null;

				try {
					versionCode = String.valueOf(this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode);
				} catch (Exception e) {
					e.printStackTrace();
					versionCode = "1";
				}

				URL url = new URL(Config.getUpdateInfoURL(getConf().isSandboxMode()) + "?" + "appid=" + getConf().getAppId() + "&timestamp=" + getLastTimestamp() + "&packagename=" + this.context.getPackageName() + "&versioncode=" + versionCode);
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.setRequestMethod("GET");
				connection.setUseCaches(false);
				connection.setConnectTimeout(10000);

				int responseCode = connection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					// The time is recorded before the body is parsed, so a malformed body still
					// counts as a completed check.
					updateLastTimestamp(String.valueOf(Config.getTimeStamp()));
					consumeContent(read(connection.getInputStream(), "UTF-8"));
				} else if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
					updateLastTimestamp(String.valueOf(Config.getTimeStamp()));
				} else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
					updateLastTimestamp(String.valueOf(Config.getTimeStamp()));
					TinybeeLogger.clearUpdateInfo(this.context, getConf().getAppId());
				} else {
					throw new Exception("Invalid response:" + responseCode);
				}
				TinybeeLogger.retry = 0;

			} catch (Exception e) {
				e.printStackTrace();
				retry(3, true);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
	}

	/**
	 * URL_TYPE and VIEW values arrive in update info and pass through to the update screen;
	 * fillIntent defaults to the web-page and normal variants.
	 */
	public static final int URL_TYPE_APK_DOWNLOAD = 0;
	public static final int URL_TYPE_WEB_PAGE = 1;

	public static final int VIEW_NORMAL = 0;
	public static final int VIEW_FULLSCREEN = 1;
	public static final int VIEW_DIALOG = 2;

	/**
	 * Shared by all tasks and logger instances: set once retries run out, cleared only in
	 * syncOfflineData. While set, EventTask.run stores events and the subclasses answer from
	 * storage or skip.
	 */
	private static boolean networkError = false;

	/**
	 * Count of failed attempts shared by all tasks, reset to zero after each successful request
	 * and in syncOfflineData.
	 */
	private static int retry = 0;

	private static void clearUpdateInfo(Context context, String appId) {
		SharedPreferences updateInfo = context.getSharedPreferences("_TB_UPDATEINFO_" + appId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = updateInfo.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Copies stored update info into the intent's extras, with defaults for missing keys (Version
	 * 1, Force true), and adds the app id, channel and sandbox flag from conf; Delay is not
	 * passed.
	 */
	private static void fillIntent(Intent intent, Context context, LoggerConfiguration conf) {
		SharedPreferences updateInfo = context.getSharedPreferences("_TB_UPDATEINFO_" + conf.getAppId(), Context.MODE_PRIVATE);
		intent.putExtra("Title", updateInfo.getString("Title", "Untilted"));
		intent.putExtra("View", updateInfo.getInt("View", VIEW_NORMAL));
		intent.putExtra("Content", updateInfo.getString("Content", ""));
		intent.putExtra("URL_Type", updateInfo.getInt("URL_Type", URL_TYPE_WEB_PAGE));
		intent.putExtra("URL", updateInfo.getString("URL", "http://updates.example"));
		intent.putExtra("Version", updateInfo.getInt("Version", 1));
		intent.putExtra("Force", updateInfo.getBoolean("Force", true));
		intent.putExtra("AppId", conf.getAppId());
		intent.putExtra("ChannelId", conf.getChannelId());
		intent.putExtra("ChannelName", conf.getChannelName());
		intent.putExtra("SandboxMode", conf.isSandboxMode());
	}

	/**
	 * Null until a registration has saved a UUID for this app id.
	 */
	private static String getUUID(Context context, String appId) {
		SharedPreferences uuids = context.getSharedPreferences(TINYBEE_UUIDS, Context.MODE_PRIVATE);

		return uuids.getString(appId, null);
	}

	private static void saveUUID(Context context, String appId, String uuid) {
		SharedPreferences uuids = context.getSharedPreferences(TINYBEE_UUIDS, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = uuids.edit();

		editor.putString(appId, uuid).commit();
	}

	/**
	 * Clears and commits, then writes every field in a second commit, so a reader between the two
	 * commits sees an empty file.
	 */
	private static void saveUpdateInfo(Context context, String appId, String title, int view, String content, int urlType, String url, int version, boolean force, int delay) {
		SharedPreferences sp = context.getSharedPreferences("_TB_UPDATEINFO_" + appId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.commit();
		editor.putString("Title", title);
		editor.putInt("View", view);
		editor.putString("Content", content);
		editor.putInt("URL_Type", urlType);
		editor.putString("URL", url);
		editor.putInt("Version", version);
		editor.putBoolean("Force", force);
		editor.putInt("Delay", delay);
		editor.commit();
	}

	/**
	 * SINGLE_TOP with CLEAR_TOP reuses an update screen already on the task's stack instead of
	 * stacking another.
	 */
	private static void showUpdateActivity(Context context, LoggerConfiguration configuration) {
		Intent intent = new Intent();
		TinybeeLogger.fillIntent(intent, context, configuration);

		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(context, TinybeeUpdateActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Compares the stored Version (default 1) with the installed versionCode (1 if the lookup
	 * fails), and only a strictly greater stored version prompts. Example: stored 12 and installed
	 * 10 prompts; with Delay 5 a Timer calls showUpdateActivity after 5000 ms on the Timer's own
	 * thread, otherwise it runs at once.
	 */
	private static void updateIfNeed(Context context, LoggerConfiguration conf) {
		SharedPreferences info = context.getSharedPreferences("_TB_UPDATEINFO_" + conf.getAppId(), Context.MODE_PRIVATE);
		final int newVersion = info.getInt("Version", 1);
		int localVersion = 1;

		try {
			localVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (newVersion > localVersion) {
			int delay = context.getSharedPreferences("_TB_UPDATEINFO_" + conf.getAppId(), Context.MODE_PRIVATE).getInt("Delay", 0);
			if(delay>0) {
				new Timer().schedule(new TimerTask() {

					@Override
					public void run() {
						showUpdateActivity(context, conf);
					}
				}, delay * 1000);
			} else {
				showUpdateActivity(context, conf);
			}
		}
	}

	private Context context;

	private LoggerConfiguration conf;

	/**
	 * One worker thread, so tasks run in submission order; onPause shuts it down and executeTask
	 * replaces it.
	 */
	private ExecutorService executorService;

	/**
	 * 初始化Logger
	 * 
	 * @param conf
	 *            Logger配置
	 */
	protected TinybeeLogger(Context context, LoggerConfiguration conf) {
		// Only conf is checked here; a null context fails later, when an EventTask is built or
		// preferences are read.
		if (conf == null) {
			throw new NullPointerException("LoggerConfiguration must not be null.");
		}

		this.context = context;
		this.conf = conf;

		if (this.executorService == null) {
			this.executorService = Executors.newSingleThreadExecutor();
		}

	}

	/**
	 * A shut-down executor is replaced before submitting, so events sent after onPause run on a
	 * fresh thread.
	 */
	private void executeTask(Runnable command) {
		if (this.executorService.isShutdown() || this.executorService.isTerminated()) {
			this.executorService = Executors.newSingleThreadExecutor();
		}

		this.executorService.execute(command);
	}

	/**
	 * Rebuilds one EventTask per stored index from 0 to _TB_Length minus 1, then clears the whole
	 * "_TB_" file. That clear also removes the last live-param and update timestamps and the
	 * sandbox flag kept in the same file, so the next such requests send "0".
	 */
	private synchronized List<EventTask> retrieveOfflineTasks(Context context, String appId) {
		List<EventTask> offlineTasks = new ArrayList<EventTask>();
		SharedPreferences repository = context.getSharedPreferences("_TB_" + appId, Context.MODE_PRIVATE);
		int length = repository.getInt("_TB_Length", 0);
		for (int i = 0; i < length; i++) {
			String event = repository.getString("_TB_KEY_" + i + "event", "");
			String value = repository.getString("_TB_KEY_" + i + "value", null);
			String timeStamp = repository.getString("_TB_KEY_" + i + "timeStamp", "0");
			if (event != null) {
				EventTask task = new EventTask(context, this.conf, event);
				if (value != null) {
					try {
						task.params = new JSONObject(value);
					} catch (JSONException e) {
						// The event is kept without its parameters.
					}
				}
				task.setTimestamp(Long.parseLong(timeStamp));
				offlineTasks.add(task);
			}
		}

		// Clear offline data.
		SharedPreferences.Editor editor = repository.edit();
		editor.clear();
		editor.commit();
		return offlineTasks;
	}

	/**
	 * shutdownNow interrupts the running task and returns those never started; each stores itself
	 * through its own appendOfflineData: events are saved, live-param tasks answer their callback,
	 * and update checks are dropped. The interrupted task is not stored here.
	 */
	private synchronized void saveAtOnce() {
		if (!this.executorService.isShutdown()) {
			List<Runnable> pendingTasks = this.executorService.shutdownNow();
			// Save to offline data.
			if (!pendingTasks.isEmpty()) {
				for (Runnable r : pendingTasks) {
					((EventTask) r).appendOfflineData(this.context);
				}
			}
		}
	}

	/**
	 * 关闭Logger
	 */
	@Override
	public void finish() {
		// Calculate runtime
		SharedPreferences runtimes = this.context.getSharedPreferences(TINYBEE_RUNTIMES, Context.MODE_PRIVATE);
		// Start time written by init; 0 means init has not run for this app id.
		long startTS = runtimes.getLong(this.conf.getAppId(), 0);

		if (startTS == 0) {
			Log.w(TAG, "Invalid start time 0. May init not called");
		} else {
			long endTS = Config.getTimeStamp();
			// Example: start 1,000,000 ms and end 1,090,000 ms store RUNTIME "90000". The start
			// time is not cleared, so a second finish measures from the same start.
			long runtime = endTS - startTS;

			// Save to offline data.
			EventTask task = new EventTask(this.context, this.conf, "_TB_runtime");
			task.addParam("RUNTIME", String.valueOf(runtime));
			task.appendOfflineData(this.context);
		}
	}

	/**
	 * 获取Logger上下文
	 * 
	 * @return
	 */
	@Override
	public Context getContext() {
		return context;
	}

	/**
	 * 判断是否有离线数据
	 * 
	 * @return
	 */
	@Override
	public boolean hasOfflineData() {
		// True when at least one offline record is counted for this app id.
		return this.context.getSharedPreferences("_TB_" + this.conf.getAppId(), Context.MODE_PRIVATE).getInt("_TB_Length", 0) > 0;
	}

	/**
	 * 初始化Logger
	 */
	@Override
	public void init() {
		// Order: prompt from stored update info first, then queue the launch event and update
		// check, then replay offline records behind them, and finally record the start time that
		// finish uses.
		updateIfNeed(this.context, this.conf);

		launch();

		if (hasOfflineData()) {
			syncOfflineData();
		}

		SharedPreferences runtimes = this.context.getSharedPreferences(TINYBEE_RUNTIMES, Context.MODE_PRIVATE);
		runtimes.edit().putLong(this.conf.getAppId(), Config.getTimeStamp()).commit();
	}

	/**
	 * 测试模式
	 * 
	 * @return
	 */
	@Override
	public boolean isSandboxMode() {
		// Reads a stored _TB_SANDBOX flag, default false, which is separate from
		// conf.isSandboxMode that selects the server URLs.
		return this.context.getSharedPreferences("_TB_" + this.conf.getAppId(), Context.MODE_PRIVATE).getBoolean("_TB_SANDBOX", false);
	}

	/**
	 * 统计应用启动
	 */
	protected void launch() {
		// Null values such as a missing IMSI are dropped by addParam, and a failed package lookup
		// leaves out both version parameters.
		EventTask launchTask = new EventTask(this.context, this.conf, _TB_launch);

		launchTask.addParam("NETWORK", Config.getNetwork(this.context));
		launchTask.addParam("IMSI", Config.getIMSI(this.context));
		launchTask.addParam("CHANNELNAME", this.conf.getChannelName());
		launchTask.addParam("CHANNELID", this.conf.getChannelId());
		try {
			launchTask.addParam("VERSIONSCODE", String.valueOf(this.context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode));
			launchTask.addParam("VERSIONSNAME", String.valueOf(this.context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName));
		} catch (PackageManager.NameNotFoundException e) {

		}
		launchTask.addParam("PACKAGENAME", this.context.getPackageName());
		executeTask(launchTask);

		executeTask(new RequestUpdateTask(this.context, this.conf));
	}

	/**
	 * 处理Activity的onPause()事件
	 * 
	 * @param context
	 */
	@Override
	public void onPause(Context context) {
		// Stores events still queued; the next executeTask creates a new executor.
		saveAtOnce();
	}

	/**
	 * 处理Activity的onResume()事件
	 * 
	 * @param context
	 */
	@Override
	public void onResume(Context context) {
		if (hasOfflineData()) {
			syncOfflineData();
		}
	}

	/**
	 * 上报自定义事件
	 * 
	 * @param eventId
	 *            事件ID
	 */
	@Override
	public void send(String eventId) {
		// A null map sends the event with no parameters of its own.
		send(eventId, null);
	}

	/**
	 * 上报自定义事件
	 * 
	 * @param eventId
	 *            事件ID
	 * @param params
	 *            事件参数
	 */
	@Override
	public void send(String eventId, Map<String, String> params) {
		// Upload data
		EventTask task = new EventTask(this.context, this.conf, eventId);
		if (params != null) {
			Iterator<String> it = params.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				if (params.containsKey(key)) {
					// Null values in the map are dropped by addParam rather than sent.
					task.addParam(key, params.get(key));
				}
			}
		}
		executeTask(task);
	}

	/**
	 * 设置在线参数回调函数
	 * 
	 * @param callback
	 *            回调函数
	 */
	@Override
	public void setOnlineParamCallback(OnlineParamCallback callback) {
		// A null callback is ignored; otherwise a live-param request is queued at once.
		if (callback != null) {
			updateOnlineParam(callback);
		}
	}

	/**
	 * 同步离线数据
	 */
	@Override
	public void syncOfflineData() {
		// Does nothing without a connection. Records are queued in their stored order, and since
		// the file is cleared before they run, a failing replay appends itself again at new
		// indices.
		if (!Config.isConnect(this.context)) {
			return;
		}
		// The network is tried again: the error and the retries counted before it go.
		networkError = false;
		retry = 0;

		List<EventTask> tasks = retrieveOfflineTasks(this.context, this.conf.getAppId());

		for (EventTask task : tasks) {
			executeTask(task);
		}
	}

	public void updateOnlineParam(OnlineParamCallback callback) {
		try {
			// execute may throw RejectedExecutionException, which is caught here and logged
			// instead of reaching the caller.
			executeTask(new RequestLiveParamsTask(this.context, this.conf, callback));
		} catch (Exception e) {
			Log.e(TAG, "初始化或更新在线参数异常:" + e.getMessage());
		}
	}
}

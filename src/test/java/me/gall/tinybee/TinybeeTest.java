package me.gall.tinybee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import localstats.StatsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import aldavik.hi.R;

/** Tinybee analytics and update flow against the local stand-in server (stubs/localstats). */
@RunWith(RobolectricTestRunner.class)
public class TinybeeTest {
	/** TB_APP_ID of the manifest. */
	private static final String APP_ID = "10001";

	private StatsServer server;
	private Activity activity;
	private SSLSocketFactory defaultTls;

	@Before
	public void setUp() throws Exception {
		// The SDK keeps its loggers and network-error state in statics, which outlive a test.
		setStatic(LoggerManager.class, "loggers", new HashMap<String, Logger>());
		setStatic(TinybeeLogger.class, "networkError", false);
		setStatic(TinybeeLogger.class, "retry", 0);
		server = new StatsServer(0);
		// The standard proxy properties send the SDK's HTTPS requests to the local server,
		// whatever host they name.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
		// Kept for tearDown, since the default factory is JVM-wide and would otherwise reach later
		// tests.
		defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory();
		// Only connections created after this call take the new factory.
		HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext.getSocketFactory());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls);
	}

	@Test
	public void eventReachesServer() throws Exception {
		// Set before the logger exists, so its first online-parameter request already gets BONUS.
		server.liveParams = new HashMap<String, String>();
		server.liveParams.put("BONUS", "2");
		Logger logger = LoggerManager.getLogger(activity);
		Map<String, String> params = new HashMap<String, String>();
		params.put("LEVEL", "3");
		logger.send("level_up", params);
		AtomicReference<Map<String, String>> live = new AtomicReference<Map<String, String>>();
		logger.setOnlineParamCallback(p -> live.set(p));

		StatsServer.Event e = awaitEvent("level_up");
		JSONObject body = new JSONObject(e.body);
		assertEquals("3", body.getString("LEVEL"));
		assertEquals(APP_ID, body.getString("APPID"));
		assertEquals(server.uuids.get(0), e.uuid);
		// The launch event comes from getLogger alone, with no send call.
		assertEquals(APP_ID, new JSONObject(awaitEvent("_TB_launch").body).getString("APPID"));
		await("live params", () -> live.get() != null);
		assertEquals("2", live.get().get("BONUS"));

		// With the server gone the request fails and, its retries used up, answers with the stored parameters
		server.stop();
		// Cleared so the await passes only on a fresh answer, not the earlier one.
		live.set(null);
		logger.setOnlineParamCallback(p -> live.set(p));
		await("stored live params", () -> live.get() != null);
		assertEquals("2", live.get().get("BONUS"));
	}

	/** A normal Android ID is the one registered; only the known duplicate one is replaced. */
	@Test
	public void normalAndroidIdIsKept() {
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c0b7d1e4a65");
		assertEquals("3f2a9c0b7d1e4a65", TinybeeLogger.Config.getAndroidID(activity));
	}

	/** Failures spread over time don't add up to the network error; a failed stretch ends at the next sync. */
	@Test
	public void failuresBetweenSuccessesAndAFailedStretchDontStopUploads() throws Exception {
		Logger logger = LoggerManager.getLogger(activity);
		// Waits for the launch event first, so it is not one of the requests made to fail below.
		awaitEvent("_TB_launch");
		// The next two requests fail; the retries must still deliver the event.
		server.failures.set(2);
		logger.send("first");
		awaitEvent("first");
		server.failures.set(2);
		logger.send("second");
		awaitEvent("second");
		// Four failures in a row: stored offline, then sent with the next sync
		server.failures.set(4);
		logger.send("third");
		await("stored offline", () -> logger.hasOfflineData());
		logger.send("fourth");
		// _TB_Length counts the stored events: third and fourth, the launch having been delivered
		// already.
		await("both stored", () -> activity.getSharedPreferences("_TB_" + APP_ID, 0).getInt("_TB_Length", 0) == 2);
		// The explicit sync ends the failed stretch; nothing else here resends the stored events.
		logger.syncOfflineData();
		awaitEvent("third");
		awaitEvent("fourth");
	}

	@Test
	public void offlineEventIsSyncedWhenNetworkReturns() throws Exception {
		goOffline();
		Logger logger = LoggerManager.getLogger(activity);
		logger.send("offline_event");
		// Two stored events: offline_event and the launch event, which could not be sent either.
		await("stored offline", () -> activity.getSharedPreferences("_TB_" + APP_ID, 0).getInt("_TB_Length", 0) == 2);
		assertTrue(logger.hasOfflineData());
		// Nothing went out while offline, not even the launch.
		assertTrue(server.events.isEmpty());

		// The network is reported up before the broadcast, so the SDK finds a connection when it
		// handles it.
		setNetwork(true);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		StatsServer.Event e = awaitEvent("offline_event");
		assertNotNull(e.timestamp);
		assertNotNull(awaitEvent("_TB_launch").timestamp);
		assertTrue(!logger.hasOfflineData());
	}

	@Test
	public void updateScreenDownloadsAndCloses() throws Exception {
		// Only the bytes are compared, so they need not form a real apk.
		byte[] apk = "not really an apk".getBytes("UTF-8");
		// The key is the path of the URL offered in offerUpdate.
		server.downloads.put("/files/update.apk", apk);
		TinybeeUpdateActivity screen = Robolectric.buildActivity(TinybeeUpdateActivity.class, offerUpdate()).setup().get();
		assertEquals("新版本", ((TextView) screen.findViewById(R.id.title)).getText().toString());
		assertEquals("<p>更新内容</p>", shadowOf((WebView) screen.findViewById(R.id.webcontainer)).getLastLoadDataWithBaseURL().data);
		awaitEvent("_TB_UPDATE_INTRO");

		Button confirm = screen.findViewById(R.id.confirm);
		confirm.performClick();
		awaitEvent("_TB_UPDATE_CONFIRM");
		awaitEvent("_TB_UPDATE_SUCCESS");
		awaitInstall(screen, apk);
		assertEquals("安装", confirm.getText().toString());

		((Button) screen.findViewById(R.id.cancel)).performClick();
		awaitEvent("_TB_UPDATE_CANCEL");
		assertTrue(screen.isFinishing());
	}

	@Test
	public void updateScreenOfflineDialogOpensSettingsOrCloses() throws Exception {
		// Offered before going offline, as the logger must reach the server to get the update
		// info.
		Intent intent = offerUpdate();
		goOffline();
		ActivityController<TinybeeUpdateActivity> controller = Robolectric.buildActivity(TinybeeUpdateActivity.class, intent).setup();
		TinybeeUpdateActivity screen = controller.get();
		clickDialog(AlertDialog.BUTTON_POSITIVE, "设置网络");
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
		// Opening the settings leaves the screen open, so it can check the network again on
		// resume.
		assertFalse(screen.isFinishing());
		// Back from the settings and still offline: the dialog shows again.
		controller.pause().resume();
		clickDialog(AlertDialog.BUTTON_NEGATIVE, "退出");
		assertTrue(screen.isFinishing());
	}

	@Test
	public void failedDownloadOffersRetryThatDownloadsAgain() throws Exception {
		TinybeeUpdateActivity screen = Robolectric.buildActivity(TinybeeUpdateActivity.class, offerUpdate()).setup().get();
		// The server has no apk yet and answers 404.
		screen.findViewById(R.id.confirm).performClick();
		await("retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertNull(shadowOf(screen).peekNextStartedActivity());
		byte[] apk = "the apk".getBytes("UTF-8");
		// Served only now, so only the retry can find the apk.
		server.downloads.put("/files/update.apk", apk);
		clickDialog(AlertDialog.BUTTON_POSITIVE, "重试");
		awaitInstall(screen, apk);
	}

	/** Has the server offer an apk update and returns the intent of the update screen the SDK starts. */
	private Intent offerUpdate() throws InterruptedException {
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("TITLE", "新版本");
		info.put("VIEW", TinybeeLogger.VIEW_NORMAL);
		info.put("CONTENT", "<p>更新内容</p>");
		info.put("URL_TYPE", TinybeeLogger.URL_TYPE_APK_DOWNLOAD);
		// The host is reached through the proxy; the path is looked up in server.downloads.
		info.put("URL", "https://stats.example/files/update.apk");
		info.put("VERSION", 2);
		info.put("FORCE", false);
		server.updateInfo = info;
		// Getting the logger makes the SDK fetch the update info; the logger itself is not needed.
		LoggerManager.getLogger(activity);
		await("update screen started", () -> shadowOf(activity).peekNextStartedActivity() != null);
		// This consumes the intent, unlike the peek in the await.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(TinybeeUpdateActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void awaitInstall(Activity screen, byte[] apk) throws Exception {
		await("install", () -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent install = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file behind the data URI must hold exactly the served bytes.
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	/** Presses the button of the dialog on show, checking its text. */
	private static void clickDialog(int which, String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(text, dialog.getButton(which).getText().toString());
		dialog.getButton(which).performClick();
		// Runs what the click posted to the main thread, such as finish or a started activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void goOffline() {
		// Granted so that the SDK can read the network state set below.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_WIFI_STATE);
		// The telephony data state is set too, for checks that read it instead of
		// ConnectivityManager.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setDataState(TelephonyManager.DATA_DISCONNECTED);
		setNetwork(false);
	}

	private void setNetwork(boolean up) {
		NetworkInfo.DetailedState detail = up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		NetworkInfo.State state = up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
		// Mobile and Wi-Fi are both set, so no network type is left in another state.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
				ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_MOBILE, 0, up, state));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, up, state));
	}

	private StatsServer.Event awaitEvent(String name) throws InterruptedException {
		AtomicReference<StatsServer.Event> found = new AtomicReference<StatsServer.Event>();
		await(name, () -> {
			// A copy, since the server adds events from its own thread while this loop iterates.
			for (StatsServer.Event e : new ArrayList<StatsServer.Event>(server.events)) {
				if (e.event.equals(name)) {
					// With no break, the last matching event is the one kept.
					found.set(e);
				}
			}
			return found.get() != null;
		});
		return found.get();
	}

	/** Polls for up to 10 s, running the main looper between polls. */
	private static void await(String what, BooleanSupplier done) throws InterruptedException {
		// 200 polls of 50 ms make the 10 s.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// Checked once more after the loop, so a condition met during the last sleep still passes.
		assertTrue("timed out waiting for " + what, done.getAsBoolean());
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import aldavik.hi.AppActivity;
import aldavik.hi.R;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import com.app.engine.util.ResourceUtils;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import me.gall.skuld.SNSPlatformManager;
import me.gall.skuld.adapter.SNSPlatformAdapter;
import me.gall.skuld.util.Configuration;
import me.gall.verdandi.impl.Social;
import org.briviro.core.BriviroActivity;
import org.briviro.plugin.feature.SignatureCheck;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** The runtime's plug-ins: signature check, Social and its lifecycle messages, resource helpers, meta-data. */
@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PluginsTest {

	private static ActivityController<AppActivity> start() {
		return Robolectric.buildActivity(AppActivity.class).setup();
	}

	/** The package's certificate is hashed (SHA-1, Hex) and compared with the manifest's SIGN digest; it is not listed, so the dialog shows and its button exits the app. */
	@Test
	public void signatureMismatchShowsDialogThatExits() throws Exception {
		// Robolectric's package has no certificate: give it one, so that the check hashes it
		byte[] cert = "aldavik.hi test certificate".getBytes("UTF-8");
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[] { new Signature(cert) };
		ActivityController<AppActivity> app = start();
		// The digest the check made: upper-case hex of the certificate's SHA-1, not the one the manifest lists
		StringBuilder hex = new StringBuilder();
		// %02X writes two upper-case digits per byte, so 0x0A becomes "0A" and the 20-byte SHA-1
		// gives 40 characters.
		for (byte b : MessageDigest.getInstance("SHA-1").digest(cert)) {
			hex.append(String.format("%02X", b));
		}
		// The signature check is taken as the activity's first feature, so registering another
		// feature ahead of it breaks this line.
		SignatureCheck check = (SignatureCheck) ((List<?>) field(BriviroActivity.class, "features").get(app.get())).get(0);
		assertEquals(hex.toString(), field(SignatureCheck.class, "signatureHash").get(check));
		assertFalse((Boolean) field(SignatureCheck.class, "signatureMatched").get(check));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("签名校验失败", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper's pending work, so whatever the button queued takes effect before
		// isFinishing is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.get().isFinishing());
		app.pause().stop().destroy();
	}

	/**
	 * Reads private state by reflection. A renamed field fails here with NoSuchFieldException.
	 */
	private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** share and the dialog's positive button launch the platform adapter; once registered, the activity's pause, resume and destroy reach the platform. */
	@Test
	public void shareLaunchesThePlatformAndLifecycleMessagesReachIt() {
		ActivityController<AppActivity> app = start();
		// launched and lifecycle are static lists kept across tests. Clearing them first leaves
		// only this test's entries.
		SNSPlatformAdapter.launched.clear();
		Social social = new Social();
		social.share(5);
		social.onClick(null, DialogInterface.BUTTON_POSITIVE);
		social.onClick(null, DialogInterface.BUTTON_NEGATIVE);
		// The share and the positive button each launch with 0. The negative button adds nothing.
		assertEquals(Arrays.asList(0, 0), SNSPlatformAdapter.launched);
		SNSPlatformManager.lifecycle.clear();
		app.pause().resume().pause().stop().destroy();
		// Five lifecycle steps give four messages, because stop sends nothing to the platform.
		assertEquals(Arrays.asList("pause", "resume", "pause", "destroy"), SNSPlatformManager.lifecycle);
	}

	/** The alarm carries the notification; when it fires, the receiver posts it and it opens the URL or the app. */
	@Test
	public void nativeNotificationIsScheduledAndPosted() {
		ActivityController<AppActivity> app = start();
		Context context = app.get();
		// The last argument is the trigger time, and the alarm must carry it unchanged.
		new Social().addNativeNotification(3, R.drawable.icon, "标题", "内容", "http://example.com/a", 12345L);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(12345L, alarm.getTriggerAtMs());
		// The intent saved in the alarm's PendingIntent is what the receiver would get, and
		// calling onReceive directly stands in for the alarm firing.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		new Social.AlarmReceiver().onReceive(context, fired);
		// The receiver posts under id 1. The second post below uses the same id, so
		// getNotification(1) then reads the newer one.
		Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("标题", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(R.drawable.icon, n.icon);
		assertEquals(Uri.parse("http://example.com/a"), shadowOf(n.contentIntent).getSavedIntent().getData());
		// Without a URL it opens the app's launcher activity.
		fired.removeExtra("url");
		new Social.AlarmReceiver().onReceive(context, fired);
		n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals(AppActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		app.pause().stop().destroy();
	}

	/** Bitmaps load by drawable name and from a base path, through the cache; rects parse as x,y,w,h. */
	@Test
	public void resourceUtilsLoadsBitmapsAndRects() throws Exception {
		ActivityController<AppActivity> app = start();
		// The bitmap cache is static, so it is cleared first and a bitmap from an earlier test
		// cannot satisfy these loads.
		ResourceUtils.clearBitmapCache();
		ResourceUtils.setBasePath(null);
		Bitmap icon = ResourceUtils.loadBitmap("icon");
		assertEquals(48, icon.getWidth());
		ResourceUtils.setBasePath("sys");
		// Names are comma separated, and spaces after the comma are allowed.
		Bitmap[] faces = ResourceUtils.loadBitmaps("face1, hechuang");
		assertEquals(32, faces[0].getWidth());
		assertEquals(90, faces[1].getHeight());
		// Getting the same instance back shows that the later load came from the cache.
		assertSame(faces[1], ResourceUtils.loadBitmap("hechuang"));
		ResourceUtils.setBasePath(null);
		// The fourth number is a height, not a bottom: y 60 plus height 180 gives the bottom 240.
		assertEquals(new Rect(0, 60, 320, 240), ResourceUtils.parseRect("0,60,320,180"));
		app.pause().stop().destroy();
	}

	/** getMetaValue reads the manifest's meta-data. */
	@Test
	public void getMetaValueReadsManifest() {
		// The test manifest's meta-data must hold TB_CHANNEL_ID with the value local.
		assertEquals("local", Configuration.getMetaValue(RuntimeEnvironment.getApplication(), "TB_CHANNEL_ID"));
	}
}

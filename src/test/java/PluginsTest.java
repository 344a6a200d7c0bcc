import static org.junit.Assert.assertEquals;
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
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import com.app.engine.util.ResourceUtils;
import java.util.Arrays;
import me.gall.skuld.SNSPlatformManager;
import me.gall.skuld.adapter.SNSPlatformAdapter;
import me.gall.skuld.util.Configuration;
import me.gall.verdandi.impl.Social;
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

	/** The manifest's SIGN digest does not match, so the dialog shows and its button exits the app. */
	@Test
	public void signatureMismatchShowsDialogThatExits() {
		ActivityController<AppActivity> app = start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.get().isFinishing());
		app.pause().stop().destroy();
	}

	/** share and the dialog's positive button launch the platform adapter; once registered, the activity's pause, resume and destroy reach the platform. */
	@Test
	public void shareLaunchesThePlatformAndLifecycleMessagesReachIt() {
		ActivityController<AppActivity> app = start();
		SNSPlatformAdapter.launched.clear();
		Social social = new Social();
		social.share(5);
		social.onClick(null, DialogInterface.BUTTON_POSITIVE);
		social.onClick(null, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList(0, 0), SNSPlatformAdapter.launched);
		SNSPlatformManager.lifecycle.clear();
		app.pause().resume().pause().stop().destroy();
		assertEquals(Arrays.asList("pause", "resume", "pause", "destroy"), SNSPlatformManager.lifecycle);
	}

	/** The alarm carries the notification; when it fires, the receiver posts it and it opens the URL or the app. */
	@Test
	public void nativeNotificationIsScheduledAndPosted() {
		ActivityController<AppActivity> app = start();
		Context context = app.get();
		new Social().addNativeNotification(3, R.drawable.icon, "标题", "内容", "http://example.com/a", 12345L);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(12345L, alarm.getTriggerAtMs());
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		new Social.AlarmReceiver().onReceive(context, fired);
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
		ResourceUtils.clearBitmapCache();
		ResourceUtils.setBasePath(null);
		Bitmap icon = ResourceUtils.loadBitmap("icon");
		assertEquals(48, icon.getWidth());
		ResourceUtils.setBasePath("sys");
		Bitmap[] faces = ResourceUtils.loadBitmaps("face1, hechuang");
		assertEquals(32, faces[0].getWidth());
		assertEquals(90, faces[1].getHeight());
		assertSame(faces[1], ResourceUtils.loadBitmap("hechuang"));
		ResourceUtils.setBasePath(null);
		assertEquals(new Rect(0, 60, 320, 240), ResourceUtils.parseRect("0,60,320,180"));
		app.pause().stop().destroy();
	}

	/** getMetaValue reads the manifest's meta-data. */
	@Test
	public void getMetaValueReadsManifest() {
		assertEquals("local", Configuration.getMetaValue(RuntimeEnvironment.getApplication(), "TB_CHANNEL_ID"));
	}
}

/*
 * Connects the game's social and notification calls to the SNS platform manager and to Android
 * alarms. share and the dialog's positive button run the same steps: on first use they initialize
 * SNSPlatformManager, cache its adapter and register this object with the message dispatcher, then
 * launch the adapter. Once registered, handleMessage passes three message codes on to the
 * manager's resume, pause and destroy calls. addNativeNotification schedules a broadcast carrying
 * the notification's data in extras, and AlarmReceiver reads them back to post the notification.
 * Share targets and their params are kept in a list and a map that addShareItem and
 * resetShareItemList keep in step.
 */
package me.gall.verdandi.impl;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.gall.skuld.SNSPlatformManager;
import me.gall.skuld.adapter.FeatureNotSupportException;
import me.gall.skuld.adapter.SNSPlatformAdapter;
import me.gall.verdandi.ISocial;

import org.briviro.core.AppManager;
import org.briviro.core.MessageDispatcher;

public final class Social implements DialogInterface.OnClickListener, ISocial, MessageDispatcher.MessageHandler {

    /** Log tag. */
    private static final String LOG = "Social";

    private int platformType = 1;

    /** platform adapter. */
    private SNSPlatformAdapter platformAdapter;

    /** Share targets. */
    private List<String> shareTargets = new ArrayList<String>();
    /** Share params. */
    private Map<String, String> shareParams = new HashMap<String, String>();

    /**
     * Fetched from the activity on the first notification and reused for later ones.
     */
    private AlarmManager alarmManager = null;

    /**
     * Only three codes are acted on, any other message is ignored, and false is returned in every
     * case.
     */
    @Override
    public final boolean handleMessage(Message msg) {
        final int what = msg.what;
        if (what == 40961) {
            SNSPlatformManager.onResume();
        } else if (what == 40960) {
            SNSPlatformManager.onPause();
        } else if (what == 40968) {
            SNSPlatformManager.onDestroy();
        }

        return false;
    }

    /**
     * Schedules a one-shot alarm that AlarmReceiver turns into a notification. time goes to
     * RTC_WAKEUP, so it is a wall-clock time in milliseconds and wakes the device.
     */
    @Override
    public final void addNativeNotification(final int id, final int iconID, final String title, final String content, final String url, final long time) {
        final Intent intent = new Intent(AppManager.getActivity(), AlarmReceiver.class);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("url", url);
        intent.putExtra("iconID", iconID);

        // Using id as the request code with FLAG_CANCEL_CURRENT means scheduling the same id again
        // cancels the earlier pending intent, so only the newest alarm and extras for that id
        // fire; different ids each keep their own alarm.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(AppManager.getActivity(), id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (alarmManager == null) {
            alarmManager = (AlarmManager) AppManager.getActivity().getSystemService(Context.ALARM_SERVICE);
        }
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
    }

    @Override
    public void addShareItem(final int type, final String item, final String param, final String target) {
        // ADD appends even if the target is already listed. Params are keyed by target, so
        // duplicates share one param, which goes with the last copy. A null param keeps any earlier one.
        if (type == ISocial.ADD) {
            shareTargets.add(target);
            if (param != null) {
                shareParams.put(target, param);
            }
        } else if (type == ISocial.REMOVE && shareTargets.contains(target)) {
            // List.remove drops only the first copy, and the param is removed only once no copy is
            // left. Example: targets [a, a] with param p become [a], and p stays for the remaining
            // a.
            shareTargets.remove(target);
            if (!shareTargets.contains(target)) {
                shareParams.remove(target);
            }
        }
    }

    @Override
    public void resetShareItemList() {
        // Both collections are cleared together so no param outlives its target.
        shareTargets.clear();
        shareParams.clear();
    }

    @Override
    public void share2(final String text, final int limit) {
    }

    @Override
    public final void share(final int limit) {
        // The work runs on the UI thread, so the caller does not need to be on it.
        AppManager.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The null check makes initialize and register happen once, whichever of share
                    // or onClick runs first. Later calls only launch the cached adapter.
                    if (platformAdapter == null) {
                        final Map<String, String> gameInfoMap = new HashMap<String, String>();
                        SNSPlatformManager.initialize(AppManager.getActivity(), AppManager.getGameInfo(), gameInfoMap);
                        platformAdapter = SNSPlatformManager.getAdapter();
                        MessageDispatcher.register(Social.this);
                    }

                    platformAdapter.launch(0);
                } catch (final FeatureNotSupportException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Only the positive button starts the platform; any other button leaves it untouched.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            try {
                if (platformAdapter == null) {
                    final Map<String, String> gameInfoMap = new HashMap<String, String>();
                    SNSPlatformManager.initialize(AppManager.getActivity(), AppManager.getGameInfo(), gameInfoMap);
                    platformAdapter = SNSPlatformManager.getAdapter();
                    MessageDispatcher.register(Social.this);
                }

                platformAdapter.launch(0);
            } catch (final FeatureNotSupportException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns the alarm broadcast into a status-bar notification, reading the extras under the same
     * keys that addNativeNotification writes.
     */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The cast unboxes the Integer that putExtra stored for iconID.
            final int iconID = (Integer) intent.getExtras().get("iconID");
            final CharSequence title = (CharSequence) intent.getExtras().get("title");
            final CharSequence content = (CharSequence) intent.getExtras().get("content");
            final String url = (String) intent.getExtras().get("url");

            final Notification n = new Notification();
            n.icon = iconID;

            final Intent i;
            // With a URL, tapping the notification opens a VIEW intent for that address.
            if (url != null) {
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            } else {
                // No URL: open the app's own launcher activity.
                i = new Intent();

                final PackageManager packageManager = context.getPackageManager();
                try {
                    final PackageInfo packageinfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                    final Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);

                    resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    resolveIntent.setPackage(packageinfo.packageName);

                    final List<ResolveInfo> resolveinfoList = context.getPackageManager().queryIntentActivities(resolveIntent, 0);
                    // The first launcher activity the package manager returns is the one used.
                    final ResolveInfo resolveinfo = resolveinfoList.iterator().next();

                    if (resolveinfo != null) {
                        final String packageName = resolveinfo.activityInfo.packageName;

                        final String className = resolveinfo.activityInfo.name;

                        i.setAction(Intent.ACTION_MAIN);

                        i.addCategory(Intent.CATEGORY_LAUNCHER);

                        i.setComponent(new ComponentName(packageName, className));
                    }
                } catch (final PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and updates
            // its extras, and does not make a new one.
            final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

            n.setLatestEventInfo(context, title, content, contentIntent);
            // The notification id is always 1, not the alarm's id, so each new notification
            // replaces the one shown before it.
            notificationManager.notify(1, n); // Send Notification
        }
    }
}

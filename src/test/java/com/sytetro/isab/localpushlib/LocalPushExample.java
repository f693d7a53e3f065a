// Plays the game engine's part and no more: from a running Activity it calls LocalPush's statics with
// the values given on the mvn command line, then lets the alarm time come as Android would, under
// Robolectric. Run it with the README's command; surefire's test run leaves it out.
package com.sytetro.isab.localpushlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Each value passed to LocalPush comes from a -D flag on the mvn command line, and the output is
 * printed rather than asserted, so a person can check the notification by eye.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalPushExample
{
    @Test
    public void run() throws Exception
    {
        // Robolectric creates the Activity and runs it through its lifecycle, so it can stand in
        // for the game's running Activity.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The engine declares its Activity as the game's launcher.
        final IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering the component and its MAIN/LAUNCHER filter with the shadow PackageManager
        // makes a lookup of the package's launcher resolve to this Activity, which the tap intent
        // printed at the end should name.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(activity.getComponentName());
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(activity.getComponentName(), launcher);
        // The shadows record whatever is scheduled or posted, so the script can inspect and fire
        // it instead of waiting for the system.
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        final ShadowNotificationManager notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));

        // Missing name, title or content properties arrive as null; sec falls back to 60 when
        // absent, and largeIcon is true only for -DlargeIcon=true.
        LocalPush.setAlarm(activity, System.getProperty("name"), System.getProperty("title"), System.getProperty("content"),
                Integer.getInteger("sec", 60), Boolean.getBoolean("largeIcon"), 0);
        // peek reads the alarm without removing it, so the same alarm can still be fired below.
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // With sec=60 the trigger lies about 60000 ms past now, so 60000 / 1000.0 rounds to 60;
        // rounding hides the few milliseconds spent since scheduling.
        System.out.println("Alarm scheduled " + Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000.0) + " s ahead");

        // Boolean.getBoolean is true only when -Dcancel=true is given.
        if (Boolean.getBoolean("cancel"))
        {
            LocalPush.cancelAlarm(activity);
            // Nothing has been fired yet, so after cancelling both counts are expected to print 0.
            System.out.println("Cancelled: alarms left " + alarms.getScheduledAlarms().size() + ", notifications posted " + notifications.size());
            return;
        }
        // Firing delivers the alarm's PendingIntent, and idling the main looper runs the queued
        // broadcast so the notification exists before it is read.
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();

        final Notification notification = notifications.getNotification(0);
        // The saved intent is the one a tap on the notification would start.
        final Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        System.out.println("Notification 0: ticker \"" + notification.tickerText + "\", title \""
                + notification.extras.getString(Notification.EXTRA_TITLE) + "\", text \""
                + notification.extras.getString(Notification.EXTRA_TEXT) + "\", large icon "
                + (notification.getLargeIcon() != null ? "set" : "none"));
        System.out.println("Tap starts " + tap + " with " + LocalPush.INTENT_KEY_LOCAL_PUSH + "="
                + tap.getBooleanExtra(LocalPush.INTENT_KEY_LOCAL_PUSH, false));
    }
}

/*
 * Checks LocalPush under Robolectric by scheduling through its static setAlarm, firing the alarm
 * by hand and reading what the shadow notification manager recorded, or by sending the receiver a
 * broadcast directly. setUp gives each test a fresh Activity registered as the launcher, plus
 * shadows of the alarm and notification services. fireAlarm is the shared step that delivers the
 * next alarm and drains the main looper, so the receiver's work is finished before any assertion
 * runs.
 */
package com.sytetro.isab.localpushlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import com.galratix.games.isab.resources.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalPushTest
{
    /**
     * All three are rebuilt before each test, so no alarm or notification carries over from one
     * test to the next.
     */
    private Activity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception
    {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The game's Activity is its launcher, as the engine declares it.
        final IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The launcher registration is what lets firedAlarmPostsTheNotification expect the tap
        // intent to name this Activity's component.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(activity.getComponentName());
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(activity.getComponentName(), launcher);
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * The caller must have set an alarm first, because only the earliest scheduled alarm is fired.
     */
    private void fireAlarm()
    {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void setAlarmSchedulesSecSecondsAhead()
    {
        final long before = System.currentTimeMillis();
        LocalPush.setAlarm(activity, "ticker", "title", "content", 3600, true, 0);

        final ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The expected trigger is before + 3600000 ms; the 1000 ms delta covers the time between
        // reading the clock and scheduling.
        assertEquals(before + 3600 * 1000L, alarm.getTriggerAtMs(), 1000);
    }

    @Test
    public void cancelAlarmLeavesNone()
    {
        LocalPush.setAlarm(activity, "ticker", "title", "content", 60, true, 0);
        LocalPush.cancelAlarm(activity);

        // A null peek means cancelAlarm removed the alarm that setAlarm had just scheduled.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void firedAlarmPostsTheNotification()
    {
        LocalPush.setAlarm(activity, "ticker", "title", "content", 60, true, 0);
        fireAlarm();

        final Notification notification = notifications.getNotification(0);
        assertEquals("ticker", notification.tickerText.toString());
        assertEquals("title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("content", notification.extras.getString(Notification.EXTRA_TEXT));
        // The small icon must be the app icon from the game's resources package.
        assertEquals(R.drawable.app_icon, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        // Auto-cancel means that tapping the notification also dismisses it.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        final Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap must start the launcher Activity registered in setUp, carrying the local-push
        // extra set to true.
        assertEquals(activity.getComponentName(), tap.getComponent());
        assertTrue(tap.getBooleanExtra(LocalPush.INTENT_KEY_LOCAL_PUSH, false));
    }

    @Test
    public void secondAlarmReplacesTheFirst()
    {
        LocalPush.setAlarm(activity, "first", "first title", "first content", 60, true, 0);
        LocalPush.setAlarm(activity, "second", "second title", "second content", 120, true, 0);

        // One alarm, not two, shows that the second call replaced the first, and firing it shows
        // the second call's content.
        assertEquals(1, alarms.getScheduledAlarms().size());
        fireAlarm();
        assertEquals("second title", notifications.getNotification(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void largeIconOffLeavesNone()
    {
        LocalPush.setAlarm(activity, "ticker", "title", "content", 60, false, 0);
        fireAlarm();

        assertNull(notifications.getNotification(0).getLargeIcon());
    }

    @Test
    public void otherActionPostsNothing()
    {
        // The broadcast reaches LocalPush directly with an action it does not handle; the looper
        // is drained so that any posting would already have happened before the count is checked.
        activity.sendBroadcast(new Intent(activity, LocalPush.class).setAction("OTHER"));
        ShadowLooper.idleMainLooper();

        assertEquals(0, notifications.size());
    }
}

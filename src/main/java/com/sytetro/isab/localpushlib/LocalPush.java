/*
 * Schedules one local notification through AlarmManager and posts it when the alarm broadcast
 * returns to this receiver. setAlarm stores the name, title, content and large-icon flag as intent
 * extras, wraps them in a broadcast PendingIntent and sets a wake-up alarm sec seconds ahead.
 * cancelAlarm rebuilds a matching PendingIntent to remove that alarm. onReceive reads the extras
 * back and shows a notification whose tap opens the app's launch activity.
 */
package com.sytetro.isab.localpushlib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import com.galratix.games.isab.resources.R;

import java.util.Calendar;

public class LocalPush extends BroadcastReceiver
{
    private static final String ACTION_LOCAL_PUSH = "ACTION_LOCAL_PUSH";
    /**
     * setAlarm and cancelAlarm share this code, so a second setAlarm replaces the pending alarm
     * instead of adding another.
     */
    private static final int REQ_CODE = 2316;

    /**
     * Set to true on the launch intent, so the opened activity can tell it came from this
     * notification.
     */
    public static final String INTENT_KEY_LOCAL_PUSH = "INTENT_KEY_LOCAL_PUSH";

    /**
     * アラームセット
     *
     * @param activity
     * @param name
     * @param title
     * @param content
     * @param sec
     * @param isLargeIconOn
     * @param smallIconId
     */
    public static void setAlarm(final Activity activity, final String name, final String title, final String content, final int sec, final boolean isLargeIconOn, final int smallIconId)
    {
        final Context context = activity.getApplicationContext();

        //アラーム登録
        Intent intent = new Intent(context, LocalPush.class);
        intent.putExtra("name", name);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("isLargeIconOn", isLargeIconOn);
        intent.setAction(ACTION_LOCAL_PUSH);
        // FLAG_UPDATE_CURRENT overwrites the extras of an existing matching PendingIntent, so the
        // latest texts are shown.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQ_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // For example, sec = 90 sets the trigger to now plus 90000 ms.
        cal.add(Calendar.SECOND, sec);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
    }

    /**
     * アラームキャンセル
     *
     * @param activity
     */
    public static void cancelAlarm(final Activity activity)
    {
        Context context = activity.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, LocalPush.class);
        intent.setAction(ACTION_LOCAL_PUSH);
        // Extras take no part in intent matching, so this action-only intent still matches the one
        // from setAlarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQ_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals(ACTION_LOCAL_PUSH))
        {
            final String name = intent.getStringExtra("name");
            final String title = intent.getStringExtra("title");
            final String content = intent.getStringExtra("content");
            // Falls back to false if the extra is missing.
            final boolean isLargeIconOn = intent.getBooleanExtra("isLargeIconOn", false);

            final Intent intent_foreground = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            intent_foreground.putExtra(INTENT_KEY_LOCAL_PUSH, true);

            final Notification.Builder builder = new Notification.Builder(context);
            builder.setWhen(System.currentTimeMillis());
            builder.setSmallIcon(R.drawable.app_icon);
            if (isLargeIconOn)
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon));
            builder.setTicker(name);
            builder.setContentTitle(title);
            builder.setContentText(content);
            // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this code, so the tap
            // carries the fresh launch intent.
            builder.setContentIntent(PendingIntent.getActivity(context, REQ_CODE, intent_foreground, PendingIntent.FLAG_CANCEL_CURRENT));
            builder.setAutoCancel(true);

            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 0 makes each new notification replace the previous one.
            notificationManager.notify(0, builder.build());
        }
    }
}

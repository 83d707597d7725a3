/*
 * Static helpers for the data usage limit: converting byte counts to binary megabytes and
 * gigabytes, posting the limit-reached notification on the app's default channel, and setting or
 * cancelling the alarm that sends UsageResetReceiver a broadcast on the reset day.
 * configureResetAlarm and clearAlarm build the same PendingIntent, so the cancel matches the alarm
 * that was set. AlarmManager.set fires once, so each later month needs another configureResetAlarm
 * call.
 */
package de.pelrenor.hotspotflat.util;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.receivers.UsageResetReceiver;

import java.util.Calendar;

/**
 * Usage helpers: byte conversions for the limit, the limit notification and the monthly reset
 * alarm.
 */
public class UsageUtils {

    /**
     * Binary units: 1 MB is 1024 * 1024 bytes and 1 GB is 1024 * 1024 * 1024 bytes.
     */
    private static final float BYTES_IN_MB = 1048576F;
    private static final float BYTES_IN_GB = 1073741824F;
    private static final int USAGE_NOTIFICATION_ID = 1001;
    private static final int RESET_ALARM_REQUEST_CODE = 1002;

    /**
     * Lets callers choose the unit. 1610612736 bytes is true and shows as 1.5 through
     * convertBytesToGb, while 524288000 bytes is false and shows as 500 through byteToMB.
     */
    public static boolean isGB(float bytes) {
        return bytes >= BYTES_IN_GB;
    }

    public static float convertBytesToGb(float bytes) {
        return bytes / BYTES_IN_GB;
    }

    public static float byteToMB(float bytes) {
        return bytes / BYTES_IN_MB;
    }

    public static int getColor(int colorRes) {
        return ContextCompat.getColor(IPassApplication.getContext(), colorRes);
    }

    /**
     * Tells the user that the monthly mobile data limit is reached.
     */
    public static void showNotification(Context context) {
        String channelId = context.getString(R.string.default_notification_channel_id);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8.0. Creating one again with an existing id does not
        // duplicate it, so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(getColor(R.color.colorAccent))
                .setContentTitle(context.getString(R.string.usage_limit_reached_title))
                .setContentText(context.getString(R.string.usage_limit_reached_message))
                .setAutoCancel(true);
        // With a fixed id, a second notice replaces the first instead of stacking.
        notificationManager.notify(USAGE_NOTIFICATION_ID, builder.build());
    }

    /**
     * Sets a monthly alarm at 00:00 of the next reset day.
     */
    public static void configureResetAlarm(Context context, int resetDay) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device, so a midnight reset is delivered when the device next
        // wakes.
        alarmManager.set(AlarmManager.RTC, getNextResetDay(resetDay).getTimeInMillis(), getResetIntent(context));
    }

    /**
     * 00:00 of the next reset day: this month's or, if that day has begun or passed, next month's.
     * A reset day past the end of a month falls on that month's last day.
     */
    public static Calendar getNextResetDay(int resetDay) {
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        // Clamping keeps, for example, reset day 31 on April 30 instead of rolling into May.
        calendar.set(Calendar.DAY_OF_MONTH, Math.min(resetDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Because the test is <=, today's midnight counts as past, so on the reset day itself the
        // next reset is a month later.
        if (calendar.getTimeInMillis() <= now) {
            calendar.add(Calendar.MONTH, 1);
            // Clamped again because the next month may be shorter: reset day 31 checked on January
            // 31 gives February 28 or 29.
            calendar.set(Calendar.DAY_OF_MONTH, Math.min(resetDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        }
        return calendar;
    }

    public static void clearAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getResetIntent(context));
    }

    private static PendingIntent getResetIntent(Context context) {
        Intent intent = new Intent(context, UsageResetReceiver.class);
        // Same request code and receiver each time, so clearAlarm cancels exactly the alarm that
        // configureResetAlarm set.
        return PendingIntent.getBroadcast(context, RESET_ALARM_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}

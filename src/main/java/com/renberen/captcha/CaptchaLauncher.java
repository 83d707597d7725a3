/*
 * Opens CaptchaActivity either directly or through a notification whose tap launches it. Both
 * paths use the intent from createCaptchaIntent, with the network name and a new
 * CaptchaCallbackListener. The notification uses id 201, which dismissNotification cancels.
 */
package com.renberen.captcha;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.sollevel.R;
import com.sollevel.conn.sdk.NotificationManager;
import com.sollevel.util.Log;

public class CaptchaLauncher {

    public CaptchaLauncher() {}

    public void launchCaptcha(Context context, String networkName, boolean isPFBApp, boolean bringToFront, boolean userInitiated) {
        Log.i("CaptchaLauncher", String.format("hasForegroundInfo = %s, isForeground = %s, isUserInitiatedConnection = %s", isPFBApp, bringToFront, userInitiated));

        Intent intent = createCaptchaIntent(context, networkName);
        // With isPFBApp true, the activity starts only if bringToFront or userInitiated is true.
        // Otherwise it starts directly only below Android Q (API 29), and on Q or later a
        // notification is posted. For example, isPFBApp false on API 30 posts the notification.
        if (isPFBApp ? (bringToFront || userInitiated) : Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            startActivityIntent(context, intent);
        } else {
            showNotification(context, networkName);
        }
    }

    public static void dismissNotification(Context context)
    {
        Log.i("CaptchaLauncher", "closing captcha");
        android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Must match the id passed to notify in showNotification.
            notificationManager.cancel(201);
        }
    }

    Intent createCaptchaIntent(Context context, String networkName)
    {
        Intent intent = new Intent(context, CaptchaActivity.class);
        intent.putExtra(CaptchaActivity.NETWORK_NAME_EXTRA, networkName);
        intent.putExtra(CaptchaActivity.CALLBACK_EXTRA, new CaptchaCallbackListener());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private void startActivityIntent(Context context, Intent intent)
    {
        // setFlags replaces the flags from createCaptchaIntent, so only NEW_TASK remains; starting
        // an activity from a non-Activity context needs NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void showNotification(Context context, String networkName) {
        Log.i("CaptchaLauncher", "post captcha notification for ", networkName);
        NotificationManager notificationManager = NotificationManager.getInstance();
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
        // extras, such as the network name, on each post.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, createCaptchaIntent(context, networkName),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String text = context.getResources().getString(R.string.captcha_description, networkName);
        String title = context.getString(R.string.captcha);

        android.app.NotificationManager notificationMgr;
        notificationMgr = (android.app.NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Reposting with id 201 replaces any captcha notification already shown.
        notificationMgr.notify(201,
                notificationManager.getCaptchaNotification(context, title, text, contentIntent, true));
    }
}

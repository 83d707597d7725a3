/*
 * Turns a geofence event from the Play services location API into a user notification. onReceive
 * decodes the event from the intent, logs and returns on error, and logs any transition other than
 * enter or dwell without showing anything. For enter and dwell it posts a system notification that
 * opens OfflineMapsActivity, then publishes a ShowNotification event on RxBus with the same title
 * and text. No state is kept between calls.
 */
package de.pelrenor.hotspotflat.receivers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.weldezo.model.RxEvent;
import com.weldezo.utils.RxBus;
import com.hypertrack.hyperlog.HyperLog;

import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.feature.offline_maps.OfflineMapsActivity;
import de.pelrenor.hotspotflat.util.UsageUtils;

/**
 * Receives calls from the system when a geofence transition event has occurred.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    /**
     * Takes the message first but passes the title first to the event, followed by two empty
     * strings for the remaining arguments.
     */
    private void showNotification(String message, String title) {
        RxBus.INSTANCE.publish(new RxEvent.ShowNotification(title, message, "", ""));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // Maps the error code to readable text for the log and returns before the transition is
        // read, so a failed event never produces a notification.
        if (geofencingEvent.hasError()) {
            String errorMessage = GeofenceStatusCodes
                    .getStatusCodeString(geofencingEvent.getErrorCode());
            HyperLog.e("GeofenceBroadcast", errorMessage);
            return;
        }

        HyperLog.d("GEOFENCE", "GEOFENCE RECEIVED");
        // Exit and any other transition value only produce an error log line; the notification is
        // built only for enter and dwell.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Test that the reported transition was of interest.
        if (geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER && geofenceTransition != Geofence.GEOFENCE_TRANSITION_DWELL) {
            // Log the error.
            HyperLog.e("GeofenceBroadcast", "error: " + geofenceTransition);
        } else {
            HyperLog.d("GEOFENCE", "ENTER GEOFENCE");

            // The content intent opens the offline maps. FLAG_ONE_SHOT lets the PendingIntent be
            // sent only once.
            Intent offlineMapsIntent = new Intent(context, OfflineMapsActivity.class);
            // With CLEAR_TOP, if OfflineMapsActivity is already in the task, the activities above
            // it are finished and it comes to the front instead of a new copy being stacked on
            // top.
            offlineMapsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    offlineMapsIntent, PendingIntent.FLAG_ONE_SHOT);

            // The same channel id is given to the builder and, on Android O and later, to the
            // channel created below, so the two always agree.
            String channelId = context.getString(R.string.default_notification_channel_id);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context, channelId);
            notificationBuilder.setSmallIcon(R.drawable.ic_notification);
            // The accent colour comes from UsageUtils.getColor, which is given only the resource
            // id and not this context.
            notificationBuilder.setColor(UsageUtils.getColor(R.color.colorAccent));
            notificationBuilder.setContentTitle("Hotspots");
            notificationBuilder.setContentText("Laden Sie Karten für die Offline-Verwendung herunter, bevor Sie ins Ausland reisen!");
            // Auto-cancel removes the notification once the user taps it.
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSound(defaultSoundUri);
            notificationBuilder.setContentIntent(pendingIntent);
            NotificationManager notificationManager =
                    (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Channels exist only from Android O, and on those versions a notification on a
            // channel that was never created is not shown, so the channel is created before
            // notify; creating it again with the same id does not add a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId,
                        "Hotspots",
                        NotificationManager.IMPORTANCE_DEFAULT
                );
                notificationManager.createNotificationChannel(channel);
            }

            // The id is the current time in milliseconds cast to int, which keeps its low 32 bits.
            // Calls made in different milliseconds get different ids, so each new notification is
            // added instead of replacing the previous one.
            notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());


            // Runs after the system notification is posted and sends the same text over RxBus for
            // in-app subscribers.
            showNotification("Laden Sie Karten für die Offline-Verwendung herunter, bevor Sie ins Ausland reisen!", "Hotspots");
        }

    }
}

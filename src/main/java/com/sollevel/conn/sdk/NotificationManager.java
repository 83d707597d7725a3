/*
 * Builds and clears the app's Android notifications through one shared instance. Entry points such
 * as the login, captcha and scan notifications read the stored sound preference, pick a pending
 * intent and pass everything to the full getNotification overload. That overload may decode a
 * large icon, then chooses the Notification.Builder path or a reflective legacy path by SDK level.
 * On Android O and later the builder path looks up or creates one of two channels, caches it in an
 * instance field, and uses the sound-carrying channel whenever a sound URI is present. The sound
 * itself is stored through PrefsHelper in a private preferences bundle.
 */
package com.sollevel.conn.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.sollevel.R;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Log;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Class for managing notifications throughout the application.  Currently
 * interacts with the application notification features only.
 */
public class NotificationManager {
    private static final String TAG = "NotificationManager";

    /**
     * Singleton instance of the notification manager.
     */
    private static NotificationManager sInstance = new NotificationManager();

    /**
     * Sentinel id; processClear returns at once for it without touching the system service.
     */
    static final int INVALID_NOTIFICATION_ID = -1;

    /**
     * processClear skips this id even when allowClear permits clearing, while hideNotification
     * makes no such exception.
     */
    static final int STATUS_NOTIFICATION_ID = 100;

    static final int POST_LOGIN_NOTIFICATION_ID = 101;

    static final int TC_NOTIFICATION_ID = 102;

    static final int GLOBAL_TC_NOTIFICATION_ID = 103;
    static final int GLOBAL_TC_DELETE_NOTIFICATION_ID = 105;

    static final int SCAN_NOTIFICATION_ID = 200;

    /**
     * Compared against the iconSource argument of getNotification: -1, like null, means no large
     * icon is decoded.
     */
    private static final int INVALID = -1;

    public static final int LOGIN_NOTIFICATION_ID = 201;

    public static final int FHIS_LOGIN_NOTIFICATION_ID = 201;

    static final int NOTICE_ACTION_NOTHING = 0;
    public static final int NOTICE_ACTION_LOGIN = 1;
    static final int NOTICE_ACTION_ENABLE_WIFI = 4;

    static final String NO_ACTION = "com.devicescape.connectsdk.dev.null";
    static final String LOGIN_ACTION = "com.sollevel.conn.sdk.LOGIN_ACTION";
    /**
     * Action of the scan notification's broadcast pending intent; setPackage limits delivery to
     * this app.
     */
    private static final String SCAN_ACTION = "com.sollevel.conn.sdk.SCAN_ACTION";
    static final String ENABLE_WIFI_ACTION = "com.devicescape.connectsdk.ENABLE_WIFI_ACTION";

    static final String NOTIFICATION_ICON = "notification-icon";
    static final String NOTIFICATION_MESSAGE = "notification-message";
    static final String NOTIFICATION_ACTION = "notification-action";


    /**
     * Bundle and key are read by getNotificationSound and written by setNotificationSound, so both
     * methods must keep using the same names.
     */
    private static final String PREFERENCES = "notificationmanager-prefs";
    private static final String KEY_NOTIFICATION_SOUND = "notification_sound";

    /**
     * Channel used on O and later when there is no sound URI; it is created with low importance.
     */
    @SuppressLint("InlinedApi")
    private static final String NOTIFICATION_DEFAULT_CHANNEL_ID = "SmartConnect.Notification.defaultChannel";
    @SuppressLint("InlinedApi")
    private static final String NOTIFICATION_DEFAULT_CHANNEL_NAME = "SmartConnect.Notification.defaultName";
    @SuppressLint("InlinedApi")
    private static final int NOTIFICATION_DEFAULT_CHANNEL_IMPORTANCE = android.app.NotificationManager.IMPORTANCE_LOW;

    /**
     * Channel used on O and later when a sound URI is present; its importance is DEFAULT, or HIGH
     * when the device reports an SDK above P.
     */
    @SuppressLint("InlinedApi")
    private static final String NOTIFICATION_ELEVATED_CHANNEL_ID = "elevatedChannel";
    @SuppressLint("InlinedApi")
    private static final String NOTIFICATION_ELEVATED_CHANNEL_NAME = "elevatedName";
    @SuppressLint("InlinedApi")
    private static final int NOTIFICATION_ELEVATED_CHANNEL_IMPORTANCE = android.app.NotificationManager.IMPORTANCE_DEFAULT;
    @SuppressLint("InlinedApi")
    private static final int NOTIFICATION_ELEVATED_CHANNEL_IMPORTANCE_Q = android.app.NotificationManager.IMPORTANCE_HIGH;
    private static Notification mLastDisplayedNotification;

    /**
     * Filled on first use by buildNotificationWithBuilder, either from the system's existing
     * channel or from a newly created one, so later calls skip the lookup.
     */
    @SuppressLint("InlinedApi")
    private NotificationChannel mNotificationDefaultChannel = null;
    @SuppressLint("InlinedApi")
    private NotificationChannel mNotificationElevatedChannel = null;


    /**
     * Private constructor.  Use {@link NotificationManager#getInstance()}.
     */
    private NotificationManager() {
        // left empty intentionally.
    }

    /**
     * Builds a Notification using the pre-honeycomb methods.
     *
     * @param context the application context.
     * @param icon    the notification icon.
     * @param when    the time of the event.
     * @param contentTitle the title of the content.
     * @param contentText the text of the message.
     * @param intent  the intent to call when the notification is pressed.
     * @param autoCancelNotification indicates if pressing the notification should cancel it.
     * @param ongoing indicates if the notification is "ongoing" or "one-off".
     * @return a new Notification instance.
     */
    @SuppressWarnings("deprecation")
    private Notification buildNotificationPreHoneycomb(Context context,
                                                       int icon,
                                                       long when,
                                                       String contentTitle,
                                                       String contentText,
                                                       PendingIntent intent,
                                                       boolean autoCancelNotification,
                                                       boolean ongoing) {
        // The constructor's timestamp is replaced by the caller's when on the next line, and the
        // empty ticker given here may be overwritten by getNotification afterwards.
        Notification n = new Notification(icon, "", System.currentTimeMillis());
        try {
            n.when = when;
            // Calls setLatestEventInfo by reflection, so the code holds no compile-time reference
            // to that method.
            Method mSetLatestEventInfo = n.getClass().getMethod("setLatestEventInfo", Context.class,
                    CharSequence.class, CharSequence.class, PendingIntent.class);
            mSetLatestEventInfo.invoke(n, context, contentTitle, contentText, intent);
            // The flag steps run only after the reflective call succeeds; if it throws, the
            // notification is returned without the auto-cancel or ongoing flags.
            if (autoCancelNotification) { n.flags |= Notification.FLAG_AUTO_CANCEL; }
            // Ongoing also adds FLAG_NO_CLEAR, so a clear-all action does not remove the
            // notification.
            if (ongoing) { n.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR; }
        } catch (Exception e) {
           // reflection failures leave the notification as built so far
        }
        return n;
    }

    /**
     * Builds a Notification using the Notification.Builder class.
     *
     * @param context the application context.
     * @param contentTitle the title of the content.
     * @param contentText the text of the message.
     * @param intent  the intent to call when the notification is pressed.
     * @param icon    the notification icon.
     * @param when    the time of the event.
     * @param ongoing indicates if the notification is "ongoing" or "one-off".
     * @param autoCancelNotification indicates if pressing the notification should cancel it.
     * @return a new Notification instance.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private Notification buildNotificationWithBuilder(Context context,
                                                      Bitmap largeIcon,
                                                      String contentTitle,
                                                      String contentText,
                                                      PendingIntent intent,
                                                      int icon,
                                                      long when,
                                                      boolean ongoing,
                                                      boolean autoCancelNotification,
                                                      String url,
                                                      boolean isStatusNotification) {
        Notification.Builder builder;
        int sdkVersion = Build.VERSION.SDK_INT;

        /*
         * Check for O
         */
        if (sdkVersion >= Build.VERSION_CODES.O) {
            // On O and later a channel id must be chosen; if the system service is unavailable,
            // the builder is created without a channel.
            android.app.NotificationManager nm =
                    (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                Uri soundUri = null;

                // Only a non-null, non-empty url can select the elevated channel; a null or empty
                // url, or a failed parse, leaves soundUri null and selects the default channel.
                if (url != null && !url.isEmpty()) {
                    try {
                        soundUri = Uri.parse(url);
                    } catch (Exception e) {
                        Log.e(TAG, "buildNotificationWithBuilder - error with sound handling", e);
                    }
                }

                String channelId = NOTIFICATION_DEFAULT_CHANNEL_ID;

                if (soundUri == null) {
                    Log.d(TAG, "buildNotificationWithBuilder - normal channel");

                    // The system is asked for an existing channel before one is created, so a
                    // channel created in an earlier process is reused instead of rebuilt.
                    if (mNotificationDefaultChannel == null) {
                        mNotificationDefaultChannel = nm.getNotificationChannel(NOTIFICATION_DEFAULT_CHANNEL_ID);
                        if (mNotificationDefaultChannel == null) {
                            mNotificationDefaultChannel = new NotificationChannel(NOTIFICATION_DEFAULT_CHANNEL_ID,
                                    NOTIFICATION_DEFAULT_CHANNEL_NAME, NOTIFICATION_DEFAULT_CHANNEL_IMPORTANCE);

                            nm.createNotificationChannel(mNotificationDefaultChannel);
                        }
                    }

                    channelId = NOTIFICATION_DEFAULT_CHANNEL_ID;
                } else {
                    Log.d(TAG, "buildNotificationWithBuilder - elevated channel");

                    // The sound and audio attributes are applied only when this method creates the
                    // channel, so a later call with a different url keeps the sound set at
                    // creation.
                    if (mNotificationElevatedChannel == null) {
                        mNotificationElevatedChannel = nm.getNotificationChannel(NOTIFICATION_ELEVATED_CHANNEL_ID);
                        if (mNotificationElevatedChannel == null) {
                            int importance;
                            // For example, a reported SDK of 29 gives IMPORTANCE_HIGH, and 28
                            // gives IMPORTANCE_DEFAULT.
                            if (DeviceInfo.getAndroidSdkVersion() > Build.VERSION_CODES.P) {
                                importance = NOTIFICATION_ELEVATED_CHANNEL_IMPORTANCE_Q;
                            } else {
                                importance = NOTIFICATION_ELEVATED_CHANNEL_IMPORTANCE;
                            }
                            mNotificationElevatedChannel =
                                    new NotificationChannel(NOTIFICATION_ELEVATED_CHANNEL_ID,
                                            NOTIFICATION_ELEVATED_CHANNEL_NAME, importance);

                            AudioAttributes.Builder audioAttributesBuilder = new AudioAttributes.Builder();
                            audioAttributesBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION);
                            audioAttributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN);

                            mNotificationElevatedChannel.setSound(soundUri, audioAttributesBuilder.build());

                            nm.createNotificationChannel(mNotificationElevatedChannel);
                        }
                    }

                    channelId = NOTIFICATION_ELEVATED_CHANNEL_ID;
                }

                builder = new Notification.Builder(context, channelId);
            } else {
                builder = new Notification.Builder(context);
            }
        } else {
            builder = new Notification.Builder(context);
        }

        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        // A status notification is attached as a full-screen intent with the high-priority flag
        // set; every other notification uses the content intent fired when it is pressed.
        if (isStatusNotification) {
            builder.setFullScreenIntent(intent, true);
        } else {
            builder.setContentIntent(intent);
        }
        builder.setSmallIcon(icon);
        // The test is strictly greater than JELLY_BEAN, so API 16 itself gets no priority call.
        if (sdkVersion > Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_HIGH);
        }
        builder.setWhen(when);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        // False values skip these setters and keep the builder's defaults.
        if (ongoing) {
            builder.setOngoing(ongoing);
        }
        if (autoCancelNotification) {
            builder.setAutoCancel(autoCancelNotification);
        }
        // Each notification gets a group key made of the current milliseconds in lowercase hex,
        // e.g. 255 gives "ff", so notifications built in different milliseconds fall into
        // different groups.
        if (sdkVersion >= Build.VERSION_CODES.KITKAT_WATCH) {
            //Builder.setGroup requires 4.4W+
            builder.setGroup(String.format(Locale.US, "%x", System.currentTimeMillis()));
        }
        // build() is available from JELLY_BEAN on; older builders produce the result through
        // getNotification().
        if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
            return builder.build();
        } else {
            return builder.getNotification();
        }
    }

    /**
     * Gets the public instance of the notification manager.
     * @return {@link NotificationManager}
     */
    public static NotificationManager getInstance() {
        return sInstance;
    }


    /**
     * Indicates whether the NotificationBuilder class is supported.
     * @return true if the notification builder class is supported, else false.
     */
    private boolean isNotificationBuilderSupported() {
        // The SDK check short-circuits, so Class.forName runs only on HONEYCOMB or later, and a
        // missing class counts as unsupported.
        boolean supported;
        try {
            supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                    && Class.forName("android.app.Notification$Builder") != null;
        } catch (ClassNotFoundException e) {
            supported = false;
        }
        return supported;
    }

    /**
     * Hook for subclasses; this version allows every id, and processClear consults it before
     * cancelling.
     */
    protected boolean allowClear(Context context, int id) {
        // Using this approach in case clients need to provide special logic to prevent
        // clearing the notification manager.
        return true;
    }

    /**
     * Hook for subclasses; this version allows every id.
     */
    protected boolean allowDisplay(Context context, int id) {
        // Using this approach in case clients need to provide special logic to prevent
        // displaying the notification manager.
        return true;
    }

    /**
     * Passes a null iconSource, so no large icon is decoded; the stored sound picks the channel on
     * O and later, or becomes the notification's sound below O.
     */
    public Notification getCaptchaNotification(Context context, String title, String msg, PendingIntent captchaIntent,
                                               boolean isStatusNotification) {
        new Intent(LOGIN_ACTION).setPackage(context.getPackageName());

        String sound = getNotificationSound(context);
        return getNotification(context, title, R.drawable.notification_icon, msg, null, 0,
                captchaIntent, null, false, true, null, sound, null, null, isStatusNotification);
    }

    /**
     * Built like the captcha notification but never as a full-screen status notification.
     */
    public Notification getFHISLoginNotification(Context context, String title, String msg, PendingIntent fhisLoginIntent) {
        String sound = getNotificationSound(context);
        return getNotification(context, title, R.drawable.notification_icon, msg, null, 0,
                fhisLoginIntent, null, false, true, null, sound, null, null, false);
    }

    public Notification getLoginNotification(Context context) {

        Intent intent = new Intent();
        String sound;

        intent.setAction(LOGIN_ACTION).setPackage(context.getPackageName());

        PendingIntent pi = null;
        // Opens the app's launcher activity with request code 0 and no flags; the result is built
        // as a status notification, so on the builder path it becomes a full-screen intent.
        pi = PendingIntent.getActivity(context, 0,
                                       context.getPackageManager()
                                       .getLaunchIntentForPackage(context.getPackageName())
                                       .setPackage(context.getPackageName()), 0);

        sound = getNotificationSound(context);
        return getNotification(context, context.getString(R.string.login_title),
                R.drawable.notification_icon, context.getString(R.string.login_message), null, 0, pi, null,
                false, true, null, sound, null, null, true);
    }

    /**
     * Steps run in this order: large icon, then the builder or legacy build, then the delete
     * intent, ticker and, below O, the sound are applied; a null deleteIntent or tickerText leaves
     * that field untouched.
     */
    Notification getNotification(Context context, String contentTitle, int icon, String contentText,
                                 String extraText, long when, PendingIntent pi, PendingIntent deleteIntent,
                                 boolean isOngoing, boolean isAutoCancelable, String tickerText,
                                 String sound, Integer iconSource, String iconUrl, boolean isStatusNotification) {
        Notification n = null;
        Bitmap largeIcon = null;

        // Value 2 decodes the file at iconUrl when one is given and otherwise falls back to the
        // small icon's resource; any other value except -1 decodes the resource. A failed decode
        // yields a null bitmap, which the builder path skips.
        if (iconSource != null && iconSource != INVALID) {
            switch (iconSource) {
                case 2:
                    if (iconUrl != null) {
                        largeIcon = BitmapFactory.decodeFile(iconUrl);
                    } else {
                        largeIcon = BitmapFactory.decodeResource(context.getResources(), icon);
                    }
                    break;

                default:
                    largeIcon = BitmapFactory.decodeResource(context.getResources(), icon);
            }
        }

        // Build the notification based on the sdk

        if (isNotificationBuilderSupported()) {
            Log.d(TAG, "getNotification - Using builder path");
            n = buildNotificationWithBuilder(context, largeIcon, contentTitle, contentText,
                    pi, icon, when, isOngoing, isAutoCancelable, sound, isStatusNotification);
        } else {
            Log.d(TAG, "getNotification - Using pre-honeycomb path");
            n = buildNotificationPreHoneycomb(context, icon, when, contentTitle, contentText,
                    pi, isAutoCancelable, isOngoing);
        }

        if (n != null) {
            if (deleteIntent != null) {
                n.deleteIntent = deleteIntent;
            }
            if (tickerText != null) {
                n.tickerText = tickerText;
            }

            // below O the sound is set on the notification itself; from O on the channel carries it
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // A null or empty sound leaves n.sound unchanged.
                if (sound != null && sound.length() > 0) { 
                    try {
                        n.sound = Uri.parse(sound); 
                    } catch (Exception e) {
                        Log.e(TAG, "getNotification - error with sound handling", e);
                    }
                }
            }
            
        }
        return n;
    }

    /**
     * Overload with no sound, icon source or icon url, so no large icon is decoded and on O and
     * later the default channel is used.
     */
    Notification getNotification(Context context, String contentTitle, int icon, String contentText,
                                 String extraText, long when, PendingIntent pi, PendingIntent deleteIntent,
                                 boolean isOngoing, boolean isAutoCancelable, String tickerText, boolean isStatusNotification) {
        return getNotification(context, contentTitle, icon, contentText, extraText, when, pi,
                deleteIntent, isOngoing, isAutoCancelable, tickerText, null, null, null, isStatusNotification);
    }

    /**
     * Simplest overload: time 0, no delete intent, neither ongoing nor auto-cancel, no ticker and
     * not a status notification.
     */
    Notification getNotification(Context context, String contentTitle, int icon,
                                 String contentText, String extraText, PendingIntent pi) {
        return getNotification(context, contentTitle, icon, contentText, extraText, 0, pi,
                null, false, false, null, false);
    }

    String getNotificationSound(Context context) {
        // Opened read-only, so no editor is created; the default sound string resource is returned
        // when the key has never been written.
        PrefsHelper notificationPrefs = new PrefsHelper(context, PREFERENCES, true);
        return notificationPrefs.get(KEY_NOTIFICATION_SOUND,
                context.getString(R.string.connect_notification_sound_default));
    }

    Notification getScanNotification(Context context) {
        Intent intent = null;
        PendingIntent pi = null;

        // Broadcast pending intent with request code 0 and no flags, limited to this package so
        // only this app's receivers get the scan action.
        intent = new Intent(SCAN_ACTION);
        intent.setPackage(context.getPackageName());

        pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        return getNotification(context, context.getString(R.string.app_name),
                R.drawable.notification_icon, context.getString(R.string.connect_scan_message),
                null, 0, pi, null, false, true, null, false);
    }

    /**
     * Cancels without consulting allowClear and without an exception for the status id; returns
     * false only when the system service is unavailable.
     */
    boolean hideNotification(Context context, int id) {
        android.app.NotificationManager nm =
                (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(id);
            return true;
        }
        return false;
    }

    /**
     * The -1 sentinel exits first, then the allowClear hook is consulted, and the status
     * notification is never cancelled here.
     */
    protected void processClear(Context context, int id) {
        if (id == NotificationManager.INVALID_NOTIFICATION_ID) {
            return;
        }

        if (allowClear(context, id)) {
            Log.i(TAG, "processClear - " + id);
            if (id != STATUS_NOTIFICATION_ID) {
                android.app.NotificationManager notMgr =
                        (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notMgr != null) {
                    notMgr.cancel(id);
                }
            }
        }
    }

    void setNotificationSound(Context context, String sound) {
        String notificationSound = sound;

        // Null or empty input is replaced by the default resource, so this method never stores an
        // empty sound.
        if (notificationSound == null || notificationSound.isEmpty()) {
            notificationSound = context.getString(R.string.connect_notification_sound_default);
        }

        // The two-argument put commits synchronously, so the new sound is written before this
        // method returns.
        PrefsHelper notificationPrefs = new PrefsHelper(context, PREFERENCES);
        notificationPrefs.put(KEY_NOTIFICATION_SOUND, notificationSound);
    }
}

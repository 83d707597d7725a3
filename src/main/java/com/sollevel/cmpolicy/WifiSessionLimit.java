/*
 * Enforces a Wi-Fi session time limit by scheduling two wake-up alarms that broadcast
 * ACTION_SESSION_CONTROL: one at the session deadline and one a warn-before span earlier. The two
 * spans are set as "h:m:s" strings; getTimeoutTime and getAlertTime turn them into milliseconds
 * counted from session start. startControl converts them into instants on the elapsedRealtime
 * clock and saves the deadline in ApplicationPrefs, so a later start that does not extend the
 * session reuses it. cancelAlert removes both alarms and any tracked notification, and
 * handleDisconnect marks the session ended and disconnects. One instance is shared through
 * getInstance.
 */
package com.sollevel.cmpolicy;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.util.Log;

public class WifiSessionLimit implements CMPolicyInterface {

    private static final String TAG = "OM.WIFISessionLimit";

    /**
     * Created on the first getInstance call and kept for the life of the process, together with
     * the context passed that first time.
     */
    private static WifiSessionLimit sInstance = null;

    public static final String ACTION_SESSION_CONTROL = "com.iPass.OpenMobile.util.Warning";

    /**
     * Session control session ended
     */
    public static final String ACTION_SESSION_ENDED = "com.iPass.OpenMobile.intent.Session";

    public static final String EXTRA_SESSION = "session";

    private String mUserValue;

    private String mWarnBefore;

    private String mSessionTimeout;

    private String mWarningMessageId;

    private boolean mWarnToExtend;

    private boolean mTimeoutEnabled;

    /**
     * startControl sets this to 1.
     */
    private int mAlarmType;

    /**
     * Set by handleDisconnect and reset by startControl.
     */
    private boolean mIsSessionEnded = false;

    private Context mContext;

    /**
     * Created by startControl with request code 1; cancelAlert uses it to remove the warning
     * alarm.
     */
    private PendingIntent mAlertPendingIntent;

    /**
     * Created by startControl with request code 2; cancelAlert uses it to remove the deadline
     * alarm.
     */
    private PendingIntent mTimeOutPendingIntent;

    private boolean mIsSessionControlRunning = false;

    private SessionNotification mSessionNotification;

    private WifiSessionLimit(Context context)
    {
        mContext = context;
    }

    /**
     * Pairs a notification manager with the notification id, so cancelAlert can remove the
     * notification later.
     */
    private class SessionNotification
    {
        private NotificationManager mNotification;
        private int mNotificationId;

        public SessionNotification(NotificationManager notificationManager, int notificationId)
        {
            this.mNotification = notificationManager;
            this.mNotificationId = notificationId;
        }
        public NotificationManager getSessionNotification()
        {
            return mNotification;
        }

        public int getSessionNotificationID()
        {
            return mNotificationId;
        }

    }

    /**
     * returns the unique WIFISessionLimit instance
     *
     * @return the unique WIFISessionLimit instance
     */

    public static WifiSessionLimit getInstance(Context context)
    {
        // Later calls ignore their context argument.
        if (sInstance == null)
        {
            sInstance = new WifiSessionLimit(context);
        }
        return sInstance;
    }

    public void cancelAlert(){

        Log.d(TAG, "scheduled alert canceled");
        mIsSessionControlRunning = false;
        AlarmManager alarmManager = (AlarmManager)(mContext.getSystemService(Context.ALARM_SERVICE));
        if(alarmManager!=null)
        {
            if(mAlertPendingIntent!=null)
                alarmManager.cancel(mAlertPendingIntent);
            if(mTimeOutPendingIntent!=null)
                alarmManager.cancel(mTimeOutPendingIntent);
        }
        // The notification is removed only once trackNotification has registered one.
        if(mSessionNotification!=null)
        {
            NotificationManager nm = getSessionLimitNotification();
            nm.cancel(getSessionLimitNotificationID());
        }

    }

    public int getAlarmType(){
        return mAlarmType;
    }

    public long getAlertTime(){
        if(getWarnbefore() == null)
            return 0;
        // The string must have hours, minutes and seconds fields separated by colons.
        String[] warnbefore = getWarnbefore().split(":");
        long warnAt = 0;
        try{
            int hours = 60*60*1000;
            int minute = 60*1000;
            int second = 1000;
            // Example: timeout "01:30:00" gives 5,400,000 ms and warnbefore "00:05:00" gives
            // 300,000 ms, so the alert comes 5,100,000 ms after session start.
            warnAt = getTimeoutTime() - ((long) (Integer.valueOf(warnbefore[0])*hours) +
                    Integer.valueOf(warnbefore[1])*minute +
                    Integer.valueOf(warnbefore[2])*second);


        } catch(NumberFormatException nfe)
        {
            // A non-numeric field leaves the result at 0, and startControl treats 0 as "not
            // configured".
            Log.i(TAG, "not a valid number formate");
        }
        return warnAt;
    }

    public NotificationManager getSessionLimitNotification()
    {
        return mSessionNotification.getSessionNotification();
    }

    public int getSessionLimitNotificationID()
    {
        return mSessionNotification.getSessionNotificationID();
    }
    public String getSessionTimeout(){
        return mSessionTimeout;
    }

    public long getTimeoutTime(){

        String value = getSessionTimeout();
        if(value == null)
            return 0;
        String[] timeout = getSessionTimeout().split(":");
        long timeoutAt = 0;
        try{
            int hours = 60*60*1000;
            int minute = 60*1000;
            int second = 1000;
            // Example: "00:45:30" gives 0 + 2,700,000 + 30,000 = 2,730,000 ms.
            timeoutAt = (long) (Integer.valueOf(timeout[0])*hours) +
                    Integer.valueOf(timeout[1])*minute +
                    Integer.valueOf(timeout[2])*second;

        } catch(NumberFormatException nfe)
        {
            Log.i(TAG, "not a valid number formate");
        }
        return timeoutAt;
    }

    public String getUserValue(){
        return mUserValue;
    }

    public String getWarnbefore(){
        return mWarnBefore;
    }

    public String getWarningMessageId(){
        return mWarningMessageId;
    }

    public void handleDisconnect(){

        mIsSessionControlRunning = false;
        mIsSessionEnded = true;
        // Session auto-connect is disabled in Config before the disconnect request is issued.
        Config.getInstance(mContext).disableSessionAutoConnect(true);
        ConnectionManagerSM.getInstance(mContext).disconnect(ConnectionManagerSM.Action.DISABLE, true, null);
    }

    public boolean isSessionControlRunning(){
        return mIsSessionControlRunning;
    }

    public boolean isSessionEnded()
    {
        return mIsSessionEnded;
    }

    public boolean isSessionLimitExceed() {
        // Subtracting the warn-before span (timeout minus alert time) from the saved deadline
        // gives the alert instant. For example, a saved deadline of 10,000,000 and a span of
        // 300,000 give 9,700,000.
        long originalTimeoutAt = ApplicationPrefs.getInstance(mContext).getSessionLimitTimeout() - ( getTimeoutTime() - getAlertTime() );
        Log.i(TAG,String.format("timeout at = %d,  passed time = %d ", originalTimeoutAt, SystemClock.elapsedRealtime()));
        // A zero or negative value means no saved deadline, so the limit is never reported as
        // exceeded.
        if(originalTimeoutAt > 0 && originalTimeoutAt < SystemClock.elapsedRealtime())
            return true;
        return false;

    }


    public boolean isTimeoutEnabled(){

        return mTimeoutEnabled;
    }

    public void setAlarm(long alarmTime, PendingIntent alarmPending){
        Log.i(TAG, "WIFISEssionController setting an alarm and alarm type");
        AlarmManager alarmManager = (AlarmManager)(mContext.getSystemService(Context.ALARM_SERVICE));
        if(alarmManager!=null)
        {
            // Clears any earlier schedule for this PendingIntent. The new time is read on the
            // elapsedRealtime clock and wakes the device.
            alarmManager.cancel(alarmPending);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ){
                /*  With API 23, it allows to schedule alarms that do not get affected by
                    device doze.     
                */ 
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime,
                    alarmPending);
            } else {
                // Before API 23 the plain set call is used, with the same clock and wake-up type.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, alarmPending);
            }
        }
    }

    public void setAlarmType(int type){
        mAlarmType =  type;
    }

    public void setSessionTimeout(String sessionTimeout){
        mSessionTimeout = sessionTimeout;
    }

    public void setTimeoutEnabled(boolean enabled){
        mTimeoutEnabled = enabled;
    }

    public void setUserValue(String userValue){
        mUserValue = userValue;
    }

    public void setWarnbefore(String warnbefore){
        mWarnBefore = warnbefore;
    }

    public void setWarningMessageId(String warningMsgId){
        mWarningMessageId = warningMsgId;
    }

    public void setWarntimeout(boolean warntimeout){
        mWarnToExtend = warntimeout;
    }

    public void startControl(Class<?> className, boolean isExtendSession){

        Log.i(TAG, "Wifi session started");
        mIsSessionEnded = false;
        // Resets the running flag and removes the old alarms and notification, so a restart never
        // leaves the previous deadline armed.
        cancelAlert();

        setAlarmType(1);
        Intent intent = new Intent();
        if (className != null) {
            intent.setComponent(new ComponentName(mContext, className));
        }
        intent.setAction(ACTION_SESSION_CONTROL);
        // Both PendingIntents wrap the same intent. The distinct request codes 2 and 1 keep them
        // separate, so each alarm can be set and cancelled on its own.
        mTimeOutPendingIntent = PendingIntent.getBroadcast(mContext, 2, intent, 0);
        mAlertPendingIntent = PendingIntent.getBroadcast(mContext, 1, intent, 0);

        long sessionTimeout = getTimeoutTime();
        long alertTime = getAlertTime();
        long timeoutTime = 0 , alertAt = 0;
        // A zero span means the value is unset or unparseable. In that case no alarm is scheduled
        // and the control stays not running.
        if(sessionTimeout != 0 && alertTime != 0)
        {
            if(isExtendSession)
            {
                // Example: with elapsedRealtime at 1,000,000, a 5,400,000 ms session and a
                // 5,100,000 ms alert, the deadline is 6,400,000 and the alert fires at 6,100,000.
                timeoutTime = sessionTimeout + SystemClock.elapsedRealtime();
                alertAt = alertTime + SystemClock.elapsedRealtime();
                ApplicationPrefs.getInstance(mContext).setSessionLimitTimeout(timeoutTime);
            } else{
                // Keeps the deadline saved by an earlier start and places the alert the
                // warn-before span before it.
                timeoutTime = ApplicationPrefs.getInstance(mContext).getSessionLimitTimeout();
                alertAt = timeoutTime - (getTimeoutTime() - getAlertTime());
            }
            Log.i(TAG,String.format("Session time out time = %d , Session alert time = %d , Current time = %d",
            timeoutTime, alertAt, SystemClock.elapsedRealtime()));
            setAlarm(timeoutTime, mTimeOutPendingIntent);
            setAlarm(alertAt, mAlertPendingIntent);

            mIsSessionControlRunning = true;
        }
    }

    public void trackNotification(NotificationManager notification, int notifyId){
        // Each call replaces the previously tracked notification.
        mSessionNotification = new SessionNotification(notification,notifyId);
    }

    public boolean warnSessionTimeout(){
        return mWarnToExtend;
    }

}

package com.sollevel.visibility;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.AppVisibilityEvent;
import com.sollevel.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Helper class to keep track of app visibility. This is treated as in app foreground or not regardless
 * of the active activity is the main activity (Home) or not. The important for us is either the app is
 * in the foreground (which might be visible to user in working other part, e.g: Settings) or
 * in the background.
 */


public class AppVisibilityHelper {

    public static final String ACTION_OM_BACKGROUND_MESSAGE = "com.fendatro.smartconnect.intent.ACTION_OM_BACKGROUNDED";

    private static final String TAG = "OM.AppVisibilityHelper";
    private static List<IAppInForegroundListener> mAppInForegroundListeners = new ArrayList<>();
    /**
     * Grace period for activity transitions: the app is only treated as backgrounded if no
     * activity becomes visible again within this time.
     */
    private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 1000 * 2;

    private static Context mAppContext;
    private static Timer mActivityVisibilityTimer;
    private static TimerTask mActivityVisibilityTimerTask;
    /**
     * Starts true, so the first visible report after launch fires the foreground callbacks and
     * event.
     */
    private static volatile boolean mInBackground = true;
    private static boolean mIsCallerPresent;

    public static void addAppInForegroundListener(IAppInForegroundListener listener) {
        synchronized (mAppInForegroundListeners) {
            mAppInForegroundListeners.add(listener);
        }
    }

    private static void appInForeground() {
        // Listeners are called on a copy outside the lock. A listener may then add or remove
        // listeners without a ConcurrentModificationException and without holding the lock.
        List<IAppInForegroundListener> snap = new ArrayList<>();
        synchronized (mAppInForegroundListeners) {
            snap.addAll(mAppInForegroundListeners);
        }

        for (final IAppInForegroundListener listener : snap) {
            listener.onAppInForeground();
        }
    }

    public static void init(Context appContext) {
        mAppContext = appContext;
    }

    public static boolean isAppInForeground() {
        return !mInBackground;
    }

    public static boolean isCallerPresent() {
        return mIsCallerPresent;
    }

    public static void removeAppInForegroundListener(IAppInForegroundListener listener) {
        synchronized (mAppInForegroundListeners) {
            mAppInForegroundListeners.remove(listener);
        }
    }

    public static synchronized void setActivityVisibilityState(boolean visible) {
        // Set by any report, visible or not, and never cleared here.
        mIsCallerPresent = true;

        if (visible) {
            // App goes visible
            if (mInBackground) {
                // Foreground is announced only on a change from background to foreground. Moving
                // between visible activities inside the grace period sends nothing.
                setAppVisibilityState(mAppContext, true);
            }

            // Cancels a pending background transition started when the previous activity went
            // invisible.
            stopActivityTransitionTimer();

            mInBackground = false;
        } else {
            // App goes invisible
            startActivityTransitionTimer();
        }
    }

    private static void setAppVisibilityState(Context context, boolean visible) {
        if (!visible) {
            // Background goes out both as a local broadcast and as an event. Foreground goes only
            // to the listeners and the event.
            Intent bkgIntent = new Intent(ACTION_OM_BACKGROUND_MESSAGE);
            LocalBroadcastManager.getInstance(context).sendBroadcast(bkgIntent);
        } else {
            appInForeground();
        }

        // Dispatch app visibility event
        EventCenter.getInstance().broadcast(new AppVisibilityEvent(visible));
    }

    /**
     * Starts the timer to monitor the app visibility transition
     */
    private static void startActivityTransitionTimer() {
        try {
            stopActivityTransitionTimer();
            mActivityVisibilityTimer = new Timer();
            mActivityVisibilityTimerTask =
                    new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the Timer's own thread after 2000 ms with no visible report
                            // in between, so the broadcast and AppVisibilityEvent are sent from
                            // that thread.
                            synchronized (AppVisibilityHelper.class) {
                                if (mActivityVisibilityTimerTask != this) {
                                    return;
                                }
                                mInBackground = true;
                                AppVisibilityHelper.setAppVisibilityState(mAppContext, false);
                            }
                        }
                    };

            mActivityVisibilityTimer.schedule(mActivityVisibilityTimerTask,
                    MAX_ACTIVITY_TRANSITION_TIME_MS);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Stops the timer that is monitoring the app visibility transitions
     */

    static void stopActivityTransitionTimer() {
        if (mActivityVisibilityTimerTask != null) {
            mActivityVisibilityTimerTask.cancel();
            mActivityVisibilityTimerTask = null;
        }
        if (mActivityVisibilityTimer != null) {
            mActivityVisibilityTimer.cancel();
        }
    }
}

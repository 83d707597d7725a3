package com.sollevel.eventcenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollevel.events.IEvent;
import com.sollevel.util.Log;

/**
 * Event Center class is responsible for managing sending and receiving local
 * broadcast message.
 * This is a singleton class.
 *
 */
public class EventCenter {

    private static String TAG = "EventCenter";

    private static EventCenter mEventBus;

    private LocalBroadcastManager mLocalBroadcastManager;

    Handler mMainHandler;

    /**
     * Created lazily on first call. initialize must run before use, or every call below logs a
     * warning and does nothing.
     */
    public static EventCenter getInstance() {
        if (mEventBus == null) {
            mEventBus = new EventCenter();
        }
        return mEventBus;
    }

    /**
     * This method sends the event to the subscribed BroadcastReceivers.
     */
    public void broadcast(IEvent event) {
        // Events sent before initialize are dropped, not queued.
        if (mLocalBroadcastManager == null) {
            Log.w(TAG, "EventCenter is not initialized");
            return;
        }
        if (event == null) {
            Log.d("invalid argument");
            return;
        }
        mLocalBroadcastManager.sendBroadcast(event.getIntent());
    }

    /**
     * This method sends the event to the subscribed BroadcastReceivers
     * from the calling thread.
     */
    public void broadcastOnCurrentThread(IEvent event) {
        if (mLocalBroadcastManager == null) {
            Log.w(TAG, "EventCenter is not initialized");
            return;
        }
        if (event == null) {
            Log.d("invalid argument");
            return;
        }
        mLocalBroadcastManager.sendBroadcast(event.getIntent());
    }

    /**
     * This method sends the event to the subscribed BroadcastReceivers from the UI thread
     */
    public void broadcastOnMainThread(final IEvent event) {
        if (mMainHandler == null || mLocalBroadcastManager == null) {
            Log.w(TAG, "EventCenter is not initialized");
            return;
        }
        if (event == null) {
            Log.d("invalid argument");
            return;
        }
        // The send runs later on the main looper. The event object is captured, so it should not
        // be changed after this call.
        mMainHandler.post(new Runnable() {
            public void run() {
                mLocalBroadcastManager.sendBroadcast(event.getIntent());
            }
        });
    }

    /**
     * This API sets up the main thread handler and the local broadcast manager.
     * It has to be called before any other API of this class.
     */
    public void initialize(Context context) {
        // Calling this again replaces the handler with one bound to the new context's main looper.
        mMainHandler = new Handler(context.getMainLooper());
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * This API is to be called to register for an event
     */
    public void subscribe(Class<? extends com.sollevel.events.OMEvent> clazz, BroadcastReceiver iReceiver) {
        if (mLocalBroadcastManager == null) {
            Log.w(TAG, "EventCenter is not initialized");
            return;
        }
        if (clazz == null || iReceiver == null) {
            Log.d("invalid argument");
            return;
        }

        // The action to match is the full class name, so a receiver only gets intents whose action
        // equals that exact name.
        IntentFilter filter = new IntentFilter(clazz.getName());
        mLocalBroadcastManager.registerReceiver(iReceiver, filter);
    }

    /**
     * This API is to be called to unregister for an event.
     *
     * @param iReceiver - BroadcastReceiver that was used for subscription
     */
    public void unsubscribe(BroadcastReceiver iReceiver) {
        if (mLocalBroadcastManager == null) {
            Log.w(TAG, "EventCenter is not initialized");
            return;
        }
        if (iReceiver == null) {
            Log.d("invalid argument");
            return;
        }
        // Removes the receiver from every filter it was registered with, so one call undoes all
        // subscribe calls for it.
        mLocalBroadcastManager.unregisterReceiver(iReceiver);
    }
}

package com.sollevel.eventcenter;

import com.sollevel.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Hands events to the listeners attached for their class. Singleton.
 */
public class EventManager {

    private static final String TAG = "OM.EventManager";

    private static EventManager sInstance;

    private final HashMap<String, List<BaseEventListener>> mListeners = new HashMap<>();

    public static synchronized EventManager getInstance() {
        if (sInstance == null) {
            sInstance = new EventManager();
        }
        return sInstance;
    }

    /**
     * Attaches a listener for the events of its class. Attaching the same listener twice has no
     * effect.
     */
    public synchronized void attachListener(BaseEventListener listener) {
        if (listener == null) {
            return;
        }
        List<BaseEventListener> list = mListeners.get(listener.getEventName());
        if (list == null) {
            list = new ArrayList<>();
            mListeners.put(listener.getEventName(), list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    /**
     * Detaches a listener; a null or unknown listener is ignored.
     */
    public synchronized void detachListener(BaseEventListener listener) {
        if (listener == null) {
            return;
        }
        List<BaseEventListener> list = mListeners.get(listener.getEventName());
        if (list != null) {
            list.remove(listener);
        }
    }

    /**
     * Hands the event to every listener attached for its class, on the calling thread.
     */
    public void dispatchEvent(OMEvent event) {
        if (event == null) {
            return;
        }
        List<BaseEventListener> listeners;
        synchronized (this) {
            List<BaseEventListener> list = mListeners.get(event.getName());
            if (list == null || list.isEmpty()) {
                Log.d(TAG, "no listener for ", event.getName());
                return;
            }
            listeners = new ArrayList<>(list);
        }
        for (BaseEventListener listener : listeners) {
            event.dispatchSelf(listener);
        }
    }

    /**
     * Hands the event to its listeners on a new thread of the given priority.
     *
     * @param priority thread priority, from Thread.MIN_PRIORITY to Thread.MAX_PRIORITY
     */
    public void dispatchEvent(final OMEvent event, int priority) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                dispatchEvent(event);
            }
        }, "OM.EventManager.dispatch");
        thread.setPriority(priority);
        thread.start();
    }
}

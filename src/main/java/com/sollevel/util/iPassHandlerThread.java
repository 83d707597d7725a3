package com.sollevel.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * This class is an abstraction to HandlerThread. It makes it easy to
 * create additional threads with a Handler loop.
 *
 */
public abstract class iPassHandlerThread extends HandlerThread {
    protected final String TAG;

    /**
     * MY_EVENT tags everything sent through postEvent, delayed or not. DELAYED_EVENT tags only
     * postDelayedEvent, so only those are seen by hasDelayedEvent and dropped by
     * removeDelayedEvent.
     */
    private static final int MY_EVENT = 3009;
    private static final int DELAYED_EVENT = 90210;
    private boolean mLogEvents = true;

    /**
     * Null until start() has run, and null again after shutdown(). Every post method checks it and
     * returns false or does nothing while it is null.
     */
    protected Handler mEventHandler;

    public abstract class AbstractEvent {
        protected final String mName;

        public AbstractEvent(String name) {
            mName = name;
        }

        public String getName() { return mName; }
    }

    public iPassHandlerThread(String name) {
        super(name);
        TAG = name;
    }

    /**
     * Clean up by shutting down the HandlerThread.
     */
    private void destroyLooper() {
        synchronized(this) {
            // Pending events of both kinds are dropped, not delivered. Clearing the field makes
            // later posts return false.
            if (mEventHandler == null) {
                return;
            }
            mEventHandler.getLooper().quit();
            mEventHandler.removeMessages(MY_EVENT);
            mEventHandler.removeMessages(DELAYED_EVENT);
            mEventHandler = null;
        }
    }

    /**
     * This method processes incoming events.
     */
    private void processEvent(AbstractEvent event) {
        // If no event is posted, just return. If event is valid, we will pass it on to the
        // children classes.
        if (event == null) {
            return;
        }

        // send the event to its children
        onEvent(event);
    }

    // ----------------------------------------------------------------------------------
    //          ** PRIVATE INTERNAL CLASS                                              **
    // ----------------------------------------------------------------------------------
    /**
     * This is a Handler callback
     */
    private class EventHandlerCallback implements Handler.Callback {

        public boolean handleMessage(Message inMessage) {
            Object inObject = inMessage.obj;

            if(inObject == null) {
                Log.i(TAG, "received null StateMachineEvent");
                // Returning false hands the message on to Handler.handleMessage; true marks it
                // consumed.
                return false;
            } else {
                AbstractEvent event = null;

                if (inObject instanceof AbstractEvent) {
                    event = (AbstractEvent) inObject;
                } else {
                    Log.e(TAG, "received unidentified Event object");
                }

                if (mLogEvents) {
                    Log.d(TAG, String.format("received event: %s", event.getName()));
                }

                // Both kinds end in onEvent on this thread. Any other what value is ignored but
                // still reported as handled.
                switch (inMessage.what) {
                case MY_EVENT:
                case DELAYED_EVENT:
                    processEvent(event);

                default:
                    break;
                }
            }
            return true;
        }
    }

    private synchronized void waitTillReady() {
        // getLooper() blocks until the thread's looper exists, so when start() returns the handler
        // is ready and posts from other threads are accepted.
        mEventHandler = new Handler(this.getLooper(), new EventHandlerCallback());
    }

    boolean _postEvent(AbstractEvent event, long delay) {
        // Read once: shutdown may clear the field from another thread.
        Handler handler = mEventHandler;
        if(handler == null) {
            Log.e(TAG, "posting event on handler that does not exist");
            return false;
        }
        Message msg = Message.obtain(handler, MY_EVENT, event);
        // A delay of zero or less sends at once. A positive delay still uses MY_EVENT, so
        // removeDelayedEvent cannot cancel it.
        if (delay > 0) {
            return handler.sendMessageDelayed(msg, delay);
        } else {
            return handler.sendMessage(msg);
        }
    }

    /**
     * Called on the handler thread for each posted event.
     */
    protected abstract void onEvent(AbstractEvent event);

    /**
     *
     * @return  true indicates that {@link #DELAYED_EVENT} has been posted.
     *          false indicates that there are no {@link #DELAYED_EVENT} posted.
     */
    protected boolean hasDelayedEvent() {
        return (mEventHandler != null) && mEventHandler.hasMessages(DELAYED_EVENT);
    }

    /**
     * This method posts delayed events. These events will only occur after a delayed time.
     *
     * NOTE: This method should be called within the state machine thread!!! Otherwise, it will introduce
     * synchronization issues.
     *
     * @param event     event to post after delayed time
     * @param delayTime time in ms to delay the posting of the event
     * @return  true indicates event has been successfully queued
     *          false indicates event cannot be queued
     */
    protected boolean postDelayedEvent(AbstractEvent event, long delayTime) {
        if(mEventHandler == null) {
            Log.e(TAG, "posting event on handler that does not exist");
            return false;
        }

        Message msg = Message.obtain(mEventHandler, DELAYED_EVENT, event);
        return mEventHandler.sendMessageDelayed(msg, delayTime);
    }
    /**
     * NOTE: This function can be called from any thread
     */
    public boolean postEvent(AbstractEvent event) {
        return _postEvent(event, 0);
    }

    /**
     * This method posts non-delayed event with delay
     * @param event     event to post
     * @param delayTime how much to delay before posting
     */
    public boolean postEvent(AbstractEvent event, long delayTime) {
        return _postEvent(event, delayTime);
    }


    /**
     * This method removes previous posted delayed event.
     *
     * NOTE: This method should be called within the state machine thread!!! Otherwise, it will introduce
     * synchronization issues.
     */
    protected void removeDelayedEvent() {
        if(mEventHandler == null) {
            Log.e(TAG, "posting event on handler that does not exist");
            return;
        }
        mEventHandler.removeMessages(DELAYED_EVENT);
    }

    protected void setEventLoggingEnabled(boolean enable) {
        mLogEvents = enable;
    }

    /**
     * Quits the looper of this handler thread and drops its pending events, if the thread is alive.
     */
    public void shutdown() {

        // Before start() the thread is not alive, so this skips destroyLooper and its use of the
        // null handler.
        if (super.isAlive()) {
            destroyLooper();
            Log.i(TAG, String.format("%s exited...", getName()));
        }
    }


    /**
     * Starts the thread if it is not running yet and creates the event handler on its looper.
     */
    public void start() {

        // Repeated calls while the thread runs do nothing.
        if(!super.isAlive()) {
            Log.i(TAG, String.format("%s started...", getName()));
            super.start();
            waitTillReady();
        }
    }
}

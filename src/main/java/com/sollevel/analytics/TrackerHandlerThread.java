/*
 * Runs events on a dedicated looper thread. start launches the thread and then binds a Handler to
 * its looper. postEvent wraps an event in a MY_EVENT Message, optionally delayed, and the callback
 * unwraps it and calls the subclass's onEvent. shutdown quits the looper and clears the handler,
 * so later posts return false.
 */
package com.sollevel.analytics;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.sollevel.events.OMEvent;
import com.sollevel.util.Log;

public abstract class TrackerHandlerThread extends HandlerThread {
	protected static final int MY_EVENT              = 3009;
    /**
     * Static, so every instance logs with the tag of the most recently built one.
     */
    protected static String    TAG;
	/**
	 * Null before start and after shutdown; read and set under this object's monitor.
	 */
	protected Handler 		   mEventHandler;
	
	public TrackerHandlerThread(String tag) {
		super(tag);
		TAG = tag;
	}

	private void destroyLooper() {
		synchronized (this) {
			if (mEventHandler == null) {
				return;
			}
			mEventHandler.getLooper().quit();
			// Queued MY_EVENT messages are removed, so pending events are thrown away rather than
			// processed.
			mEventHandler.removeMessages(MY_EVENT);
			mEventHandler = null;
		}
	}

	private void processEvent(OMEvent event) {
		if (event == null)
			return;
		// Delegate handling to the subclass
		onEvent(event);
	}

	/**
	 * getLooper blocks until the started thread's looper is ready, so this must follow
	 * super.start.
	 */
	private synchronized void waitTillReady() {
		mEventHandler = new Handler(this.getLooper(), new EventHandlerCallback());
	}
	
	/**
	 * Returns false when there is no handler or the send fails. A delay of 0 or less sends at
	 * once, while 500 queues the event half a second ahead.
	 */
	synchronized boolean _postEvent(OMEvent event, long dealyMillis) {
		if (mEventHandler == null) {
			Log.e(TAG, "posting event on handler that does not exist");
			return false;
		}

		Message message = Message.obtain(mEventHandler, MY_EVENT, event);

		if (dealyMillis > 0) {
			return (mEventHandler.sendMessageDelayed(message, dealyMillis));
		}

		return (mEventHandler.sendMessage(message));
	}

	protected abstract void onEvent(OMEvent event);

	public boolean postEvent(OMEvent event) {
		return _postEvent(event, 0);
	}

	public boolean postEvent(OMEvent event, long dealyMillis) {
		return _postEvent(event, dealyMillis);
	}

	public void shutdown() {
		if (!super.isAlive()) { 
			return; 
		}
		
		destroyLooper();
		Log.i(TAG, String.format("%s exited...", this.getName())); 
	}

	public void start() {
		if (super.isAlive()) { 
			return; 
		}
		
		Log.i(TAG, String.format("%s started...", this.getName())); 
		super.start();
		this.waitTillReady();
	}
	
    private class EventHandlerCallback implements Handler.Callback
    {

		@Override
        public boolean handleMessage(Message msg)
        {
	        final Object omEvent = msg.obj;
			
	        if (omEvent == null) {
				Log.i(TAG, "received null StateMachineEvent");
				// Messages without an object are logged and left unhandled.
				return false;
			}
	        
			OMEvent event = null;
	        if (omEvent instanceof OMEvent) {
				event = (OMEvent)omEvent;
			} else {
				Log.e(TAG, "received unidentified Event object");
			}
			
			switch(msg.what) {
				case MY_EVENT:
					processEvent(event);
					break;
				default:
					break;
			}
			return true;
        }
    	
    }
}

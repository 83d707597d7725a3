/*
 * Runs a looper thread that takes OMEvent objects posted from any thread and hands them to a
 * subclass's onEvent on that thread. start launches the thread and then creates the handler on its
 * looper, so events posted before start are rejected. shutdown quits the looper, drops queued
 * events and clears the handler, so later posts return false.
 */
package com.sollevel.analytics.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.sollevel.events.OMEvent;
import com.sollevel.util.Log;

public abstract class ClientTrackerHandlerThread extends HandlerThread
{
	protected static final int MY_EVENT = 3009;
	/**
	 * The field is static, so each new instance's name overwrites the tag used by all instances.
	 */
	protected static String TAG;
	protected Handler mEventHandler;

	public ClientTrackerHandlerThread(String name)
	{
		super(name);
		TAG = name;
	}
	
	@Override
	public void start()
	{
		// Skipping an alive thread lets start be called repeatedly without starting the same
		// thread twice.
		if (super.isAlive())
			return;
		Log.i(TAG, String.format("%s started...", super.getName()));
		super.start();
		waitTillReady();
	}

	public void shutdown()
	{
		if (!super.isAlive())
			return;
		destroyLooper();
		Log.i(TAG, String.format("%s exited...", super.getName()));
	}

	private void destroyLooper()
	{
		synchronized (this)
		{
			if (mEventHandler == null)
				return;
			// After the looper quits, the queued events are removed and the handler is nulled
			// under the lock, so a concurrent _postEvent sees null and fails instead of posting to
			// a dead looper.
			mEventHandler.getLooper().quit();
			mEventHandler.removeMessages(MY_EVENT);
			mEventHandler = null;
		}
	}

	protected abstract void onEvent(OMEvent event);

	private void processEvent(OMEvent event)
	{
		if (event == null)
			return;
		onEvent(event);
	}

	private class EventHandlerCallback implements Handler.Callback
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			Object obj = msg.obj;
			if (obj == null)
			{
				Log.i(TAG, "received null StateMachineEvent");
				// Returning false marks the message as unhandled; any non-null object is reported
				// as handled.
				return false;
			}

			OMEvent event = null;
			if (obj instanceof OMEvent)
			{
				event = (OMEvent) obj;
			}
			else
			{
				Log.e(TAG, "received unidentified Event object");
			}

			if (msg.what == MY_EVENT)
			{
				// A non-OMEvent object leaves event null, and processEvent then drops it.
				processEvent(event);
			}
			return true;
		}
	}

	/**
	 * HandlerThread.getLooper blocks until the started thread has prepared its looper, so the
	 * handler is ready when start returns.
	 */
	private synchronized void waitTillReady()
	{
		mEventHandler = new Handler(super.getLooper(), new EventHandlerCallback());
	}

	synchronized boolean _postEvent(OMEvent event, long delay)
	{
		if (mEventHandler == null)
		{
			Log.e(TAG, "posting event on handler that does not exist");
			return false;
		}
		Message msg = Message.obtain(mEventHandler, MY_EVENT, event);
		// A zero or negative delay posts immediately.
		if (delay > 0)
			return mEventHandler.sendMessageDelayed(msg, delay);
		else
			return mEventHandler.sendMessage(msg);
	}

	public boolean postEvent(OMEvent event)
	{
		return _postEvent(event, 0);
	}

	public boolean postEvent(OMEvent event, long delay)
	{
		return _postEvent(event, delay);
	}
}

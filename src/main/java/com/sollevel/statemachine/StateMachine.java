package com.sollevel.statemachine;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.sollevel.jsonlog.connection.Log;
import com.sollevel.util.DeviceInfo;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Generic class to implement a state machine.  This class can be extended
 * to implement a specifically targeted state machine.
 *
 * An example of extending this class is where it wishes to operate and be
 * represented in its own thread and still be able to dispatch events to other
 * machines.
 *
 */
public abstract class StateMachine extends HandlerThread
{

    /**
     * Runs on this machine's looper thread, so processEvent and the state callbacks it triggers
     * run there too.
     */
    private class EventHandlerCallback implements Handler.Callback
    {
        /**
         * Implementing the message passing callback interface to catch the
         * incoming state machine events.
         *
         * @param aMsg the message object coming from state machines.
         * @return true when the handling of the message was successful or
         *         false when it's not.
         */
        public boolean handleMessage(Message aMsg)
        {
            Object lObj = aMsg.obj;
            if (lObj == null)
            {
                Log.i(TAG, "received null StateMachineEvent");
                return false;
            }
            if (lObj instanceof StateMachineEvent)
            {
                StateMachineEvent lEvent = (StateMachineEvent)lObj;
                Log.i(TAG, String.format("received event: %s", lEvent.getName()));
                // A StateMachineEvent with any other message type is logged and consumed without
                // being processed.
                if (aMsg.what == DELAYED_MSG_ID || aMsg.what == MY_EVENT)
                {
                    processEvent(lEvent);
                }
                return true;
            }
            Log.e(TAG, "received unidentified state event object");
            return false;
        }
    }

    /**
     * These serve as Message.what values; removeEvent and destroyLooper match pending messages by
     * them.
     */
    private static final int MY_EVENT       = 91080;
    protected static final int DELAYED_MSG_ID   = 90210;
    protected final Context mContext;
    private AbstractState mCurrentState;
    private AbstractState mPreviousState;
    private final AbstractState mInitialState;
    private final AbstractState mFinalState;
    private boolean mRunning                = false;
    private final String TAG;
    private Timer mStateTimer;
    private TransitionTable mTransitionTbl;
    private HashMap<String, AbstractState> mStates;
    private HashMap<AbstractState, Timeout> mTimeouts;
    private Handler mEventHandler;

    protected StateMachine(Context aContext, String aMachineName, String aClassName)
    {
        super(aMachineName);
        setName(aMachineName);
        TAG = aClassName;
        mContext = aContext;
        mTransitionTbl = new TransitionTable();
        mStates = new HashMap<>();
        mTimeouts = new HashMap<>();
        // Order matters. States must exist before getInitialState and getFinalState are asked for
        // them, and the table is filled last. These abstract calls run before subclass field
        // initializers.
        createStates();
        mInitialState = getInitialState();
        // The initial state becomes current without onEnter or setActive; its onEnter is called
        // from start(), and isActive stays false until it is re-entered.
        mCurrentState = mInitialState;
        mFinalState   = getFinalState();
        initializeTransitionTable();
    }

    /**
     * Self-documenting method to destroy and cleanup the looper
     * transideally, once the state machine is done.
     */
    private void destroyLooper()
    {
        synchronized (this)
        {
            if (mEventHandler == null)
            {
                return;
            }
            mEventHandler.removeMessages(MY_EVENT);
            mEventHandler.removeMessages(DELAYED_MSG_ID);

            // quitSafely exists from API 18; it still delivers messages already due. quit discards
            // every pending message.
            if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                mEventHandler.getLooper().quitSafely();
            }
            else
            {
                mEventHandler.getLooper().quit();
            }
            // After this, postEvent returns false, and removeEvent must not be called.
            mEventHandler = null;
        }
    }

    /**
     * Method to get a client handler of this state machine thread.
     */
    private Handler getHandler()
    {
        // A fresh Handler with no callback: Runnables posted through it run on the looper but
        // bypass EventHandlerCallback.
        return new Handler(getLooper());
    }

    /**
     * Called when a particular specific state times out.
     *
     * @param aState the state to handle timeout
     */
    private void onStateTimer(final AbstractState aState)
    {
        Log.i(TAG, String.format("timeout occurred for state: %s", aState.getName()));
        // Called from the Timer's own thread, not the machine's looper thread. onTimeout
        // implementations must allow for that.
        aState.onTimeout();
    }

    /**
     * Processing State Machine event to transition the machine
     * to the next state.
     *
     * @param anEvent the event to process.
     */
    private void processEvent(StateMachineEvent anEvent)
    {
        if (anEvent ==null)
        {
            Log.e(TAG, "Null event received!!!");
            return;
        }
        StateTransition lTransition = null;
        try {
            // Any exception during lookup is treated the same as "no transition".
            lTransition = mTransitionTbl.getNextTransition(mCurrentState, anEvent);
        } catch (Exception e) {
            Log.i(TAG, String.format("No transition for event: %s, CurrentState: %s", anEvent.getName(), mCurrentState));
        }
        if (lTransition != null)
        {
            // onEvent gets the first say; returning false keeps the machine in its current state.
            if (onEvent(anEvent))
            {
                AbstractState lNewState = lTransition.getToState();
                // The event's payload, context and accumulator are copied onto the target before
                // setNewState, so onEnter sees them. Null values overwrite earlier ones.
                lNewState.setPayload(anEvent.getPayload());
                lNewState.setContext(anEvent.getContext());
                lNewState.setAccumulator(anEvent.getAccumulator());
                setNewState(lNewState);
            }
            else
            {
                Log.e(TAG, String.format("Unable to transition to new state for event: %s", anEvent.getName()));
            }
        }
        else if (mTransitionTbl.isMyEvent(anEvent))
        {
            return;
        }
        else
        {
            // Events the table does not know go straight to onEvent; its result is ignored.
            onEvent(anEvent);
        }
    }

    /**
     * Starts the timer for this state if the state needs to time out.
     */
    private void startStateTimer(final AbstractState aState)
    {
        final Timeout lTimeout = mTimeouts.get(aState);
        if (lTimeout == null) { return; }
        // Only one state timer exists at a time; any earlier one is cancelled first.
        if (mStateTimer != null)
        {
            mStateTimer.cancel();
            mStateTimer = null;
        }

        mStateTimer = new Timer();
        mStateTimer.schedule(new TimerTask()
        {
            public void run()
            {
                onStateTimer(lTimeout.getState());
            }
        }, lTimeout.getTimeout() * 1000);

        Log.i(TAG, String.format("started timer for state: %s %d seconds", aState.getName(), lTimeout.getTimeout()));
    }

    /**
     * Stops the timer for this state if one exists.
     */
    private void stopStateTimer()
    {
        // The reference is kept after cancel; cancelling again in startStateTimer is harmless.
        if (mStateTimer != null)
        {
            mStateTimer.cancel();
        }
    }

    private synchronized void waitTillReady()
    {
        // getLooper blocks until the thread has prepared its looper, so start() waits here.
        mEventHandler = new Handler(getLooper(), new EventHandlerCallback());
    }

    void addState(AbstractState aNewState)
    {
        if (aNewState == null)
        {
            return;
        }

        String lStateName = aNewState.getName();
        // The first state object registered under a name wins; later objects with the same name
        // are ignored.
        if (!mStates.containsKey(lStateName))
        {
            mStates.put(lStateName, aNewState);
        }
    }

    /**
     * Add a transition state to the transition table
     *
     * @param anEventClazz the type of event that this transition represents
     * @param aFromState the state of which the event is occurs
     * @param aToState the new state that the even transitions to
     */
    public void addTransition(Class<? extends StateMachineEvent> anEventClazz, AbstractState aFromState, AbstractState aToState)
    {
        if (aFromState == null || aToState == null)
        {
            Log.e(TAG, "null parameter received. Either 'from' or 'to' state is null.");
            return;
        }

        StateTransition aTransition = new StateTransition(aFromState, aToState);
        mTransitionTbl.addTransitionForEvent(aTransition, anEventClazz);
        // States are registered only through transitions.
        addState(aFromState);
        addState(aToState);
    }

    /**
     * Every state machine must implement this method
     */
    protected abstract void createStates();

    /**
     * Runs the given task on this state machine's thread.
     */
    public void execute(Runnable aRunnableObj)
    {
        // The Runnable skips event processing entirely and does not change state.
        if (mRunning)
        {
            getHandler().post(aRunnableObj);
        }
        else
        {
            Log.w(TAG, "State machine is already stopped!!!");
        }
    }

    /**
     * @return the application context passed to the state machine.
     */
    public Context getAppContext()
    {
        return mContext;
    }

    /**
     * @brief get the current state
     *
     * @return current state
     */
    public final AbstractState getCurrentState()
    {
        return mCurrentState;
    }

    /**
     * @return the final state of the machine or the goal that the state machine tries to get to.
     */
    public abstract AbstractState getFinalState();

    /**
     * @return the first starting state for the machine.
     */
    public abstract AbstractState getInitialState();

    /**
     * @return concrete class that derives this state machine should return its name.
     */
    public abstract String getOwnerName();

    /**
     * @brief get the previous state
     *
     * @return previous state
     */
    public final AbstractState getPreviousState()
    {
        return mPreviousState;
    }

    /**
     * Self-documenting method to construct and fill all the
     * contents of the state transition table
     */
    protected abstract void initializeTransitionTable();

    /**
     * Called once the state machine starts up to initialize the machine to the initial state
     */
    void onEnter()
    {
        mInitialState.onEnter();
    }

    /**
     * Self-documenting method for processing events that
     * have no state transition information associated with them.
     *
     * @param aEvent the event to process or bounce it off to
     *               another handler to process
     *
     * @return true if event was processed successfully, otherwise false
     */
    protected abstract boolean onEvent(StateMachineEvent aEvent);

    /**
     * Whenever state machine exists it will perform clean up.
     */
    void onExit()
    {
        // Runs on whichever thread made the final transition, then shuts the machine down.
        mFinalState.onExit();
        shutdown();
    }

    /**
     * Post an event for immediate processing to the state machine.
     *
     * @param aPayload the event to process
     *
     * @return true if successfully posted an event to the event handler queue,
     *         otherwise false.
     */
    public boolean postEvent(StateMachineEvent aPayload)
    {
        return postEvent(aPayload, 0, MY_EVENT);
    }

    /**
     * Post an event with a delay to the state machine.
     *
     * @param aPayload the event to process
     * @param delay the number of milliseconds independent of any
     *                other events that are delayed or immediately processed.
     *
     * @return true if successfully posted an event to the event handler queue,
     *         otherwise false.
     */
    public boolean postEvent(StateMachineEvent aPayload, long delay)
    {
        return postEvent(aPayload, delay, MY_EVENT);
    }

    /**
     * Dispatch a message to the state machine.  The state machine's handler
     * will dispatch its handler to process the message later on.  A non-zero delay
     * will in effect post a delayed message to be processed at a later time in the
     * future as opposed to immediately at the present time.
     *
     * An event with a zero delay time indicates immediate processing, while a non-zero
     * indicates delayed processing.
     *
     * @param aPayload the payload or the message object to post to the state machine
     * @param aDelay a non-zero delay indicates delayed processing, otherwise zero for immediate
     * @param aMsgType the type of message to post to the state machine
     * @return true if successfully posted to the state machine, otherwise false
     */
    public boolean postEvent(StateMachineEvent aPayload, long aDelay, int aMsgType)
    {
        Message lMsg;
        // False before start() and after shutdown().
        Handler lHandler = mEventHandler;
        if (mRunning && lHandler != null)
        {
            lMsg = Message.obtain(lHandler, aMsgType, aPayload);
            // Any delay of zero or less is sent immediately.
            if (aDelay > 0)
            {
                return lHandler.sendMessageDelayed(lMsg, aDelay);
            }
            else
            {
                return lHandler.sendMessage(lMsg);
            }
        }
        Log.e(TAG, "posting event on handler that does not exist");
        return false;
    }

    /**
     * Removes the pending event from the event queue when the event hasn't been processed yet
     * and the state changes.
     *
     * @param aMsgType the event message type to remove from the event queue
     */
    protected void removeEvent(int aMsgType)
    {
        // Call only while running; mEventHandler is null after shutdown.
        if (mEventHandler.hasMessages(aMsgType))
        {
            mEventHandler.removeMessages(aMsgType);
        }
    }

    /**
     * Sets a new state on arrival to the new state from the current state.
     */
    protected void setNewState(AbstractState aNewState)
    {
        // Compared by name, so a different object with the same name counts as the same state.
        if (mCurrentState.equals(aNewState))
        {
            Log.e(TAG, "not setting new state: current state and new state are same");
            return;
        }

        // Order: stop the old timer, exit the old state, swap, enter the new one, then check for
        // the final state. The new timer starts before onEnter, so time spent in onEnter counts
        // toward the timeout.
        stopStateTimer();
        mCurrentState.setActive(false);
        mCurrentState.onExit();
        mPreviousState = mCurrentState;
        mCurrentState = aNewState;
        Log.i(TAG, String.format("%s => %s", mPreviousState.getName(), mCurrentState.getName()));
        aNewState.setActive(true);
        startStateTimer(aNewState);
        aNewState.onEnter();

        // Checked after onEnter, so the final state is entered and then immediately exited and
        // shut down.
        if (mCurrentState.equals(mFinalState))
        {
            Log.i(TAG, "final state reached, exiting state machine");
            onExit();
        }
    }

    /**
     * Sets/adds a timeout to the list of timeouts to observe
     *
     * @param aState the state to set a timeout for
     * @param aSeconds the number of seconds for a timeout
     */
    public final void setStateTimeout(AbstractState aState, int aSeconds)
    {
        // A zero timeout or a null state is ignored, so no timeout is kept.
        if (aState == null || aSeconds == 0)
        {
            return;
        }
        Timeout lElt = mTimeouts.get(aState);
        if (lElt != null)
        {
            Log.i(TAG, String.format("Timeout for state %s already exists", aState.getName()));
            // A repeated call replaces the timeout; the new value applies from the next entry into
            // the state.
            mTimeouts.remove(aState);
        }
        Log.i(TAG, String.format("Setting a timeout of %s seconds to %s", aSeconds, aState.getName()));
        lElt = new Timeout(aSeconds, aState);
        mTimeouts.put(aState, lElt);
    }

    /**
     * Shut down the machine when it needs to be destroyed or brought away with inner
     * loop and perspective thread related to the machine.
     */
    public void shutdown()
    {
        // Repeated calls do nothing.
        if (!mRunning)
        {
            return;
        }
        stopStateTimer();
        destroyLooper();
        mRunning = false;
        Log.i(TAG, String.format("%s exited...", getName()));
    }

    /**
     * Start the state machine and set its current running state
     * and begins the onEnter() state machine execution.
     */
    public void start()
    {
        if (mRunning)
        {
            return;
        }

        // Set before the looper starts and onEnter runs, so the initial state's onEnter can
        // already post events.
        mRunning = true;
        Log.i(TAG, String.format("%s started...", getName()));

        // onEnter below runs on the caller's thread, not on the looper thread.
        super.start();
        waitTillReady();
        onEnter();
    }

    /**
     * @return returns a string description showing all state-transition pairs in a hash map
     */
    @Override
    public String toString()
    {
        StringBuffer lSBuff = new StringBuffer();
        lSBuff.append("StateMachine: ").append(getName()).append("\n");
        lSBuff.append("Thread ID: ").append(super.getId()).append("\n");
        lSBuff.append("CurrentState: ").append(mCurrentState).append("\n");
        lSBuff.append("PreviousState: ").append(mPreviousState).append("\n");
        lSBuff.append("TransitionTable").append("\n");
        lSBuff.append(mTransitionTbl.toString()).append("\n").append("\n");
        return lSBuff.toString();
    }
}

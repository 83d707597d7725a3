package com.sollevel.statemachine;

import com.sollevel.jsonlog.connection.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A simple transition table implementation that is a bare-bone implementor
 * of basic transitional states and event transitions.
 *
 * The design of this table is keep very generic as its existence is so that
 * the platform specific services can use it and be re-used in the framework
 * that can be also extended to implement a true state-machine pattern.
 *
 * It should be noted that 'AnyState' is just a convenience naming name.
 * Here it allows the designer of the state machine pattern to capture
 * state transitions to catch like error events.  See an example of how it is used
 * under the method [[ getTransition(AbstractState, StateMachineEvent) ]].
 */
final class TransitionTable
{
    /**
     * The key is the event class's full name plus the state's toString, e.g. "com.x.FooEvent" and
     * state "Idle" give "com.x.FooEvent.Idle".
     */
    final String KEY_FORMAT = "%s.%s";
    private final String TAG = "OM.TransitionTable";

    protected HashMap<String, EventTransitionPair> mStateTransitions;
    protected List<Class<? extends StateMachineEvent>> mEvents;

    public TransitionTable()
    {
        mStateTransitions = new HashMap<>();
        mEvents = new ArrayList<>();
    }

    /**
     * Helper method to return a state transition for a given
     * state and event pair. Special handling is made for the special
     * case of 'AnyState' method identifier.
     *
     * @param aState the state to find its mapping transition state
     * @param anEvent the event that represents this transition
     * @return return a transition state pair
     */
    private StateTransition getTransition(final AbstractState aState, final StateMachineEvent anEvent)
    {
        // The runtime class is used, so a subclass of a registered event does not match its
        // parent's transitions.
        final String lKey = String.format(KEY_FORMAT, anEvent.getClass().getName(), aState);
        EventTransitionPair lPair = mStateTransitions.get(lKey);
        if (lPair == null)    // let's look for the mapping with an 'any states' of events
        {
            // The "AnyState" entry applies only when no state-specific entry exists; a state
            // actually named AnyState shares that key.
            lPair = mStateTransitions.get(String.format(KEY_FORMAT, anEvent.getClass().getName(), "AnyState"));
        }
        if (lPair != null)
        {
            return lPair.getTransition();
        }
        return null;
    }

    /**
     * Add a transition table entry
     *
     * @param aTransition the state transition to add to a table.
     * @param anEvent the event from which the transition occurs
     */
    public void addTransitionForEvent(final StateTransition aTransition, Class<? extends StateMachineEvent> anEvent)
    {
        final String lKey = String.format(KEY_FORMAT, anEvent.getName(), aTransition.getFromState());
        // The first transition for an event and from-state pair wins; later ones are logged and
        // dropped.
        if (mStateTransitions.containsKey(lKey))
        {
            Log.e(TAG, String.format("ignoring duplicate transition: key %s exists already", lKey));
            return;
        }

        final EventTransitionPair lPair = new EventTransitionPair(anEvent, aTransition);
        mStateTransitions.put(lKey, lPair);
        // Records each event class once for isMyEvent.
        if (!mEvents.contains(anEvent))
        {
            mEvents.add(anEvent);;
        }
    }

    /**
     * Obtain the new state to transition to by the event passed as parameter
     *
     * @param aState the state to find its mapping transition state.
     * @param anEvent the event that represents this transition.
     * @return return a transition state pair.
     */
    public StateTransition getNextTransition(AbstractState aState, StateMachineEvent anEvent)
    {
        // An empty table yields null for every event.
        if (mStateTransitions.isEmpty())
        {
            return null;
        }
        StateTransition lTransition = getTransition(aState, anEvent);
        if (lTransition == null)
        {
            Log.i(TAG, String.format("no transition from current state: %s for event %s", aState.getName(), anEvent.getName()));
            return null;
        }
        return lTransition;
    }

    /**
     * Check to see if this event is supposed to be handled by this table
     *
     * @param anEvent
     * @return true if event should be handled by this class, otherwise false
     */
    public boolean isMyEvent(StateMachineEvent anEvent)
    {
        // Exact class equality; subclasses of a registered event are not counted.
        if (mEvents.contains(anEvent.getClass()))
        {
            return true;
        }
        return false;
    }

    /**
     * Obtain a self documented listing of the state transitions
     * in a hash map for this table.
     *
     * @return string listing of the state-transitions
     */
    public String toString()
    {
        StringBuffer lSBuff = new StringBuffer();
        EventTransitionPair lPair;
        // HashMap order, so the listing order is unspecified.
        for (String elt  : mStateTransitions.keySet())
        {
            lPair = mStateTransitions.get(elt);
            lSBuff.append((lPair != null) ? lPair.toString() : "\n MISSING EVENT-TRANSITION PAIR").append("\n");
        }
        return lSBuff.toString();
    }
}

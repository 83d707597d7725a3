/*
 * Builds a small state machine with three logging states and an AnyState, posts events to it, and
 * checks the current state, the previous state and the order of entries. Each post arms a fresh
 * one-count latch and blocks until a state's onEnter or the machine's onEvent counts it down.
 * States log entries to mLog, and the machine logs unmatched StrayEvents to mUnhandled. tearDown
 * shuts the machine down after each test.
 */
package com.sollevel.statemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/**
 * The state machine moves on an event only along its transition table: a state's own entry
 * first, else the AnyState entry; the target state gets the event's payload before onEnter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StateMachineTransitionTest {

    /**
     * Carried by GoEvent; the state entered on that event reads it back through getPayload.
     */
    static class Payload extends OMPayload {
        final String value;
        Payload(String value) { this.value = value; }
    }

    static class GoEvent extends StateMachineEvent {
        GoEvent(String value) { super("GoEvent"); mPayload = new Payload(value); }
    }

    /**
     * Carries no payload, so the state entered on a reset logs only its name.
     */
    static class ResetEvent extends StateMachineEvent {
        ResetEvent() { super("ResetEvent"); }
    }

    /**
     * Has no entry in the transition table, so it exercises the path to onEvent.
     */
    static class StrayEvent extends StateMachineEvent {
        StrayEvent() { super("StrayEvent"); }
    }

    // kept here, not in Machine: the machine creates its states before its own fields exist
    private final List<String> mLog = new ArrayList<>();
    private final List<String> mUnhandled = new ArrayList<>();
    /**
     * volatile because post replaces it while onEnter and onEvent, which may run on another
     * thread, read it.
     */
    private volatile CountDownLatch mLatch;

    /**
     * Logs the state name plus ":value" when a payload was delivered, then releases the waiting
     * post. The cast assumes any payload reaching these states is a Payload.
     */
    class Recording extends AbstractState {
        Recording(String name, StateMachine owner) {
            super(name, owner);
        }
        @Override
        public void onEnter() {
            Payload p = (Payload) getPayload();
            mLog.add(getName() + (p != null ? ":" + p.value : ""));
            if (mLatch != null) mLatch.countDown();
        }
    }

    class Machine extends StateMachine {
        AbstractState idle, working, done, any;

        Machine(Context context) { super(context, "TestMachine", "TestMachine"); }

        /**
         * AnyState is created alongside the other states, and its table entries serve as the
         * fallback for states that have no entry of their own.
         */
        @Override protected void createStates() {
            idle = new Recording("Idle", this);
            working = new Recording("Working", this);
            done = new Recording("Done", this);
            any = new AnyState(this);
        }
        /**
         * ResetEvent has two entries: Working goes to Done, and every other state goes to Idle
         * through AnyState. GoEvent is listed only from Idle.
         */
        @Override protected void initializeTransitionTable() {
            addTransition(GoEvent.class, idle, working);
            addTransition(ResetEvent.class, any, idle);
            addTransition(ResetEvent.class, working, done);
        }
        @Override public AbstractState getInitialState() { return idle; }
        @Override public AbstractState getFinalState() { return null; }
        @Override public String getOwnerName() { return "TestMachine"; }
        /**
         * Returns true for every event, but only StrayEvent is logged and counts the latch down.
         * Any other event that ends up here would leave post waiting until its 5-second limit.
         */
        @Override protected boolean onEvent(StateMachineEvent e) {
            if (e instanceof StrayEvent) {
                mUnhandled.add(e.getName());
                if (mLatch != null) mLatch.countDown();
            }
            return true;
        }
    }

    private Machine mMachine;

    /**
     * A new latch is armed before posting so a countdown from an earlier event cannot end this
     * wait. postEvent must accept the event, and a countdown must come within 5 seconds.
     */
    private void post(StateMachineEvent event) throws InterruptedException {
        mLatch = new CountDownLatch(1);
        assertTrue(mMachine.postEvent(event));
        assertTrue(mLatch.await(5, TimeUnit.SECONDS));
    }

    @After
    public void tearDown() {
        // Null when the test failed before creating the machine.
        if (mMachine != null) mMachine.shutdown();
    }

    @Test
    public void eventMovesAlongTableWithPayloadAndStateEntryBeatsAnyState() throws Exception {
        mMachine = new Machine(RuntimeEnvironment.getApplication());
        mMachine.start();
        // Cleared after start so any entry logged while starting is left out of the expected
        // order.
        mLog.clear();

        post(new GoEvent("ap-1"));
        assertSame(mMachine.working, mMachine.getCurrentState());
        assertSame(mMachine.idle, mMachine.getPreviousState());
        assertTrue(mMachine.working.isActive());

        // Working has its own ResetEvent entry, so AnyState's entry (to Idle) is not used
        post(new ResetEvent());
        assertSame(mMachine.done, mMachine.getCurrentState());
        assertEquals("[Working:ap-1, Done]", mLog.toString());
    }

    @Test
    public void anyStateEntryAppliesWhereNoOwnEntryAndUnknownEventsGoToOnEvent() throws Exception {
        mMachine = new Machine(RuntimeEnvironment.getApplication());
        mMachine.start();
        // GoEvent then ResetEvent take the machine from Idle to Working to Done, the state from
        // which the next reset must fall back to AnyState.
        post(new GoEvent("x"));
        post(new ResetEvent());
        // Done has no ResetEvent entry of its own: AnyState's leads back to Idle
        post(new ResetEvent());
        assertSame(mMachine.idle, mMachine.getCurrentState());

        // an event the table does not know leaves the state and reaches onEvent
        post(new StrayEvent());
        assertSame(mMachine.idle, mMachine.getCurrentState());
        assertEquals("[StrayEvent]", mUnhandled.toString());
    }
}

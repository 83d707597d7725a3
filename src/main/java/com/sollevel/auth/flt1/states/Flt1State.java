/*
 * Base class of the FLT1 states: it adds helpers that write results into the state's accumulator.
 * addAuthenticationResult stores a numeric code, a status string and the end time both as text and
 * in milliseconds. addErrorTrace attaches a separate "ErrorTrace" sub-accumulator that holds a
 * code and its detail.
 */
package com.sollevel.auth.flt1.states;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.Log;
import com.sollevel.util.TimeUtil;

public abstract class Flt1State extends AbstractState
{

	public Flt1State(String name, StateMachine owner)
	{
		super(name, owner);
	}

	/**
	 * Add SQM_CODE in OMLeafAccumulator for Authentication result.
	 * @param err_code Error code recorded as the connection status code.
	 * @param conn_status Result as a String.
	 */
	protected void addAuthenticationResult(int err_code, String conn_status)
	{
		// mAccumulator is dereferenced directly, so it must be non-null whenever a result is
		// recorded. The four entries are added in a fixed order: code, status, end time, end time
		// in milliseconds.
		mAccumulator.addLeafAccumulator(new OMLeafAccumulator("connectionStatusCode", String.valueOf(err_code)));
		Log.i(TAG, "SQM_CODE: ", err_code);
		mAccumulator.addLeafAccumulator(new OMLeafAccumulator("connectionStatus", conn_status));
		mAccumulator.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime()));
		mAccumulator.addLeafAccumulator(
			new OMLeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
	}

	protected void addErrorTrace(String code, String message)
	{
		// Builds a new sub-accumulator on each call, so repeated errors each add their own
		// ErrorTrace entry.
		OMAccumulator errorTrace = new OMAccumulator("ErrorTrace");
		errorTrace.addLeafAccumulator(new OMLeafAccumulator("Code", code));
		errorTrace.addLeafAccumulator(new OMLeafAccumulator("Detail", message));
		addAccumulator(errorTrace);
	}
}

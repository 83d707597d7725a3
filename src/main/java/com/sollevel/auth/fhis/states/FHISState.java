/*
 * Base for the FHIS states: it binds each state to the FHISAuthenticator state machine and gives
 * subclasses shared ways to record results. The result helpers write status codes, end times and
 * error traces into the state's accumulator and copy the status entries into the authenticator's
 * main accumulator. Final getters expose the authenticator's lookup URL, its FHIS and main
 * accumulators, and its AmIOn list.
 */
package com.sollevel.auth.fhis.states;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.fhis.FHISAuthenticator;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.TimeUtil;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The base state that all FHIS states implements.
 * 
 */
public abstract class FHISState extends AbstractState
{
	FHISAuthenticator mAuthenticator;

	public FHISState (String name, StateMachine sm)
	{
		super(name, sm);
		// The state machine must be an FHISAuthenticator; any other type makes this cast throw
		// ClassCastException.
		mAuthenticator = (FHISAuthenticator) sm;
	}

	/*
	 * Add the SQM reporting items to the event accumulator. SQM_ConnectionStatusCode
	 * items are added to both the FHIS accumulator and the NCM main accumulator. 
	 */
	protected void addAuthenticationResult (int errCode, String status)
	{
		// The error code is stored twice, as connectionStatusCode and sqmFhisErrorCode. Only
		// connectionStatusCode, the status and the end times are repeated in the main accumulator.
		mAccumulator.addLeafAccumulator(new OMLeafAccumulator("connectionStatusCode", Integer.toString(errCode)));		
		Log.i(TAG, "SQM_CODE: ", Integer.valueOf(errCode));

		mAccumulator.addLeafAccumulator(new OMLeafAccumulator("connectionStatus", status));
		// Each accumulator reads the clock separately, so its end times are taken at slightly
		// different moments.
		mAccumulator.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime()));
		mAccumulator.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
		mAccumulator.addLeafAccumulator(new OMLeafAccumulator("sqmFhisErrorCode", Integer.toString(errCode)));
		
		addAuthenticationResultInMainAccumulator (errCode, status);
	}
	
	protected void addAuthenticationResultInMainAccumulator (int errCode, String status)
	{
		OMAccumulator accumulator = getMainAccumulator();
		accumulator.addLeafAccumulator(new OMLeafAccumulator("connectionStatusCode", Integer.toString(errCode)));		
		Log.i(TAG, "SQM_CODE: ", Integer.valueOf(errCode));

		accumulator.addLeafAccumulator(new OMLeafAccumulator("connectionStatus", status));
		accumulator.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime()));
		
		accumulator.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
	}

	/*
	 * Records an error code and its detail as an ErrorTrace entry in the accumulator.
	 */
	protected void addErrorTrace (String errCode, String detail)
	{
		// Each call builds a new ErrorTrace child holding its own Code and Detail.
		OMAccumulator accumulator = new OMAccumulator("ErrorTrace");
		accumulator.addLeafAccumulator(new OMLeafAccumulator("Code", errCode));
		accumulator.addLeafAccumulator(new OMLeafAccumulator("Detail", detail));

		mAccumulator.addAccumulator(accumulator);
	}

	/*
	 * Helper method to find a regular expression match in pageSource.
	 */
	protected boolean foundRegexMatch (String pageSource, String regExPattern)
	{
		// A null or empty pattern or page gives false without compiling anything. find reports a
		// match anywhere in the page, and an invalid pattern throws PatternSyntaxException.
		if (StringUtil.isNullOrEmpty(regExPattern) || StringUtil.isNullOrEmpty(pageSource))
		{
			return false;
		}

		Pattern pattern = Pattern.compile(regExPattern);
		Matcher matcher = pattern.matcher(pageSource);
		return matcher.find();
	}

	public final ArrayList<AmIOnEntry> getAmIOnList ()
	{
		// These getters are final and delegate to the authenticator, so every FHIS state reads the
		// same shared objects.
		return mAuthenticator.getAmIOnList();
	}

	public final OMAccumulator getFhisAccumulator ()
	{
		return mAuthenticator.getFhisAccumulator();
	}

	public final String getLookUpUrl ()
	{
		return mAuthenticator.getLookUpUrl();
	}

	public final OMAccumulator getMainAccumulator ()
	{
		return mAuthenticator.getMainAccumulator();
	}
}

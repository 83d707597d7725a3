package com.sollevel.auth.gis.events;

import com.sollevel.auth.gis.payload.LogoutPayload;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Starts the logoff; carries the logoff URL and TLS protocols in a LogoutPayload.
 */
public class LogoffEvt extends StateMachineEvent
{
	public LogoffEvt(String logoffUrl, String[] protocols)
	{
		super("LogoffEvt");
		mPayload = new LogoutPayload(logoffUrl, protocols);
	}
}

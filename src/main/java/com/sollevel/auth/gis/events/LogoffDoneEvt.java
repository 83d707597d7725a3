package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Posted once the logoff has been done.
 */
public class LogoffDoneEvt extends StateMachineEvent
{
	public LogoffDoneEvt()
	{
		super("LogoffDoneEvt");
	}
}

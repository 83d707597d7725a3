package com.sollevel.auth.fhis.events;

import com.sollevel.auth.fhis.payload.LookupPayload;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Starts the FHIS lookup for the network with this SSID and BSSID.
 */
public class LookupEvt extends StateMachineEvent
{
	public LookupEvt(String ssid, String bssid)
	{
		super("LookupEvt");
		mPayload = new LookupPayload(ssid, bssid);
	}
}

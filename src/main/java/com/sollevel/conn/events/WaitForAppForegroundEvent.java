/*
 * Wraps a network and connection mode in a WaitForAppForegroundPayload under the event name
 * "WaitForAppForegroundEvent".
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.WaitForAppForegroundPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

public class WaitForAppForegroundEvent extends ConnectivityEvent {
	
	public WaitForAppForegroundEvent(WiFiNetwork network, EnumConnectionMode mode) {
		super("WaitForAppForegroundEvent");
		mPayload = new WaitForAppForegroundPayload(network, mode);
	}
}

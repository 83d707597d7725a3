/*
 * Describes a walled-garden state for a network as a WalledGardenPayload, optionally marking
 * whether the network sits behind a captive portal. The three constructors differ in whether and
 * how they set that flag, and setBehindCaptivePortal can change it later.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.ServiceCheckPayload;
import com.sollevel.conn.payload.WalledGardenPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.statemachine.OMPayload;

public class WalledGardenEvent extends ConnectivityEvent {
	public WalledGardenEvent(EnumConnectionMode connectionMode, WiFiNetwork network, boolean isBehindCaptivePortal) {
		super("WalledGardenEvent");
		WalledGardenPayload payload = new WalledGardenPayload(connectionMode, network);
		payload.setBehindCaptivePortal(isBehindCaptivePortal);
		mPayload = payload;
	}

	/**
	 * Leaves the captive-portal flag at whatever value WalledGardenPayload gives it by default.
	 */
	public WalledGardenEvent(EnumConnectionMode connectionMode, WiFiNetwork network) {
		super("WalledGardenEvent");
		mPayload = new WalledGardenPayload(connectionMode, network);
	}

    /**
     * Takes the same inputs as the first constructor, but passes the flag into the payload's
     * constructor instead of calling its setter afterwards.
     */
    public WalledGardenEvent(boolean isBehindCaptivePortal, EnumConnectionMode connectionMode, WiFiNetwork network) {
        super("WalledGardenEvent");
        mPayload = new WalledGardenPayload(isBehindCaptivePortal, connectionMode, network);
    }

    public void setBehindCaptivePortal(boolean isBehindCaptivePortal) {
		OMPayload payload = super.getPayload();

		// Checks the payload's type before casting; if it is neither a WalledGardenPayload nor a
		// ServiceCheckPayload, the call does nothing.
		if (payload instanceof WalledGardenPayload) {
			((WalledGardenPayload) payload).setBehindCaptivePortal(isBehindCaptivePortal);
		} else if (payload instanceof ServiceCheckPayload) {
			((ServiceCheckPayload) payload).setBehindCaptivePortal(isBehindCaptivePortal);
		}
	}
}

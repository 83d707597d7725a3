/*
 * Asks to wait and check the in-flight service again as an event named "ServiceWaitEvent"; its
 * ServiceCheckPayload also carries the retry flag, the retry interval, the last AuthService used
 * and untyped extras.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.BaseNetwork;
import com.sollevel.conn.payload.ServiceCheckPayload;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.inflightv2.AuthService;

/**
 * The in-flight service is not ready yet; wait and check again.
 */
public class ServiceWaitEvent extends ConnectivityEvent {
    public ServiceWaitEvent(EnumConnectionMode connectionMode, BaseNetwork network, boolean isRetry, int retryInterval, AuthService lastUsedAuthService, Object extras) {
        super("ServiceWaitEvent");
        mPayload = new ServiceCheckPayload(connectionMode, network, isRetry, retryInterval, lastUsedAuthService, extras);
    }
}

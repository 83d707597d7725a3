package com.sollevel.events;

/**
 * Sent when the client id (dialer id) has been received.
 */
public class OMClientIDReceivedEvent extends OMEvent {

    private final String mClientID;

    public OMClientIDReceivedEvent(String clientID) {
        mClientID = clientID;
    }

    public String getClientID() {
        return mClientID;
    }
}

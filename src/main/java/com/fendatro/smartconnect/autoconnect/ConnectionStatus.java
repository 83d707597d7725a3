/*
 * Value object fixing a status code and mode at construction, with the active network passed to
 * the ActiveNetworkHolder superclass constructor; both codes are returned unchanged by the
 * getters.
 */
package com.fendatro.smartconnect.autoconnect;

public class ConnectionStatus extends ActiveNetworkHolder {

    private final int statusCode;
    private final int mode;
    private final Object details;

    protected ConnectionStatus(ActiveNetwork active, int status, int mode, int errorCode, Object extra) {
        super(active);
        this.statusCode = status;
        this.mode = mode;
        this.details = extra;
    }

    public int getConnectionMode() {
        return this.mode;
    }

    public int getConnectionStatusCode() {
        return this.statusCode;
    }
}

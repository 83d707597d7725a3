package com.fendatro.smartconnect.upload;

/**
 * Outcome details of a log upload: the ticket id the server gave (empty when none) and the
 * device id the logs were sent for.
 */
public class UploadResult {

    private final String ticketId;
    private final String deviceId;

    public UploadResult(String ticketId, String deviceId) {
        this.ticketId = ticketId;
        this.deviceId = deviceId;
    }
}

package com.fendatro.smartconnect.connection.speedtest;

import java.net.URL;

/**
 * Result of one speed test task: bytes moved and time taken in nanoseconds for a download or
 * upload, the ping output and server for a latency task, and whether it succeeded.
 */
class DownloadResult {

    private long dataBytes;
    private long timeTaken;
    private String pingOutput;
    private URL server;
    private final boolean status;

    DownloadResult(long dataBytes, long timeTaken, boolean status) {
        this.dataBytes = dataBytes;
        this.timeTaken = timeTaken;
        this.status = status;
    }

    DownloadResult(String pingOutput, boolean status) {
        this.pingOutput = pingOutput;
        this.status = status;
    }

    long getDataBytes() {
        return dataBytes;
    }

    long getTimeTaken() {
        return timeTaken;
    }

    String getPingOutput() {
        return pingOutput;
    }

    URL getServer() {
        return server;
    }

    void setServer(URL server) {
        this.server = server;
    }

    boolean getStatus() {
        return status;
    }
}

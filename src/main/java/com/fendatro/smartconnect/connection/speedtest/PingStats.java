/*
 * Carries a state string plus the figures of a ping run: start time, loss, jitter, round-trip
 * average, packet counts, server and latency. The fields and constructor are protected, so
 * subclasses or same-package code fill them in. Jitter, the counts and the server have no getter
 * here.
 */
package com.fendatro.smartconnect.connection.speedtest;

import java.net.URL;

public class PingStats {
    protected String state;
    protected long startTime;
    protected int packetLossPercentage;
    protected float jitter;
    protected float averageRttTime;
    protected int packetCount;
    protected int timeoutCount;
    protected int successCount;
    protected URL server;
    protected float latency;
    protected float latencyUpdate = 0.0f;

    protected PingStats(String state) {
        this.state = state;
        this.averageRttTime = 0.0f;
    }

    public String getState() {
        return state;
    }

    public float getAverageRttTime() {
        return averageRttTime;
    }

    public int getPacketLossPercentage() {
        return packetLossPercentage;
    }

    public float getLatency() {
        return latency;
    }

    public long getStartTime() {
        return startTime;
    }

    public float getLatencyUpdate() {
        return latencyUpdate;
    }
}

package com.fendatro.smartconnect;

/**
 * QoE thresholds of a preference profile for one media type: latency in ms, packet loss in
 * percent, download and upload speed in kbps.
 */
public class ConnectionThresholds {

    private final int latencyThreshold;
    private final int packetLossThreshold;
    private final int downloadSpeedThreshold;
    private final int uploadSpeedThreshold;

    public ConnectionThresholds(int latency, int packetLoss, int downloadSpeed, int uploadSpeed) {
        this.latencyThreshold = latency;
        this.packetLossThreshold = packetLoss;
        this.downloadSpeedThreshold = downloadSpeed;
        this.uploadSpeedThreshold = uploadSpeed;
    }

    public int getLatencyThreshold() {
        return latencyThreshold;
    }

    public int getDownloadSpeedThreshold() {
        return downloadSpeedThreshold;
    }

    public int getUploadSpeedThreshold() {
        return uploadSpeedThreshold;
    }

    @Override
    public String toString() {
        return "Latency=" + latencyThreshold + ", PacketLoss=" + packetLossThreshold
                + ", DownloadSpeed=" + downloadSpeedThreshold + ", UploadSpeed=" + uploadSpeedThreshold;
    }
}

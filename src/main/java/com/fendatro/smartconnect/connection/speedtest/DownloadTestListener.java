package com.fendatro.smartconnect.connection.speedtest;

import java.net.URL;

/**
 * Callbacks from LatencyTask: each ping time in ms as it comes, then the ping summary.
 */
interface DownloadTestListener {
    void onLatencyProgress(float latency);
    void onLatencyTestComplete(URL url, String output, boolean successful);
}

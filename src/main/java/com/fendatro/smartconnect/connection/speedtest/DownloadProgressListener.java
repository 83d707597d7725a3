/*
 * Callbacks with byte counts, elapsed nanoseconds, progress percent and final status.
 */
package com.fendatro.smartconnect.connection.speedtest;

interface DownloadProgressListener {
    void onDownloadProgress(long dataBytes, long timeTaken, int progress);
    void onDownloadTestComplete(long dataBytes, long timeTaken, boolean status);
}

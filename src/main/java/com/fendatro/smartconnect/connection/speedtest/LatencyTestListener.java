package com.fendatro.smartconnect.connection.speedtest;

/**
 * Callbacks from UploadTest; timeTaken is in nanoseconds.
 */
interface LatencyTestListener {
    void onUploadProgress(long uploadBytes, long timeTaken, int progress);
    void onUploadTestComplete(long uploadBytes, long timeTaken, boolean successful);
}

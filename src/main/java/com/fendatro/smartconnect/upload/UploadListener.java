package com.fendatro.smartconnect.upload;

/**
 * Implemented by callers that want the result of a log upload.
 */
public interface UploadListener {
    void onUploadStatus(int resultCode, UploadResult result);
}

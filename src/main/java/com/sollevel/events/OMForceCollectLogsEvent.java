/*
 * Carries the inputs for a log collection: an UploadListener callback, a log type and a reason.
 * The long constructor adds failure details, a service-config flag and a client status.
 */
package com.sollevel.events;

import com.fendatro.smartconnect.upload.UploadListener;

public class OMForceCollectLogsEvent extends OMEvent {
    private UploadListener mLogUploadCallback;
    private String mLogType;
    private String mReason;
    private String mHttpStatusCode;
    private String mFailureType;
    private boolean mIsServiceConfigPresent;
    private String mClientStatus;

    /**
     * Short form: the failure type, HTTP status code and client status stay null, and the
     * service-config flag stays false.
     */
    public OMForceCollectLogsEvent(UploadListener logUploadCallback, String logType, String reason) {
        mLogUploadCallback = logUploadCallback;
        mLogType = logType;
        mReason = reason;
    }

    /**
     * The failure type comes before the HTTP status code, and the reason comes after both. These
     * are adjacent String arguments, so swapping them still compiles.
     */
    public OMForceCollectLogsEvent(UploadListener logUploadCallback, String logType, String failureType, String httpStatusCode, String reason, boolean isServiceConfigPresent, String clientStatus) {
        mLogUploadCallback = logUploadCallback;
        mLogType = logType;
        mReason = reason;
        mHttpStatusCode = httpStatusCode;
        mFailureType = failureType;
        mIsServiceConfigPresent = isServiceConfigPresent;
        mClientStatus = clientStatus;
    }

    public String getClientStatus() {
        return mClientStatus;
    }

    public String getFailureType() {
        return mFailureType;
    }

    public String getHttpStatusCode() {
        return mHttpStatusCode;
    }

    public String getLogType() {
        return mLogType;
    }

    public UploadListener getLogUploadCallback() {
        return mLogUploadCallback;
    }

    public String getReason() {
        return mReason;
    }

    public boolean isServiceConfigPresent() {
        return mIsServiceConfigPresent;
    }

}

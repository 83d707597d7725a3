/*
 * Carries the state of a service check for a network: whether it is a retry, the in-flight auth
 * services, the AmIOn entries and whether a captive portal was seen, which are filled through
 * setters as the check proceeds. The retry constructor adds the wait before retrying, the auth
 * service last used and an opaque extras object. With the short constructor these stay 0 and null.
 * Only mIsRetry is final; the other fields change only through the setters or the retry
 * constructor.
 */
package com.sollevel.conn.payload;

import com.sollevel.conn.BaseNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.util.AmIOnEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The service check before the AmIOn test: the in-flight auth services of the network, the one
 * last used, how long to wait before retrying and the extras of the failure that made it wait.
 */
public class ServiceCheckPayload extends ConnectivityPayload {
    private final boolean mIsRetry;
    /**
     * Starts as an empty list, and setAuthServices turns null into a new empty list, so
     * getAuthServices never returns null.
     */
    private List<AuthService> mAuthServices = new ArrayList<AuthService>();
    /**
     * No default: this stays null until setAmIOnEntries is called, and callers must allow for
     * that.
     */
    private List<AmIOnEntry> mAmIOnEntries;
    private boolean mIsBehindCaptivePortal;
    private int mRetryInterval;
    private AuthService mLastUsedAuthService;
    private Object mExtras;

    public ServiceCheckPayload(EnumConnectionMode connectionMode, BaseNetwork network, boolean isRetry) {
        super(connectionMode, network);
        mIsRetry = isRetry;
    }

    /**
     * Builds on the three-argument constructor, then sets the retry values that it leaves at 0 and
     * null.
     */
    public ServiceCheckPayload(EnumConnectionMode connectionMode, BaseNetwork network, boolean isRetry, int retryInterval,
                               AuthService lastUsedAuthService, Object extras) {
        this(connectionMode, network, isRetry);
        mRetryInterval = retryInterval;
        mLastUsedAuthService = lastUsedAuthService;
        mExtras = extras;
    }

    public boolean isRetry() {
        return mIsRetry;
    }

    public List<AuthService> getAuthServices() {
        return mAuthServices;
    }

    public void setAuthServices(List<AuthService> authServices) {
        mAuthServices = authServices == null ? new ArrayList<AuthService>() : authServices;
    }

    public List<AmIOnEntry> getAmIOnEntries() {
        return mAmIOnEntries;
    }

    public void setAmIOnEntries(List<AmIOnEntry> entries) {
        mAmIOnEntries = entries;
    }

    public boolean isBehindCaptivePortal() {
        return mIsBehindCaptivePortal;
    }

    public void setBehindCaptivePortal(boolean behindCaptivePortal) {
        mIsBehindCaptivePortal = behindCaptivePortal;
    }

    public int getRetryInterval() {
        return mRetryInterval;
    }

    public AuthService getLastUsedAuthService() {
        return mLastUsedAuthService;
    }

    public Object getExtras() {
        return mExtras;
    }
}

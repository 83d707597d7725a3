package com.sollevel.conn.payload;

import com.sollevel.cmpolicy.TimeoutPolicy;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.util.AmIOnEntry;

import java.util.List;

/**
 * Container class carrying the parameters of an AmIOn test.
 */
public class TestAmIOnPayload extends ConnectivityPayload {
    /**
     * Stored by reference exactly as passed to the constructor; there is no setter for it.
     */
    private List<AmIOnEntry> mAmIOnUrlList;

    /* Set if the auto redirection is enabled on the network for which the payload is meant */
    private boolean mIsAutoRedirectEnabled;

    /* Inflight auth service */
    private AuthService mAuthService;

    /**
     * Stays 0.0 until setNonPortalVicinity is called.
     */
    private double mNonPortalVicinity;

    /* tells if this is a retry of the AmIOn test */
    private boolean mIsRetry;

    /* Timeout to apply to the test */
    private TimeoutPolicy.Timeout mTimeout;


    /**
     * Only the URL list, mode, network and retry flag are set here. The auth service and timeout
     * stay null, and auto-redirect stays false, until their setters run.
     */
    public TestAmIOnPayload(List<AmIOnEntry> amionlist, EnumConnectionMode mode, WiFiNetwork network, boolean isRetry) {
        super(mode, network);
        mAmIOnUrlList = amionlist;
        mIsRetry = isRetry;
    }

    public List<AmIOnEntry> getAmIOnUrlList() {
        return mAmIOnUrlList;
    }

    /**
     * Returns what setAuthService stored, or null if it was never called.
     */
    public AuthService getAuthService() {
        return mAuthService;
    }

    public double getNonPortalVicinity() {
        return mNonPortalVicinity;
    }

    public TimeoutPolicy.Timeout getTimeout() {
        return mTimeout;
    }

    public boolean isAutoRedirectEnabled() {
        return mIsAutoRedirectEnabled;
    }

    public boolean isRetry() {
       return mIsRetry;
    }

    public void setAuthService(AuthService authService) {
        mAuthService = authService;
    }

    public void setAutoRedirectEnabled(boolean isAutoRedirect) {
        mIsAutoRedirectEnabled = isAutoRedirect;
    }

    public void setNonPortalVicinity(double v) {
        mNonPortalVicinity = v;
    }

    public void setTimeout(TimeoutPolicy.Timeout t) {
        mTimeout = t;
    }
}

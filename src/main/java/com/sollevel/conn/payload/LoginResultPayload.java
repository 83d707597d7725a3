/*
 * Holds a finished login's result code, authentication method, failover errors and credential
 * source, all fixed at construction. The in-flight AuthService is the one field set later, and it
 * stays null until setInflightService runs.
 */
package com.sollevel.conn.payload;

import com.sollevel.conn.Credentials;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.inflightv2.AuthService;

import java.util.List;

/**
 * The result of a login: its code, the authentication method, the failover errors met on the way
 * and whether the credentials came from the API.
 */
public class LoginResultPayload extends ConnectivityPayload {
    private final int mLoginResult;
    private final EnumAuthenticationMethod mAuthMethod;
    private final List<Integer> mFailoverErrorList;
    private final boolean mIsCredsFromApi;
    private AuthService mInflightService;

    public LoginResultPayload(int loginResult, EnumAuthenticationMethod authMethod, EnumConnectionMode connectionMode,
                              WiFiNetwork network, List<Integer> failoverErrorList, boolean isCredsFromApi) {
        super(connectionMode, network);
        mLoginResult = loginResult;
        mAuthMethod = authMethod;
        // Stored as passed, with no copy or default, so this can be null, unlike
        // LoginFailedExtras, which swaps null for an empty list.
        mFailoverErrorList = failoverErrorList;
        mIsCredsFromApi = isCredsFromApi;
    }

    public int getLoginResult() {
        return mLoginResult;
    }

    public EnumAuthenticationMethod getAuthMethod() {
        return mAuthMethod;
    }

    public List<Integer> getFailoverErrorList() {
        return mFailoverErrorList;
    }

    public boolean IsCredFromApi() {
        return mIsCredsFromApi;
    }

    public AuthService getInflightService() {
        return mInflightService;
    }

    public void setInflightService(AuthService service) {
        mInflightService = service;
    }
}

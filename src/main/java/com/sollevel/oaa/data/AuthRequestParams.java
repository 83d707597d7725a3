/*
 * Holds the fields of one authentication request as a Gson-mapped object. Its JSON keys are the
 * lowercase names in the annotations, such as sessionid and authtype. The constructor fills every
 * field once; after that only the username and password can be replaced. The log string reports
 * the two credentials only as empty or not empty.
 */
package com.sollevel.oaa.data;

import com.google.gson.annotations.SerializedName;
import com.cytaren.proguard.NonObfuscateable;

public class AuthRequestParams implements NonObfuscateable {

    @SerializedName("sessionid")
    private String mSessionId;
    @SerializedName("ssid")
    private String mSsid;
    @SerializedName("bssid")
    private String mBssid;
    @SerializedName("authtype")
    private String mAuthType;
    @SerializedName("localtime")
    private String mLocalTime;
    @SerializedName("username")
    private String mUsername;
    @SerializedName("password")
    private String mPassword;

    public AuthRequestParams(String sessionId, String ssid, String bssid, String authType, String localTime,
                             String username, String password) {
        mSessionId = sessionId;
        mSsid = ssid;
        mBssid = bssid;
        mAuthType = authType;
        mLocalTime = localTime;
        mUsername = username;
        mPassword = password;
    }

    /**
     * This method should only be used for logging purpose.
     */
    public String getLogString() {
        // The credentials are reduced to Empty or Not empty so the log line never carries their
        // text; a username of length 5, for example, is logged as Not empty.
        String username = mUsername.isEmpty() ? "Empty" : "Not empty";
        String password = mPassword.isEmpty() ? "Empty" : "Not empty";
        return "AuthRequestParams{" +
                "mSessionId='" + mSessionId + '\'' +
                ", mSsid='" + mSsid + '\'' +
                ", mBssid='" + mBssid + '\'' +
                ", mAuthType='" + mAuthType + '\'' +
                ", mLocalTime='" + mLocalTime + '\'' +
                ", mUsername='" + username + '\'' +
                ", mPassword='" + password + '\'' +
                '}';
    }

    public String getUsername() {
        return mUsername;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setUsername(String username) {
        mUsername = username;
    }
}

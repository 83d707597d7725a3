/*
 * Holds the fields of one session stop request, mapped by Gson to JSON keys. Next to the session,
 * network and user fields it carries received and transmitted byte counts and a session length.
 * The constructor sets every field; after that only the username can be replaced. The log string
 * prints every value except the username, which it reduces to Empty or Not empty.
 */
package com.sollevel.oaa.data;

import com.google.gson.annotations.SerializedName;
import com.cytaren.proguard.NonObfuscateable;

public class SessionStopRequestParams implements NonObfuscateable {

    @SerializedName("sessionid")
    private String mSessionId;
    @SerializedName("ssid")
    private String mSsid;
    @SerializedName("bssid")
    private String mBssid;
    /**
     * The byte counters use the camel-case keys bytesRx and bytesTx, unlike the all-lowercase keys
     * of the other fields, so anything reading this JSON must match that exact case.
     */
    @SerializedName("bytesRx")
    private long mBytesRx;
    @SerializedName("bytesTx")
    private long mBytesTx;
    /**
     * Kept as a long like the byte counts, so Gson writes it as a JSON number rather than a quoted
     * string.
     */
    @SerializedName("sessionlength")
    private long mSessionlength;
    @SerializedName("authtype")
    private String mAuthType;
    @SerializedName("localtime")
    private String mLocaltime;
    @SerializedName("username")
    private String mUsername;

    public SessionStopRequestParams(String sessionId, String ssid, String bssid, long bytesRx, long bytesTx, long sessionlength,
                                    String authType, String localTime, String username) {
        mSessionId = sessionId;
        mSsid = ssid;
        mBssid = bssid;
        mBytesRx = bytesRx;
        mBytesTx = bytesTx;
        mSessionlength = sessionlength;
        mAuthType = authType;
        mLocaltime = localTime;
        mUsername = username;
    }

    /**
     * This method should only be used for logging purpose.
     */
    public String getLogString() {
        String username = mUsername.isEmpty() ? "Empty" : "Not empty";
        // Numeric fields are appended without quotes while string fields are wrapped in single
        // quotes, for example mBytesRx=1024 next to mSsid='x'.
        return "SessionStopRequestParams{" +
                "mSessionId='" + mSessionId + '\'' +
                ", mSsid='" + mSsid + '\'' +
                ", mBssid='" + mBssid + '\'' +
                ", mBytesRx=" + mBytesRx +
                ", mBytesTx=" + mBytesTx +
                ", mSessionlength=" + mSessionlength +
                ", mAuthType='" + mAuthType + '\'' +
                ", mLocaltime='" + mLocaltime + '\'' +
                ", mUsername='" + username + '\'' +
                '}';
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }
}

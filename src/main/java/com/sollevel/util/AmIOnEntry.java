/*
 * Holds one URL, the expected response text and the user agent string, set once by the constructor
 * and read back through getters.
 */
package com.sollevel.util;

public class AmIOnEntry
{

    private String mResponse;
    private String mUrl;
    private String mUserAgent;

    public AmIOnEntry(String url, String response, String userAgent)
    {
        mUrl = url;
        mResponse = response;
        mUserAgent = userAgent;
    }

    public String getResponse()
    {
        return mResponse;
    }

    public String getUrl()
    {
        return mUrl;
    }

    public String getUserAgent()
    {
        return mUserAgent;
    }
}

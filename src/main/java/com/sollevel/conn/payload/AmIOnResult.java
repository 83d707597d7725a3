package com.sollevel.conn.payload;

import com.sollevel.net.http.HttpResponse;

/**
 * The outcome of an AmIOn probe: the URL probed, the reply the configuration expects from it and
 * the HTTP response that came back.
 */
public class AmIOnResult {
    private final String mUrl;
    private final String mConfigResponse;
    private final HttpResponse mHttpResponse;

    public AmIOnResult(String url, String configResponse, HttpResponse httpResponse) {
        mUrl = url;
        mConfigResponse = configResponse;
        mHttpResponse = httpResponse;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getConfigResponse() {
        return mConfigResponse;
    }

    public HttpResponse getHttpResponse() {
        return mHttpResponse;
    }
}

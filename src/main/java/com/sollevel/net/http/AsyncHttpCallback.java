package com.sollevel.net.http;

/**
 * Receives the response of an asynchronous request made through IpassHttpClient.
 */
public interface AsyncHttpCallback
{
    void onResponse(HttpResponse response);
}

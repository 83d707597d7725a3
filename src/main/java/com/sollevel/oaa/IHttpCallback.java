package com.sollevel.oaa;

/**
 * Receives the outcome of an OAA request: the status the server gave (null when there is none to
 * report), its message, and the request's own data as it was sent.
 */
public interface IHttpCallback
{
    void onResponse(String status, String message, String sessionId, String postData, int requestId, int retryCount,
                    int retryLimit);
}

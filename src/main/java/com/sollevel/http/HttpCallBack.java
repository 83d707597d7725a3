package com.sollevel.http;

/**
 * Receives the finished request of an OMHttpClient, with its response filled in.
 */
public interface HttpCallBack
{
    void httpInterfaceCallback(UserRequest request);
}

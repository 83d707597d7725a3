package com.sollevel.net.http;

import com.sollevel.http.OMHttpClient;

/**
 * Each call returns a fresh client or builder. Nothing is cached or shared between calls.
 */
public final class HttpFactory {
    /**
     * Returns a new builder for {@link IpassHttpClient}.
     */
    public static IpassHttpClient.IpassHttpClientBuilder getIpassHttpClientBuilder() {
        return new IpassHttpClient.IpassHttpClientBuilder();
    }

    /**
     * Creates an {@link OMHttpClient} with the given user agent and a {@code null} first argument.
     */
    public OMHttpClient getApacheInstance(String userAgent) {
        // The first constructor argument is always null for instances made here.
        return new OMHttpClient(null, userAgent);
    }

    /**
     * Creates an {@link OMHttpClient} with the given user agent and aliases and a {@code null}
     * first argument.
     */
    public OMHttpClient getApacheInstance(
            String userAgent, String[] aliases) {
        return new OMHttpClient(null, userAgent, aliases);
    }

    /**
     * Returns a new {@link AsyncHttpClient}.
     */
    public AsyncHttpClient getURLConnectionInstance() {
        return new AsyncHttpClient();
    }
}

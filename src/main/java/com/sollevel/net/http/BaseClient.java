/*
 * Lists the GET and POST calls an SDK HTTP client offers: async variants deliver the HttpResponse
 * to an AsyncHttpCallback, while sync variants return it directly. Overloads add an optional
 * request id, user agent and extra headers.
 */
package com.sollevel.net.http;

/**
 * The requests an HTTP client of the SDK offers, synchronous and asynchronous.
 */
public interface BaseClient
{
    void getAsync(String urlString, String userAgent, AsyncHttpCallback httpCallback);

    void getAsync(int requestId, String urlString, String userAgent, AsyncHttpCallback httpCallback);

    void getAsync(String urlString, String userAgent, HttpHeaders headers, AsyncHttpCallback httpCallback);

    void getAsync(int requestId, String urlString, String userAgent, HttpHeaders headers,
                  AsyncHttpCallback httpCallback);

    /**
     * Shortest form: only a URL, with no id, user agent or headers given.
     */
    HttpResponse getSync(String urlString);

    HttpResponse getSync(int requestId, String urlString);

    HttpResponse getSync(int requestId, String urlString, String userAgent, HttpHeaders headers);

    void postAsync(int requestId, String url, String data, String httpContentType, String userAgent,
                   HttpHeaders headers, AsyncHttpCallback httpCallback);

    HttpResponse postSync(int requestId, String urlString, String data, String httpContentType,
                          String userAgent, HttpHeaders headers);
}

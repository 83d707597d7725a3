/*
 * Sends HTTP GET and POST requests through OkHttp, either blocking (the getSync/postSync methods
 * return an HttpResponse) or queued (the getAsync/postAsync methods deliver an HttpResponse to an
 * AsyncHttpCallback). Each request goes the same way: createIpassHttpRequest sets URL, tag and
 * headers, the caller adds the method, and either executeRequest or enqueueRequest builds a fresh
 * OkHttpClient from the shared mBuilder and sends it. Every outcome, including an invalid URL, is
 * turned into an HttpResponse by one of the createHttpResponse overloads. Instances come only from
 * IpassHttpClientBuilder, whose two create methods pick OkHttpUtil's default TLS builder or its
 * builder that uses the given protocols.
 */
package com.sollevel.net.http;

import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Http operations for iPass.
 *
 */
public class IpassHttpClient implements BaseClient
{
    private static final String TAG = "SMC.iPassHttpClient";

    /**
     * Marks "no request id": ids equal to this are not set as the request tag, and getId returns
     * it when a call carries no Integer tag.
     */
    private static final int DEFAULT_REQUEST_ID = -1;

    /**
     * Used in seconds for both the connect and the read timeout unless the builder overrides them,
     * so a fresh builder waits up to 20 s to connect and 20 s per read.
     */
    private static final int DEFAULT_TIMEOUT = 20;

    /**
     * Result of createIpassHttpRequest: either a builder ready for a method (mRequestCreated true,
     * mHttpResponse null) or an error response to hand back unchanged (mRequestCreated false).
     */
    private static class IpassHttpRequest
    {
        boolean mRequestCreated;
        Request.Builder mRequestBuilder;
        HttpResponse mHttpResponse;

        private IpassHttpRequest(final Request.Builder builder, final HttpResponse httpResponse,
                                 final boolean requestCreated)
        {
            this.mRequestBuilder = builder;
            this.mHttpResponse = httpResponse;
            this.mRequestCreated = requestCreated;
        }
    }

    /**
     * Replaced by a new client built from mBuilder at the start of every executeRequest and
     * enqueueRequest, so evictAll always acts on the client that is about to send.
     */
    private OkHttpClient mOkHttpClient;

    /**
     * Configured once in the constructor with the TLS setup, timeouts and redirect policy; every
     * request builds its client from it.
     */
    private final OkHttpClient.Builder mBuilder;

    private final SocketFactory mSocketFactory;
    private final boolean mFollowRedirects;
    private final String[] mProtocols;
    private final boolean mUseSecureClient;
    private final boolean mLogRequest;
    private final boolean mLogResponse;
    private final int mConnectionTimeout;
    private final int mReadTimeout;
    /**
     * When true, evictAll runs before every request, so pooled connections are dropped and each
     * request opens its own connection.
     */
    private final boolean mIsCloseConnectionPool;

    /**
     * Callback of the latest async call; HttpCallBack copies it when created, so each queued call
     * keeps the callback given to it.
     */
    private AsyncHttpCallback mCallback;

    private IpassHttpClient(SocketFactory socketFactory,
                            boolean followRedirects,
                            String[] protocols,
                            boolean isUseSecureClient,
                            int connectionTimeout,
                            int readTimeout,
                            boolean logRequest,
                            boolean logResponse,
                            boolean isCloseConnectionPool)
    {
        this.mSocketFactory = socketFactory;
        this.mFollowRedirects = followRedirects;
        this.mProtocols = protocols;
        this.mUseSecureClient = isUseSecureClient;
        this.mConnectionTimeout = connectionTimeout;
        this.mReadTimeout = readTimeout;
        this.mLogRequest = logRequest;
        this.mLogResponse = logResponse;
        this.mIsCloseConnectionPool = isCloseConnectionPool;
         // The secure path uses OkHttpUtil's default protocol set and ignores mProtocols; the
         // other path passes mProtocols on to the TLS socket factory.
         if (isUseSecureClient)
        {
            mBuilder = OkHttpUtil.getInstance().getOkHttpClient(socketFactory);
        }
        else
        {
            mBuilder = OkHttpUtil.getInstance().getUnsafeOkHttpClientBuilder(null, socketFactory, protocols);
        }
        // Both timeouts are taken as seconds, so a value of 20 means 20 seconds.
        mBuilder.connectTimeout(connectionTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .followRedirects(followRedirects);
    }

    /**
     * Sends no extra headers and falls through the overload chain to the four-argument form with
     * DEFAULT_REQUEST_ID.
     */
    @Override
    public void getAsync(String urlString, String userAgent, final AsyncHttpCallback httpCallback)
    {
        getAsync(urlString, userAgent, null, httpCallback);
    }


    /**
     * Same as the full overload with no extra headers; the given id becomes the call's tag and
     * comes back in the HttpResponse.
     */
    @Override
    public void getAsync(int requestId, String urlString, String userAgent,
                         AsyncHttpCallback httpCallback)
    {
        getAsync(requestId, urlString, userAgent, null, httpCallback);
    }

    @Override
    public void getAsync(String urlString, String userAgent, HttpHeaders headers,
                         AsyncHttpCallback httpCallback)
    {
        getAsync(DEFAULT_REQUEST_ID, urlString, userAgent, headers, httpCallback);
    }


    /**
     * Main async GET; the result arrives on OkHttp's callback thread, except for a URL or header
     * error, which is reported on the caller's thread before this method returns.
     */
    @Override
    public void getAsync(int requestId, String urlString, String userAgent,
                         HttpHeaders headers,
                         AsyncHttpCallback httpCallback)
    {
        // A null callback sends nothing and reports nothing except the log line.
        if(httpCallback == null)
        {
            Log.e(TAG, "Callback cannot be null for async requests");
            return;
        }

        // Must be set before enqueueRequest, because HttpCallBack reads mCallback in its
        // constructor.
        this.mCallback = httpCallback;
        final Request.Builder builder = new Request.Builder();

        final IpassHttpRequest ipassHttpRequest = createIpassHttpRequest(requestId, urlString, userAgent, headers, builder);
        if(ipassHttpRequest.mRequestCreated)
        {
            builder.get();
            try
            {
                // Exceptions thrown while building or queueing are only logged, so in that case
                // the callback is never invoked.
                enqueueRequest(builder.build());
            }
            catch (final Exception e)
            {
                Log.e(TAG, e.getMessage());
            }
        }
        else
        {
            // Hands back the error response made in createIpassHttpRequest; it has a throwable but
            // no response code and no request id.
            httpCallback.onResponse(ipassHttpRequest.mHttpResponse);
        }
    }

    /**
     * Builds a response for a request that never reached the network: only the URL and a Throwable
     * holding the exception's message are set, not the original exception or its type.
     */
    private HttpResponse createHttpResponse(String urlString, Exception ex)
    {
        final HttpResponse httpResponse = new HttpResponse(urlString);
        final Throwable throwable = new Throwable(ex.getMessage());
        httpResponse.setThrowable(throwable);
        return httpResponse;
    }

    /**
     * Turns a call outcome into an HttpResponse: the request id from the call's tag, the code,
     * headers and body when a response exists, and the exception message when there was a failure;
     * it logs the result on every path.
     */
    private HttpResponse createHttpResponse(String urlString, Call call, Response response, Exception exception)
    {
        final HttpResponse httpResponse = new HttpResponse(urlString);
        httpResponse.setRequestId(getId(call));

        if (response != null)
        {
            httpResponse.setResponseCode(response.code());
            final Headers headers = response.headers();
            if (headers != null)
            {
                // toMultimap keeps headers that repeat, such as Set-Cookie, as several values
                // under one name.
                httpResponse.setHeaderFields(headers.toMultimap());
            }

            // Reads the whole body into a string here, so the OkHttp body is consumed and cannot
            // be read again by callers.
            final String resBody = getResponse(response);
            httpResponse.setResponseBody(resBody);
        }

        if (exception != null)
        {
            httpResponse.setThrowable(new Throwable(exception.getMessage()));
        }
        logResponse(httpResponse);
        return httpResponse;
    }
    /**
     * Fills in URL, optional tag and headers on the given builder; an IllegalArgumentException,
     * which OkHttp throws for a malformed or non-HTTP(S) URL or an invalid header name or value,
     * becomes an error response instead of escaping.
     */
    private IpassHttpRequest createIpassHttpRequest(int requestId,
                                                    String urlString,
                                                    String userAgent,
                                                    HttpHeaders headers,
                                                    Request.Builder builder)
    {
        HttpResponse httpResponse = null;
        boolean requestCreated = true;
        try
        {
            // Comes first, so a bad URL skips header building entirely.
            builder.url(urlString);

            if (requestId != DEFAULT_REQUEST_ID)
            {
                // The tag is the boxed Integer that getId reads back from the call once the
                // request completes.
                builder.tag(requestId);
            }

            final Headers.Builder headersBuilder = new Headers.Builder();
            // A null or empty user agent adds no User-Agent header, leaving OkHttp to add its
            // default.
            if (!StringUtil.isNullOrEmpty(userAgent))
            {
                headersBuilder.add("User-Agent", userAgent);
            }

            if (headers != null)
            {
                // Each value of a multi-valued header is added separately, so a key with two
                // values yields two header lines.
                for (Map.Entry<String, List<String>> headerEntry : headers.getHeaders().entrySet())
                {
                    for (String headerValue : headerEntry.getValue())
                    {
                        headersBuilder.add(headerEntry.getKey(), headerValue);
                    }
                }
            }
            // Replaces all headers on the builder with the assembled set.
            builder.headers(headersBuilder.build());
        }
        catch (IllegalArgumentException ex)
        {
            // The error response carries no request id, so the caller gets back the default id
            // even when it passed its own.
            httpResponse = createHttpResponse(urlString, ex);
            Log.e(TAG, ex.getMessage());
            requestCreated = false;
        }

        return new IpassHttpRequest(builder, httpResponse, requestCreated);
    }

    @Override
    public HttpResponse getSync(String urlString)
    {
        return getSync(DEFAULT_REQUEST_ID, urlString);
    }

    @Override
    public HttpResponse getSync(int requestId, String urlString)
    {
        return getSync(requestId, urlString, null, null);
    }

    /**
     * Blocking GET that never returns null: the result is the server response, a response holding
     * an IOException message, or the error response from createIpassHttpRequest.
     */
    @Override
    public HttpResponse getSync(int requestId, String urlString, String userAgent,
                                HttpHeaders headers)
    {
        final Request.Builder builder = new Request.Builder();
        final IpassHttpRequest ipassHttpRequest = createIpassHttpRequest(requestId, urlString, userAgent, headers, builder);
        if(ipassHttpRequest.mRequestCreated)
        {
            builder.get();
            try
            {
                return executeRequest(builder.build());
            }
            catch (final Exception e)
            {
                Log.e(TAG, e.getMessage());
                // Covers exceptions that executeRequest does not turn into a response itself;
                // IOExceptions are already handled inside it.
                return createHttpResponse(urlString, e);
            }
        }
        return ipassHttpRequest.mHttpResponse;
    }

    /**
     * The client is built before the pool is evicted and the call made, so eviction hits the pool
     * the call will use.
     */
    private void enqueueRequest(final Request request)
    {
        logRequest(request);
        mOkHttpClient = mBuilder.build();
        if (mIsCloseConnectionPool)
        {
            evictAll();
        }
        Call call = mOkHttpClient.newCall(request);
        // HttpCallBack snapshots mCallback here, so a later async call on this instance does not
        // change where this response goes.
        call.enqueue(new HttpCallBack(this));
    }

    /**
     * Drops idle pooled connections and logs the count before and after; any exception is logged
     * and the request still goes ahead.
     */
    private void evictAll()
    {
        try
        {
            final ConnectionPool pool = mOkHttpClient.connectionPool();
            if (pool != null)
            {
                Log.i(TAG,"connection count:", pool.connectionCount());
                pool.evictAll();
                Log.i(TAG, "after evict, connection count:", pool.connectionCount());
            }
        }
        catch(final Exception e)
        {
            Log.e(TAG, "Exception:", e.getMessage());
        }
    }

    /**
     * Runs the call on the current thread; an IOException is kept in the response instead of
     * thrown, and then response is null, so only the URL, the id and the throwable are set.
     */
    private HttpResponse executeRequest(Request request)
    {
        Response response = null;
        Call call = null;
        Exception exception = null;

        mOkHttpClient = mBuilder.build();
        if (mIsCloseConnectionPool)
        {
            evictAll();
        }
        try
        {
            logRequest(request);
            call = mOkHttpClient.newCall(request);
            // If newCall fails, call stays null while getId in createHttpResponse dereferences it,
            // so only IOException is handled here.
            response = call.execute();
        }
        catch (IOException ex)
        {
            exception = ex;
            Log.e(TAG, ex.getMessage());
        }
        return createHttpResponse(request.url().toString(), call, response, exception);
    }

    /**
     * Returns the Integer tag set in createIpassHttpRequest; for requests sent with
     * DEFAULT_REQUEST_ID no Integer is found and -1 comes back.
     */
    private int getId(Call call)
    {
        final Object tag = call.request().tag();
        if (tag != null && tag instanceof Integer)
        {
            return (Integer) tag;
        }
        return DEFAULT_REQUEST_ID;
    }

    /**
     * Returns the full body as a string, or null when there is no body or reading it fails; the
     * failure is only logged.
     */
    private String getResponse(Response response)
    {
        String responseBody = null;
        final ResponseBody body = response.body();
        if (body != null)
        {
            try
            {
                responseBody = body.string();
            }
            catch (IOException ex)
            {
                Log.e(TAG, ex.getMessage());
            }
        }
        return responseBody;
    }

    private void logRequest(final Request request)
    {
        if (mLogRequest)
        {
            Log.i(TAG, String.format("Request : %s", request.toString()));
        }
    }

    /**
     * The success or failure line is always logged; the full response text only when response
     * logging is on.
     */
    private void logResponse(final HttpResponse response)
    {
        Log.i(TAG, String.format("%s received response for %s", response.isSuccess()
                    ? "Successful": "Failure", response.getURL()));
        if (mLogResponse)
        {
            Log.i(TAG, String.format("Response : %s", response.toString()));
        }
    }

    /**
     * Async POST; works like the async GET except that a body of the given content type is
     * attached after the URL and headers are set.
     */
    @Override
    public void postAsync(int requestId, String url, String data, String httpContentType,
                          String userAgent, HttpHeaders headers,
                          AsyncHttpCallback httpCallback)
    {
        if(httpCallback == null)
        {
            Log.e(TAG, "Callback cannot be null for async requests");
            return;
        }

        this.mCallback = httpCallback;
        final Request.Builder builder = new Request.Builder();

        final IpassHttpRequest ipassHttpRequest = createIpassHttpRequest(requestId, url, userAgent, headers, builder);
        if(ipassHttpRequest.mRequestCreated)
        {
            // The body is attached only once the URL and headers are known to be valid, since the
            // error path returns before this.
            builder.post(RequestBody.create(MediaType.parse(httpContentType), data));
            try
            {
                enqueueRequest(builder.build());
            }
            catch (final Exception e)
            {
                Log.e(TAG, e.getMessage());
            }
        }
        else
        {
            httpCallback.onResponse(ipassHttpRequest.mHttpResponse);
        }
    }

    /**
     * Blocking POST with the same result rules as the blocking GET.
     */
    @Override
    public HttpResponse postSync(int requestId, String urlString, String data, String httpContentType,
                                 String userAgent, HttpHeaders headers)
    {
        final Request.Builder builder = new Request.Builder();

        final IpassHttpRequest ipassHttpRequest = createIpassHttpRequest(requestId, urlString, userAgent, headers, builder);
        if(ipassHttpRequest.mRequestCreated)
        {
            builder.post(RequestBody.create(MediaType.parse(httpContentType), data));
            try
            {
                return executeRequest(builder.build());
            }
            catch (final Exception e)
            {
                Log.e(TAG, e.getMessage());
                return createHttpResponse(urlString, e);
            }
        }
        return ipassHttpRequest.mHttpResponse;
    }

    public SocketFactory getSocketFactory()
    {
        return mSocketFactory;
    }

    public boolean isFollowingRedirects()
    {
        return mFollowRedirects;
    }

    public String[] getProtocols()
    {
        return mProtocols;
    }

    public boolean isUsingSecureClient()
    {
        return mUseSecureClient;
    }

    public int getConnectionTimeout()
    {
        return this.mConnectionTimeout;
    }

    public int getReadTimeout()
    {
        return this.mReadTimeout;
    }

    /**
     * Returns the callback of the latest async call on this instance, which may differ from the
     * one a queued call will invoke.
     */
    public AsyncHttpCallback getCallback()
    {
        return mCallback;
    }
	
	/* IpassHttpClient objects are created through this builder, either with the default
	 * TLS configuration or with the configured TLS protocols.
	 */
    public static class IpassHttpClientBuilder
    {
        private String[] mProtocols;
        /**
         * Defaults: no redirects, request and response logging on, OkHttp's own socket factory,
         * 20-second timeouts and pooled connections kept.
         */
        private boolean mFollowRedirects = false;
        private boolean mLogRequest = true;
        private boolean mLogResponse = true;
        private SocketFactory mSocketFactory = null;
        private int mConnectionTimeout = DEFAULT_TIMEOUT;
        private int mReadTimeout = DEFAULT_TIMEOUT;
        private boolean mShouldClosePool = false;

        public IpassHttpClientBuilder setCloseConnectionPool(final boolean shouldClosePool)
        {
            this.mShouldClosePool = shouldClosePool;
            return this;
        }

        public IpassHttpClientBuilder setSocketFactory(final SocketFactory socketFactory)
        {
            this.mSocketFactory = socketFactory;
            return this;
        }

        public IpassHttpClientBuilder setReadTimeout(final int timeout)
        {
            this.mReadTimeout = timeout;
            return this;
        }

        public IpassHttpClientBuilder setConnectionTimeout(final int timeout)
        {
            this.mConnectionTimeout = timeout;
            return this;
        }

        public IpassHttpClientBuilder setLogRequest(boolean logRequest)
        {
            this.mLogRequest = logRequest;
            return this;
        }

        public IpassHttpClientBuilder setLogResponse(boolean logResponse)
        {
            this.mLogResponse = logResponse;
            return this;
        }

        public IpassHttpClientBuilder setFollowRedirects(boolean followRedirects)
        {
            this.mFollowRedirects = followRedirects;
            return this;
        }

        public IpassHttpClientBuilder setProtocols(String[] protocols)
        {
            this.mProtocols = protocols;
            return this;
        }

        /**
         * Passes true for the secure path, so OkHttpUtil's default protocol set is used and the
         * value of setProtocols has no effect.
         */
        public IpassHttpClient createIpassHttpClient()
        {
            return new IpassHttpClient(mSocketFactory, mFollowRedirects,
                    mProtocols, true,
                    mConnectionTimeout, mReadTimeout,
                    mLogRequest, mLogResponse, mShouldClosePool);
        }

        /**
         * Passes false, so the client is built with the protocols from setProtocols, or with
         * OkHttpUtil's defaults when none were given.
         */
        public IpassHttpClient createUnsafeIpassHttpClient()
        {
            return new IpassHttpClient(mSocketFactory, mFollowRedirects,
                    mProtocols, false,
                    mConnectionTimeout, mReadTimeout,
                    mLogRequest, mLogResponse, mShouldClosePool);
        }
    }

    
    /**
     * Bridges OkHttp's Callback to AsyncHttpCallback; both outcomes go through createHttpResponse,
     * so the caller always gets an HttpResponse.
     */
    private static class HttpCallBack implements Callback
    {
        private IpassHttpClient mIpassHttpClient;
        private final AsyncHttpCallback mCallback;

        public HttpCallBack(final IpassHttpClient httpClient)
        {
            mIpassHttpClient = httpClient;
            // Copies the client's current callback at construction, tying this instance to the
            // async call that created it.
            mCallback = httpClient != null ? httpClient.mCallback : null;
        }

        @Override
        public void onFailure(Call call, IOException exception)
        {
            // A failure reaches the caller as a response with the exception message and no
            // response code.
            if (mIpassHttpClient != null && mCallback != null)
            {
                final HttpResponse httpResponse = mIpassHttpClient.createHttpResponse(call.request().url().toString(),
                        call, null,
                        exception);
                mCallback.onResponse(httpResponse);
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException
        {
            // Every HTTP status, including 4xx and 5xx, arrives here; success or failure is
            // decided later by HttpResponse.
            if (mIpassHttpClient != null && mCallback != null)
            {
                final HttpResponse httpResponse = mIpassHttpClient.createHttpResponse(call.request().url().toString(),
                        call, response,
                        null);
                mCallback.onResponse(httpResponse);
            }
        }
    }
}

package com.sollevel.net.http;

import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicHeader;

/**
 * A container for HTTP results.  In addition to getting the response body, clients can also:
 * 1. get the header fields of the response
 * 2. get the response code, depending on whether the request is successful or not 
 *
 */
public class HttpResponse implements Serializable {
    private static final long serialVersionUID = 5847719786957029870L;
    
    private final String mUrl;
    
    private int mRequestId;
    /**
     * -1 means no code has been set. getResponseCode returns it unchanged.
     */
    private int mResponseCode = -1; // unknown yet
    private String mRequestMethod;
    private String mResponseMessage;
    private String mResponseBody;
    private String mContentEncoding;
    private String mContentType;
    private int mContentLength;
    private long mDate;
    private long mExpiration;
    private long mLastModified;
    private long mIfModifiedSince;
    private String mTargetUri;
    private Throwable mThrowable;
    
    /**
     * The Apache headers and mHeaderFields are set independently. Nothing here keeps the two in
     * sync.
     */
    private BasicHeader[] mApacheHeaders;
    private Map<String, List<String>> mHeaderFields;
    private Map<String, List<String>> mRequestProperties;
    /**
     * Must be null, or a serializable stream, whenever this object is serialized.
     */
    private InputStream mInputStream;
    
    /**
     * Constructor for HTTP responses. 
     * 
     * @param requestId An ID for tracking a unique request, using the number associated with the request
     * @param requestMethod HTTP request method for this request, which could be GET, HEAD, POST, etc. 
     * @param url HTTP request endpoint
     */
    protected HttpResponse(int requestId, AsyncHttpClient.Method requestMethod, String url) {
        // requestMethod must not be null, since toString is called on it.
        mRequestId = requestId;
        mRequestMethod = requestMethod.toString();
        mUrl = url;
    }

    public HttpResponse(String url) {
        // This constructor leaves mRequestId at 0 and mRequestMethod null. Last-modified starts at
        // construction time rather than 0.
        mUrl = url;
        mLastModified = System.currentTimeMillis();
    }

    /**
     * Fetch the headers associated with the response or {@code null}.
     * 
     * @return the Apache headers associated or null
     */
    public BasicHeader[] getApacheHeaders() {
        return mApacheHeaders;
    }
    
    /**
     * @see HttpURLConnection#getContentEncoding()
     */
    public String getContentEncoding() {
        return mContentEncoding;
    }
    
    /**
     * @see HttpURLConnection#getContentLength()
     */
    public int getContentLength() {
        return mContentLength;
    }

    /**
     * @see HttpURLConnection#getContentType()
     */
    public String getContentType() {
        return mContentType;
    }

    /**
     * Returns the date of the request in milliseconds since midnight,
     * January 1, 1970, UTC.
     *
     * @see HttpURLConnection#getDate()
     */
    public long getDate() {
        return mDate;
    }
    
    /**
     * @see HttpURLConnection#getExpiration()
     */
    public long getExpiration() {
        return mExpiration;
    }
    
    /**
     * @see HttpURLConnection#getHeaderFields()
     */
    public Map<String, List<String>> getHeaderFields() {
        return mHeaderFields;
    }

    /**
     * @see HttpURLConnection#getIfModifiedSince()
     */
    public long getIfModifiedSince() {
        return mIfModifiedSince;
    }
    
    /**
     * Fetch the raw data associated with this response in the form an {@link InputStream},
     * or {@code null} if none was set.
     * 
     */
    public InputStream getInputStream() {
        return mInputStream;
    }
    
    /**
     * Returns the last-modified time in milliseconds since midnight,
     * January 1, 1970, UTC.  
     *
     * @see HttpURLConnection#getLastModified()
     */
    public long getLastModified() {
        return mLastModified;
    }
    
    /**
     * Returns the request identification number represented by this {@link HttpResponse}. 
     * 
     */
    public int getRequestId() {
        return mRequestId;
    }

    /**
     * Returns the HTTP request method set for this {@link HttpResponse}.
     * 
     */
    public String getRequestMethod() {
        return mRequestMethod;
    }

    /**
     * @see HttpURLConnection#getRequestProperties()
     */
    public Map<String, List<String>> getRequestProperties() {
        return mRequestProperties;
    }
    
    /** 
     * Returns the HTTP response body. 
     * 
     */
    public String getResponseBody() {
        return mResponseBody;
    }

    /**
     * Returns the HTTP response code return from the server. If a redirect code is returned,
     * 302 is returned instead.
     */
    public int getResponseCode() {
        // All redirect codes collapse to one value, e.g. setResponseCode(308) then
        // getResponseCode() gives 302. No getter exposes the raw code.
        switch (mResponseCode) {
            // Redirect codes are all reported as HTTP_MOVED_TEMP (302).
            case 301:
            case 302:
            case 303:
            case 307:
            case 308:
                return 302;

            default:
                return mResponseCode;
        }
    }
    
    public String getResponseMessage() {
        return mResponseMessage;
    }

    public String getTargetUri() {
    	return mTargetUri;
    }

    /**
     * Returns the {@link Throwable} that was set as an error occurs while getting the HTTP response data. 
     * If no error has been set, this method will return {@code null}. 
     * 
     */
    public Throwable getThrowable() {
        return mThrowable;
    }
    
    /**
     * Returns the URL passed in when constructing this response.
     * 
     * @return the URL associated with this object
     */
    public String getURL() {
        return mUrl;
    }
    
    /**
     * Returns {@code true} if no {@link Throwable} has been set and {@code false} otherwise. 
     * 
     */
    public boolean isSuccess() {
        // Success depends only on the throwable, not on the status code. A 404 with no throwable
        // counts as success.
        return mThrowable == null;
    }
    
    /**
     * The setters are package-private, so only this package fills in response data. The
     * header-field, body, code and throwable setters are public.
     */
    void setApacheHeaders(BasicHeader[] headers) {
        mApacheHeaders = headers;
    }
    
    void setContentEncoding(String contentEncoding) {
        mContentEncoding = contentEncoding;
    }
    
    void setContentLength(int contentLength) {
        mContentLength = contentLength;
    }
    
    void setContentType(String contentType) {
        mContentType = contentType;
    }
    
    void setDate(long date) {
        mDate = date;
    }
    
    void setExpiration(long expiration) {
        mExpiration = expiration;
    }

    public void setHeaderFields(Map<String, List<String>> headerFields) {
        // The map is stored as given, without a copy, so later changes by the caller show through
        // getHeaderFields.
        mHeaderFields = headerFields;
    }

    void setIfModifiedSince(long ifModifiedSince) {
        mIfModifiedSince = ifModifiedSince;
    }

    void setLastModified(long lastModified) {
        mLastModified = lastModified;
    }

    void setRawInputStream(InputStream inputStream) {
        mInputStream = inputStream;
    }

    void setRequestId(int requestId) {
        mRequestId = requestId;
    }

    void setRequestMethod(String requestMethod) {
        mRequestMethod = requestMethod;
    }

    void setRequestProperties(Map<String, List<String>> requestProperties) {
        mRequestProperties = requestProperties;
    }

    public void setResponseBody(String responseBody) {
        mResponseBody = responseBody;
    }

    public void setResponseCode(int responseCode) {
        mResponseCode = responseCode;
    }

    void setResponseMessage(String responseMessage) {
        mResponseMessage = responseMessage;
    }

    void setTargetUri(String targetUri) {
    	mTargetUri = targetUri;
    }

    public void setThrowable(Throwable throwable) {
        mThrowable = throwable;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Only -1 hides the id line. The url-only constructor leaves the id at 0, so 0 is printed.
        if (getRequestId() != -1) {
            result.append(String.format("RequestID : %s\n", getRequestId()));
        }
        if (isSuccess()) {
            // Prints the mapped code, so a 301 appears as 302.
            result.append(String.format("Response code : %s\n", getResponseCode()));
            result.append(String.format("Response body : %s\n", getResponseBody()));
        } else {
            // getThrowable() is non-null here by the definition of isSuccess. A throwable without
            // a message prints "null".
            result.append(String.format("Exception : %s\n", getThrowable().getMessage()));
        }
        return result.toString();
    }
}

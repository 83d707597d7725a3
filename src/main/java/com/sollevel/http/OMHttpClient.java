package com.sollevel.http;

import com.sollevel.net.http.AsyncHttpClient;
import com.sollevel.net.http.AsyncHttpHandler;
import com.sollevel.net.http.BaseHttpClient;
import com.sollevel.net.http.HttpClientUtil;
import com.sollevel.net.http.HttpFactory;
import com.sollevel.net.http.HttpHeaders;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.util.Constants;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.iPassThread;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * HTTP client that runs GET, POST and PUT requests on a worker thread or
 * synchronously and reports the result through callbacks.
 */
public class OMHttpClient extends BaseHttpClient implements Runnable {
	DefaultHttpClient mClient = null;

	private HttpsAllowAllUtil mUtil;

	private static String TAG = "OM.OMHttpClient";

	private static String mThreadName = "OM.OMHttpClient";

	private String mContentType = FORM_URLENCODED;

	private UserRequest mCurrentRequest = null;

	private String mResponseData;

	private int mStatusCode;

	private int mRequestState = REQUEST_COMPLETE;

	public static final int REQUEST_IN_PROGRESS = 0;

	public static final int REQUEST_COMPLETE = 1;

	public static final int HTTPINTERFACE_ABORTED = -2;

	public static final int HTTPINTERFACE_CONNERROR = -1;

	public static final int HTTPINTERFACE_TIMEDOUT = -3;

	public static final int HTTPINTERFACE_SSL_ERROR = -4;

	private static String FORM_URLENCODED = "application/x-www-form-urlencoded";

	private static String CONTENT_TYPE = "Content-Type";

	private static String CONTENT_ENCODING = "Content-Encoding";

	private static String ACCEPT_ENCODING = "Accept-Encoding";

	HttpUriRequest mHttpRequest;

	private boolean mIsAbortActive = false;

	private HttpCallBack mHttpCallback;

	private String mExceptionMessage;

	private String mTargetUri;

	private boolean mTimedOut = false;

	private boolean mConnReset = false;
	
	private boolean mSSLError = false; 

	private Map<String, String> mHeaders = new HashMap<String, String>();

	private String mEncodingType = null;

	private boolean mLogCookies = false;

	private boolean mLogUrl = true;

	private boolean mLogPostData = false;

	private boolean mLogResponseData = true;

	private boolean mFollowHtmlRedirect = false;

	private boolean mPrintStackTrace = true;
	
	private String mUserAgent;
	
	private String mProtocols[] = null;

	public void printStackTrace(boolean printStackTrace) {
		mPrintStackTrace = printStackTrace;
	}

	static private String[] requestMethods = new String[] { "GET", "POST",
			"HEAD", "PUT" };

	/**
	 * @param httpCallback
	 *            HttpCallback object for HttpInterface to do the callback
	 * @param userAgent
	 *            String for the user agent
	 */
	public OMHttpClient(HttpCallBack httpCallback, String userAgent) {
		mHttpCallback = httpCallback;
		mUserAgent = userAgent;
		mProtocols = null;
		initialize();
	}

	/**
	 * @param httpCallback
	 *            HttpCallback object for HttpInterface to do the callback
	 * @param userAgent
	 *            String for the user agent
	 * @param reuseConnection
	 *            not used
	 */
	public OMHttpClient(HttpCallBack httpCallback, String userAgent,
			boolean reuseConnection) {
		mHttpCallback = httpCallback;
		mUserAgent = userAgent;
		mProtocols = null;
		initialize();
	}
	
	/**
	 * @param httpCallback
	 *            HttpCallback object for HttpInterface to do the callback
	 * @param userAgent
	 *            String for the user agent
	 * @param protocols
	 *  		  Array of the TLS versions enabled 		           
	 */
	public OMHttpClient(HttpCallBack httpCallback, String userAgent,
			String[] protocols) {
		mHttpCallback = httpCallback;
		mUserAgent = userAgent;
		mProtocols = protocols;
		initialize();
	}

	/**
	 * Mark the request currently in progress as aborted. Does nothing if no
	 * request has been created.
	 * 
	 * @return boolean true if an abort is active
	 */
	public boolean abort() {
		Log.i(TAG, "HttpInterface::abort starting");

		try {
			if (!mIsAbortActive)
				// Only abort once, in case of an abort request and an immediate
				// response.
				if (mHttpRequest != null) {
					mIsAbortActive = true;
				}
		} catch (UnsupportedOperationException e) {
			Log.e(TAG, e.getMessage());
		}
		return mIsAbortActive;
	}

	/**
	 * clear the cookie store of the current client
	 */
	public void clearCookies() {
		mClient.getCookieStore().clear();
	}

	/**
	 * Close the current request by sending an abort.
	 * 
	 * @return boolean true if successfully closed the request
	 */
	private boolean closeConnection() {
		if (mRequestState == REQUEST_IN_PROGRESS) {
			mRequestState = REQUEST_COMPLETE;
			Log.i(TAG, "Closing request in progress");
			abort(); // will abort the current request
			return true;
		}
		return false;
	}

	/**
	 * check whether the response contains a gzip Content Encoding
	 * 
	 * @return true if the response contains gzip Content Encoding
	 */
	private boolean isContentEncodingGzip() {
		String contentEncoding = getResponseHeader(CONTENT_ENCODING);
		if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip"))
			return true;
		else
			return false;
	}

	/**
	 * This method is used as a fallback to the regular HttpClient API call in
	 * case org.apache.http.client.ClientProtocolException is thrown. It is
	 * only used for GET requests.
	 * 
	 * @param url
	 * @return HttpResponse object with the response from using URLConnection
	 */
	private HttpResponse getResponseUsingURLConnection(String url) {
		try {
			AsyncHttpClient httpClient = new HttpFactory()
					.getURLConnectionInstance();

			// Set up headers
			Header[] headers = mHttpRequest.getAllHeaders();
			HttpHeaders urlConnHeaders = new HttpHeaders();
			urlConnHeaders
					.addHeader("user-agent", Constants.USER_AGENT);
			if (headers != null) {
				for (Header header : headers) {
					urlConnHeaders.addHeader(header.getName(),
							header.getValue());
				}
			}

			httpClient.setConvertToApacheHeaders(true);
			return httpClient.get(url, urlConnHeaders);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			if (e.getCause() != null) {
				Log.e(TAG, e.getCause());
			}
		}
		return null;
	}

	/**
	 * This method is used to set default client parameters.
	 */

	private void initialize() {
		HttpParams params = new BasicHttpParams();

		// default connection params
		HttpProtocolParams.setUserAgent(params, mUserAgent);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		params.setBooleanParameter("http.protocol.expect-continue", false);
		mClient = new DefaultHttpClient(params);
		mClient.setReuseStrategy(new NoConnectionReuseStrategy());
		mUtil = new HttpsAllowAllUtil();
		mUtil.allowAllHostname();
		mUtil.httpClientAllowAllSSL(mClient, mProtocols, mHandshakeCompletedListener);

		// Setup retry Handler
		HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {
			public boolean retryRequest(IOException exception,
					int executionCount, HttpContext context) {
				if (executionCount >= 3) {
					// Do not retry if over max retry count
					return false;
				}
				if (exception instanceof NoHttpResponseException) {
					// Retry if the server dropped connection on us
					return true;
				}
				if (exception instanceof SSLHandshakeException) {
					// Do not retry on SSL handshake exception
					Log.e(TAG, exception.getMessage());
					return false;
				}
				HttpRequest request = (HttpRequest) context
						.getAttribute("http.request");
				boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
				if (idempotent) {
					// Retry if the request is considered idempotent
					return true;
				}
				return false;
			}

		};
		mClient.setHttpRequestRetryHandler(retryHandler);
	} // initialize

	/**
	 * log the cookies that are present in current client's store
	 */
	private void logCookies() {
		CookieStore cookieStore = mClient.getCookieStore();
		List<Cookie> cookies = cookieStore.getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.size(); i++) {
				Cookie c = cookies.get(i);
				Log.i(TAG, "cookie: " + c.toString());
			}
		}
	}

	/**
	 * log the exception's message and stack trace
	 */
	private void logExceptionData(Exception e) {
		Log.e(TAG, "SendRequest: " + e.getMessage()
				+ (mPrintStackTrace ? '\n' + Log.getStackTraceString(e) : ""));
		if (!mPrintStackTrace)
			Log.v(TAG, Log.getStackTraceString(e));
	}

	/**
	 * Do the actual HTTP request processing
	 */
	private void sendRequest() {

		Log.i(TAG, String.format("sendRequest started after %d ms",
				System.currentTimeMillis() - mCurrentRequest.getTS()));
		mIsAbortActive = false;
		mSSLError = false;
		mConnReset = false;
		mRequestState = REQUEST_IN_PROGRESS;
		String requestMethod = requestMethods[mCurrentRequest
				.getRequestMethod()];
		String requestUrl = null;
		mExceptionMessage = "";
		mTargetUri = "";
		boolean exceptionFound = false;
		URI pURI = null;

		try {
			try {
				requestUrl = mCurrentRequest.getRequestUrl();
				requestUrl = requestUrl.trim();
				if (mLogUrl)
					Log.i(TAG, "requestUrl:" + requestUrl);
				pURI = new URI(requestUrl);
			} catch (URISyntaxException e1) {
				// URISyntaxException may be thrown if the URL has not been
				// encoded, we encode it and try again
				Log.i(TAG, "requestUrl:" + e1.getMessage());
				// Encode url
				requestUrl = new IPassURLEncoder().encodeUrl(requestUrl);
				Log.i(TAG, "encoded requestUrl:" + requestUrl);
				try {
					pURI = new URI(requestUrl);
				} catch (URISyntaxException e2) {
					Log.e(TAG,
							"URISyntaxException in SendRequest: " + e2.getMessage());
					exceptionFound = true;
					mExceptionMessage = e2.getMessage();
				}
			}

			// If the method is GET (or any method other than POST and PUT),
			// no data is sent across.
			if (!exceptionFound) {
				if (requestMethods[UserRequest.HTTP_POST].equals(requestMethod)) {
					HttpPost tmpRequest = new HttpPost(pURI);// we use POST here
					mHttpRequest = tmpRequest;
					mHttpRequest.setHeader(CONTENT_TYPE,
							mContentType);
					Iterator<Map.Entry<String, String>> headers = mHeaders
							.entrySet().iterator();
					while (headers.hasNext()) {
						Map.Entry<String, String> entry = headers.next();
						mHttpRequest.setHeader(entry
								.getKey(), entry.getValue());
						headers.remove();
					}

					String postData = mCurrentRequest.getPostData();
					if (postData != null) {
						tmpRequest.setEntity(new ByteArrayEntity(postData
								.getBytes()));
						if (mLogPostData)
							Log.d(TAG, "POST data: " + postData);
					}
				} else if (requestMethods[UserRequest.HTTP_PUT].equals(requestMethod)) {
					HttpPut tmpRequest = new HttpPut(pURI);
					mHttpRequest = tmpRequest;
					mHttpRequest.setHeader(CONTENT_TYPE,
							mContentType);
					Iterator<Map.Entry<String, String>> headers = mHeaders
							.entrySet().iterator();
					while (headers.hasNext()) {
						Map.Entry<String, String> entry = headers.next();
						mHttpRequest.setHeader(entry
								.getKey(), entry.getValue());
						headers.remove();
					}
					File file = mCurrentRequest.getFile();

					if (file != null && file.isFile()) {
						tmpRequest.setEntity(new FileEntity(file, mContentType));
						if (mLogPostData)
							Log.d(TAG, "File uploading using PUT. filename is "
									+ file.getAbsolutePath());
					} else {
						String putData = mCurrentRequest.getPostData();
						if (putData != null) {
							tmpRequest.setEntity(new ByteArrayEntity(putData
									.getBytes()));
							if (mLogPostData)
								Log.d(TAG, "PUT data: " + putData);
						}
					}
				} else {
					mHttpRequest = new HttpGet(pURI);
					mHttpRequest.setHeader(CONTENT_TYPE, mContentType);
					Iterator<Map.Entry<String, String>> headers = mHeaders
							.entrySet().iterator();
					while (headers.hasNext()) {
						Map.Entry<String, String> entry = headers.next();
						mHttpRequest.setHeader(entry.getKey(),
								entry.getValue());
						headers.remove();
					}

					// Set Accept-Encoding header to this object's encoding type
					if (mEncodingType != null
							&& mEncodingType.equals("gzip"))
						mHttpRequest.setHeader(ACCEPT_ENCODING, mEncodingType);
				}

				HttpHost httpHost = new HttpHost(pURI.getHost(), pURI.getPort(),
						pURI.getScheme());
				if (mLogUrl)
					Log.i(TAG, "sendRequest user-agent:" +
					mClient.getParams().getParameter("http.useragent") + " " + 
							mHttpRequest.getMethod() + " " + pURI);

				org.apache.http.HttpResponse httpResponse = null;
				if (mLogCookies)
					logCookies();

				HttpClientParams.setRedirecting(mHttpRequest.getParams(),
						mIsFollowHttpRedirects);
				HttpConnectionParams.setConnectionTimeout(mHttpRequest
						.getParams(), mConnectTimeOut);
				HttpConnectionParams.setSoTimeout(mHttpRequest.getParams(),
						mReadTimeOut);
				if (mFollowHtmlRedirect) {
					Log.i(TAG, "FollowHtmlRedirect is",
							mFollowHtmlRedirect);
					HttpContext ctx = new BasicHttpContext();
					httpResponse = mClient.execute(httpHost, mHttpRequest, ctx);

					Object target = ctx
							.getAttribute("http.target_host");
					String uri = ((HttpHost) target).toURI();
					if (!StringUtil.isNullOrEmpty(uri))
						mTargetUri = uri;
				} else
					httpResponse = mClient.execute(httpHost, mHttpRequest);

				if (httpResponse != null) {
					mResponseHeader = httpResponse.getAllHeaders();
					mStatusCode = httpResponse.getStatusLine().getStatusCode();
				} else {
					Log.e("Response is null");
				}

				// Read the content, if status code is not 404
				if (mStatusCode != HttpStatus.SC_NOT_FOUND && httpResponse != null
						&& httpResponse.getEntity() != null) {
					HttpEntity e = null;
					e = httpResponse.getEntity();
					if (isContentEncodingGzip()) {
						InputStream is = null;
						is = e.getContent();
						mResponseData = HttpClientUtil
								.convertStreamToString(new GZIPInputStream(
										is));
					} else
						mResponseData = EntityUtils.toString(e,
								"UTF-8");
					if (e != null)
						e.consumeContent();
				}
			} // if not exceptionfound

		}

		catch (SSLException e) {
			mSSLError = true;
			exceptionFound = true;
			logExceptionData(e);
		} catch (ClientProtocolException cpe) {
			mExceptionMessage = cpe.getMessage();
			exceptionFound = true;
			Log.e(TAG, "ClientProtocolException in SendRequest: "
					+ cpe.getMessage());
			if (cpe.getCause() != null)
				Log.e(TAG, "ClientProtocolException in SendRequest: "
						+ cpe.getCause().getMessage());
			// only a GET request can fall back to URLConnection
			if (!requestMethods[UserRequest.HTTP_GET].equals(requestMethod)) {
				Log.e(TAG, "Yet, No alternate API for HTTP post available");
			} else {
				Log
						.i(TAG, "Trying alternate connection using URLConnection");
				// call the alternate method
				HttpResponse response = getResponseUsingURLConnection(requestUrl);
				if (response == null) {
					Log
							.i(TAG,
									"Tried alternate connection using URLConnection, received null response");
				} else {
					Log.i(TAG, "Received response using URLConnection");
					mResponseData = response.getResponseBody();
					mStatusCode = response.getResponseCode();
					mResponseHeader = response.getApacheHeaders();
					exceptionFound = false;
				}
			}
		} catch (IOException ie) {
			mExceptionMessage = ie.getMessage();
			exceptionFound = true;
			if (ie.getMessage() != null && ie.getMessage().contains("timed out"))
				mTimedOut = true;

			if (ie.getMessage() != null && (ie.getMessage().contains("The connection was reset")
					|| ie.getMessage().contains("Connection reset by peer") || ie
					.getMessage().toLowerCase().contains("connection reset")))
				mConnReset = true;
			logExceptionData(ie);
		}

		catch (Exception ex) {
			mExceptionMessage = ex.getMessage();
			exceptionFound = true;
			logExceptionData(ex);
		} finally {
			mRequestState = REQUEST_COMPLETE;

			if (mIsAbortActive) {
				mIsAbortActive = false;
				mStatusCode = HTTPINTERFACE_ABORTED;
				Log.e(TAG, "Http request aborted ");
			} else {
				if (exceptionFound == true) {
					Log.e(TAG, "Encountered exception");
					if (mTimedOut) {
						mTimedOut = false;
						mStatusCode = HTTPINTERFACE_TIMEDOUT;
					} else if (mSSLError) 
						mStatusCode = HTTPINTERFACE_SSL_ERROR;
					else
						mStatusCode = HTTPINTERFACE_CONNERROR;
				}
			}
			// only make callback if not aborted or sync
			if (mStatusCode != HTTPINTERFACE_ABORTED
					&& !mCurrentRequest.getSync()) {
				if (mHttpCallback != null) {
					mHttpCallback.httpInterfaceCallback(mCurrentRequest);
				}
				if (mAsyncHttpHandler != null) {
					// Handle BaseHttpClient's callback mechanism
					super.onResponsehandler(mCurrentRequest);
				}
			}
		}

		String lastOp = String.format("sendRequest end after %d ms",
				System.currentTimeMillis() - mCurrentRequest.getTS());
		if (mLogUrl)
			lastOp += " url=" + pURI;
		Log.i(TAG, lastOp);
	} // sendRequest

	/**
	 * Start a thread for the HTTP request processing
	 */
	private void startRequestThread() {
		iPassThread requestThread = new iPassThread(this, mThreadName);
		requestThread.start();
	}

	public String getExceptionMessage() {
		return mExceptionMessage;
	}

	/**
	 * For a redirect response, status code can be 301/302/303/307/308 use this api to get the
	 * mapped status code depending on rfc2616 and rfc7238 specs 
	 * @return int mStatusCode, or 302 for a redirect status code
	 */
	public int getMappedStatusCode() {
		int code = mStatusCode;
		switch (code) {
		case HttpStatus.SC_MOVED_PERMANENTLY:
		case HttpStatus.SC_MOVED_TEMPORARILY:
		case HttpStatus.SC_SEE_OTHER:
		    case 308: // permanent redirect
          case HttpStatus.SC_TEMPORARY_REDIRECT:
			code = HttpStatus.SC_MOVED_TEMPORARILY;
		}
		return code;
	}

	/**
	 * getRequestState is in progress or completed
	 * 
	 * @return RequestState may be either in progress or completed
	 */
	public int getRequestState() {
		return mRequestState;
	}

	public String getResponseData() {
		if (mLogResponseData)
			Log.i(TAG, "got Http Response Data: " + mResponseData);
		return mResponseData;
	}

	public String getResponseHeader(String headerName) {
		String value = null;
		if (mResponseHeader != null) {
			for (int i = 0; i < mResponseHeader.length; i++) {
				Header pHeader = mResponseHeader[i];
				if (pHeader.getName().compareToIgnoreCase(headerName) == 0)
					value = pHeader.getValue();
			}
			Log.i(TAG, "got Header name:" + headerName + "value:" + value
					+ " end");
		}
		return value;
	}

	/**
	 * get the status code of the http response
	 * 
	 * @return int http status code
	 */
	public int getStatusCode() {
		Log.i(TAG, "got Http Response Code: " + String.valueOf(mStatusCode));
		return mStatusCode;
	}

	/**
	 * get the target URI
	 * 
	 * @return String http target URI
	 */
	public String getTargetUri() {
		return mTargetUri;
	}

	public String getUserAgent() {
		return mUserAgent;
	}

	public boolean isFollowHtmlRedirect() {
		return mFollowHtmlRedirect;
	}

	public void resetConnection() {
		mRequestState = REQUEST_COMPLETE;
		abort();
	}

	/**
	 * Standard implementation of Runnable's 'run' which simply calls the actual
	 * request sending method.
	 */
	public void run() {
		sendRequest();
	}

	/**
	 * Send an HTTP request to a specified URL with a specified method and
	 * optional post data on a separate thread, with a zero timeout value. If
	 * the request method is not POST, the content should be left blank. Note
	 * that this method does not return data or status, but fires the callbacks
	 * when complete.
	 * 
	 * @param requestUrl
	 *            String; url to send request to
	 * @param requestMethod
	 *            int; method to send request with (GET or POST)
	 * @param postData
	 *            String; content to include in a post request
	 */
	public void sendHttpRequest(String requestUrl, int requestMethod,
			String postData) {
		sendHttpRequest(requestUrl, requestMethod, postData, 0);
	}

	/**
	 * Send an HTTP request to a specified URL with a specified method and
	 * optional post data on a separate thread. If the request method is not
	 * POST, the content should be left blank. Note that this method does not
	 * return data or status, but fires the callbacks when complete.
	 * 
	 * @param requestUrl
	 *            String; url to send request to
	 * @param requestMethod
	 *            int; method to send request with (GET or POST)
	 * @param postData
	 *            String; content to include in a post request
	 * @param timeout
	 *            int; timeout value stored with the request
	 */
	public void sendHttpRequest(String requestUrl, int requestMethod,
			String postData, int timeout) {
		Log.i(TAG, "HttpInterface::sendHttpInterface starting the thread...");
		mCurrentRequest = new UserRequest(1, requestUrl,
				requestMethod, postData, timeout, false);
		startRequestThread();
	}

	public void sendHttpRequest(String requestUrl, int requestMethod,
			String postData, AsyncHttpHandler handler) {
		setHandler(handler);
		sendHttpRequest(requestUrl, requestMethod, postData, 0);
	}

	/**
	 * Send an HTTP request (usually asynchronously) to a specified URL with a
	 * specified method and optional post data. If the request method is not
	 * POST, the content should be left blank. Note that this method does not
	 * return data or status, but fires the callbacks when complete.
	 * 
	 * @param requestUrl
	 *            String; url to send request to
	 * @param requestMethod
	 *            int; method to send request with (GET or POST)
	 * @param postData
	 *            String; content to include in a post request
	 * @param handler
	 *            AsyncHttpHandler instance to serve the caller
	 * @param sync
	 *            boolean; do a synchronous request if true
	 * @param timeout
	 *            int; connection timeout value in seconds
	 */
	public void sendHttpRequest(String requestUrl, int requestMethod,
			String postData, AsyncHttpHandler handler, boolean sync, int timeout) {
		setHandler(handler);
		sendHttpRequest(requestUrl, requestMethod, postData, sync, timeout);
	}

	/**
	 * Send an HTTP request to a specified URL with a specified method and an
	 * optional file to upload. If sync is true, performs the request
	 * synchronously by calling sendRequest; otherwise calls the method that
	 * starts the request thread.
	 * 
	 * @param postData
	 *            File; content to upload in a PUT request
	 * @param sync
	 *            boolean; do a synchronous request if true
	 * @return boolean; always true
	 */
	public boolean sendHttpRequest(String requestUrl, int requestMethod,
			File postData, boolean sync, int timeout) {
		
		setConnectTimeout(timeout * 1000);
		mCurrentRequest = new UserRequest(1, requestUrl,
				requestMethod, postData, 0, sync);

		if (sync) {
			sendRequest();
		} else {
			startRequestThread();
		}
		return true;
	}

	/**
	 * Send an HTTP request to a specified URL with a specified method and
	 * optional post data. If the request method is not POST, the content
	 * should be left blank. If sync is true, performs the request
	 * synchronously by calling sendRequest; otherwise calls the method that
	 * starts the request thread.
	 * 
	 * @param postData
	 *            String; content to include in a post request
	 * @param sync
	 *            boolean; do a synchronous request if true
	 * @return boolean; always true
	 */
	public boolean sendHttpRequest(String requestUrl, int requestMethod,
			String postData, boolean sync, int timeout) {
		setConnectTimeout(timeout * 1000);
		mCurrentRequest = new UserRequest(1, requestUrl,
				requestMethod, postData, 0, sync);

		if (sync) {
			sendRequest();
		} else {
			startRequestThread();
		}
		return true;
	}

	/**
	 * Send a request prepared by the caller, synchronously when the request says so.
	 */
	public void sendHttpRequest(UserRequest request) {
		mCurrentRequest = request;
		if (request.getSync()) {
			sendRequest();
		} else {
			startRequestThread();
		}
	}

	public void setAllowHtmlRedirect(boolean allow) {
		mFollowHtmlRedirect = allow;
	}

	public void setContentType(String contentType) {
		mContentType = contentType;
	}

	public void setEncodingType(String encodingType) {
		mEncodingType = encodingType;
	}

	/**
	 * set the name/value Http request header
	 * 
	 * @param name
	 *            String name of the http header
	 * @param value
	 *            String value of the http header
	 */
	public void setHeader(String name, String value) {
		mHeaders.put(name, value);
	}

	public void setLogCookies(boolean logCookies) {
		mLogCookies = logCookies;
	}

	public void setLogPostData(boolean logPostData) {
		mLogPostData = logPostData;
	}

	/**
	 * set the log response data flag
	 * 
	 * @param logResponseData
	 *            boolean if true then log the response data usualy used for
	 *            debugging to see the response received, but in some users such
	 *            as local proxy may want to hide the response data in the logs.
	 */
	public void setLogResponseData(boolean logResponseData) {
		mLogResponseData = logResponseData;
	}

	public void setLogUrl(boolean logUrl) {
		mLogUrl = logUrl;
	}
	
	// Logs the TLS protocol version negotiated for each handshake
	private HandshakeCompletedListener mHandshakeCompletedListener = new HandshakeCompletedListener(){
        public void handshakeCompleted(HandshakeCompletedEvent event) {
        	if (event != null) {
                try {
                    SSLSession session = event.getSession();
                    String url = "##hidden##"; // Don't retrieve url unless configured
                    if (mLogUrl)
                        url = mCurrentRequest.getRequestUrl();

                    if (session != null) {
                        String protocol = session.getProtocol();
                        Log.i(TAG, String.format("Tls protocol version used for url => %s =  %s",
                                url, protocol));
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, "Exception ocurred: " + e.getMessage());
                }
            }
        }
    };


}

package com.sollevel.net.http;

import android.os.Message;

import com.sollevel.http.OMHttpClient;
import com.sollevel.http.UserRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/*
 * BaseHttpClient is the base class for the various integrated Http Clients.
 */
public class BaseHttpClient {

	private static final int SOCKET_TIMEOUT       = 20000;
	private static final int CONNECTION_TIMEOUT   = 20000;
	protected boolean mIsFollowHttpRedirects = false;
	protected int mConnectTimeOut;
	protected int mReadTimeOut;
	protected Header[] mResponseHeader;
	protected AsyncHttpHandler mAsyncHttpHandler;

	public BaseHttpClient() {
		// Both timeouts default to 20000 ms until the setters change them.
		mConnectTimeOut = CONNECTION_TIMEOUT;
		mReadTimeOut = SOCKET_TIMEOUT;
	}

	/**
	 * Posts at most once per registered handler: the field is cleared after sending, so a later
	 * response is dropped until setHandler is called again.
	 */
	private void postMessage(int what, HttpResponse response) {
		if (mAsyncHttpHandler != null) {
			Message message = mAsyncHttpHandler.obtainMessage();
			message.what = what;
			message.arg1 =  -1;
			message.obj = response;
			mAsyncHttpHandler.sendMessage(message);
			// Handler is used once
			mAsyncHttpHandler = null;
		}
	}

	private void setHeader(Header[] headerFields, HttpResponse response) {
		if(headerFields != null){
			Map<String, List<String>> headerlist = new HashMap<String, List<String>>();
			for (int count = 0; count < headerFields.length ; count++){
				Header header = headerFields[count];
				if(header != null){
					String key  = header.getName();
					String value = header.getValue();

					List<String> mList = headerlist.get(key);
					if (mList == null) {
						mList = new ArrayList<String>();
						headerlist.put(key, mList);
					}
					mList.add(value);
					// A repeated header name adds its value to the existing list, so every
					// value is kept in order.
					response.setHeaderFields(headerlist);
				}
			}
		}
	}

	private void setResponse(int statusCode, String data, HttpResponse response) {
		if (response != null) {
			response.setResponseCode(statusCode);
			response.setResponseBody(data);
		}
	}

	public HttpResponse getHttpResponse(UserRequest request) {
		HttpResponse httpResponse = null;
		// Only an OMHttpClient builds a response; any other subclass gets null.
		if (this instanceof OMHttpClient) {
			OMHttpClient omHttpClient = (OMHttpClient) this;
			int statusCode = omHttpClient.getMappedStatusCode();
			String statusMsg = omHttpClient.getResponseData();
			httpResponse = new HttpResponse(request.getRequestUrl());
			// Status 0 to 399 is success and carries the headers; a negative or 400+ status
			// carries an exception from the client's message instead.
			if (statusCode >= 0 && statusCode < 400) {
				setResponse(statusCode, statusMsg, httpResponse);
				setHeader(mResponseHeader, httpResponse);
			} else {
				setResponse(statusCode, statusMsg, httpResponse);
				Exception reason = new Exception(omHttpClient.getExceptionMessage());
				httpResponse.setThrowable(reason);
			}
			if(omHttpClient.isFollowHtmlRedirect()){
				httpResponse.setTargetUri(omHttpClient.getTargetUri());
			}
		} 
		return httpResponse;
	}

	/**
	 * Called by the client to send an event indicating that a response has
	 * been received.
	 * @param command - The origin UserRequest.
	 */
	protected void onResponsehandler(UserRequest command) {
		// The lock keeps the handler check and the post together, so concurrent calls on this
		// client post only once.
		synchronized(this) {		
			if (mAsyncHttpHandler != null){ 
				if (this instanceof OMHttpClient) {
					int responseCode;
					HttpResponse httpResponse;
					httpResponse = getHttpResponse(command);
					responseCode = httpResponse.getResponseCode();
					
					// 1: data received, 2: error
					if (responseCode >= 0 && responseCode < 400) {
						postMessage(1, httpResponse);
					} else {
						postMessage(2, httpResponse);
					}
				}
			}
		}
	}

	/**
	 * Set the connection timeout.
	 * @param timeoutInMs - the connection timeout
	 */
	public void setConnectTimeout(int timeoutInMs) {
		mConnectTimeOut = timeoutInMs;
	}

	/**
	 * Set the follow redirects flag for communication.
	 * @param followRedirects - The flag indicating if redirects are followed or not.
	 */
	public void setFollowHttpRedirects(boolean followRedirects) {
		mIsFollowHttpRedirects = followRedirects;
	}

	/**
	 * Registers the handler that will be used to post any communication event.
	 * @param asyncHttpHandler - The handler to post the events to
	 */
	protected void setHandler(AsyncHttpHandler asyncHttpHandler) {
		// A null argument keeps the current handler, so this cannot clear it.
		if (asyncHttpHandler != null) {
			mAsyncHttpHandler = asyncHttpHandler;
		}
	}

	/**
	 * Set the read timeout.
	 * @param timeoutInMs - the read timeout
	 */
	public void setReadTimeout(int timeoutInMs) {
		mReadTimeOut = timeoutInMs;
	}
}

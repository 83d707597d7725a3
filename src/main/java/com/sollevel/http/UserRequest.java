/*
 * Holds one HTTP request as plain data: its event type, URL, method code, a file or a string body,
 * a caller-supplied id, a sync flag, its creation time and a retry count. After construction, only
 * incrementRetryCount and remove change this state.
 */
package com.sollevel.http;

import java.io.File;

public class UserRequest {
	
	/**
	 * Values for requestType, passed in as the constructors' first argument.
	 */
	public static final int STOP_EVENT 		= 0;
	public static final int REQUEST_EVENT 	= 1;
	public static final int EXIT_EVENT 		= 2;
	
	/**
	 * Values for requestMethod. HTTP_NONE is also the value that remove sets.
	 */
	public static final int HTTP_GET 		= 0;
	public static final int HTTP_POST 		= 1;
	public static final int HTTP_HEAD 		= 2;
	public static final int HTTP_PUT 		= 3;
	public static final int HTTP_NONE 		= 4;
	
	public static final int SCHEME_NONE 	= 0;
	public static final int SCHEME_HTTP 	= 1;
	public static final int SCHEME_HTTPS 	= 2;
	
	private int requestMethod;
	private String requestUrl;
	private int requestType;
	private int requestId;
	private long timeStamp;
	private int retryCount;
	private File mFile;
	private String postData;
	private boolean sync;
	
	/**
	 * The file form of the constructor. postData stays null.
	 */
	public UserRequest(int type, String url, int method, File file, int requestId, boolean sync) {
		
		requestUrl = null; 
		requestMethod = HTTP_NONE; 
		postData = null;
		
		this.requestType = type;
		this.requestUrl = url;
		this.requestMethod = method;
		this.mFile = file;
		this.requestId = requestId;
		// Creation time in milliseconds since the epoch, as reported by getTS.
		this.timeStamp = System.currentTimeMillis();
		this.retryCount = 0;
		this.sync = sync;
	}
	
	
	/**
	 * The string-body form of the constructor. mFile stays null.
	 */
	public UserRequest(int type, String url, int method, String data, int requestId, boolean sync) {
		
		requestUrl = null; 
		requestMethod = HTTP_NONE; 
		postData = null;
		
		this.requestType = type;
		this.requestUrl = url;
		this.requestMethod = method;
		this.postData = data;
		this.requestId = requestId;
		this.timeStamp = System.currentTimeMillis();
		this.retryCount = 0;
		this.sync = sync;
	}
	
	public File getFile() {
		return mFile;
	}
	
	public String getPostData() {
		return postData;
	}

	public int getRequestId() {
		return requestId;
	}

	public int getRequestMethod() {
		return requestMethod;
	}

	public int getRequestType() {
		return requestType;
	}

	public String getRequestUrl() {
		
		return requestUrl;
	}
	
	public int getRetryCount() {
		return retryCount;
	}
	
	public boolean getSync() {
		return sync;
	}

	public long getTS() {
		return timeStamp;
	}
	
	/**
	 * Retries are counted by the caller through this method; the count starts at 0 in both
	 * constructors.
	 */
	public void incrementRetryCount() {
		++retryCount;
	}
	
	/**
	 * Clears only the method and the URL. The id, body, file and retry count are kept. Afterwards
	 * getRequestMethod returns HTTP_NONE and getRequestUrl returns null.
	 */
	public void remove() {
		requestMethod = HTTP_NONE;
		requestUrl = null;
	}
}

/*
 * Carries the outcome of a file download: the directory, file name, content type, a completion
 * flag and a blacklist flag. Each value is set once in the constructor and only read back.
 */
package com.sollevel.events;

/*
 * OMDownloadCompletedEvent is posted when the download is completed.
 * 
 */
public class OMDownloadCompletedEvent extends OMEvent {

	String mFileName;
	String mDirectory;
	String mContentType;
	boolean mDownloadCompleted;
	boolean mIsDBTypeBlacklist;

	/**
	 * The directory argument comes before the filename, the reverse of the field order above.
	 */
	public OMDownloadCompletedEvent(String directory, String filename, String contentType, boolean isdownloadCompleted, boolean isDBTypeBlacklist) {
		mDirectory = directory;
		mFileName = filename;
		mContentType = contentType;
		mDownloadCompleted = isdownloadCompleted;
		mIsDBTypeBlacklist = isDBTypeBlacklist;
	}

	public String getContentType() {
		return mContentType;
	}
	
	public String getDirectory() {
		return mDirectory;
	}
	
	public String getFileName() {
		return mFileName;
	}
	
	public boolean isBlacklist() {
		return mIsDBTypeBlacklist;
	}
	
	public boolean isdownloadCompleted() {
		return mDownloadCompleted;
	}
}

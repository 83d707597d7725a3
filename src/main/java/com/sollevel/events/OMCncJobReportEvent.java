/*
 * Reports the result of one job command: the job id, the command, the job's state, a success flag
 * and an error message. All of them are set once in the constructor.
 */
package com.sollevel.events;

import com.sollevel.constants.CncEnumeration;

public class OMCncJobReportEvent extends OMEvent {
	private String mJobId;
	private String mCommand;
	private boolean mIsSuccess;
	private String mErrorMessage;
	private CncEnumeration.EnumCncJobState mJobState;
	
	/**
	 * errorMessage is stored as given; nothing here ties it to isSuccess.
	 */
	public OMCncJobReportEvent(String jobId, String command, CncEnumeration.EnumCncJobState jobState, boolean isSuccess, String errorMessage) {
		mJobId = jobId;
		mCommand = command;
		mIsSuccess = isSuccess;
		mErrorMessage = errorMessage;
		mJobState = jobState;
	}
	
	public String getCommand() {
		return mCommand;
	}
	
	public String getErrorMessage() {
		return mErrorMessage;
	}
	
	public String getJobId() {
		return mJobId;
	}
	
	public CncEnumeration.EnumCncJobState getJobState() {
		return mJobState;
	}
	
	public boolean isSuccess() {
		return mIsSuccess;
	}
}

/*
 * Announces whether a job is available. It carries the job and, when the three-argument
 * constructor is used, a lookup command.
 */
package com.sollevel.events;

import com.sollevel.cnc.job.ICncJob;

public class OMCncJobEvent extends OMEvent {
	public enum EnumCncEventType { job_available, job_not_available };
	private String mLookUpCommand;
	private ICncJob mJob;
	private EnumCncEventType mType;
	
	/**
	 * Leaves mLookUpCommand null, so getLookUpCommand returns null for events built this way.
	 */
	public OMCncJobEvent(ICncJob job, EnumCncEventType type){
		this.mJob = job;
		this.mType = type;
	}
	
	public OMCncJobEvent(ICncJob job, EnumCncEventType type, String lookupCommand) {
		this.mJob = job;
		this.mType = type;
		mLookUpCommand = lookupCommand;
	}
	
	public ICncJob getJob(){
		return mJob;
	}
	
	public EnumCncEventType getType(){
		return mType;
	}

	public String getLookUpCommand() {
		return mLookUpCommand;
	}


}

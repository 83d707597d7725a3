package com.sollevel.cnc;

public interface ICncMediator
{
	/**
	 * Looks up a job by its command string.
	 */
	public ICncLookUp performJobLookUp(String command, boolean isCurrentRunning);
	public void initialize(boolean isRunning);
}

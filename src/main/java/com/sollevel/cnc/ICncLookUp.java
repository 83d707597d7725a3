/*
 * Exposes whether a job lookup is still running, and the job it found.
 */
package com.sollevel.cnc;

import com.sollevel.cnc.job.ICncJob;

public interface ICncLookUp
{
	public boolean isLooking();
	public ICncJob getLookUpJob();
}

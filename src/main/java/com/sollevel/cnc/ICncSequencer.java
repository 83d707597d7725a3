package com.sollevel.cnc;

import com.sollevel.cnc.job.ICncJob;

import java.util.ArrayList;

/*
 * ICncSequencer
 * Handles the job requests received from the C&C service.
 */
interface ICncSequencer
{
	/**
	 * The list goes to CncJobHandler, which skips ids it already tracks.
	 */
	public void handleJobs(ArrayList<ICncJob> cncJobsList);
}

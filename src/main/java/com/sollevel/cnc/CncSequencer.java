package com.sollevel.cnc;

import android.content.Context;

import com.sollevel.cnc.job.ICncJob;
import com.sollevel.jsonlog.cnc.Log;

import java.util.ArrayList;
import java.util.Map;

/*
 * CncSequencer
 * This class is responsible for handling the job requests received from the C&C service.
 * CncSequencer hands these job requests to a job handler that stores and executes them.
 * CncSequencer also performs a lookup on a specific job, for a specific cnc command.
 */

class CncSequencer implements ICncSequencer
{

	private static final String TAG = "SMC.CncSequencer";

	private CncJobHandler mCncJobHandler;

	CncSequencer(Context context, ICncJobCompletionCallback cb)
	{
		mCncJobHandler = new CncJobHandler(context, cb);
	}

	@Override
	public void handleJobs(ArrayList<ICncJob> cncJobList)
	{
		Log.i(TAG, "Handling jobs received from cnc");
		mCncJobHandler.submitJobs(cncJobList);
	}
    
	/**
	 * Returns the first job whose command equals the query, or null. Map order is unspecified, so
	 * with several jobs sharing a command any one of them may come back.
	 */
	ICncJob performLookUp(String query)
	{
		Log.i(TAG, "Performing job look up for:", query);

		// look up the job list for the job
		for (Map.Entry<String, ICncJob> entry : mCncJobHandler.getCurrentJobList().entrySet())
		{
			ICncJob job = entry.getValue();
			if (job.getCommand().equals(query))
				return job;
		}

		return null;
	}

	/**
	 * Acknowledgements read back from preferences, not the in-memory job list.
	 */
	ArrayList<CncJobHandler.CncJobAck> getAlreadyCompletedJobList()
	{
		return mCncJobHandler.getAlreadyCompletedJobList();
	}

	// removes the job details from the completed job list
	boolean removeJobFromCurrentJobList(String jobId)
	{
		// This clears the persisted completed record, not the in-memory job list, and returns true
		// for any non-empty id.
		return mCncJobHandler.removeJobDetailsFromCompletedJobList(jobId);
	}
}

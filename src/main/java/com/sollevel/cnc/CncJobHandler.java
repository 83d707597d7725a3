package com.sollevel.cnc;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.cnc.job.ICncJob;
import com.sollevel.cnc.pref.CncJobPref;
import com.sollevel.constants.CncEnumeration;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMCncJobReportEvent;
import com.sollevel.jsonlog.cnc.Log;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.StringUtil;
import com.sollevel.util.iPassThread;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * CncJobHandler provides a way to handle jobs from C&C service. 
 * This class is responsible for processing the jobs received from C&C server.
 * It maintains an in memory job queue, identifies the unique jobs and dispatches them for processing.
 */

class CncJobHandler
{

	private static final String TAG = "SMC.CncJobHandler";

	private Context mContext;

	/**
	 * Static, so all handler instances share one job map keyed by job id, and getJob can read it
	 * without an instance.
	 */
	private static ConcurrentHashMap<String, ICncJob> mCurrentJobList = new ConcurrentHashMap<String, ICncJob>();

	private CncJobExecutioner mCncJobExecutioner;

	private ICncJobCompletionCallback mCncJobNotifyCallback;

	CncJobHandler(Context context, ICncJobCompletionCallback cb)
	{
		mContext = context;
		mCncJobNotifyCallback = cb;
		mCncJobExecutioner = new CncJobExecutioner();
		// Each new handler subscribes its own receiver for job report events.
		EventCenter.getInstance().subscribe(OMCncJobReportEvent.class, new OMCncJobEventReceiver());
	}

	/**
	 * Process the jobs. Adds them to the list of jobs to be executed
	 * and sends them to the executor for execution.
	 * @param cncJobList Jobs to be executed
	 */
	void submitJobs(ArrayList<ICncJob> cncJobList)
	{
		Log.i(TAG, "Processing jobs. Current job list size:", cncJobList.size());
		processJobs(cncJobList);
	}

	class CncJobAck implements NonObfuscateable
	{

		@SerializedName("jobId")
		private String jobId;

		@SerializedName("status")
		private String status;

		@SerializedName("message")
		private String message;

	
		CncJobAck(String id, String status, String msg)
		{
			this.jobId = id;
			this.status = status;
			this.message = msg;
		}
	}

	private class OMCncJobEventReceiver extends OMEventReceiver<OMCncJobReportEvent>
	{
		/**
		 * @see com.sollevel.receiver.OMEventReceiver#onEvent(java.lang.Object)
		 */
		@Override
		public void onEvent(OMCncJobReportEvent event)
		{
			// This locks the receiver object, so events are handled one at a time only within this
			// receiver.
			synchronized (this)
			{
				if (event == null)
					return;

				// Only IN_PROGRESS and COMPLETED change anything; any other state leaves the job
				// list untouched.
				switch (event.getJobState())
				{
				case IN_PROGRESS:
					updateJobState(event.getJobId(), event.getJobState());
					break;
				case COMPLETED:
					String status = null;

					// Update the job state here
					updateJobState(event.getJobId(), event.getJobState());

					if (event.isSuccess())
					{
						status = "success";
					}
					else
						status = "failed";

					// Completion is persisted before the job leaves the in-memory map, so the id
					// stays on record after removal.
					saveCompletedJobList(event.getJobId(), status, event.getErrorMessage());

					// add the job details to a job ack array and
					// notify the completion callback
					CncJobAck jobAck = new CncJobAck(event.getJobId(), status, event.getErrorMessage());
					// Each completion event produces its own one-element acknowledgement list.
					ArrayList<CncJobAck> completedJobList = new ArrayList<CncJobAck>();
					completedJobList.add(jobAck);

					// erase the job from the joblist
					removeJobFromCurrentJobList(event.getJobId());
					// Once removed, a later submission with the same id is assigned and executed
					// again; only the persisted list still records it.
					sendJobCompleteNotification(completedJobList);
					break;
				}
			}
		}
	}

	/**
	 * Appends to the given array in place and returns that same array. The "id", "status" and
	 * "error" keys must match what getAlreadyCompletedJobList reads.
	 */
	private JsonArray addJobDetails(JsonArray jsonArray, String jobId, String status, String error)
	{
		JsonObject jobDetail = new JsonObject();
		jobDetail.addProperty("id", jobId);
		jobDetail.addProperty("status", status);
		jobDetail.addProperty("error", error);
		jsonArray.add(jobDetail);
		return jsonArray;
	}

	private void executeJobs(final ArrayList<ICncJob> cncJobsList)
	{
		// Dispatches the jobs for processing to the executor
		mCncJobExecutioner.execute(cncJobsList);
	}

	/**
	 * A job whose id is already in the map keeps its existing entry and state, and the new object
	 * is dropped. An empty list does nothing.
	 */
	private void processJobs(ArrayList<ICncJob> cncJobsList)
	{
		// add the new jobs received from server to the current list.
		// The same job cannot be executed twice. Hence check if the job
		// already exists in the system.
		if (cncJobsList.size() > 0)
		{
			ArrayList<String> newJobIds = new ArrayList<String>();
			for (ICncJob cncJob : cncJobsList)
			{
				// if the current joblist doesn't have the job submit
				if (!mCurrentJobList.containsKey(cncJob.getJobId()))
				{
					cncJob.setState(CncEnumeration.EnumCncJobState.ASSIGNED);
					mCurrentJobList.put(cncJob.getJobId(), cncJob);
					newJobIds.add(cncJob.getJobId());
				}
			}

			// Collects the jobs added by this submission that are still in ASSIGNED state; jobs
			// from earlier submissions were already dispatched.
			ArrayList<ICncJob> unassignedJobList = new ArrayList<ICncJob>();

			// Iteration over a ConcurrentHashMap does not throw if the receiver updates or removes
			// entries meanwhile.
			for (Map.Entry<String, ICncJob> entry : mCurrentJobList.entrySet())
			{
				ICncJob cncJob = entry.getValue();
				CncEnumeration.EnumCncJobState state = cncJob.getState();
				switch (state)
				{
				case ASSIGNED:
					if (newJobIds.contains(cncJob.getJobId()))
						unassignedJobList.add(cncJob);
					break;
				case IN_PROGRESS:
					Log.i(TAG, "Job already in progress:", cncJob.getJobId());
					break;
				case COMPLETED: // nothing to do
					// this will not execute again if the job is completed.
					break;
				}

			}

			// submit the unassigned job list to executor
			if (unassignedJobList.size() > 0)
			{
				executeJobs(unassignedJobList);
			}
		}
	}

	/**
	 * A fresh thread per notification, so two completions may reach the callback concurrently or
	 * out of order. With no callback, nothing is sent.
	 */
	private void sendJobCompleteNotification(final ArrayList<CncJobAck> pendingJobAckList)
	{
		// the callback is notified on a new thread
		if (mCncJobNotifyCallback != null)
		{
			iPassThread cncJobNotificationThread = new iPassThread(new Runnable() {
				
				@Override
				public void run()
				{
					mCncJobNotifyCallback.onJobCompletion(pendingJobAckList);
				}
			}, "SMC.CncJobNotificationThread");
			cncJobNotificationThread.start();
		}
	}

	/**
	 * 
	 * @return pending cnc job list that is loaded from the shared preference
	 */
	ArrayList<CncJobAck> getAlreadyCompletedJobList()
	{
		// this is called from the cnc sequencer to get a list of
		// job that are already completed.
		ArrayList<CncJobAck> jobList = new ArrayList<CncJobAck>();
		String jobListJson = CncJobPref.getInstance(mContext).getCompletedJobIdList();
		if (!StringUtil.isNullOrEmpty(jobListJson))
		{
			// Expects a JSON array of objects that each carry "id", "status" and "error". A null
			// or empty preference gives an empty list.
			JsonArray array = new JsonParser().parse(jobListJson).getAsJsonArray();

			if (array != null && array.size() > 0)
			{
				for (JsonElement element : array)
				{
					JsonObject object = element.getAsJsonObject();
					String jobId = object.get("id").getAsString();
					String status = object.get("status").getAsString();
					String message = object.get("error").isJsonNull() ? null : object.get("error").getAsString();

					CncJobAck job = new CncJobAck(jobId, status, message);
					jobList.add(job);
				}
			}
		}

		return jobList;
	}

	private void removeJobFromCurrentJobList(String jobId)
	{
		if (!StringUtil.isNullOrEmpty(jobId))
		{
			if (mCurrentJobList.containsKey(jobId))
			{
				mCurrentJobList.remove(jobId);
			}
		}
	}

	/**
	 * Returns true for any non-empty id, whether or not that id was stored.
	 */
	boolean removeJobDetailsFromCompletedJobList(String jobId)
	{
		boolean ret = false;

		if (!StringUtil.isNullOrEmpty(jobId))
		{
			removeFromCompletedJobList(jobId);
			ret = true;
		}

		return ret;
	}

	/**
	 * This adds the job that is completed to the job list
	 * @param jobId job id of the cnc job
	 * @param status status of the job
	 * @param error if any error has occured
	 */
	void saveCompletedJobList(final String jobId, final String status, final String error)
	{
		String job = CncJobPref.getInstance(mContext).getCompletedJobIdList();
		JsonArray jsonArray;
		if (!StringUtil.isNullOrEmpty(job))
		{
			jsonArray = new JsonParser().parse(job).getAsJsonArray();

			// check if the current job id exists in the local list
			if (jsonArray != null && jsonArray.size() > 0)
			{
				boolean hasJob = false;
				for (JsonElement element : jsonArray)
				{
					JsonObject jobDetail = element.getAsJsonObject();
					String dbJobId = jobDetail.get("id").getAsString();

					if (dbJobId.equals(jobId))
					{
						hasJob = true;
						break;
					}
				}

				// An id already stored keeps its first status and error; the new values are
				// dropped.
				if (!hasJob)
					jsonArray = addJobDetails(jsonArray, jobId, status, error);
			}
			else
			{
				jsonArray = new JsonArray();
				jsonArray = addJobDetails(jsonArray, jobId, status, error);
			}
		}
		else
		{
			jsonArray = new JsonArray();

			// With nothing stored yet, a null or empty id writes an empty array.
			if (!StringUtil.isNullOrEmpty(jobId))
				jsonArray = addJobDetails(jsonArray, jobId, status, error);
		}

		// The list is written back on every call, even when unchanged.
		CncJobPref.getInstance(mContext).setCompletedJobIdList(jsonArray.toString());

	}

	/**
	 * Rebuilds the stored array without entries whose id equals jobId. Nothing is written when the
	 * stored list is empty.
	 */
	private void removeFromCompletedJobList(String jobId)
	{
		String completedJobList = CncJobPref.getInstance(mContext).getCompletedJobIdList();
		JsonArray jsonArray = new JsonArray();

		if (!StringUtil.isNullOrEmpty(completedJobList))
		{
			JsonElement element = new JsonParser().parse(completedJobList);
			JsonArray array = element.getAsJsonArray();

			if (array != null && array.size() > 0)
			{
				for (JsonElement jsonElement : array)
				{
					JsonObject object = jsonElement.getAsJsonObject();

					if (object.get("id").getAsString().equals(jobId))
						continue;

					jsonArray.add(object);
				}
			}

			CncJobPref.getInstance(mContext).setCompletedJobIdList(jsonArray.toString());
		}
	}

	/**
	 * Changes the state on the stored object; ids not in the map are ignored.
	 */
	private void updateJobState(String jobId, CncEnumeration.EnumCncJobState state)
	{
		if (!StringUtil.isNullOrEmpty(jobId))
		{
			if (mCurrentJobList.containsKey(jobId))
			{
				ICncJob job = mCurrentJobList.get(jobId);
				job.setState(state);
				mCurrentJobList.put(jobId, job);
			}
		}
	}
	
	/**
	 * Returns the live shared map itself, not a copy.
	 */
	ConcurrentHashMap<String, ICncJob> getCurrentJobList()
	{
		return mCurrentJobList;
	}
	
	/**
	 * Returns null when the id is not in the current job list.
	 */
	static ICncJob getJob(String jobId)
	{
		return mCurrentJobList.get(jobId);
	}

}

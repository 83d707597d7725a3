/*
 * Turns a job status report into an OMCncJobReportEvent broadcast on the EventCenter, but only for
 * jobs still held in CncJobHandler's current job list. A null or empty id, or a job already
 * completed and removed, is dropped after logging. The status must not be null.
 */
package com.sollevel.cnc;

import com.sollevel.constants.CncEnumeration;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMCncJobReportEvent;
import com.sollevel.jsonlog.cnc.Log;
import com.sollevel.util.StringUtil;

public class CncJobReport
{
	private static final String TAG = "SMC.CncJobReport";

	public static void sendJobReport(String jobId, CncEnumeration.EnumCncJobState status,
			boolean success, String error)
	{
		if (!StringUtil.isNullOrEmpty(jobId))
		{
			Log.i(TAG, "sending cnc job report for job id=", jobId, " Status=", status.toString());

			if (CncJobHandler.getJob(jobId) == null)
			{
				Log.i(TAG, "Job with id:", jobId, " is not in the current job list. Aborting !!");
				return;
			}

			// A null error is sent as an empty string, and the job's command comes from a second
			// lookup.
			OMCncJobReportEvent event = new OMCncJobReportEvent(jobId, CncJobHandler.getJob(jobId).getCommand(), status, success, StringUtil.null2Empty(error));
			EventCenter.getInstance().broadcast(event);
		}
	}
}

package com.sollevel.cnc.job;

import com.sollevel.constants.CncEnumeration;

import java.util.HashMap;

/**
 * Abstract job class
 */
abstract class AbstractJob implements ICncJob {
    private String mName;
    private String mJobId;
    private String mCommand;
    private HashMap<String, String> mJobData;
    private CncEnumeration.EnumCncJobState mState;

    /**
     * State is not set here, so getState returns null until setState is called.
     */
    AbstractJob(String name, String jobId, String command, HashMap<String, String> jobData) {
        mName = name;
        mJobId = jobId;
        mCommand = command;
        mJobData = jobData;
    }

    /**
     * Gets the command associated with job
     * @return
     */
    @Override
    public String getCommand() {
        return mCommand;
    }

    /**
     * Gets job data
     * @return
     */
    public String getJobData(String key) {
        // A null map or absent key returns "" rather than null. A key mapped to null still returns
        // null.
        String value = "";
        if (mJobData != null && mJobData.containsKey(key)) {
            value = mJobData.get(key);
        }
        return value;
    }

    /**
     * Gets job ID of job
     *
     * @return
     */
    @Override
    public String getJobId() {
        return mJobId;
    }

    /**
     * Gets name associated with job
     *
     * @return
     */
    @Override
    public String getName() {
        return mName;
    }

    /**
     * Gets current state of job
     *
     * @return
     */
    @Override
    public CncEnumeration.EnumCncJobState getState() {
        return mState;
    }

    /**
     * Sets the job state
     *
     * @param state
     */
    @Override
    public void setState(CncEnumeration.EnumCncJobState state) {
        mState = state;
    }

}

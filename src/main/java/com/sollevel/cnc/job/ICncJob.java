package com.sollevel.cnc.job;

import com.sollevel.constants.CncEnumeration;

/**
 * Interface for Job objects.
 *
 */
public interface ICncJob {

    /**
     * Gets the command associated with job
     * @return
     */
    String getCommand();

    /**
     * Gets job ID of job
     *
     * @return
     */
    String getJobId();

    /**
     * Gets name of job
     *
     * @return
     */
    String getName();

    /**
     * Gets the job current state
     *
     * @return
     */
    CncEnumeration.EnumCncJobState getState();

    /**
     * Sets the state of the job
     *
     * @param state
     */
    void setState(CncEnumeration.EnumCncJobState state);

}

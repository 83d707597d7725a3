/*
 * Carries one activity-detection result: the most probable activity, the list of candidate
 * activities and two time values. All of them are set once in the constructor and only read
 * afterwards.
 */
package com.sollevel.events;

import com.sollevel.util.OMDetectedActivity;

import java.util.List;

public class OMActivityUpdateEvent extends OMEvent {

    private OMDetectedActivity mMostProbableActivity;
    private List<OMDetectedActivity> mListProbableActivities;
    private long mDetectionTimeMillis;
    /**
     * Both time values are stored exactly as passed in; nothing here converts one into the other.
     */
    private long mElapsedRealTimeMillis;

    public OMActivityUpdateEvent(OMDetectedActivity mostProbableActivity,
            List<OMDetectedActivity> listProbableActivities, long detectionTimeMillis,
            long elapsedRealTimeMillis) {
        mMostProbableActivity = mostProbableActivity;
        mListProbableActivities = listProbableActivities;
        this.mDetectionTimeMillis = detectionTimeMillis;
        this.mElapsedRealTimeMillis = elapsedRealTimeMillis;
    }

    public OMDetectedActivity getDetectedActivity() {
        return mMostProbableActivity;
    }

    public long getDetectionTime() {
        return mDetectionTimeMillis;
    }

    public long getElapsedRealTimeMillis() {
        return mElapsedRealTimeMillis;
    }

    /**
     * Returns the caller's list itself, so later changes to that list show through this event.
     */
    public List<OMDetectedActivity> getProbableActivities() {
        return mListProbableActivities;
    }

}

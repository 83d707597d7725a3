package com.sollevel.util;

import android.content.Context;

import com.sollevel.constants.EnumActivityType;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.DeviceMovingEvent;
import com.sollevel.events.OMActivityUpdateEvent;
import com.sollevel.osplugin.activity.ActivityDetection;
import com.sollevel.receiver.OMEventReceiver;

import java.util.List;

public class ActivityDetectionUtil
{

    private static final String TAG = "OM.ActivityDetectionUtil";

    /**
     * Lowest activity that counts as moving. 0 counts walking and above, 1 running and above, 2
     * bicycle or vehicle, 3 vehicle only. Values above 3 count nothing.
     */
    private static int mMovingConfigFlag = 1; // default is running
    private static final int FLAG_WALKING = 0;
    private static final int FLAG_RUNNING = 1;
    private static final int FLAG_ON_BICYCLE = 2;
    private static final int FLAG_VEHICLE = 3;

    /**
     * Percent confidence needed: the most probable activity needs at least 50, the second at least
     * 40.
     */
    private static int PROBABLE_ACTIVITY_CONFIDENCE_THRESHOLD = 50;
    private static int NEXT_PROBABLE_ACTIVITY_CONFIDENCE_THRESHOLD = 40;

    private static OMDetectedActivity mCurrentDetectedActivity;

    /** Specifies if a device is moving or not with a reasonable level of confidence. */
    private static boolean mIsMoving;

    private static Context mContext;

    private static ActivityReceiver mActivityReceiver;

    public static OMDetectedActivity getLastDetectedActivity()
    {
        return mCurrentDetectedActivity;
    }

    public static void init(Context ctx)
    {
        mContext = ctx;
        mActivityReceiver = new ActivityReceiver();
        EventCenter.getInstance().subscribe(OMActivityUpdateEvent.class, mActivityReceiver);
    }

    public static boolean isMoving()
    {
        return mIsMoving;
    }

    private static boolean isMoving(OMDetectedActivity mostProbable, List<OMDetectedActivity> probactivities)
    {
        boolean moving = false;

        if (mostProbable == null)
        {
            Log.e(TAG, "activity not available");
            return false;
        }

        /*
         * Logic:
         * 1. consider as moving if the first probable activity is specified as being a moving state.
         * 2. otherwise, consider as moving if second probable activity is specified as being a moving state
         * and above confidence threshold of current configuration
         */

        EnumActivityType act = mostProbable.getActivityType();
        int conf = mostProbable.getConfidence();
        // For example, with flag 1, RUNNING at 45 is not enough on its own; a second-place
        // IN_VEHICLE at 40 would then make it moving.
        boolean mostProbableMoving = isMovingActivityType(act) ?  matchesConfidenceThreshold(conf, PROBABLE_ACTIVITY_CONFIDENCE_THRESHOLD) : false;


        moving = mostProbableMoving;

        if (probactivities != null)
        {
            int size = probactivities.size();
            if (size > 1)
            {
                // Index 1 is taken as the second most probable, so the list is expected in
                // descending order with the top entry at index 0.
                OMDetectedActivity secondProbable = probactivities.get(1);

                Log.d(TAG, "second activity", secondProbable.getActivityType());

                if (!moving)// act on second probable only if first is not moving
                {
                    moving =  isMovingActivityType(secondProbable.getActivityType()) ? 
                                matchesConfidenceThreshold(secondProbable.getConfidence(), NEXT_PROBABLE_ACTIVITY_CONFIDENCE_THRESHOLD) : false;
                }

            }
        }

        return moving;
    }

    /**
     * Checks whether the detected activity type is a moving state for this configuration.
     * 
     * @param act
     * @return true if moving, false if not
     */
    private static boolean isMovingActivityType(EnumActivityType act)
    {
        if (act != null)
        {
            switch (act)
            {
            case WALKING:
                return (mMovingConfigFlag == FLAG_WALKING);
            case RUNNING:
                return (mMovingConfigFlag <= FLAG_RUNNING);
            case IN_VEHICLE:
                return (mMovingConfigFlag <= FLAG_VEHICLE);
            case ON_BICYCLE:
                return (mMovingConfigFlag <= FLAG_ON_BICYCLE);
            default:
                break;
            }
        }
        return false;
    }

    private static boolean matchesConfidenceThreshold(int conf, int threshold)
    {
        return conf >= threshold;
    }

    public static void setMovingConfigFlag(int config)
    {
        mMovingConfigFlag = config;
    }

    public static void startDetection(Context ctx)
    {
        if (ActivityDetection.getInstance(ctx).startDetection())
        {
            // Reset only when detection actually starts; a failed start leaves the previous value.
            mIsMoving = false; // set moving to false until activity tells otherwise
        }
    }

    public static void stopDetection(Context ctx)
    {
        if (ActivityDetection.getInstance(ctx).stopDetection())
        {
            // reset moving flag to false
            mIsMoving = false;
        }
    }

    public static void uninitialize()
    {
        mIsMoving = false; // reset moving flag

        // Uses the context saved by init, so init must have run first.
        stopDetection(mContext);

        EventCenter.getInstance().unsubscribe(mActivityReceiver);

    }

    private static class ActivityReceiver extends OMEventReceiver<OMActivityUpdateEvent>
    {

        /**
         * Every update replaces the last activity, recomputes mIsMoving and broadcasts
         * DeviceMovingEvent, even when the value has not changed.
         */
        @Override
        public void onEvent(OMActivityUpdateEvent dMEvent)
        {
            mCurrentDetectedActivity = dMEvent.getDetectedActivity();
            List<OMDetectedActivity> probables = dMEvent.getProbableActivities();

            Log.d(TAG, "Activity received!", String.valueOf(mCurrentDetectedActivity));

            // analyse activity and update mIsMoving
            mIsMoving = isMoving(mCurrentDetectedActivity, probables);

            Log.i(TAG, "moving:", mIsMoving);

            // fire event to notify mIsMoving status
            EventCenter.getInstance().broadcast(new DeviceMovingEvent(mIsMoving));

        }

    }

}

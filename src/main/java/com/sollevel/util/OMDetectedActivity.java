/*
 * Holds one detected activity as an immutable pair of EnumActivityType and confidence, converting
 * the DetectedActivity type code in the constructor.
 */
package com.sollevel.util;

import com.google.android.gms.location.DetectedActivity;
import com.sollevel.constants.EnumActivityType;

public class OMDetectedActivity {

    private final EnumActivityType mActivityType;

    private final int mConfidence;

    /**
     * The confidence is stored as given, with no range check.
     */
    public OMDetectedActivity(int activityType, int confidence) {
        mActivityType = getActivityType(activityType);
        mConfidence = confidence;
    }

    // maps the activity recognition type codes to EnumActivityType
    private EnumActivityType getActivityType(int activity){
        switch (activity){
            case DetectedActivity.IN_VEHICLE:
                return EnumActivityType.IN_VEHICLE;
            case DetectedActivity.ON_BICYCLE:
                return EnumActivityType.ON_BICYCLE;
            case DetectedActivity.ON_FOOT:
                return EnumActivityType.ON_FOOT;
            case DetectedActivity.STILL:
                return EnumActivityType.STILL;
            case DetectedActivity.UNKNOWN:
                return EnumActivityType.UNKNOWN;
            case DetectedActivity.TILTING:
                return EnumActivityType.TILTING;
            case DetectedActivity.WALKING:
                return EnumActivityType.WALKING;
            case DetectedActivity.RUNNING:
                return EnumActivityType.RUNNING;
            // Any code not listed, such as a DetectedActivity value added later, falls back to
            // UNKNOWN, the same as DetectedActivity.UNKNOWN.
            default:
                return EnumActivityType.UNKNOWN;
        }
    }

    public EnumActivityType getActivityType() {
        return mActivityType;
    }

    public int getConfidence() {
        return mConfidence;
    }

    public String toString(){
        return "Activity -> "+mActivityType+" Confidence -> "+mConfidence;
    }
}

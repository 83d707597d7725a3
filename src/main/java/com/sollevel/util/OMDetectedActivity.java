package com.sollevel.util;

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
        // Code 6 and any unlisted value fall back to UNKNOWN, the same result as code 4.
        switch (activity){
            case 0:
                return EnumActivityType.IN_VEHICLE;
            case 1:
                return EnumActivityType.ON_BICYCLE;
            case 2:
                return EnumActivityType.ON_FOOT;
            case 3:
                return EnumActivityType.STILL;
            case 4:
                return EnumActivityType.UNKNOWN;
            case 5:
                return EnumActivityType.TILTING;
            case 7:
                return EnumActivityType.WALKING;
            case 8:
                return EnumActivityType.RUNNING;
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

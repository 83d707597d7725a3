/*
 * Reports that one preference was switched on or off. The PreferenceType enum names which
 * preference it was.
 */
package com.sollevel.events;

public class OMPreferenceCheckedEvent extends OMEvent {
    private final boolean mIsEnabled;
    private final PreferenceType mPreferenceType;

    /**
     * The preference type comes first, then the enabled flag.
     */
    public OMPreferenceCheckedEvent(PreferenceType preferenceType, boolean isEnabled) {
        mIsEnabled = isEnabled;
        mPreferenceType = preferenceType;
    }

    public PreferenceType getPreferenceType() {
        return mPreferenceType;
    }

    public boolean isEnabled() {
        return mIsEnabled;
    }

    public enum PreferenceType {
        NOTIFICATIONS, AUTO_CONNECT, FHIS_DEBUG_MODE, DS_DEBUG_MODE, BATTERY_OPTIMIZATION_WHITELIST
    }

}

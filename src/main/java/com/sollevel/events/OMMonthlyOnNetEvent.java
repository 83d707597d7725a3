package com.sollevel.events;

/**
 * Sent on the first successful connection of a month; carries the month.
 */
public class OMMonthlyOnNetEvent extends OMConnectionAnalyticsBaseEvent {

    private final String mCurrentCal;

    public OMMonthlyOnNetEvent(String currentCal) {
        mCurrentCal = currentCal;
    }

    public String getCurrentCal() {
        return mCurrentCal;
    }
}

/*
 * Pairs an analytic type with a connection's accumulator, so listeners for the analytics base
 * event receive both. Both values are fixed at construction and cannot change.
 */
package com.sollevel.events;

import com.sollevel.accumulator.OMAccumulator;

/**
 * Carries a connection's accumulated data for analytics.
 */
public class OMConnectionAnalyticsEvent extends OMConnectionAnalyticsBaseEvent {

    /**
     * FHIS is its only constant.
     */
    public enum AnalyticType {
        FHIS
    }

    private final AnalyticType mType;
    private final OMAccumulator mAccumulator;

    public OMConnectionAnalyticsEvent(AnalyticType type, OMAccumulator accumulator) {
        mType = type;
        mAccumulator = accumulator;
    }

    public AnalyticType getType() {
        return mType;
    }

    public OMAccumulator getAccumulator() {
        return mAccumulator;
    }
}

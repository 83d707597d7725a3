package com.sollevel.analytics.util;

import com.sollevel.events.OMEvent;

/**
 * Turns the SDK events of one area (connection, activation, profile, Themis, ACA) into analytics
 * events and dimensions.
 */
public interface IAnalyticsHelper
{
    void handleEvent(OMEvent event);
}

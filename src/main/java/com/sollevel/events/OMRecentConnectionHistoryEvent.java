package com.sollevel.events;

import com.sollevel.data.RecentConnectionRecord;

/**
 * Carries the record of a connection just added to the recent connections.
 */
public class OMRecentConnectionHistoryEvent extends OMEvent {

    private final RecentConnectionRecord mConnectionRecord;

    public OMRecentConnectionHistoryEvent(RecentConnectionRecord record) {
        mConnectionRecord = record;
    }

    public RecentConnectionRecord getConnectionRecord() {
        return mConnectionRecord;
    }
}

package com.sollevel.conn.payload;

import com.sollevel.statemachine.OMPayload;
import com.sollevel.themis.probe.ThemisProbeObject;

import java.util.LinkedHashSet;

/**
 * The networks a Themis probe run is to try, in order.
 */
public class ThemisProbePayload extends OMPayload {
    private final LinkedHashSet<ThemisProbeObject> mProbeObjects;

    public ThemisProbePayload(LinkedHashSet<ThemisProbeObject> probeObjects) {
        mProbeObjects = probeObjects;
    }

    public LinkedHashSet<ThemisProbeObject> getProbeObjects() {
        return mProbeObjects;
    }
}

/*
 * Turns a Play services geofencing intent into one subclass callback: onError with the error code,
 * or the entry or exit handler with the request ids of the triggering geofences. onHandleIntent
 * runs on the IntentService worker thread, so the callbacks run there too.
 */
package com.sollevel.osplugin.location.geofence;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

/**
 * Service that Play services starts with a geofence transition. It reads the GeofencingEvent from
 * the intent and hands the request ids of the triggering geofences to the subclass, by entry or
 * exit.
 */
public abstract class AbstractGeofenceTransitionService extends IntentService {

    /**
     * IntentService uses the name for its worker thread.
     */
    public AbstractGeofenceTransitionService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // An intent that holds no geofencing data gives null and is dropped with no callback.
        if (geofencingEvent == null) {
            return;
        }
        // An error ends handling here, so no entry or exit callback follows.
        if (geofencingEvent.hasError()) {
            onError(geofencingEvent.getErrorCode());
            return;
        }
        // When the event has no geofence list, triggerIds stays null and the subclass gets null,
        // not an empty array. Ids keep list order: geofences A then B give {"A", "B"}.
        List<Geofence> geofences = geofencingEvent.getTriggeringGeofences();
        String[] triggerIds = null;
        if (geofences != null) {
            triggerIds = new String[geofences.size()];
            for (int i = 0; i < geofences.size(); i++) {
                triggerIds[i] = geofences.get(i).getRequestId();
            }
        }
        int transition = geofencingEvent.getGeofenceTransition();
        // Only entry and exit reach the subclass; any other transition value, such as dwell, is
        // dropped silently.
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            onEnteredGeofences(triggerIds);
        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            onExitedGeofences(triggerIds);
        }
    }

    protected abstract void onEnteredGeofences(String[] aTriggerIds);

    protected abstract void onExitedGeofences(String[] aTriggerIds);

    protected abstract void onError(int aErrorCode);
}

package com.sollevel.osplugin.location.geofence;

import com.sollevel.eventcenter.EventCenter;

/**
 * Receives geofence transitions and broadcasts both entry and exit events as
 * {@link OMGeofenceEvent}.
 */
public class GeofenceReceiver extends AbstractGeofenceTransitionService {

  /**
   * constructor
   */
  public GeofenceReceiver() {
    super("GeofenceReceiver");
  }

  /**
   * Broadcast a geofence transition event of the given type.
   * 
   * @param aTriggerId
   * @param aGeofenceTransitionType
   */
  private void broadcastGeofenceTransition(String aTriggerId[],
      GeofenceTransitionType aGeofenceTransitionTypes) {
    OMGeofenceEvent aGeofenceEvent = new OMGeofenceEvent(aTriggerId, aGeofenceTransitionTypes);
    EventCenter.getInstance().broadcast(aGeofenceEvent);
  }

  @Override
  protected void onEnteredGeofences(String[] aTriggerIds) {
    // A null trigger array is dropped, so no event is broadcast.
    if (aTriggerIds != null) {
      broadcastGeofenceTransition(aTriggerIds, GeofenceTransitionType.ENTRY);
    }

  }

  /**
   * Errors are ignored, so no event is sent for them.
   */
  @Override
  protected void onError(int aErrorCode) {

  }

  @Override
  protected void onExitedGeofences(String[] aTriggerIds) {
    if (aTriggerIds != null) {
      broadcastGeofenceTransition(aTriggerIds, GeofenceTransitionType.EXIT);
    }
  }

}

/*
 * Callback through which the result of a device deactivation is reported.
 */
package com.sollevel.cnc.device;

public interface IDeviceDeactivateCallback {
    void OnDeviceDeactivate(boolean success);
}

package com.sollevel.events.wifi;

import com.sollevel.events.OMEvent;

/**
 * Ends a request for active Wi-Fi scans at a given interval.
 */
public class OMActiveWiFiScanEndRequestEvent extends OMEvent
{
}

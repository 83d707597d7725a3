package com.sollevel.conn.util.inflight;

import android.content.Context;

import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.data.inflightv2.AuthService;

/**
 * Creates the in-flight service check of the portal's authentication method: FLT1 portals are
 * United's, GC and FLT2 portals Gogo's. Other methods have none.
 */
public class InflightServiceFactory {
    public static InflightServiceCheck createInflightServiceInstance(EnumAuthenticationMethod authMethod,
                                                                     AuthService authService, Context context) {
        if (authMethod == null || authService == null)
            return null;
        switch (authMethod) {
            case FLT1:
                return new UnitedInflightService(authService, context);
            case GC:
            case FLT2:
                return new GogoInflightService(authService, context);
            default:
                return null;
        }
    }
}

/*
 * Holds the endpoints of one authentication method: API entries keyed by service category and
 * portals keyed by referral ID. Both maps are insertion-ordered LinkedHashMaps with package-level
 * access, so the policy parser in this package fills them directly. clone builds a new instance,
 * clones each Api and Portal value into new maps in the same order, and shares only the immutable
 * String fields. The copy's maps and entries can therefore be changed without affecting the
 * source.
 */
package com.sollevel.data.inflightv2;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class provides high level abstraction for a hotspot (service provider) authentication
 * service, which under in-flight 2.0, consists of several different services, and several
 * different entry points.
 */
public class AuthService
{
    public final String authMethod;

    /**
     * Declared as HashMap, but the LinkedHashMap instance keeps entries in insertion order, which
     * clone preserves.
     */
    HashMap<EnumServiceCategory, Api> services = new LinkedHashMap<EnumServiceCategory, Api>();

    /**
     * A HashMap accepts a null key, so a portal stored under a null referral ID is kept and found
     * by getPortal(null).
     */
    HashMap<String, Portal> portals = new LinkedHashMap<String, Portal>();

    public AuthService(String authMethod)
    {
        this.authMethod = authMethod;
    }

    @Override
    public AuthService clone()
    {
        AuthService authService = new AuthService(authMethod);

        for (Map.Entry<EnumServiceCategory, Api> o : services.entrySet())
        {
            // Each value is cloned through its own clone method, so every stored Api and Portal
            // must be non-null.
            authService.services.put(o.getKey(), o.getValue().clone());
        }

        for (Map.Entry<String, Portal> o : portals.entrySet())
        {
            authService.portals.put(o.getKey(), o.getValue().clone());
        }

        return authService;
    }

    public Api getApi(EnumServiceCategory category)
    {
        return services.get(category);
    }

    public Portal getPortal(String referralID)
    {
        return portals.get(referralID);
    }

    public static class Api
    {
        public String url;

        public String userAgent;

        public int retryInterval;

        @Override
        public Api clone()
        {
            Api api = new Api();

            api.url =  url;

            api.userAgent = userAgent;

            api.retryInterval = retryInterval;

            return api;
        }

        @Override
        public String toString()
        {
            return "Api{" +
                    "url=\"" + url + '"' +
                    ", userAgent=\"" + userAgent + '"' +
                    ", retryInterval=" + retryInterval +
                    '}';
        }
    }

    public static class Portal
    {
        public String airlineCode;

        public String userVisible;

        public String url;

        public String userAgent;

        @Override
        public Portal clone()
        {
            Portal portal = new Portal();

            portal.airlineCode =  airlineCode;

            portal.userVisible = userVisible;

            portal.url =  url;

            portal.userAgent = userAgent;

            return portal;
        }

        @Override
        public String toString()
        {
            // Only the airline code and the visibility flag are printed; url and userAgent are
            // left out.
            return "Portal{" +
                    "airlineCode=\"" + airlineCode + '"' +
                    ", userVisible=" + userVisible +
                    '"' + '}';
        }
    }
}

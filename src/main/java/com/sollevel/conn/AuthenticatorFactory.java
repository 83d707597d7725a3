/*
 * Keeps one IAuthenticator per EnumAuthenticationMethod in a static map, so every caller asking
 * for the same method gets the same instance. getAuthenticator builds and initializes an instance
 * on the first request for a method and returns the cached one after that. closeAuthenticators
 * uninitializes every cached instance and empties the map, so the next request builds a fresh one.
 * Both public methods lock the shared map, so creation and teardown never overlap.
 */
package com.sollevel.conn;

import android.content.Context;

import com.sollevel.auth.IAuthenticator;
import com.sollevel.auth.cg.CGAuthenticator;
import com.sollevel.auth.devicescape.DSAuthenticator;
import com.sollevel.auth.fhis.FHISAuthenticator;
import com.sollevel.auth.fhis2.FHIS2Authenticator;
import com.sollevel.auth.flt1.FLT1Authenticator;
import com.sollevel.auth.flt2.FLT2Authenticator;
import com.sollevel.auth.gc.GCAuthenticator;
import com.sollevel.auth.gis.GISAuthenticator;
import com.sollevel.auth.prp.PRP1Authenticator;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.jsonlog.connection.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AuthenticatorFactory
{

    private static final String TAG="OM.AuthenticatorFactory";
    /**
     * Shared by all callers and guarded by synchronizing on the map itself in both public methods.
     */
    static private Map<EnumAuthenticationMethod, IAuthenticator> mMap = new HashMap<EnumAuthenticationMethod, IAuthenticator>();

    /**
     * Takes no lock of its own and relies on its caller, closeAuthenticators, holding the map
     * lock; a method with no cached entry is skipped.
     */
    private static void closeAuthenticator( EnumAuthenticationMethod method)
    {
        IAuthenticator authenticator= mMap.get(method);
        if  (authenticator != null)
        {
            authenticator.uninitialize();
            Log.i(TAG, String.format("closed %s authenticator",  method));
        }


    }
    public static void closeAuthenticators()
    {
        synchronized (mMap)
        {
            Set<EnumAuthenticationMethod> methods= mMap.keySet();
            for(EnumAuthenticationMethod method: methods) closeAuthenticator(method);
            // The map is cleared only after the loop, because removing entries while iterating its
            // keySet would throw ConcurrentModificationException.
            mMap.clear();
        }

    }

    public static IAuthenticator getAuthenticator(EnumAuthenticationMethod method, Context context)
    {
        synchronized (mMap)
        {
            // On a cache hit the passed context is ignored; only the context of the first request
            // for a method is used.
            IAuthenticator authenticator = mMap.get( method );
            if ( authenticator != null )
            {
                return authenticator;
            }
            
            switch ( method )
            {
                case GIS:
                    authenticator = new GISAuthenticator( context );
                    break;
                case CG:
                    authenticator = new CGAuthenticator( context );
                    break;
                case GC:
                    authenticator = new GCAuthenticator( context );
                    break;
                case FLT2:
                    authenticator = new FLT2Authenticator( context );
                    break;
                case FHIS:
                    authenticator = new FHISAuthenticator( context );
                    break;
                case FHIS2:
                    authenticator = new FHIS2Authenticator( context );
                    break;
                case DS:
                    authenticator = new DSAuthenticator( context );
                    break;
                case FLT1:
                    authenticator = new FLT1Authenticator( context );
                    break;
                case PRP1:
                    authenticator = new PRP1Authenticator( context );
                    break;
                // Any method without a case leaves authenticator null, so null is returned and
                // nothing is cached.
                default:
                    break;
            }
            if (authenticator != null)
            {
                // The instance is cached and initialized while the lock is held, so a concurrent
                // caller for the same method waits and then gets this instance.
                mMap.put(method, authenticator);
                authenticator.initialize();
            }
            return authenticator;
            
        }
    }
}

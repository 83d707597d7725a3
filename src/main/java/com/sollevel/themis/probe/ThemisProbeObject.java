/*
 * Holds one network chosen for probing together with its authentication method and the lookup
 * response it came from. checkAndSendProbe in ThemisProbeManager builds up to two of these per
 * StartThemisProbeEvent. The fields are final, so an object's contents do not change after
 * construction.
 */
package com.sollevel.themis.probe;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.themis.ThemisAPResponse;

public class ThemisProbeObject
{
    private final EnumAuthenticationMethod mAuthenticationMethod;
    private final WiFiNetwork mWiFiNetwork;
    private final ThemisAPResponse mThemisAPResponse;

    public ThemisProbeObject(WiFiNetwork wiFiNetwork, EnumAuthenticationMethod authenticationMethod,
                             ThemisAPResponse apResponse)
    {
        mAuthenticationMethod = authenticationMethod;
        mWiFiNetwork = wiFiNetwork;
        mThemisAPResponse = apResponse;
    }

    public EnumAuthenticationMethod getAuthMethod()
    {
        return mAuthenticationMethod;
    }

    public ThemisAPResponse getThemisAPResponse()
    {
        return mThemisAPResponse;
    }

    public WiFiNetwork getWiFiNetwork()
    {
        return mWiFiNetwork;
    }
}

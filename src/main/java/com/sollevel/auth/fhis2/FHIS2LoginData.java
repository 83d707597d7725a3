package com.sollevel.auth.fhis2;

import com.sollevel.auth.BaseLoginInfo;

import java.util.LinkedList;
import java.util.List;

/**
 * FHIS2 login information: the network's SSID, the FHIS configs to try in order, and whether to
 * fall back to curation when there are none.
 */
public class FHIS2LoginData extends BaseLoginInfo
{
    public final String ssid;
    public final List<FHISConfig> configs = new LinkedList<>();
    public boolean curationFallback;

    public FHIS2LoginData(String ssid)
    {
        this.ssid = ssid;
    }
}

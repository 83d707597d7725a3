package com.sollevel.auth.prp;

import com.sollevel.auth.BaseLoginInfo;
import com.sollevel.data.IpassNwRecord.PRPAuthConfig;
import com.sollevel.data.inflightv2.AuthService.Api;

import java.util.List;

/**
 * PRP login information: the network's SSID and PRP configurations, and the flight information
 * API the caller may add.
 */
public class PRPLoginData extends BaseLoginInfo
{
    final String ssid;
    final List<PRPAuthConfig> prpAuthConfigs;
    public Api flightInfoApi;

    public PRPLoginData(String ssid, List<PRPAuthConfig> prpAuthConfigs)
    {
        this.ssid = ssid;
        this.prpAuthConfigs = prpAuthConfigs;
    }
}

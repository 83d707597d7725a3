package com.sollevel.sqm;

/**
 * Collects the traces of a login (Am-I-On probes, login URLs, portal discovery, polls, errors and
 * the GIS reply message) for the SQM connection record.
 */
public interface ISQMDiagnosticsHelper
{
    void addAmIOnTrace(String url, String userAgent, String responseData, int statusCode, boolean proxyUsed);

    void addAuthLoginUrlTrace(String url);

    void addAuthDiscoveryAttemptTrace(String method, String portalUrl);

    void addAuthLoginPollTrace(String url, String resp);

    void addErrorTrace(String errCode, String errDetail);

    void setGisReplyMessage(String gisReplyMessage);
}

package com.sollevel.themis.probe.payload;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;

/**
 * The probed network and method, whether the probe ran to completion (so that its result is
 * reported) and the session id of its login.
 */
public class ProbeDisassociatePayload extends ProbePayload
{
    private boolean mIsSendThemisDone;
    private String mSessionId;

    public ProbeDisassociatePayload(WiFiNetwork network, EnumAuthenticationMethod authMethod, boolean isSendThemisDone,
                                    String sessionId)
    {
        super(network, authMethod);
        mIsSendThemisDone = isSendThemisDone;
        mSessionId = sessionId;
    }

    public boolean getIsSendThemisDone()
    {
        return mIsSendThemisDone;
    }

    public String getSessionId()
    {
        return mSessionId;
    }
}

package com.sollevel.conn.mds.payload;

import com.sollevel.conn.mds.MdsNetwork;
import com.sollevel.conn.payload.ConnectivityPayload;
import com.sollevel.constants.EnumConnectionMode;

/**
 * A mobile data network came up or went down.
 */
public class MdsNetworkPayload extends ConnectivityPayload {
    public MdsNetworkPayload(EnumConnectionMode connectionMode, MdsNetwork network) {
        super(connectionMode, network);
    }
}

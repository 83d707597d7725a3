/*
 * Holds why a link could not be set up, together with SMC security and API-credential flags, all
 * fixed at construction; getFailureCode turns the reason into a numeric status.
 */
package com.sollevel.conn.payload;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAssociationFailReason;
import com.sollevel.constants.EnumConnectionMode;

/**
 * The link could not be set up. The failure code is the status code recorded for the reason:
 * 19001 association, 19002 IP configuration, 19003 EAP authentication, 19004 EAP certificate,
 * 19005 invalid Wi-Fi key.
 */
public class AssociationFailedPayload extends ConnectivityPayload {
    private final EnumAssociationFailReason mReason;
    private final boolean mIsSMCSecurity;
    private final boolean mIsCredFromApi;

    public AssociationFailedPayload(EnumAssociationFailReason reason, EnumConnectionMode connectionMode, WiFiNetwork network,
                                    boolean isSMCSecurity, boolean isCredFromApi) {
        super(connectionMode, network);
        mReason = reason;
        mIsSMCSecurity = isSMCSecurity;
        mIsCredFromApi = isCredFromApi;
    }

    public EnumAssociationFailReason getAssociationFailureReason() {
        return mReason;
    }

    /**
     * Example: WIFI_KEY_INVALID gives 19005; ASSOCIATION_FAILED and any reason not listed give
     * 19001, and a null reason throws NullPointerException at the switch.
     */
    public int getFailureCode() {
        switch (mReason) {
        case FAILED_TO_OBTAIN_IP:
            return 19002;
        case EAP_AUTHENTICATION_FAILURE:
            return 19003;
        case EAP_CERTIFICATE_FAILURE:
            return 19004;
        case WIFI_KEY_INVALID:
            return 19005;
        case ASSOCIATION_FAILED:
        default:
            return 19001;
        }
    }

    public boolean isSMCSecurity() {
        return mIsSMCSecurity;
    }

    public boolean IsCredFromApi() {
        return mIsCredFromApi;
    }
}

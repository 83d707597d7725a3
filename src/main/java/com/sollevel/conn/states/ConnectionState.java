/*
 * Holds the behaviour shared by every connection state machine state: logging the payload's
 * network on entry, sending connection, connection-result and ISeeL authentication events through
 * EventCenter, and filling the session accumulator with status codes, authentication details and
 * login info. Each state is built with the ConnectionManagerSM, which supplies the connect mode,
 * the session ids, the Wi-Fi state machine and an executor. Failed logins can be stored as
 * LoginHistory rows on a background thread. Their expiry comes from a table of authentication
 * method and reason code.
 */
package com.sollevel.conn.states;

import android.location.Location;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.AuthNetworkRecord;
import com.sollevel.auth.AuthRecordList;
import com.sollevel.conn.BaseNetwork;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.conn.database.LoginHistoryDbCreator;
import com.sollevel.conn.database.entity.LoginHistory;
import com.sollevel.conn.extras.AssociationExtras;
import com.sollevel.conn.mds.MdsNetwork;
import com.sollevel.conn.payload.ConnectivityPayload;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.WifiStateMachine;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.data.inflightv2.EnumServiceCategory;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMConnectionResultEvent;
import com.sollevel.events.OMISEELAuthEvent;
import com.sollevel.events.OMRecordConnectionEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.osplugin.location.util.GeoHash;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.util.DozeUtil;

import java.util.List;

/**
 * Subclasses pass their state name and the owning machine to the constructor. They reach the
 * accumulator, payload, app context and TAG through AbstractState.
 */
public abstract class ConnectionState extends AbstractState {

    /**
     * The same machine object that is handed to the superclass. It is kept here so that connect
     * mode, session ids, executor and Wi-Fi state machine can be read without casting.
     */
    ConnectionManagerSM mConnectionManagerSM;

    public ConnectionState(String stateName, ConnectionManagerSM connectionManagerSM) {
        super(stateName, connectionManagerSM);
        mConnectionManagerSM = connectionManagerSM;
    }

    /**
     * Calls the superclass first so that the payload is in place before printNetworkProperties
     * reads it.
     */
    @Override
    public void onEnter() {
        super.onEnter();

        printNetworkProperties();
    }

    /**
     * Returns the GeoHashes of the client and the themis location.
     * @param cLoc client location
     * @param tLoc themis location
     * @return array of client location hash and themis location hash
     */
    private String[] getLocHash(Location cLoc, Location tLoc) {

        // Each hash stays an empty string when its location is null, so the returned array always
        // has two entries in the order client then themis.
        String clientLocGeoHash = "";
        String themisLocGeoHash = "";
        try {
            if(cLoc != null) {
                // A precision of 6 characters is used for both locations, so the two hashes can be
                // compared at the same granularity.
                clientLocGeoHash = GeoHash.getGeoHashString(cLoc.getLatitude(), cLoc.getLongitude(), 6);
            }
            if(tLoc != null) {
                themisLocGeoHash = GeoHash.getGeoHashString(tLoc.getLatitude(), tLoc.getLongitude(), 6);
            }
        } catch (Exception e) {
            // If the first hash fails, both values stay empty. If only the second fails, the first
            // hash is still returned.
            Log.e(TAG, e.getMessage());
        }
        return new String[]{clientLocGeoHash, themisLocGeoHash};
    }



    /**
     * Logs Wi-Fi networks through getLogString and mobile (Mds) networks through toString. Any
     * other network type is silently skipped. Exceptions are caught so that logging can never
     * abort onEnter.
     */
    private void printNetworkProperties() {
        try {
            if (getPayload() instanceof ConnectivityPayload) {
                ConnectivityPayload cPayload = (ConnectivityPayload) getPayload();
                BaseNetwork bNetwork = cPayload.getNetwork();
                if(bNetwork instanceof WiFiNetwork) {
                    WiFiNetwork network = (WiFiNetwork) bNetwork;
                    Log.i(TAG, "Network properties : ", network.getLogString());
                } else if(bNetwork instanceof MdsNetwork) {
                    Log.i(TAG, "Mobile network properties : ", bNetwork.toString());
                }
            } else {
                Log.i(TAG, "Wrong payload type");
            }
        } catch (Exception e) {
            Log.e(TAG, "error while printing network properties");
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Static, so it can be called without a state instance. It broadcasts on EventCenter's normal
     * path, not the main thread, and passes null as the third event argument.
     */
    protected final static void recordConnectionEvent(WiFiNetwork network, ConnectionManagerSM.Action action) {
        OMRecordConnectionEvent omRecordConnectionEvent = new OMRecordConnectionEvent(network, action, null);
        EventCenter.getInstance().broadcast(omRecordConnectionEvent);
    }

    /**
     * Shared by all broadcastConnectionEvent overloads. It stamps the status onto the network,
     * then builds the event with the machine's current mode, the current and base session ids, and
     * this state's accumulator.
     */
    void _broadcastConnectionEvent(EnumConnectionStatus status, BaseNetwork network, int reasonCode, Object obj)  {
        EnumConnectionMode mode = mConnectionManagerSM.getConnectMode();

        // A connection event needs a network; a missing one only throws at log level 2
        if (network == null) {
            // At any other log level, a null network falls through and the event is still
            // broadcast with a null network.
            if (com.sollevel.util.Log.getLogLevel() == 2) {
                throw new NullPointerException(" network is null while broadcasting: " + status);
            }
        } else {
            network.setConnectionStatus(status);
        }

        // Instantiate the event
        OMConnectionEvent omce = new OMConnectionEvent(status, network, mode, reasonCode, getAccumulator(),
                mConnectionManagerSM.getCurrentSessionId(), mConnectionManagerSM.getBaseSessionId(), obj);

        // Connection events are delivered on the main thread. Result events, sent below, use the
        // plain broadcast.
        EventCenter.getInstance().broadcastOnMainThread(omce);
    }



    /**
     * Unlike _broadcastConnectionEvent, this does not check the network for null and does not
     * update its connection status.
     */
    void _broadcastConnectionResultEvent(EnumConnectionStatus status, BaseNetwork network, int reasonCode, Object obj)  {
        EnumConnectionMode mode = mConnectionManagerSM.getConnectMode();

        // Instantiate the event
        OMConnectionResultEvent omce = new OMConnectionResultEvent(status, network, mode, reasonCode, getAccumulator(),
                mConnectionManagerSM.getCurrentSessionId(), mConnectionManagerSM.getBaseSessionId(), obj);

        EventCenter.getInstance().broadcast(omce);
    }

    /**
     * Convenience overload that uses reason code 0 and no extra object.
     */
    protected final void broadcastConnectionEvent(EnumConnectionStatus status, BaseNetwork network) {
        _broadcastConnectionEvent(status, network, 0, null);
    }

    protected final void broadcastConnectionEvent(EnumConnectionStatus status, BaseNetwork network, int reasonCode) {
        _broadcastConnectionEvent(status, network, reasonCode, null);
    }

    protected final void broadcastConnectionEvent(EnumConnectionStatus status, BaseNetwork network, int reasonCode, Object obj) {
        _broadcastConnectionEvent(status, network, reasonCode, obj);
    }

    /**
     * There is no two-argument result overload, so callers must always supply a reason code.
     */
    protected final void broadcastConnectionResultEvent(EnumConnectionStatus status, BaseNetwork network, int reasonCode) {
        _broadcastConnectionResultEvent(status, network, reasonCode, null);
    }

    protected final void broadcastConnectionResultEvent(EnumConnectionStatus status, BaseNetwork network, int reasonCode, Object obj) {
        _broadcastConnectionResultEvent(status, network, reasonCode, obj);
    }

    /**
     * Reports the outcome of an ISeeL authentication step, identified by header type and key.
     */
    protected final void broadcastISeelAuthEvent(String headerType, String key, boolean isSuccess) {
        EventCenter.getInstance().broadcast(new OMISEELAuthEvent(headerType, key, isSuccess));
    }

    /**
     * This method will mark wifi network as possible false positive. This method will
     * check if we got black listed during pre auth.
     * @param wifiNetwork - wifi network
     */
    public void evaluatePossibleFalsePositive(WiFiNetwork wifiNetwork) {
        // Networks without authentication support are never marked, even if they were blacklisted
        // during pre-auth.
        if (!wifiNetwork.supportsAuthentication()) {
            return;
        }

        if (wifiNetwork.isBlackListedInPreAuth()) {
            wifiNetwork.setSendFalsePositiveRecord(true);
            // Writes the location class and reason code as leaves on this state's accumulator,
            // next to the flag set on the network.
            setPossibleFalsePositiveCode(20100, 20104);
        }
    }

    /**
     * Hands the work to the machine's executor instead of running it on the caller's thread.
     */
    public void execute(Runnable runnable) {
        mConnectionManagerSM.execute(runnable);
    }

    /**
     * Builds a fresh extras object each time, carrying only the captive portal flag.
     */
    AssociationExtras getAssociationExtras(boolean captivePortalCapability) {
        AssociationExtras associationExtras = new AssociationExtras();
        associationExtras.setCaptivePortalCapability(captivePortalCapability);
        return associationExtras;
    }

    /**
     * Returns the connection flow sub accumulator of the given accumulator.
     * The connection flow provides milestone events of the connection flow.
     * @param accumulator
     * @return
     */
    OMAccumulator getConnectionFlowAccumulator(OMAccumulator accumulator) {
        // Returns whatever the accumulator holds under "connectionFlow", which may be null.
        // Callers in this class check for null.
        return accumulator.getAccumulator("connectionFlow");
    }

    /**
     * Returns an absolute expiry time in milliseconds, or 0 when the method and reason code pair
     * should not be remembered. Example: GC with reason 900123 matches the `>= 900000` branch and
     * returns curTime + 259200000 (72 hours). GC with reason 17051 breaks out of the switch and
     * returns 0.
     */
    long getLoginHistoryTTL(EnumAuthenticationMethod authMethod, int reasonCode, long curTime) {

        switch(authMethod) {
            case GC:
            case GIS:
            case FLT2:
            case CG:
                if (reasonCode == 17050 ||
                        reasonCode == 14407 ||
                        reasonCode >= 900000) {
                    return curTime + 259200000L;
                }
                break;
            case FLT1:
                if (reasonCode == 26050 ||
                        reasonCode == 26000 ||
                        reasonCode >= 900000) {
                    return curTime + 259200000L;
                }
                break;
            // For DS, 18050 gives curTime + 2592000000 (30 days), and 18052 or 18100 give curTime
            // + 7776000000 (90 days). DS has no `>= 900000` catch-all.
            case DS:
                if (reasonCode == 18050)
                    return curTime + 2592000000L;
                else if (reasonCode == 18052 || reasonCode == 18100)
                    return curTime + 7776000000L;
                break;
            // For FHIS2, the first group and any code of 900000 or more give the 30-day expiry,
            // and the second group gives the 90-day one.
            case FHIS2:
                if (reasonCode == 27050 ||
                        reasonCode == 27051 ||
                        reasonCode == 27056 ||
                        reasonCode >= 900000)
                    return curTime + 2592000000L;
                else if (reasonCode == 27052 ||
                        reasonCode == 27001 ||
                        reasonCode == 27515 ||
                        reasonCode == 27100 ||
                        reasonCode == 27101)
                    return curTime + 7776000000L;
                break;
        }

        // Methods not listed, such as Other or X8021, always reach this 0.
        return 0;
    }

    protected final NetworkTransportHelper getNetworkTransportHelper() {
        return NetworkTransportHelper.getInstance(mAppContext);
    }

    protected final WifiStateMachine getWifiSM() {
        return mConnectionManagerSM.getWifiSM();
    }

    /**
     * Scans every auth record of the network and returns true on the first one whose method
     * matches. A null list, an empty list or null entries all lead to false.
     */
    boolean hasAuthMethod(WiFiNetwork wi, EnumAuthenticationMethod method) {
        AuthRecordList arl = wi.getAuthRecords();
        if (arl != null) {
            List<AuthNetworkRecord> authNwList = arl.getAllRecords();
            if (authNwList != null && authNwList.size() > 0) {
                for (AuthNetworkRecord authNwRecord : authNwList) {
                    if (authNwRecord != null && authNwRecord.getAuthMethod() == method) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs on a newly started thread, so the database write never blocks the caller. Note that the
     * first parameter is the themis location and the second is the client location.
     */
    void insertHistory(final Location tl, final Location cl,
                       final EnumAuthenticationMethod authMethod, final int reason, final String ssid) {
        Runnable insertHistoryRunnable = new Runnable() {
            public void run() {

                long curTime = System.currentTimeMillis();
                long ttl = getLoginHistoryTTL(authMethod, reason, curTime);
                LoginHistoryDbCreator loginHistoryDbCreator = LoginHistoryDbCreator.getInstance(mAppContext);

                // A TTL of 0 means the pair is not worth remembering, so no row is written.
                if(ttl != 0) {
                    // getLocHash takes client first, hence the swapped argument order here
                    // compared with this method's parameters.
                    String[] locHashArr = getLocHash(cl, tl);
                    String clientLocHash = locHashArr[0];
                    String themisLocHash = locHashArr[1];

                    LoginHistory loginHistory = new LoginHistory(ssid,
                            NetworkUtil.getAccessProcedure(authMethod),
                            System.currentTimeMillis(),
                            ttl,
                            reason,
                            clientLocHash,
                            themisLocHash);
                    Log.i(TAG, "LoginHistory = ", loginHistory);
                    loginHistoryDbCreator.getDb().getLoginHistoryDao().insertHistory(loginHistory);
                }

                // Maintenance runs even when nothing was inserted.
                loginHistoryDbCreator.performMaintenance();
            }
        };
        new Thread(insertHistoryRunnable).start();
    }

    /**
     * Only AUTO_CONN and USER_CONN count as client-initiated. Any other mode, including null,
     * returns false.
     */
    boolean isClientInitiatedConnection(EnumConnectionMode connectionMode) {
        return (connectionMode == EnumConnectionMode.AUTO_CONN || connectionMode == EnumConnectionMode.USER_CONN);
    }

    boolean isDozing() {
        return DozeUtil.isDozing(mAppContext);
    }

    /**
     * True only when the service exists and exposes a ServiceStatus API.
     */
    boolean isInflightConfigAvailable(AuthService authService) {
        if (authService != null && authService.getApi(EnumServiceCategory.ServiceStatus) != null)
            return true;
        return false;
    }

    boolean isStandBy() {
        return DozeUtil.isStandByMode(mAppContext);
    }

    /**
     * Targets this state's own accumulator through the general overload below.
     */
    protected void setConnectionStatus(int connectionStatus, int connectionStatusCode) {
        setConnectionStatus(super.getAccumulator(), connectionStatus, connectionStatusCode);
    }


    /**
     * set a new connection status and the status code for the connection flow
     * This method replaces the old value of connection status
     * @param accumulator
     * @param connectionStatus
     * @param connectionStatusCode
     */
    protected void setConnectionStatus(OMAccumulator accumulator,
                                       int connectionStatus, int connectionStatusCode) {
        if (accumulator != null) {
            // Status and code are replaced on the given accumulator, so only the latest pair
            // survives there.
            OMLeafAccumulator updatedStatus = new OMLeafAccumulator("connectionStatus", Integer.toString(connectionStatus));
            accumulator.updateLeafAccumulator(updatedStatus);

            OMLeafAccumulator leaf = new OMLeafAccumulator("connectionStatusCode", Integer.toString(connectionStatusCode));
            accumulator.updateLeafAccumulator(leaf);

            OMAccumulator connFlowAcc = getConnectionFlowAccumulator(accumulator);
            if (connFlowAcc != null) {
                // The connection flow, by contrast, gets the code appended, so it keeps the
                // sequence of codes across calls.
                connFlowAcc.addLeafAccumulator(leaf);
            }
        }
    }

    /**
     * Both leaves are added, not updated, so repeated calls stack extra entries.
     */
    protected void setPossibleFalsePositiveCode(int locationClass, int reason) {
        OMLeafAccumulator locClassLeaf = new OMLeafAccumulator("locClass", Integer.toString(locationClass));
        super.addLeafAccumulator(locClassLeaf);

        OMLeafAccumulator reasonCodeLeaf = new OMLeafAccumulator("conn_fp_reasoncode", Integer.toString(reason));
        super.addLeafAccumulator(reasonCodeLeaf);
    }

    /**
     * Ensures a single "Authentication" child exists on the state's accumulator, then adds a new
     * child named after the auth method for each call. It returns that child so the caller can add
     * results to it later.
     */
    OMAccumulator setupAuthenticationAccumulator(AuthNetworkRecord authNwRecord, String naiString, String sessionId) {

        OMAccumulator accumulator = getAccumulator();

        OMAccumulator authAccumulator = accumulator.getAccumulator("Authentication");

        if(authAccumulator == null) {
            authAccumulator = new OMAccumulator("Authentication");
            accumulator.addAccumulator(authAccumulator);
        }

        // A null record is logged under Other, and its directoryId, accessProcedure and authMethod
        // leaves are left out.
        EnumAuthenticationMethod authMethod = EnumAuthenticationMethod.Other;
        if(authNwRecord != null) {
            authMethod = authNwRecord.getAuthMethod();
        }

        String authMethodName = authMethod.toString();
        OMAccumulator authMethodAccumulator = new OMAccumulator(authMethodName);
        authAccumulator.addAccumulator(authMethodAccumulator);

        authMethodAccumulator.addLeafAccumulator(new OMLeafAccumulator("loginStartTimeMillis", Long.toString(System.currentTimeMillis())));
        authMethodAccumulator.addLeafAccumulator(new OMLeafAccumulator("NAIString", naiString));
        if(authNwRecord != null) {
            authMethodAccumulator.addLeafAccumulator(new OMLeafAccumulator("directoryId", authNwRecord.getDirId()));
        }
        authMethodAccumulator.addLeafAccumulator(new OMLeafAccumulator("sessionId", sessionId));
        if(authNwRecord != null && authNwRecord.getNwRecord() != null) {
            String authMethodStr = authNwRecord.getNwRecord().getAuthMethod();
            String accessProcStr = authNwRecord.getNwRecord().getAccessProcedure();

            // For 802.1X, the leaves record the enum name as authMethod and the EAP protocol as
            // accessProcedure. If there is no EAP config, the network record's own access
            // procedure is kept.
            if (authMethod == EnumAuthenticationMethod.X8021) {
                // Get 8021x specific info
                IpassNwRecord.EapConfig eapConfig = authNwRecord.getNwRecord().getEapConfig();

                // now we have authMethod as 8021x with the eap protocol as access procedure
                authMethodStr = authMethod.toString();

                if (eapConfig != null) {
                    accessProcStr = eapConfig.getProtocol();
                }
            }
            authMethodAccumulator.addLeafAccumulator(new OMLeafAccumulator("accessProcedure", accessProcStr));
            authMethodAccumulator.addLeafAccumulator(new OMLeafAccumulator("authMethod", authMethodStr));
        }
        return authMethodAccumulator;
    }

    /**
     * Returns null when there is no connection flow accumulator. Otherwise it appends a new
     * "login" node and returns it.
     */
    OMAccumulator setupLoginInfoAccumulator(AuthNetworkRecord authNwRecord, String sessionId) {
        OMAccumulator connFlow = getConnectionFlowAccumulator(getAccumulator());
        if (connFlow != null) {
            OMAccumulator loginInfoAccum = new OMAccumulator("login");
            connFlow.addAccumulator(loginInfoAccum);

            loginInfoAccum.addLeafAccumulator(new OMLeafAccumulator("sessionId", sessionId));

            String accessProc = null;
            // The accessProcedure leaf takes the network record's auth method string, or null when
            // there is no record.
            if(authNwRecord != null && authNwRecord.getNwRecord() != null) {
                accessProc = authNwRecord.getNwRecord().getAuthMethod();
            } else {
                accessProc = null;
            }
            loginInfoAccum.addLeafAccumulator(new OMLeafAccumulator("accessProcedure", accessProc));
            return loginInfoAccum;
        } else {
            return null;
        }
    }
}

package com.sollevel.conn;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.autoconnect.NetworkConfigStore;
import com.fendatro.smartconnect.connection.speedtest.PingStats;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;
import com.cytaren.aca.AcaDynamicPasswordJni;
import com.sollevel.R;
import com.sollevel.accumulator.DataAccumulator;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.AuthNetworkRecord;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthRecordList;
import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.IAuthenticator;
import com.sollevel.auth.ICaptchaAuthenticator;
import com.sollevel.auth.devicescape.DSRegistrar;
import com.sollevel.auth.devicescape.IDSAuthenticator;
import com.sollevel.auth.fhis.data.FhisLoginData;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.cmpolicy.AutoRedirectPolicy;
import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.cmpolicy.TimeoutPolicy;
import com.sollevel.cmpolicy.WifiSessionLimit;
import com.sollevel.conn.amion.TestAmIOn;
import com.sollevel.conn.events.AbortThemisProbeEvent;
import com.sollevel.conn.events.AmIOnFailureEvent;
import com.sollevel.conn.events.CancelConnectionEvent;
import com.sollevel.conn.events.CaptchaLaunchEvent;
import com.sollevel.conn.events.ConnectRequestEvent;
import com.sollevel.conn.events.ConnectionFailedEvent;
import com.sollevel.conn.events.DisconnectDoneEvent;
import com.sollevel.conn.events.DisconnectRequestEvent;
import com.sollevel.conn.events.IPAcquiredEvent;
import com.sollevel.conn.events.LinkLocalEvent;
import com.sollevel.conn.events.LoginEvent;
import com.sollevel.conn.events.LoginFailedEvent;
import com.sollevel.conn.events.LoginSuccessEvent;
import com.sollevel.conn.events.LogoutCompleteEvent;
import com.sollevel.conn.events.LogoutEvent;
import com.sollevel.conn.events.MdsConnectedEvent;
import com.sollevel.conn.events.MdsDisconnectedEvent;
import com.sollevel.conn.events.NetworkAccessSuspendedEvent;
import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.conn.events.PreAuthEvent;
import com.sollevel.conn.events.QoECheckEvent;
import com.sollevel.conn.events.ServiceWaitEvent;
import com.sollevel.conn.events.StartThemisProbeEvent;
import com.sollevel.conn.events.TestAmIOnEvent;
import com.sollevel.conn.events.WaitForAppForegroundEvent;
import com.sollevel.conn.events.WaitForThemisStatusEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.conn.events.WifiDisconnectedEvent;
import com.sollevel.conn.events.WifiDisconnectingEvent;
import com.sollevel.conn.events.WifiTransportRequestEvent;
import com.sollevel.conn.mds.MdsNetwork;
import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.conn.payload.AssociationFailedPayload;
import com.sollevel.conn.payload.ConnectRequestPayload;
import com.sollevel.conn.payload.ConnectivityPayload;
import com.sollevel.conn.payload.DisconnectPayload;
import com.sollevel.conn.payload.IPAcquiredPayload;
import com.sollevel.conn.payload.LoginPayload;
import com.sollevel.conn.payload.LoginResultPayload;
import com.sollevel.conn.payload.PreAuthActionPayload;
import com.sollevel.conn.payload.PreAuthPayload;
import com.sollevel.conn.payload.ServiceCheckPayload;
import com.sollevel.conn.payload.TestAmIOnPayload;
import com.sollevel.conn.payload.WalledGardenPayload;
import com.sollevel.conn.states.AmIOnFailedState;
import com.sollevel.conn.states.ConnectingState;
import com.sollevel.conn.states.ConnectionFailedState;
import com.sollevel.conn.states.ExitState;
import com.sollevel.conn.states.HumanVerifyState;
import com.sollevel.conn.states.IPAcquiredState;
import com.sollevel.conn.states.IdleState;
import com.sollevel.conn.states.LinkLocalState;
import com.sollevel.conn.states.LoggingInState;
import com.sollevel.conn.states.LoggingOutState;
import com.sollevel.conn.states.LoginFailedState;
import com.sollevel.conn.states.LoginSuccessState;
import com.sollevel.conn.states.LogoutDoneState;
import com.sollevel.conn.states.MdsConnectedState;
import com.sollevel.conn.states.MdsDisconnectedState;
import com.sollevel.conn.states.NetworkRequestBlockedState;
import com.sollevel.conn.states.PreAmIonState;
import com.sollevel.conn.states.PreAuthState;
import com.sollevel.conn.states.QoECheckState;
import com.sollevel.conn.states.ServiceWaitState;
import com.sollevel.conn.states.TestAmIOnState;
import com.sollevel.conn.states.ThemisProbingState;
import com.sollevel.conn.states.WaitForAppForegroundState;
import com.sollevel.conn.states.WaitForThemisStatusState;
import com.sollevel.conn.states.WalledGardenState;
import com.sollevel.conn.states.WifiConnectedState;
import com.sollevel.conn.states.WifiDisconnectedState;
import com.sollevel.conn.states.WifiDisconnectingState;
import com.sollevel.conn.states.WifiTransportRequestState;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.util.LazySsidManager;
import com.sollevel.conn.util.NetLocationHelper;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.OMDhcpInfo;
import com.sollevel.conn.wlan.OMWifiInfo;
import com.sollevel.conn.wlan.OMWifiManager;
import com.sollevel.conn.wlan.PasspointEntry;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.WifiStateMachine;
import com.sollevel.conn.wlan.events.LinkAssociationFailedEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticatingEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticationFailed;
import com.sollevel.conn.wlan.events.LinkConnectedEvent;
import com.sollevel.conn.wlan.events.LinkConnectingEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectedEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectingEvent;
import com.sollevel.conn.wlan.events.LinkIPFailedEvent;
import com.sollevel.conn.wlan.events.LinkInitiatedEvent;
import com.sollevel.conn.wlan.events.ObtainIPAddrEvent;
import com.sollevel.conn.wlan.events.WifiKeyInvalidEvent;
import com.sollevel.conn.wlan.events.WifiKeyRequiredEvent;
import com.sollevel.conn.wlan.events.WifiLinkEvent;
import com.sollevel.conn.wlan.payload.WifiLinkPayload;
import com.sollevel.constants.EnumAssociationFailReason;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionState;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.DsPref;
import com.sollevel.data.EventReciverClientHistory;
import com.sollevel.data.IpassNwListStore;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.data.UserPref;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.data.inflightv2.EnumServiceCategory;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.eventcenter.EventManager;
import com.sollevel.eventcenter.OnActivationEvent;
import com.sollevel.events.AppVisibilityEvent;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMIgnoreConnectEvent;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.events.OMLoginEvent;
import com.sollevel.events.OMPoiUpdateEvent;
import com.sollevel.events.OMPreConnectEvent;
import com.sollevel.events.OMProceedConnectEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMRecordConnectionEvent;
import com.sollevel.events.ThemisProbeEvent;
import com.sollevel.networksvc.NetworkService;
import com.sollevel.oaa.OpenAccessAuthenticator;
import com.sollevel.oaa.util.OAAUtil;
import com.sollevel.osplugin.OSUtil;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.receiver.ProvisionReceiver;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.AnyState;
import com.sollevel.statemachine.OMPayload;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.update.ProvisionManager;
import com.sollevel.usage.UsageHelper;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.DozeUtil;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.TimeUtil;
import com.sollevel.util.iPassThread;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends StateMachine, whose createStates, initializeTransitionTable and onEvent hooks are filled
 * in below; implements IWifiSMNotification so WifiStateMachine can push link events, and
 * ProvisionReceiver.Callback so a finished provisioning can complete setup.
 */
public class ConnectionManagerSM extends StateMachine implements WifiStateMachine.IWifiSMNotification, ProvisionReceiver.Callback
{
    private final static String TAG = "OM.ConnectionManagerSM";

    /**
     * Public connect decision codes that relate QoE to a threshold and to cellular; other
     * components read them, and this class passes none of them anywhere itself.
     */
    public static final int CONNECT_WITHOUT_CHECKING_QOE = 0;
    public static final int CONNECT_WIFI_FIRST_QOE_ABOVE_THRESHOLD = 1;
    public static final int CONNECT_QOE_ABOVE_CELL_AND_THRESHOLD = 2;
    public static final int CONNECT_QOE_BELOW_THRESHOLD_BUT_NO_FALLBACK_NW = 3;

    /**
     * Disconnect reason codes. A caller can pass one as the extras of switchNetwork or disconnect,
     * which forward it unchanged in the AUTO_DISCONNECT or USER_DISCONNECT broadcast and in the
     * OMRecordConnectionEvent.
     */
    public static final int DISCONNECT_USER_INITIATED = 1;
    public static final int DISCONNECT_WIFI_POI_IN_RANGE = 20;
    public static final int DISCONNECT_QOE_LESS_THAN_THRESHOLD = 21;
    public static final int DISCONNECT_QOE_LESS_THAN_CELLULAR = 22;
    public static final int DISCONNECT_RSSI_LESS_THAN_THRESHOLD_AFTER_LAG = 23;
    public static final int DISCONNECT_RSSI_LESS_THAN_THRESHOLD_IMMEDIATE = 24;
    public static final int DISCONNECT_NETWORK_NOT_ENTITLED = 50;
	public final static int DISCONNECT_SESSION_TIMEOUT = 100;
	// time reserved for the disconnecting state
    private static final int MAX_DISCONNECT_TIME_SECS = 4;

	//time reserved for ThemisProbe thread thereby allowing it to return a status without timing out
	private static final int MAX_THEMIS_WAIT_TIME = 10;
    //Time reserved for user input (captcha)
    private static final int MAX_CAPTCHA_WAIT_TIME = 300;


    /**
     * Reason passed to disconnect and switchNetwork. Here it is only logged and forwarded in
     * OMRecordConnectionEvent; startConnection uses DEMOTE when a connected network has to give
     * way, and onConnectionFailedEvent records DEMOTE for some GIS login failures.
     */
    public enum Action {NONE, PROMOTE, DEMOTE, SUSPEND, DISABLE}

    /**
     * Optional callbacks set by registerQoEHandler and registerConnectionSwitchHandler. Every use
     * checks them for null, and the QoE queries fall back to NONE when no handler is registered.
     */
    private IConnectionQoEHandler mIConnectionQoEHandler;
    private IConnectionSwitchHandler mIConnectionSwitchHandler;
    /**
     * Listeners built in the constructor and subscribed in initialize. The ignore-connect, login
     * and authenticator listeners are dropped by onSuspendState and re-added by onResumeState; the
     * visibility, connectivity, location and proceed-connect listeners stay subscribed in both
     * cases.
     */
    private ProvisionReceiver mProvisionReceiver;
    private ConnectivityChangeReceiver mConnectivityChangeReceiver;
    private AppVisibilityHandler mAppVisibilityHandler;
    private OMAuthenticatorEventReceiver mOMAuthenticatorEventReceiver;
    private ProceedConnectEventListener mProceedConnectEventListener;
    private IgnoreConnectEventListener mIgnoreConnectEventListener;
    private LoginListener mLoginListener;
    private LocationReceiver mLocationReceiver;

    /**
     * One instance per state, built in createStates and wired up in initializeTransitionTable. The
     * is...() queries compare getCurrentState() against these fields by reference, so each state
     * must keep a single instance.
     */
    private IPAcquiredState mIPAcquiredState;
    private IdleState mIdleState;
    private TestAmIOnState mTestAmIonState;
    private ConnectingState mConnectingState;
    private ConnectionFailedState mConnectionFailedState;
    private WifiTransportRequestState mWifiTransportReqState;
    private AmIOnFailedState mAmIOnFailedState;
    private PreAuthState mPreAuthState;
    private WaitForThemisStatusState mWaitForThemisStatusState;
    private LoggingInState mLoggingInState;
    private LoginSuccessState mLoginSuccessState;
    private QoECheckState mQoECheckState;
    private WifiConnectedState mWifiConnectedState;
    private LinkLocalState mLinkLocalState;
    private WalledGardenState mWalledGardenState;
    private LoggingOutState mLoggingOutState;
    private LogoutDoneState mLogoutDoneState;
    private AnyState mAnyState;
    private LoginFailedState mLoginFailedState;
    private PreAmIonState mPreAmIonState;
    private ExitState mExitState;
    private HumanVerifyState mHumanVerifyState;
    private NetworkRequestBlockedState mNetworkRequestBlockedState;
    private ThemisProbingState mThemisProbingState;
    private ServiceWaitState mServiceWaitState;
    private WaitForAppForegroundState mWaitForAppForegroundState;
    private WifiDisconnectingState mWifiDisconnectingState;
    private WifiDisconnectedState mWifiDisconnectedState;
    private MdsConnectedState mMdsConnectedState;
    private MdsDisconnectedState mMdsDisconnectedState;


    /**
     * Lazily created by getInstance; only that synchronized method assigns it.
     */
    private static ConnectionManagerSM sConnectionMgr;

    /**
     * Created in initialize, but it gets its provisioning data only in onProvisionCallback, so
     * calls made before the first successful provisioning reach an uninitialized Wi-Fi SM.
     */
    private WifiStateMachine mWifiSM;
    //set to true, if the state machine is in suspended state
    private boolean mIsSuspendedState = false;
    /**
     * Set when the pre-connect broadcast goes out and cleared when doConnect posts the connect
     * request, when an ignore event arrives during the phase, when an attempt is rejected, or on
     * suspend.
     */
    private boolean mIsPreConnectPhase = false;
    /**
     * Static, so it is shared by every instance. getInstance seeds it with an empty WiFiNetwork so
     * that toString and connectionAttemptRejected have an object to use before the first
     * connection starts.
     */
    private static WiFiNetwork mConnectingNetwork;
    /**
     * Bound to the state machine's looper. It moves Wi-Fi notifications, connect requests, auth
     * results and internet tests off the caller's thread, so they are handled in order.
     */
    private MyHandler mHandler;
    /**
     * Rebuilt on each pre-connect request, so later getCredentials calls use either the network's
     * SMC credential or the credentials current at that moment.
     */
    private OMAuthParamsHelper mAuthParams;
    private SessionIdMgr mSessionIdMgr;
    /**
     * Cached base session id. initialize, incrementBaseSessionId and getEAPSessionID overwrite it,
     * and broadcastConnectionEvent reports it.
     */
    private String mBaseSessionId;
    /**
     * Created only on a successful provisioning while not suspended, and released and nulled by
     * onSuspendState; getLazyInfo returns null while it is absent.
     */
    private LazySsidManager mLazySsidManager;
    private NetLocationHelper mNetLocationHelper;
    /**
     * Static lock shared by startTimer and resetTimer, so a timer is never created and cancelled
     * at the same time.
     */
    private static final Object mTimerLock = new Object();
    /**
     * Passpoint entries keyed by FQDN, filled by savePasspointNetwork; getFromNetworkService uses
     * it to attach a config to a merged network whose FQDN it has just filled in.
     */
    private HashMap<String, PasspointEntry> mPasspointMap = new HashMap<String, PasspointEntry>();

    /**
     * mWifiConnectedTime is stamped when the AmIOn test event is handled; mWifiConnectingTime is
     * stamped on link connecting and in doConnect.
     */
    private Date mWifiConnectedTime = new Date();
    private Date mWifiConnectingTime = new Date();
    /**
     * Holds at most one queued request; a newer addPendingRequest overwrites the older one, and
     * initiatePendingConnection consumes it.
     */
    private PendingConnectionRequest mPendingConnRequest = null;
    private boolean mIsInitialized = false;
    /**
     * Refreshed from Config on every successful provisioning and copied into each LoginEvent.
     */
    private ArrayList<AmIOnEntry> mAmIOnList = new ArrayList<AmIOnEntry>();
    //set to true if there is a dir permission to unconditionally auto connect identified nws.
    private boolean mHasForceAutoConnectDir = false;
    /**
     * The ISEEL values and the profile id start empty and are loaded from Config on provisioning;
     * onLogInEvent hands the three ISEEL values to the LoginEvent.
     */
    private String mISEELPublicKey = "";
    private String mISEELKeyVersion = "";
	private String mISEELAlgorithm = "";
    private String mProfileId = "";
    /**
     * getConnectMode reports this in every state except idle and Themis probing. It is set from
     * ConnectRequestEvent, set to OS_CONN for a link event seen while idle, and reset to
     * UNINITIALIZED by a Wi-Fi DisconnectDoneEvent.
     */
    private EnumConnectionMode mPreviousWiFiConnectionMode = EnumConnectionMode.UNINITIALIZED;
    /**
     * getCaptchaMessage returns this only while the machine is logging in.
     */
    private CaptchaNotification mCaptchaMessage = null;
    /**
     * Set when an auto-connected identified network drops with a strong signal. The
     * CustomTimerTask clears it after NEXT_CONNECTION_POI_MARK_TIMER seconds, and
     * onIPAcquiredEvent consumes it earlier if a new IP arrives first.
     */
    private PoiMarkerForNextConnection mPoiMarkerForNextConnection = null;

    /**
     * Codes for MyHandler.handleMessage; the two HSMG_ names are codes in the same space.
     */
    private static final int HMSG_TEST_INTERNET = 2;
    private static final int HMSG_WAKE_TEST = 3;
    private static final int HMSG_WIFI_NOTIFICATION = 4;
    private static final int HMSG_PRE_CONNECT_REQUEST = 5;
    private static final int HMSG_PROCEED_CONNECT_REQUEST = 6;
    private static final int HSMG_AUTH_RESULT = 7;
    private static final int HSMG_INTERNET_TEST_RESULT = 8;

    /**
     * Timer state for the POI marker, guarded by mTimerLock.
     */
    private Timer mTimer;
    private CustomTimerTask mTimerTask;
    private static final int NEXT_CONNECTION_POI_MARK_TIMER = 60; // seconds
    /**
     * Set from the POI marker in onIPAcquiredEvent or from a pending request;
     * broadcastPoiUpdateEvent consumes it once, and onWifiDisconnected clears it.
     */
    private boolean mShouldCreateGeofence;
    /**
     * Last location built by LocationReceiver. It is cleared when a link starts connecting, for a
     * connection seen while idle, and on a Wi-Fi DisconnectDoneEvent, so a stale position is not
     * reused for a new connection.
     */
    private Location mLocation;
    private ConnectionAccumulatorHelper mConnectionAccumulatorHelper;

    /**
     * Captured from the TestAmIOnPayload in onTestAmIOnEvent; it later supplies the inflight
     * service APIs to LoginEvent and LoginFailedEvent payloads, and stays null until the first
     * AmIOn test.
     */
    private AuthService mAuthService;

    /**
     * Private, because getInstance builds the singleton and then calls initialize. This
     * constructor only creates the listeners and reads the suspended flag; it registers nothing.
     */
    private ConnectionManagerSM(Context context)
    {
        super(context, TAG, TAG);
        mConnectionAccumulatorHelper = ConnectionAccumulatorHelper.getInstance(context);
        mAppVisibilityHandler = new AppVisibilityHandler();
        mProceedConnectEventListener = new ProceedConnectEventListener();
        mIgnoreConnectEventListener = new IgnoreConnectEventListener();
        mOMAuthenticatorEventReceiver = new OMAuthenticatorEventReceiver();
        mConnectivityChangeReceiver = new ConnectivityChangeReceiver();
        mLocationReceiver = new LocationReceiver();
        mLoginListener = new LoginListener();

        // An activated-state value of 3 starts the machine suspended, which makes initialize skip
        // the three login-driving subscriptions.
        if (ApplicationPrefs.getInstance(context).getAppActivatedState() == 3)
            mIsSuspendedState = true;
        Log.i(TAG, String.format("constructor %d", this.hashCode()));
    }

    /**
     * Starts the ConnectionManager:
     * ++ Creates the session id manager and the Wifi state machine.
     * ++ Starts the state machine, to start processing events.
     * ++ Registers for OM broadcast events. For example, ConnectivityChangeReceiver (to receive OS events like CONNECTED, DISCONNECTED etc)
     */
    private void initialize()
    {
       Log.i(TAG, "initialize: " + super.toString());
       EventReciverClientHistory.getInstance(mContext);
       // The session manager and the Wi-Fi SM are created before super.start() so that state
       // handlers running after start can reach them.
       mSessionIdMgr = new SessionIdMgr(mContext);
       mBaseSessionId = mSessionIdMgr.getCurrentSessionId();
       mWifiSM = new WifiStateMachine(mContext, this);
       super.start();

       // The handler is bound to getLooper(), the state machine's own looper, so its messages run
       // on that looper's thread.
       mHandler = new MyHandler(getLooper());
       mAuthParams = new OMAuthParamsHelper(mContext);

       mProvisionReceiver = new ProvisionReceiver();
       // Provisioning completion comes back through onProvisionCallback, which finishes the Wi-Fi
       // SM setup.
       mProvisionReceiver.register(this);

       EventCenter eventCenter = EventCenter.getInstance();

       //always register for following broadcasts using eventCenter
       eventCenter.subscribe(AppVisibilityEvent.class, mAppVisibilityHandler);
       eventCenter.subscribe(OMConnectivityEvent.class, mConnectivityChangeReceiver);
       eventCenter.subscribe(OMLocationEvent.class, mLocationReceiver);
       eventCenter.subscribe(OMProceedConnectEvent.class, mProceedConnectEventListener);

       // While suspended, the events that start logins are not subscribed; onResumeState adds them
       // later.
       if (!mIsSuspendedState) {
           eventCenter.subscribe(OMIgnoreConnectEvent.class, mIgnoreConnectEventListener);
           eventCenter.subscribe(OMLoginEvent.class, mLoginListener);
           eventCenter.subscribe(OMAuthenticatorEvent.class, mOMAuthenticatorEventReceiver);
       }
    }


    /**
     * Reverses onResumeState: unsubscribes the three login-driving listeners, unregisters the
     * client-id intent, ends any pre-connect phase, releases the net-location and lazy-SSID
     * helpers and suspends the Wi-Fi SM.
     */
    public void onSuspendState()
    {
        mIsSuspendedState = true;
        EventCenter eventCenter = EventCenter.getInstance();
        eventCenter.unsubscribe(mIgnoreConnectEventListener);
        eventCenter.unsubscribe(mLoginListener);
        eventCenter.unsubscribe(mOMAuthenticatorEventReceiver);
        try {
            // An IllegalStateException from unregistering is logged and not thrown, so the rest of
            // the suspend steps still run.
            mSessionIdMgr.unregisterClientIdIntent();
        } catch (IllegalStateException ise) {
            Log.e(TAG, ise.getMessage());
        }
        setPreConnectPhase(false);
        if (mNetLocationHelper != null) {
            mNetLocationHelper.unregisterEvents();
            mNetLocationHelper = null;
        }

        if (mLazySsidManager != null) {
            mLazySsidManager.unregisterReceiver();
            mLazySsidManager = null;
        }
        if (mWifiSM != null)
             mWifiSM.onSuspendState();

        Log.d(TAG, "Suspended ConnectionManager");
    }

    /**
     * Re-adds the three listeners removed by onSuspendState and registers the client-id intent
     * again; the helpers come back only with the next successful provisioning callback.
     */
    public void onResumeState()
    {
        mIsSuspendedState = false;

        EventCenter eventCenter = EventCenter.getInstance();

        eventCenter.subscribe(OMIgnoreConnectEvent.class, mIgnoreConnectEventListener);
        eventCenter.subscribe(OMLoginEvent.class, mLoginListener);
        eventCenter.subscribe(OMAuthenticatorEvent.class, mOMAuthenticatorEventReceiver);

        mSessionIdMgr.registerClientIdIntent();

        if (mWifiSM != null)
            mWifiSM.onResumeState();
        //net location and lazy ssid are instantiated on provisioning; hence
        //the next provision callback has to re-initialize them,
        //thus forcing that by resetting mIsInitialized to false
        mIsInitialized = false;
        Log.d(TAG, "Resumed ConnectionManager" );
    }

    /**
     * Each addTransition(event, from, to) declares a state change. Rows from mAnyState apply in
     * every state, so connect, disconnect, cancel and Wi-Fi-disconnected events can interrupt any
     * flow. Main path: Idle, LinkConnecting to Connecting, IPAcquired, PreAmIon, TestAmIOn,
     * PreAuth, WaitForThemisStatus, Login to LoggingIn, LoginSuccess, QoECheck, and finally
     * WifiConnected.
     */
    @Override
    protected void initializeTransitionTable()
    {
        /**
         * List of Transistions defining the ConnectionSM STATES
         ***/
        addTransition(ConnectRequestEvent.class, mAnyState, mConnectingState);
        addTransition(DisconnectRequestEvent.class, mAnyState, mWifiDisconnectingState);
        addTransition(CancelConnectionEvent.class, mAnyState, mWifiDisconnectingState);
        addTransition(WifiDisconnectedEvent.class, mAnyState, mWifiDisconnectedState);

        // Link events raised by the OS can start a connection from idle or from mobile-data
        // connected, which covers connections this class did not request.
        addTransition(LinkConnectingEvent.class, mIdleState, mConnectingState);

        addTransition(LinkConnectingEvent.class, mMdsConnectedState, mConnectingState);
        
        addTransition(ConnectionFailedEvent.class, mConnectingState, mConnectionFailedState);

        // An IP seen while idle (a connection the OS made itself) goes straight to IPAcquired
        // without passing through Connecting.
        addTransition(IPAcquiredEvent.class, mIdleState, mIPAcquiredState);
        addTransition(MdsConnectedEvent.class, mIdleState, mMdsConnectedState);

        addTransition(LinkConnectingEvent.class, mConnectingState, mConnectingState);
        addTransition(LinkLocalEvent.class, mConnectingState, mLinkLocalState);

        addTransition(IPAcquiredEvent.class, mMdsConnectedState, mIPAcquiredState);

        addTransition(IPAcquiredEvent.class, mConnectingState, mIPAcquiredState);
        // After IP acquisition the machine either asks for a Wi-Fi transport (possibly waiting for
        // the app to come to the foreground) or goes straight to PreAmIon.
        addTransition(WifiTransportRequestEvent.class, mIPAcquiredState, mWifiTransportReqState);

        addTransition(WaitForAppForegroundEvent.class, mWifiTransportReqState, mWaitForAppForegroundState);
        addTransition(PreAmIonEvent.class, mWaitForAppForegroundState, mPreAmIonState);
        addTransition(PreAmIonEvent.class, mIPAcquiredState, mPreAmIonState);
        addTransition(AmIOnFailureEvent.class, mTestAmIonState, mAmIOnFailedState);
        addTransition(PreAmIonEvent.class, mIPAcquiredState, mPreAmIonState);
        addTransition(PreAmIonEvent.class, mWifiTransportReqState, mPreAmIonState);

        // From PreAmIon the machine can fall to walled garden, run the AmIOn test, block on
        // suspended network access, fail the login or wait for a service.
        addTransition(WalledGardenEvent.class, mPreAmIonState, mWalledGardenState);

        addTransition(TestAmIOnEvent.class, mPreAmIonState, mTestAmIonState);

        // NetworkRequestBlocked returns to PreAmIon or TestAmIOn; canRetryConnection allows a
        // retry from it only while the screen is interactive.
        addTransition(NetworkAccessSuspendedEvent.class, mPreAmIonState, mNetworkRequestBlockedState);
        addTransition(PreAmIonEvent.class, mNetworkRequestBlockedState, mPreAmIonState);
        addTransition(NetworkAccessSuspendedEvent.class, mTestAmIonState, mNetworkRequestBlockedState);
        addTransition(NetworkAccessSuspendedEvent.class, mWalledGardenState, mNetworkRequestBlockedState);
        addTransition(TestAmIOnEvent.class, mNetworkRequestBlockedState, mTestAmIonState);


        // PreAmIonEvent is the re-entry point posted by retryConnectionInternal; these rows let a
        // retry start from the failure states.
        addTransition(PreAmIonEvent.class, mAmIOnFailedState, mPreAmIonState);

        addTransition(PreAmIonEvent.class, mLoginFailedState, mPreAmIonState);

        addTransition(PreAmIonEvent.class, mAmIOnFailedState, mPreAmIonState);
        addTransition(PreAmIonEvent.class, mWalledGardenState, mPreAmIonState);
        addTransition(LinkConnectingEvent.class, mAmIOnFailedState, mConnectingState);
        addTransition(WifiConnectedEvent.class, mAmIOnFailedState, mWifiConnectedState);
        addTransition(PreAmIonEvent.class, mLoginFailedState, mPreAmIonState);

        // A failed AmIOn test leads to pre-auth; a successful one jumps straight to WifiConnected.
        addTransition(PreAuthEvent.class, mTestAmIonState, mPreAuthState);
        addTransition(ConnectionFailedEvent.class, mPreAuthState, mConnectionFailedState);

        addTransition(WifiConnectedEvent.class, mTestAmIonState, mWifiConnectedState);

        // The Themis wait (MAX_THEMIS_WAIT_TIME) either shows a captcha to the user
        // (MAX_CAPTCHA_WAIT_TIME) or goes to login; both lead to LoggingIn.
        addTransition(WaitForThemisStatusEvent.class, mPreAuthState, mWaitForThemisStatusState);
        addTransition(CaptchaLaunchEvent.class, mWaitForThemisStatusState, mHumanVerifyState);

        addTransition(LoginEvent.class, mWaitForThemisStatusState, mLoggingInState);
        addTransition(LoginEvent.class, mHumanVerifyState, mLoggingInState);

        addTransition(WalledGardenEvent.class, mWaitForThemisStatusState, mWalledGardenState);
        addTransition(LoginSuccessEvent.class, mLoggingInState, mLoginSuccessState);
        addTransition(ConnectionFailedEvent.class, mLoggingInState, mConnectionFailedState);

        addTransition(WifiConnectedEvent.class, mLoginSuccessState, mWifiConnectedState);

        // A successful login is followed either by the QoE check or directly by connected.
        addTransition(QoECheckEvent.class, mLoginSuccessState, mQoECheckState);
        addTransition(WifiConnectedEvent.class, mQoECheckState, mWifiConnectedState);
        addTransition(WalledGardenEvent.class, mTestAmIonState, mWalledGardenState);
        addTransition(WalledGardenEvent.class, mLoggingInState, mWalledGardenState);

        addTransition(WalledGardenEvent.class, mPreAuthState, mWalledGardenState);
        addTransition(WalledGardenEvent.class, mConnectionFailedState, mWalledGardenState);

        // A connected network can drop back to walled garden, which TestAmIOnCallback triggers
        // when a later internet test fails.
        addTransition(WalledGardenEvent.class, mWifiConnectedState, mWalledGardenState);
        addTransition(PreAmIonEvent.class, mWalledGardenState, mPreAmIonState);
        addTransition(WifiConnectedEvent.class, mWalledGardenState, mWifiConnectedState);

        addTransition(WifiConnectedEvent.class, mLoginFailedState, mWifiConnectedState);
        // Re-login from connected runs through PreAmIon again, the route retryConnectionInternal
        // uses for a silent auto retry.
        addTransition(PreAmIonEvent.class, mWifiConnectedState, mPreAmIonState);

        // Logout chain: LoggingOut, LogoutDone, then WifiDisconnecting, after which the any-state
        // WifiDisconnectedEvent and DisconnectDoneEvent bring the machine back to idle.
        addTransition(LogoutEvent.class, mWifiConnectedState, mLoggingOutState);
        addTransition(LogoutCompleteEvent.class, mLoggingOutState, mLogoutDoneState);

        addTransition(WifiDisconnectingEvent.class, mLogoutDoneState, mWifiDisconnectingState);

        // Mobile-data connections have their own short cycle: MdsConnected, MdsDisconnected, Idle.
        addTransition(MdsDisconnectedEvent.class, mMdsConnectedState, mMdsDisconnectedState);
        addTransition(DisconnectDoneEvent.class, mMdsDisconnectedState, mIdleState);
        addTransition(DisconnectDoneEvent.class, mWifiDisconnectedState, mIdleState);

        addTransition(DisconnectDoneEvent.class, mConnectionFailedState, mIdleState);

        // Themis probing starts only from idle; it returns to idle on failure or abort, and
        // startConnection posts the abort.
        addTransition(StartThemisProbeEvent.class, mIdleState, mThemisProbingState);
        addTransition(ConnectionFailedEvent.class, mThemisProbingState, mIdleState);
        addTransition(AbortThemisProbeEvent.class, mThemisProbingState, mIdleState);

        // Login failures are accepted from PreAmIon, LoggingIn and HumanVerify.
        addTransition(LoginFailedEvent.class, mPreAmIonState, mLoginFailedState);
        addTransition(LoginFailedEvent.class, mLoggingInState, mLoginFailedState);
        addTransition(LoginFailedEvent.class, mHumanVerifyState, mLoginFailedState);

        // ServiceWait's timeout is not set here; onWaitForServiceEvent sets it from each event's
        // retry interval.
        addTransition(ServiceWaitEvent.class, mPreAmIonState, mServiceWaitState);
        addTransition(PreAmIonEvent.class, mServiceWaitState, mPreAmIonState);
        addTransition(TestAmIOnEvent.class, mServiceWaitState, mTestAmIonState);

        // On Lollipop and later a probe may also start while mobile data is connected.
        if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.LOLLIPOP)
			addTransition(StartThemisProbeEvent.class, mMdsConnectedState, mThemisProbingState);

        // These states end by timeout if no event moves them on.
        setStateTimeout(mWifiDisconnectingState, MAX_DISCONNECT_TIME_SECS);
		setStateTimeout(mWaitForThemisStatusState, MAX_THEMIS_WAIT_TIME);
        setStateTimeout(mHumanVerifyState, MAX_CAPTCHA_WAIT_TIME);
    }

    /**
     * The transition table refers to these fields, so every state has to exist before the table is
     * built; each state gets this manager so it can query and post back.
     */
    @Override
    protected void createStates()
    {
       mAnyState = new AnyState(this);
       mIdleState = new IdleState(this);
       mConnectingState = new ConnectingState(this);
       mConnectionFailedState = new ConnectionFailedState(this);
       mIPAcquiredState = new IPAcquiredState(this);
       mTestAmIonState = new TestAmIOnState(this);
       mWifiTransportReqState = new WifiTransportRequestState(this);
       mAmIOnFailedState = new AmIOnFailedState(this);
       mPreAuthState = new PreAuthState(this);
       mWaitForThemisStatusState = new WaitForThemisStatusState(this);
       mThemisProbingState = new ThemisProbingState(this);
       mLoggingInState = new LoggingInState(this);
       mLoginSuccessState = new LoginSuccessState(this);
       mQoECheckState = new QoECheckState(this);
       mWifiConnectedState = new WifiConnectedState(this);
       mWalledGardenState = new WalledGardenState(this);
       mLinkLocalState = new LinkLocalState(this);
       mLoggingOutState = new LoggingOutState(this);
       mLogoutDoneState = new LogoutDoneState(this);
       mLoginFailedState = new LoginFailedState(this);
       mPreAmIonState = new PreAmIonState(this);
       mHumanVerifyState = new HumanVerifyState(this);
       mServiceWaitState = new ServiceWaitState(this);
       mNetworkRequestBlockedState = new NetworkRequestBlockedState(this);
       mWaitForAppForegroundState = new WaitForAppForegroundState(this);
       mWifiDisconnectingState = new WifiDisconnectingState(this);
       mWifiDisconnectedState = new WifiDisconnectedState(this);
       mMdsConnectedState = new MdsConnectedState(this);
       mMdsDisconnectedState = new MdsDisconnectedState(this);
    }

    @Override
    public AbstractState getInitialState()
    {
        return this.mIdleState;
    }

    @Override
    public AbstractState getFinalState()
    {
        return this.mExitState;
    }

    @Override
    public String getOwnerName()
    {
        return null;
    }

    /**
     * Acts only on a completed and successful provisioning. The first success, and the first one
     * after a resume, initializes the Wi-Fi SM and, unless suspended, the lazy-SSID and
     * net-location helpers. Every success reloads the AmIOn list, the forced auto-connect flag,
     * the ISEEL values and the profile id, starts DS registration, cleans stale open
     * configurations on Android Q and below, applies the scan lock and dispatches
     * OnActivationEvent.
     */
    @Override
    public void onProvisionCallback(OMProvisionEvent event)
    {
        ProvisionManager.ProvisionOperationState operationState = event.getOperationState();
        ProvisionManager.ProvisionResult result = event.getResult();
        boolean persistentWifiScan = event.isPersistentWifiScan();
        if (isProvisionSuccessful(operationState, result)) {
            Log.i(TAG, "on provisioned mIsInitialized" + mIsInitialized);
            // mIsInitialized keeps repeated provisioning callbacks from initializing the Wi-Fi SM
            // twice; onResumeState resets it so the helpers get rebuilt.
            if (!mIsInitialized) {
                mWifiSM.initialize(mContext, persistentWifiScan, mIsSuspendedState);
                if (!mIsSuspendedState) {
                    mLazySsidManager = new LazySsidManager(mContext);
                    mNetLocationHelper = new NetLocationHelper(mContext);
                }
                mIsInitialized = true;
            }
            mAmIOnList = Config.getInstance(mContext).getAmIOnList();
            mHasForceAutoConnectDir = Config.getInstance(mContext).hasForceAutoConnectDir();
            mISEELAlgorithm = Config.getInstance(mContext).getISEELAlgorithm();
            mISEELKeyVersion = Config.getInstance(mContext).getISEELKeyVersion();
            mISEELPublicKey = Config.getInstance(mContext).getISEELPublicKey();
            mProfileId = Config.getInstance(mContext).getProfileID();
            registerDS();
            // The cleanup runs on its own thread so the callback is not blocked; any exception
            // there is only logged.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                new iPassThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        try {
                            removeiPassEntries();
                        } catch (Exception e) {
                            Log.e(TAG, "Exception:", e.getMessage());
                        }
                    }
                }, "SMC.CleariPassEntries").start();
            }
            handleWifiScanLock();
            EventManager.getInstance().dispatchEvent(new OnActivationEvent(), 4);
        }
    }

    private boolean isProvisionSuccessful(ProvisionManager.ProvisionOperationState state,
            ProvisionManager.ProvisionResult result)
    {
        return state == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED
                && result == ProvisionManager.ProvisionResult.SUCCESS;
    }

    /**
     * The scan lock is held exactly while the forced auto-connect directive is present, so each
     * provisioning can turn it on or off.
     */
    private void handleWifiScanLock()
    {
        Log.i(TAG, "forced ac Dir?", mHasForceAutoConnectDir);
        if (mHasForceAutoConnectDir)
            mWifiSM.acquireLock(WifiStateMachine.WifiLock.WIFI_SCAN_LOCK);
        else
            mWifiSM.releaseLock(WifiStateMachine.WifiLock.WIFI_SCAN_LOCK);
    }

    /**********************************
     * Live-Cycle Events listeners
     **********************************/

    private class IgnoreConnectEventListener extends OMEventReceiver<OMIgnoreConnectEvent>
    {
        /**
         * An ignore during pre-connect just clears the phase, so the pending connect never starts;
         * an ignore while logging in cancels the attempt with a CancelConnectionEvent; in any
         * other state it does nothing. synchronized(this) locks this listener object, not the
         * manager.
         */
        @Override
        public void onEvent(OMIgnoreConnectEvent event)
        {
        	synchronized (this) {
	            final WiFiNetwork network = event.getNetwork();
	
	            if (isPreConnectPhase()) {
	                Log.i(TAG, "ignoring connect request for network: " + network.mSsid);
	                setPreConnectPhase(false);
	            }
	            else if (isLoggingIn()) {
	                Log.i(TAG, "ignoring login request for network: " + network.mSsid);
	                connectionAttemptRejected();
	            }
        	}
        }
    }

    /**
     * Hands the request to MyHandler so that startConnection runs on the handler looper and not on
     * the broadcaster's thread.
     */
    private class ProceedConnectEventListener extends OMEventReceiver<OMProceedConnectEvent>
    {
        @Override
        public void onEvent(OMProceedConnectEvent event)
        {
        	synchronized (this) {
	            Message message;
	            message = Message.obtain(mHandler, HMSG_PROCEED_CONNECT_REQUEST, 
	            		new ConnectRequest(event.getWifiNetwork(), event.getConnectionMode()));
	            mHandler.sendMessage(message);
        	}
        }
    }

    /**
     * Forwards OMLoginEvent to handleProceedLoginEvent; the lock is this listener's own.
     */
    private class LoginListener extends OMEventReceiver<OMLoginEvent>
    {
        @Override
        public void onEvent(OMLoginEvent event)
        {
        	synchronized (this) {
        		handleProceedLoginEvent(event);
        	}
        }
    }

    /**
     * Starts a connectivity test when the app comes back to the foreground after at least TEN_SECS
     * in the background. Example: backgrounded at elapsedRealtime 50000 ms and foregrounded at
     * 58000 gives 8000 < 10000, so it is ignored; foregrounded at 65000 gives 15000, so
     * testConnectivity runs.
     */
    private class AppVisibilityHandler extends OMEventReceiver<AppVisibilityEvent>
    {
        boolean mIsInForeground = false;
        long mBackgroundTime = 0;//keeps track of the elapsed time when an app goes into background
        final int TEN_SECS = 10 * 1000;

        @Override
        public void onEvent(AppVisibilityEvent event)
        {

            boolean isForegroundNow = event.isInForeground();
            Log.i(TAG, String.format("Current:%s Previous:%s",
                    isForegroundNow ? "foreground" : "background",
                    mIsInForeground ? "foreground" : "background"));
            // A repeated event with the same visibility returns early, so only real transitions
            // reset or measure the background time.
            if (mIsInForeground != isForegroundNow) {
                mIsInForeground = isForegroundNow;
            } else {
                return;
            }

            // elapsedRealtime is in milliseconds, matching TEN_SECS = 10000. Because
            // mBackgroundTime starts at 0, the first switch to foreground measures from boot and
            // passes once the device has been up for more than ten seconds.
            long currSeconds = SystemClock.elapsedRealtime();
            if (mIsInForeground) {
                long bkgDuration = currSeconds - mBackgroundTime;
                //only initiate the connectivity check if app
                //has really been in background for a while
                mBackgroundTime = 0;
                if (bkgDuration < TEN_SECS) {//if less than 10 seconds, then ignore
                    return;
                }
                testConnectivity();
            } else {
                mBackgroundTime = currSeconds;
            }
        }
    }

    /**
     * For GIS notifications outside a Themis probe, it calls onAuthNotification, which drops codes
     * 17100 and 17505 and queues the rest on MyHandler.
     */
    private class OMAuthenticatorEventReceiver extends OMEventReceiver<OMAuthenticatorEvent>
    {
        @Override
        public void onEvent(OMAuthenticatorEvent event)
        {
            AuthNotification notification = event.getAuthNotification();
            //if we are in middle of a themis probe dont drive the state machine;
            //otherwise only gis notifications are handled
            if (!isThemisProbeInProgress() && notification instanceof GisAuthNotification)
                onAuthNotification(notification);
        }
    }

    /**
     * Builds a Location from string latitude and longitude; a parse failure ends in the catch, and
     * the previous mLocation is kept.
     */
    private class LocationReceiver extends OMEventReceiver<OMLocationEvent> {
        @Override
        public void onEvent(OMLocationEvent event)
        {
            try {
                if (event != null) {
                    String lat = event.getLat();
                    String lng = event.getLong();

                    if (!StringUtil.isNullOrEmpty(lat) && !StringUtil.isNullOrEmpty(lng)) {
                        Location location = new Location("");
                        location.setLatitude(Double.parseDouble(event.getLat().trim()));
                        location.setLongitude(Double.parseDouble(event.getLong().trim()));
                        location.setTime(event.getLastLocationTime());
                        mLocation = location;
                    } else
                        Log.e(TAG, "Invalid location! Latlng null.");
                } else
                    Log.e(TAG, "Event null!!!");
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Only OS-sourced events count. A connected or online mobile-type network posts
     * MdsConnectedEvent; every other case goes to handleDisconnectedEvent, including a connected
     * Wi-Fi, and that method acts only on Wi-Fi types (traffic stats) and mobile types.
     */
    private class ConnectivityChangeReceiver extends OMEventReceiver<OMConnectivityEvent>
    {
        @Override
        public void onEvent(OMConnectivityEvent event)
        {
            if (event == null || event.getSource() != OMConnectivityEvent.EventSource.OS)
                return;

            Log.i(TAG, "received OS connectivity change event");
            
            String type = event.getNetworkType();
            EnumConnectionState state = event.getConnectionState();
            
            if (isConnected(state) && NetworkUtil.isMobileType(type))
                handleMDSConnectedEvent(type);
            else
                handleDisconnectedEvent(type);
        }
    }

    /** Handler class for the connectionSM. Used for wifi notifications, connect requests and auth result notification */
    private class MyHandler extends Handler
    {
        MyHandler(Looper looper)
        {
            super(looper);
        }

        /**
         * Chooses the URL to open after a GIS success: the redirect URL from the notification when
         * the network record says the gateway returns one, otherwise the record's local content
         * URL. A missing active network, record, notification or URL, or a URL that is not
         * http(s), ends the method without launching anything.
         */
        private void doPostGisSuccessTasks(GisAuthNotification notification)
        {
            WiFiNetwork activeNetwork = getActiveNetwork();
            if (activeNetwork == null) {
                Log.e(TAG, "no active network to doPostGisSuccessTasks");
                return;
            }
            IpassNwRecord nwRec = activeNetwork.mNwRec;
            if (nwRec == null) {
                Log.e(TAG, "network record is null");
                return;
            }
            Uri uri;
            if (nwRec.getGatewayReturnedURLFlag()) {
                if (notification == null) {
                    Log.e(TAG, "no auth result");
                    return;
                }
                String redirectionUrl = notification.getRedirectionUrl();
                if (StringUtil.isNullOrEmpty(redirectionUrl)
                        || !validateURl(redirectionUrl)) {
                    Log.i(TAG, "invalid/missing gateway redirect url");
                    return;
                }
                Log.i(TAG, "redirection url is ", redirectionUrl);
                uri = Uri.parse(redirectionUrl);
                if (uri == null) {
                    Log.i(TAG, "gateway URI is null");
                    return;
                }
            } else {
                String localContUrl = activeNetwork.mNwRec.getLocalContentURL();
                if (StringUtil.isNullOrEmpty(localContUrl) || !validateURl(localContUrl)) {
                    Log.i(TAG, "invalid/missing local content url");
                    return;
                }
                Log.i(TAG, " redirection url is set to  " + localContUrl);
                uri = Uri.parse(localContUrl);
                if (uri == null) {
                    Log.i(TAG, "local content uri is null");
                    return;
                }
            }
            launchUrl(uri);
        }

        private void launchUrl(Uri uri)
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            //FLAG_ACTIVITY_NEW_TASK ensures that Android
            //starts a new task intead of sticking to the task
            //that is already underway
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }

        /**
         * Response codes 14407 and 17050 lead to doPostGisSuccessTasks, 20003 is only logged, and
         * every other code is ignored.
         */
        private void onGisAuthNotification(GisAuthNotification notification)
        {
            if (notification == null) {
                Log.e(TAG, "error in gis auth result");
                return;
            }
            int responseCode = notification.getResponseCode();
            switch(responseCode) {
                case 14407:
                case 17050:
                    doPostGisSuccessTasks(notification);
                    break;
                case 20003:
                    Log.i(TAG, "onGisAuthNotification ", 20003);
                    break;
            }
        }

        /**
         * Only GisAuthNotification instances are acted on; a null message is logged, then fails
         * the instanceof test, so nothing else happens.
         */
        private void processAuthNotification(AuthNotification message)
        {
            if (message == null) {
                Log.e(TAG, "error processing auth result");
            }
            if (message instanceof GisAuthNotification) {
                onGisAuthNotification((GisAuthNotification) message);
            }
        }

        private boolean validateURl(String urlstr)
        {
            URL url = null;
            try {
                url = new URL(urlstr);

                if (url.getProtocol() == null) {
                    Log.e(TAG, "no protocol");
                    return false;
                }
                if (!"http".equals(url.getProtocol()) &&
                 !"https".equals(url.getProtocol())) {
                    return false;
                }
            } catch (MalformedURLException mue) {
                Log.e(TAG, "invalid url exception: ", mue.getMessage());
                return false;
            }
            return true;
        }

        @Override
        public void handleMessage(Message message)
        {
            // Each case runs on the handler looper, so connect requests, Wi-Fi notifications and
            // auth results are handled one at a time in arrival order.
            switch (message.what) {
                case HMSG_WIFI_NOTIFICATION:
                    handleWiFiNotification((WifiLinkEvent) message.obj);
                    break;
                case HMSG_PRE_CONNECT_REQUEST:
                    Log.i(TAG, "received pre-connect connect request msg");
                    ConnectRequest connRequest
                    			= (ConnectRequest) message.obj;
                    final WiFiNetwork preConnectNetwork = connRequest.mWifiNetwork;
                    EnumConnectionMode preConnectMode = connRequest.mConnectionMode;
                    // A request without a network or SSID stops here, before any phase flag or
                    // credentials change.
                    if (preConnectNetwork == null || !preConnectNetwork.ssidDefined()) {
                    	Log.i(TAG,"not initiating preconnect request as SSID is empty");
                    	break;
                    }
                    //if the network carries an SMC credential, those cached creds
                    //are set into the auth params so that the connection starts with them;
                    //otherwise a new auth params object picks up the latest UI creds
                    if (preConnectNetwork.getSMCCredential() != null) {
                    	mAuthParams = new OMAuthParamsHelper(mContext, 
                    		preConnectNetwork.getSMCCredential());
                    } else
                    	mAuthParams = new OMAuthParamsHelper(mContext);

                    Log.i(TAG, "initiating preconnect request for: ", preConnectNetwork.mSsid);
                    // The phase flag is set before the broadcast, so an ignore or proceed answer
                    // finds the phase already set.
                    setPreConnectPhase(true);
                    EventCenter.getInstance().broadcast(new OMPreConnectEvent(preConnectNetwork, preConnectMode));
                    break;
                case HMSG_PROCEED_CONNECT_REQUEST:
                    Log.i(TAG, "received proceed connect request msg");
                    ConnectRequest req = (ConnectRequest) message.obj;
                    final WiFiNetwork network = req.mWifiNetwork;
                    EnumConnectionMode mode = req.mConnectionMode;
                    // A proceed request goes through startConnection, which decides between
                    // connecting now, queuing or demoting.
                    startConnection(mode, network);
                    break;
                case HSMG_AUTH_RESULT:
                    processAuthNotification((AuthNotification) message.obj);
                    break;
                case HMSG_TEST_INTERNET:
                    testConnectivity();
                    break;
            }
        }
    }

    /**
     * Receives the result of a test started by testConnectivity and locks the outer manager, so it
     * runs one at a time with startConnection, disconnect and onEvent. CONNECTED sets the OS
     * routing preference; a walled-garden, login-failed or AmIOn-failed state then re-logs in, and
     * a connected state broadcasts CONNECTIVITY_CHECK_PASSED. Any other result either retries
     * silently or falls to walled garden.
     */
    private class TestAmIOnCallback implements TestAmIOn.IAmIOnCallback
    {
        @Override
        public void onTestAmIOnCallback(TestAmIOn.INTERNET_STATUS res, int networkId)
        {
        	synchronized (ConnectionManagerSM.this) {
	            AbstractState currentState = getCurrentState();
	            EnumConnectionMode connMode = getConnectMode();
	            if (res == TestAmIOn.INTERNET_STATUS.CONNECTED) {
	                Log.i(TAG, "Random internet connectivity result: CONNECTED");
	                //make the network WLAN network as default routing network
	                evaluate(true);
	                WiFiNetwork activeNetwork = getActiveNetwork();
	                if (currentState == mWalledGardenState || currentState == mLoginFailedState
	                    || currentState == mAmIOnFailedState) {
	
	                    // Re-login to enable internet access for this network. 
	                    retryConnection(getConnectMode());
	                    
	                } else if (currentState == mWifiConnectedState) {
	                    broadcastConnectionEvent(EnumConnectionStatus.CONNECTIVITY_CHECK_PASSED, activeNetwork, null);
	                }
	            } else {
	                //user logged out or don't have internet connectivity anymore
	                final WiFiNetwork activeNetwork = getActiveNetwork();
	                //wrap a check for Auto connect setting before attempt connect, if the setting is changed.
	                if (isWifiConnected() && isAutoConnecEnabled() && activeNetwork != null 
	                		&& activeNetwork.isIpassIdentifiedNetwork() 
	                		&& !WifiSessionLimit.getInstance(mContext).isTimeoutEnabled()) {
	                    Log.i(TAG, "Retry connection because logout or don't have internet connectivity anymore");
	                    // For open-access records, a session stop is recorded under the current
	                    // session id before retryConnectionInternal increments the session ids.
	                    if (OAAUtil.isOpenAccess(activeNetwork.getCurrentAuthRecord()))
	                    	OpenAccessAuthenticator.getInstance(mContext)
	                    	.collectSessionStopRecord(activeNetwork, getCurrentSessionId(), true);
	                    // attempt to re-login now, without user intervention
	                    retryConnectionInternal(EnumConnectionMode.AUTO_CONN);
	                } else if ( !isWifiConnecting()) {
	                    Log.i(TAG, "Internet connectivity check failed, will fall to associated state");
	                    // reset the connectivity bit
	                    evaluate(false);
	                    WalledGardenEvent event = new WalledGardenEvent(true, connMode, activeNetwork);
	                    // Captive-portal status comes from the test result itself or from the OS
	                    // network capabilities.
	                    event.setBehindCaptivePortal(hasCaptivePortalCapabilities(res));
	                    event.setAccumulator(mConnectionAccumulatorHelper.getActiveAccumulator());
	
	                    postEvent(event);
	                } else {
	                    Log.d(TAG, "Ignoring AmIOn callback because connection process is underway. CurrentState = ", currentState);
	                }
	            }
	        }
    	}
    }

    /**
     * Called by WifiStateMachine; the event is re-posted to MyHandler so that
     * handleWiFiNotification runs in order on the handler looper.
     */
    @Override
    public void onWifiNotification(WifiLinkEvent event)
    {
    	synchronized (this) {
	        Message message;
	        message = Message.obtain(mHandler, HMSG_WIFI_NOTIFICATION, event);
	        mHandler.sendMessage(message);
    	}
    }

    /**
     * WALLED_GARDEN alone returns true; otherwise the OS capability counts only on API 23 (M) and
     * later and only when capabilities are available.
     */
    private boolean hasCaptivePortalCapabilities(final TestAmIOn.INTERNET_STATUS status)
    {
        if (status == TestAmIOn.INTERNET_STATUS.WALLED_GARDEN) {
            return true;
        }

        final NetworkTransportHelper nwHelper = NetworkTransportHelper.getInstance(mContext);
        final NetworkCapabilities capabilities = nwHelper.getNetworkCapabilities();
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && capabilities != null
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
            );
    }

    /**
     * Fills in directory, capability and cached Themis data for a network whose Themis status is
     * not yet known, and stores it back in NetworkService's original collection. An invalid SSID
     * or a network already assessed is left unchanged. A blacklisted network instead gets the
     * personal directory record and a ranking status of 100.
     */
    public void assessNetwork(WiFiNetwork network)
    {
        if (!network.isValidSSID()) {
            return;
        }
        if (!network.isThemisStatusKnown()) {
            Log.i(TAG, "Assessing network ", network.getSSID());
            if (!network.isDirectoryInformationLoaded()) {
                // While the app is suspended, only the public directory is loaded.
                boolean publicOnly = ApplicationPrefs.getInstance(mContext).isSuspended();
                network.loadDirectoryRecord(mContext, publicOnly);
            }

            NetworkService networkService = NetworkService.getInstance(mContext);
            if (StringUtil.isNullOrEmpty(network.getCapabilities()))
                network.setCapabilities(networkService.getNetwork(network.mSsid, network.mSecurity).getCapabilities());
            networkService.updateThemisResponseFromCache(network);

            if (networkService.isBlackListed(mContext, network)) {
                network.loadPersonalDirectoryRecord(mContext);
                network.setThemisRankingStatus(100);
            }
            networkService.getNetworkCollectionOriginal().updateNetwork(network);
        }
    }

    /**
     * Runs on MyHandler. It picks the network record, makes sure an active accumulator exists,
     * maps the link event to a connection status and a state-machine event, forwards the status to
     * Themis listeners while probing, broadcasts it when no state broadcasts it itself, and
     * finally posts the event with the accumulator attached.
     */
    private void handleWiFiNotification(WifiLinkEvent event)
    {
        WifiLinkPayload payload = (WifiLinkPayload) event.getPayload();
        EnumConnectionStatus connStatus = EnumConnectionStatus.DISCONNECTED;
        WiFiNetwork linkNetwork = payload.getWifiNetwork();
        WiFiNetwork ntw = null;
        StateMachineEvent pload = null;
        Log.i(TAG, "received Wifi event: ", event.getName(), " network: " , linkNetwork.toString());

        if (event instanceof LinkAssociationFailedEvent
            || event instanceof LinkIPFailedEvent
            || event instanceof WifiKeyInvalidEvent) {
            //anytime IP config or Association failed is seen,
            //the network record in the networkService
            // might be stale or might be wrong
            //Hence, get a copy of the network configuration from the
            //serivce
            ntw = NetworkService.getInstance(mContext).fetchNetwork(linkNetwork.mSsid, linkNetwork.mSecurity);
        }

        // fetchNetwork may return null, and every other event type starts with null, so both cases
        // use the merged record.
        if (ntw == null) {
            ntw = getFromNetworkService(linkNetwork);
        }

        OMAccumulator accumulator = mConnectionAccumulatorHelper.getActiveAccumulator();
        EnumConnectionMode connMode = getConnectMode();
        //ensure that an accumulator is always present
        if (accumulator == null || getConnectMode() == EnumConnectionMode.UNINITIALIZED) {
            if (getConnectMode() == EnumConnectionMode.UNINITIALIZED) {
                // we were in an idle state
            	com.sollevel.jsonlog.connection.Log.incrementCounter();
                assessNetwork(ntw);//this might be inherited connection
                Log.i(TAG, "Possible inherited connection to: ", ntw.mSsid);
                //force change in location if new inherited connection
                mLocation = null;
                mPreviousWiFiConnectionMode = EnumConnectionMode.OS_CONN;
                DataAccumulator.getInstance().serializeAccumulator(mContext, accumulator);
                ntw.setRoamingAlertShown(false);
            }
            accumulator = new OMAccumulator("ConnectionInfo");
            OMLeafAccumulator loginStartTime = new OMLeafAccumulator("loginStartTimeMillis",
                Long.toString(System.currentTimeMillis()));
            accumulator.addLeafAccumulator(loginStartTime);
            mConnectionAccumulatorHelper.setActiveAccumulator(accumulator);
        }

        // The NetworkInfo part is added once per accumulator, using the recorded mode and the
        // current session id; the user-probe flag is copied from the current auth record at the
        // same time.
        if (!accumulator.hasChildAccumulator("NetworkInfo")) {
            Log.i(TAG, "Network Info accumulator not found, creating one..");
        	mConnectionAccumulatorHelper.setConnectionInfo(ntw, mPreviousWiFiConnectionMode, mContext, accumulator, getCurrentSessionId());

        	if (ntw.getCurrentAuthRecord() != null) {
                if (ntw.getCurrentAuthRecord().isThemisUserProbe())
                    ntw.setUserProbeEnabled(true);
                else
                    ntw.setUserProbeEnabled(false);
            }
        }

        Log.d(TAG, "fetched from NetworkService: ", ntw.mSsid);

        // Initiated and connecting both map to LINK_CONNECTING and post LinkConnectingEvent, which
        // leads to Connecting from idle, Mds-connected, AmIOn-failed or Connecting itself.
        if (event instanceof LinkInitiatedEvent) {
           connStatus = EnumConnectionStatus.LINK_CONNECTING;
           pload = new LinkConnectingEvent(ntw);
        } else if (event instanceof LinkConnectingEvent) {
            connStatus = EnumConnectionStatus.LINK_CONNECTING;
            pload = new LinkConnectingEvent(ntw);
        } else if (event instanceof ObtainIPAddrEvent) {
            Log.i(TAG, "Obtaining IP: ", ntw.mSsid);
            connStatus = EnumConnectionStatus.OBTAINING_IP;
            pload = new ObtainIPAddrEvent(ntw);
        } else if (event instanceof LinkIPFailedEvent) {
            Log.i(TAG, "IP acquisition failed for network: ", ntw.mSsid);
            connStatus = EnumConnectionStatus.IP_CONFIG_FAILED;
            pload = new ConnectionFailedEvent(EnumAssociationFailReason.FAILED_TO_OBTAIN_IP, connMode, ntw);
        } else if (event instanceof LinkAssociationFailedEvent) {
            Log.i(TAG, "Association failed: ", ntw.mSsid);
            connStatus = EnumConnectionStatus.ASSOCIATION_FAILED;
            pload = new ConnectionFailedEvent(EnumAssociationFailReason.ASSOCIATION_FAILED, connMode, ntw);
        } else if (event instanceof LinkConnectedEvent) {
            // A link is treated as having an IP only when DHCP info exists; without it the event
            // becomes a FAILED_TO_OBTAIN_IP failure.
            connStatus = EnumConnectionStatus.LINK_CONNECTED;
            String ip = mWifiSM.getIpAddress();
            OMDhcpInfo dhcpInfo = mWifiSM.getDhcpInfo();
            if (dhcpInfo != null)
                pload = new IPAcquiredEvent(connMode, ntw, ip, dhcpInfo);
            else
                pload = new ConnectionFailedEvent(EnumAssociationFailReason.FAILED_TO_OBTAIN_IP, connMode, ntw);
        } else if (event instanceof WifiKeyRequiredEvent) {
            connStatus = EnumConnectionStatus.WIFI_KEY_REQUIRED;
        } else if (event instanceof WifiKeyInvalidEvent) {
            Log.i(TAG, "Association failed (******): ", ntw.mSsid);
            connStatus = EnumConnectionStatus.WIFI_KEY_INVALID;
            pload = new ConnectionFailedEvent(EnumAssociationFailReason.WIFI_KEY_INVALID, connMode, ntw);
        } else if (event instanceof LinkAuthenticatingEvent) {
            ;//Do nothing
        } else if (event instanceof LinkAuthenticationFailed) {
            connStatus = EnumConnectionStatus.LOGIN_FAILED;
            //check if there is interest in SMC_XXXX networks to get individual alerts
            //after each reauth failure
            boolean isSMCSecurity = false;

            // The failure event carries whether an SMC credential was used and whether the
            // credentials were auto-assigned.
            if (ntw.getSMCCredential() != null)
                isSMCSecurity = true;

            boolean isAutoAssignedCreds = UserPref.getInstance(mContext).isAutoAssignedCredentials();
            pload = new ConnectionFailedEvent(EnumAssociationFailReason.EAP_AUTHENTICATION_FAILURE,
                    connMode, ntw, isSMCSecurity, isAutoAssignedCreds);
        } else if (event instanceof LinkDisconnectingEvent) {
            Log.i(TAG, "disassociating: ", ntw.mSsid);
            connStatus = EnumConnectionStatus.DISCONNECTING;
            pload = new LinkDisconnectingEvent(ntw);
        } else if (event instanceof LinkDisconnectedEvent) {
            // During a probe, a disconnect the probing state can handle is reported as
            // THEMIS_CONTINUE_PROBING, which suppresses every broadcast below.
            if (getCurrentState() == mThemisProbingState && mThemisProbingState.canProcessDisconnect()) {
            	connStatus = EnumConnectionStatus.THEMIS_CONTINUE_PROBING;
                pload = new LinkDisconnectedEvent(ntw);
            }else {
            	connStatus = EnumConnectionStatus.DISCONNECTED;
            	pload = new LinkDisconnectedEvent(ntw);
            }
        }
        printNetworkProperties(connStatus, ntw);

        // Themis listeners see every status while probing, so the probe can move to the next SSID.
        if (getCurrentState().getClass().equals(ThemisProbingState.class)) {
            //see Themis thread once status changes to show next ssid
            broadcastThemisProbeEvent(connStatus, ntw);
            if (connStatus == EnumConnectionStatus.THEMIS_CONTINUE_PROBING)
                return;//suppress all broadcasts
        }

		//do not send a event out for these cases as the states have internal broadcasts
        if (connStatus != EnumConnectionStatus.DISCONNECTED &&
            connStatus != EnumConnectionStatus.IP_CONFIG_FAILED &&
            connStatus != EnumConnectionStatus.ASSOCIATION_FAILED &&
            connStatus != EnumConnectionStatus.WIFI_KEY_INVALID &&
            connStatus != EnumConnectionStatus.LOGIN_FAILED &&
            // if in ThemisProbingState, no connection event is broadcasted
            !getCurrentState().getClass().equals(ThemisProbingState.class)) {
            // Only LINK_CONNECTING, OBTAINING_IP, LINK_CONNECTED, WIFI_KEY_REQUIRED and
            // DISCONNECTING get this far; the status is stored on the network before the
            // broadcast.
            ntw.setConnectionStatus(connStatus);
            broadcastConnectionEvent(connStatus, ntw, null);
        }

        // The accumulator is attached before posting so that the state handling the event writes
        // into the same ConnectionInfo.
        if (pload != null) {
            pload.setAccumulator(accumulator);
            super.postEvent(pload);
        }
    }

    /**
     * Stamps the connecting time, clears the location and asks for a fresh one, clears the
     * pre-auth blacklist flag, and records the network as connecting when its SSID is defined. A
     * payload that is not a WifiLinkPayload returns false.
     */
    @SuppressWarnings("null")
    private boolean onLinkConnectingEvent(LinkConnectingEvent event)
    {
        mWifiConnectingTime = new Date();
        if (event.getPayload() instanceof WifiLinkPayload) {
        	//clear location as now, in connecting state
        	mLocation = null;
        	//replace cached location with a new location co-ordinates
        	EventCenter.getInstance().broadcast(new OMLocationRequestEvent(0,0,true));
            WifiLinkPayload payload = (WifiLinkPayload) event.getPayload();
            WiFiNetwork ntw = payload.getWifiNetwork();
            ntw.setBlackListedInPreAuth(false);
            if (ntw.ssidDefined())
                mConnectingNetwork = ntw;
            return true;
        } else {
            Log.e(TAG, "invalid event instance");
            return false;
        }
    }

    /**
     * Records the requested network and mode. Besides the idle-link path and DisconnectDoneEvent,
     * this is the only place that sets mPreviousWiFiConnectionMode.
     */
    private boolean onConnectRequestEvent(ConnectRequestEvent event)
    {
        if (event.getPayload() instanceof ConnectRequestPayload) {
            ConnectRequestPayload payload = (ConnectRequestPayload) event.getPayload();
            mConnectingNetwork = (WiFiNetwork) payload.getNetwork();
            mConnectingNetwork.setConnectionStatus(EnumConnectionStatus.CONNECTING);
            mPreviousWiFiConnectionMode = payload.getConnectionMode();
            return true;
        } else {
            Log.e(TAG, "invalid event instance");
            return false;
        }
    }

    /**
     * Returns whether the machine was away from idle. A cancel while the network waits for a Wi-Fi
     * key counts as an abort: nothing is added to the accumulator, CONNECTION_CANCELLED goes out
     * with data 0, then DISCONNECTED goes out and any active mobile network is reported. Any other
     * cancel adds connectionStatus 0, code 23003 and end times to the active accumulator and
     * broadcasts with data 23003.
     */
    private boolean onCancelConnectionEvent(CancelConnectionEvent event)
    {
        boolean connAttemptMade = (super.getCurrentState() != mIdleState);
        DisconnectPayload pload = (DisconnectPayload) event.getPayload();
        WiFiNetwork ntw = (WiFiNetwork) pload.getNetwork();//The network we are currently trying to connect to
        EnumConnectionStatus connStatus = EnumConnectionStatus.CONNECTION_CANCELLED;
        boolean connAborted = (ntw.getConnectionStatus() == EnumConnectionStatus.WIFI_KEY_REQUIRED);
        int connCancelCode = 0;
        OMAccumulator accumulator = mConnectionAccumulatorHelper.getActiveAccumulator();
        if (ntw.getConnectionStatus() != EnumConnectionStatus.WIFI_KEY_REQUIRED) {
            OMLeafAccumulator cStatus = new OMLeafAccumulator("connectionStatus",
                "0");
            OMLeafAccumulator cStatusCode = new OMLeafAccumulator("connectionStatusCode",
                String.valueOf(23003));
            accumulator.addLeafAccumulator(cStatus);
            accumulator.addLeafAccumulator(cStatusCode);
            OMLeafAccumulator disconnectEndTime = new OMLeafAccumulator("ConnectionEndTime",
                TimeUtil.getCurrentTime());
            accumulator.addLeafAccumulator(disconnectEndTime);
            OMLeafAccumulator disconnectEndMillis  = new OMLeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis()));
            accumulator.addLeafAccumulator(disconnectEndMillis);
            connCancelCode = 23003;
        }
        ntw.setConnectionStatus(connStatus);
        broadcastConnectionEvent(connStatus, ntw, Integer.valueOf(connCancelCode));
        if (connAborted) {
            ntw.setConnectionStatus(EnumConnectionStatus.DISCONNECTED);
            broadcastConnectionEvent(ntw.getConnectionStatus(), ntw, null);
            checkAndNotifyMDSConnection();
        }
        return connAttemptMade;
    }

    /**
     * True unless the machine is idle or only mobile data is connected, since otherwise no Wi-Fi
     * attempt exists to disconnect.
     */
    private boolean onDisconnectRequestEvent(DisconnectRequestEvent event)
    {
        AbstractState currentState = super.getCurrentState();
        boolean connAttemptMade = (currentState != mIdleState && currentState != mMdsConnectedState);
        return connAttemptMade;
    }

    //merges the requested network into the network known to the network service
    private WiFiNetwork getFromNetworkService(WiFiNetwork request)
    {
    	// The saved record wins. The request adds its BSSID (unless empty or all zeros), a signal
    	// above -99, its hop-on AP list (replacing the old one, only when non-empty), and
    	// capability and Passpoint fields the saved record lacks. Example: a request with signal
    	// -60 updates the signal; a request with -99 keeps the saved one.
    	WiFiNetwork saved = NetworkService.getInstance(mContext).getNetwork(request.mSsid, request.mSecurity);

        Log.i(TAG, String.format("Request network = %s, Fetched network = %s", request.getLogString(), saved.getLogString()));
        String bssid = request.mBssid;
        if (bssid != null && bssid.length() > 0 && !request.mBssid.equals("00:00:00:00:00:00"))
            saved.setBssid(request.mBssid);

        int signal = request.mSignalLevel;

        if (signal > -99)
            saved.setSignal(signal);

        // hop on access point list
        ArrayList<WiFiNetwork.AccessPoint> hopOnAPList = request.getHopOnAccessPointList();
        if (!hopOnAPList.isEmpty()) {
            saved.clearHopOnAccessPoints();
            for (WiFiNetwork.AccessPoint ap : hopOnAPList) {
                saved.addHopOnAccessPoint(ap);
            }
        }
        if (StringUtil.isNullOrEmpty(saved.mCapabilities))
            saved.setCapabilities(request.getCapabilities());
        //passpoint
        if (StringUtil.isNullOrEmpty(saved.getPasspointOperatorFriendlyName()))
            saved.setPasspointOperatorFriendlyName(request.getPasspointOperatorFriendlyName());
        if (StringUtil.isNullOrEmpty(saved.getPasspointFQDN())) {
            saved.setPasspointFQDN(request.getPasspointFQDN());
            String fqdn = saved.getPasspointFQDN();
            if (!StringUtil.isNullOrEmpty(fqdn)) {
                // Only an FQDN newly filled in from the request pulls the Passpoint entry stored
                // under it by savePasspointNetwork.
                saved.setPasspointConfig(mPasspointMap.get(fqdn));
            }
        }
        return saved;
    }

    private boolean onLinkLocal(LinkLocalEvent event)
    {
        return true;
    }

    /**
     * Reached through onEvent for the LinkDisconnectedEvent posted by handleWiFiNotification. An
     * auto connection to an auth-supporting network that drops before reaching connected has its
     * Wi-Fi profile deleted. An auto-connected identified network that drops while connected, with
     * signal above the inherited_geofence_signal_level resource, marks the next connection for a
     * POI. A WifiDisconnectedEvent is always posted, so the any-state row moves the machine to
     * WifiDisconnected.
     */
    private boolean onLinkDisconnectedEvent(WifiLinkEvent event)
    {
        WifiLinkPayload payload = (WifiLinkPayload) event.getPayload();
        WiFiNetwork ntw = payload.getWifiNetwork();

        if (ntw.supportsAuthentication() && !isWifiConnected() && getConnectMode() == EnumConnectionMode.AUTO_CONN) {
            Log.i(TAG, "LinkDisconnectedEvent occurred before successful connection, removing the profile for network ", ntw.getSSID());
            delete(ntw, false);
        }
        if (isWifiConnected() && getConnectMode() == EnumConnectionMode.AUTO_CONN && ntw.isIpassIdentifiedNetwork()) {
            //if this network was dropped with a strong RSSI, go ahead and create Wifi POI
            final int minGeofenceSignalLevel = mContext.getResources().getInteger(R.integer.inherited_geofence_signal_level);
            if (ntw.getSignalLevel() > minGeofenceSignalLevel) {
                Log.i(TAG, "Marking next connection for Wifi POI.");
                mPoiMarkerForNextConnection = new PoiMarkerForNextConnection(true, ntw.getSSID());
                startTimer();
            }
        }
        StateMachineEvent pload = new WifiDisconnectedEvent(ntw, getConnectMode());
        pload.setAccumulator(mConnectionAccumulatorHelper.getActiveAccumulator());

        super.postEvent(pload);
        return true;
    }

    /**
     * Consumes the POI marker: the geofence flag is set only when the new connection is an OS
     * connection to a different SSID. Example: auto network A drops strongly and within 60 s the
     * OS joins B, so the flag is set; if the OS rejoins A, it is not. The timer and the marker are
     * cleared in both cases.
     */
    private boolean onIPAcquiredEvent(IPAcquiredEvent event)
    {
        IPAcquiredPayload payload = (IPAcquiredPayload) event.getPayload();
        WiFiNetwork ntw = (WiFiNetwork) payload.getNetwork();
        //reset moving POI timer
        resetTimer();
        PoiMarkerForNextConnection marker = mPoiMarkerForNextConnection;
        if (marker != null) {
            if (marker.shouldMarkConnectionForPoi()) {
                if (!StringUtil.isNullOrEmpty(marker.getSsid())
                    && !marker.getSsid().equals(ntw.getSSID())
                    && getConnectMode()== EnumConnectionMode.OS_CONN) {
                    Log.i(TAG, "Will create Wifi POI if this connection is successful");
                    mShouldCreateGeofence = true;
                }
            }
            mPoiMarkerForNextConnection = null;
        }
        Log.i(TAG, "RECEIVED_IP: ", mWifiSM.getDhcpInfo(), " SSID: ", mWifiSM.getConnectionInfo().getSSID(), " AccessType: ", getCurrentAccessType());
        return true;
    }


    /**
     * Returns true if a user connection request should mark the pending request for a POI,
     * that is, when wifi is active with an auto connection, or with an OS connection
     * to an iPass identified network.
     *
     * @param network the network to connect to
     * @param mode the mode of connection (AUTO, OS, USER)
     */
    private boolean checkPoiCondition(WiFiNetwork network, EnumConnectionMode mode)
    {
        boolean shouldBeginLogout = false;
        // if there is an active connection
        WiFiNetwork activeNetwork = getActiveNetwork();
        if (isWifiActive()) {
            if (getConnectMode() == EnumConnectionMode.AUTO_CONN && mode == EnumConnectionMode.USER_CONN)
                shouldBeginLogout = true;
            else
            if (getConnectMode() == EnumConnectionMode.OS_CONN
                    && (activeNetwork != null && activeNetwork.isIpassIdentifiedNetwork())
                    && mode == EnumConnectionMode.USER_CONN)
                shouldBeginLogout = true;
        }
        return shouldBeginLogout;
    }

    /**
     * Runs on MyHandler after a proceed event. If the current network is connected, behind a
     * walled garden, AmIOn-failed or login-failed, the request is queued and the current network
     * demoted. If a probe is running, it is stopped, its config removed, the request queued and
     * the abort posted with a delay of 1000. While connecting, the request is queued and the
     * attempt cancelled; while disconnecting, it is only queued. Otherwise it connects now.
     */
    private void startConnection(EnumConnectionMode mode, WiFiNetwork network)
    {
    	synchronized (this) {
	        // no connection attempts can be made when wifi is connected, behind a gateway or there is a auth failure
	        if (!isWifiConnected() &&
	        	!isWifiRequiresLogin() &&
	        	!isAmIOnFailed() &&
	        	!isLoginFailedState()) {
	            if (getCurrentState() == mThemisProbingState) {
	                // abort the themis probe and queue the request
	                mThemisProbingState.shouldDisconnect(false);
	                mWifiSM.removeNetworkConfigOrDisable(mThemisProbingState.getProbingNetwork());
	                addPendingRequest(mode, network, false);
	                mThemisProbingState.setAbortingThemisProbe();
	                super.postEvent(new AbortThemisProbeEvent(), 1000L);
	            }
	            else if (isWifiConnecting()) {
	                addPendingRequest(mode, network, checkPoiCondition(network, mode));
	                connectionAttemptRejected();
	            }
	            else if (isWifiDisconnecting())
	                addPendingRequest(mode, network, checkPoiCondition(network, mode));
	            else {
	                Log.i(TAG, "preconnect Success, initiating connection to network:", network.mSsid);
	                // A direct connect discards any older queued request, so it will not start
	                // again after this one.
	                mPendingConnRequest = null;
	                mConnectingNetwork = network;
	                doConnect(network, mode);
	            }
	        } else {
	            addPendingRequest(mode, network, checkPoiCondition(network, mode));
	            switchNetwork(Action.DEMOTE);
	        }
    	}
    }

    private void switchNetwork(Action action) {
        switchNetwork(action, null);
    }

    /**
     * Leaves the current network on request of the connection controller, with its reason code in
     * extras.
     */
    public void switchNetwork(Action action, Object extras) {
        disconnect(action, true, extras);
    }

    /**
     * Replaces any queued request; poiCheck becomes the request's geofence flag.
     */
    private void addPendingRequest(EnumConnectionMode mode, WiFiNetwork network, boolean poiCheck) {
        Log.i(TAG, "Active connection exists, Adding ", network.mSsid, " to the pending queue");
        mPendingConnRequest = new PendingConnectionRequest(network, mode, poiCheck);
    }

    public void notifyConnectionSwitch() {
    	if (mIConnectionSwitchHandler != null)
    		mIConnectionSwitchHandler.notifyConnectionSwitch();
    }

    /**
     * Re-broadcasts the queued request as OMProceedConnectEvent, so it goes through
     * ProceedConnectEventListener and startConnection again instead of connecting directly. A
     * request with a null network is dropped but still returns true; false means nothing was
     * queued.
     */
    public boolean initiatePendingConnection() {
    	if (mPendingConnRequest != null) {
            WiFiNetwork network = mPendingConnRequest.getNetwork();
    		if (network != null) {
            	Log.i(TAG, "initiating ", mPendingConnRequest.toString());
            	EnumConnectionMode connMode = mPendingConnRequest.getConnectionMode();
            	mShouldCreateGeofence = mPendingConnRequest.shouldCreateGeofence();
                EventCenter.getInstance().broadcast(new OMProceedConnectEvent(network, connMode));
            }

    		mPendingConnRequest = null;
    		return true;
    	}
    	Log.i(TAG, "no pending connection requests to process");
    	return false;
    }

    /**
     * Merges NetworkService's record into the caller's object, then stops with WIFI_KEY_REQUIRED
     * when a PSK is needed but not stored. Otherwise it cancels any session-limit alert, starts a
     * new ConnectionInfo accumulator, assesses the network and posts ConnectRequestEvent with the
     * credentials for its access type. The pre-connect phase is cleared only on the posting path.
     */
    private void doConnect(WiFiNetwork network, EnumConnectionMode mode)
    {
        network.copy(getFromNetworkService(network));//a merge will happen

        mConnectingNetwork = network;

		com.sollevel.jsonlog.connection.Log.incrementCounter();
		
		if (network.requiresPsk() && !mWifiSM.isPskAvailable(network)) {
        	mConnectingNetwork.setConnectionStatus(EnumConnectionStatus.WIFI_KEY_REQUIRED);
            broadcastConnectionEvent(EnumConnectionStatus.WIFI_KEY_REQUIRED, network, null);
            return;
        }

        WifiSessionLimit.getInstance(mContext).cancelAlert();

        mWifiConnectingTime = new Date();
        Log.i(TAG, String.format("Starting connection to %s - %s(%s) as %s", network.getSSID(), network.getBSSID(), network.getAccessType(), mode));

        OMAccumulator accumulator = new OMAccumulator("ConnectionInfo");
        OMLeafAccumulator loginStartTime = new OMLeafAccumulator("loginStartTimeMillis",
            Long.toString(System.currentTimeMillis()));
        accumulator.addLeafAccumulator(loginStartTime);

        assessNetwork(network);
        Credentials credentials = getCredentials(network);
        StateMachineEvent pload = new ConnectRequestEvent(mode, network, credentials);
        pload.setAccumulator(accumulator);
        super.postEvent(pload);
        setPreConnectPhase(false);
    }


    public void disconnect(WiFiNetwork network)
    {
        disconnect(network, false);
    }


    /**
     * Posts DisconnectRequestEvent; the any-state row moves the machine to WifiDisconnecting, and
     * onDisconnectRequestEvent reports whether an attempt existed.
     */
    public void disconnect(WiFiNetwork network, boolean disableNetwork)
    {
        synchronized (this) {
	    	Log.i(TAG, "disconnect called for ", network.mSsid);
	
	        DisconnectRequestEvent pload = new DisconnectRequestEvent(getConnectMode(), network);
	        pload.setDisableNetwork(disableNetwork);
	        OMAccumulator accumulator = ConnectionAccumulatorHelper.getInstance(mContext).getActiveAccumulator();
	        pload.setAccumulator(accumulator);
	        super.postEvent(pload);
        }
    }

    public boolean disconnect(Action action, boolean autoDisconnect, Object extra)
    {
        return disconnect(action, autoDisconnect, false, extra);
    }

    /*
     * call disconnect preceded by logout if needed. PROMOTE/DEMOTE/SUSPEND.
     * the autoDisconnect flag determines whether an auto or a user disconnect is broadcasted.
     */
    public boolean disconnect(Action action, boolean autoDisconnect, boolean disableNetwork, Object extra)
    {
        synchronized (this) {
            Log.i(TAG, "disconnect called with ", action.toString());

            WiFiNetwork activeNetwork = getActiveNetwork();
            if (activeNetwork == null) {
                Log.e(TAG, "no active network to disconnect!!");
                return false;
            }

            broadcastConnectionEvent(autoDisconnect ? EnumConnectionStatus.AUTO_DISCONNECT : EnumConnectionStatus.USER_DISCONNECT, activeNetwork, extra);
            OMAccumulator activeAccumulator = ConnectionAccumulatorHelper.getInstance(mContext).getActiveAccumulator();
            if (activeAccumulator != null) {
                OMLeafAccumulator disconnectStartTimeAccu = new OMLeafAccumulator("DisconnectStartTime",
                    TimeUtil.getCurrentTime());
                activeAccumulator.addLeafAccumulator(disconnectStartTimeAccu);
            }
            recordConnectionEvent(activeNetwork, action, extra);

            if (isWifiConnected()) {
                Log.i(TAG, "Will try logout and then issue disconnect");
                logout(activeNetwork, disableNetwork);
            } else if (isWifiRequiresLogin()) {
                Log.i(TAG, "connected network is behind gateway, issuing disconnect");
                disconnect(activeNetwork, disableNetwork);
            } else {
                Log.i(TAG, "connection is in progress, cancelling connection attempt.");
                connectionAttemptRejected(disableNetwork);
            }
            return true;
        }
    }

    private EnumAuthenticationMethod getCurrentAccessType()
    {
        WiFiNetwork ntw = getActiveNetwork();
        if (ntw != null)
            return ntw.getAccessType();
        else
            return EnumAuthenticationMethod.Unknown;
    }

    /**
     * Guarded by canRetryConnection; TestAmIOnCallback calls retryConnectionInternal directly for
     * its silent auto retry.
     */
    public boolean retryConnection(EnumConnectionMode connMode)
    {
        if (canRetryConnection()) {
            return retryConnectionInternal(connMode);
        } else {
            Log.e(TAG, "Cannot retry connection in " + this.getCurrentState());
            return false;
        }
    }

    /**
     * Starts authentication again on the active network without re-associating, by posting
     * PreAmIonEvent, which the table accepts from the failure, walled-garden, service-wait,
     * blocked, connected and early IP states. Before posting it broadcasts RE_LOGIN with data 100,
     * removes the old Authentication accumulator, takes an AMION_RETRY accumulator, resets the
     * auth record iteration and increments the session id so the retry has its own id.
     */
    private boolean retryConnectionInternal(EnumConnectionMode connMode)
    {
        Log.i(TAG, "retry connection, mode=", connMode);

        WiFiNetwork activeNetwork = getActiveNetwork();
        if (activeNetwork == null) {
            // With the log level at 2, a missing active network throws instead of returning false.
            if (Log.getLogLevel() == 2)
                throw new NullPointerException("Cannot retry connection as Active network is null");
            else
                return false;
        }
        //increment counter to ensure every retryConnection is a new one
    	com.sollevel.jsonlog.connection.Log.incrementCounter();
        //broadcast re-login(usage) event to update UI
        broadcastConnectionEvent(EnumConnectionStatus.RE_LOGIN, activeNetwork, Integer.valueOf(100));
        //remove all the Authentication accumulators in the current state
        //as the new one will replace/add it
        OMAccumulator activeAccumulator = mConnectionAccumulatorHelper.getActiveAccumulator();
        activeAccumulator.removeAccumulator("Authentication");
        OMAccumulator accumulator = mConnectionAccumulatorHelper.getAccumulator(ConnectionAccumulatorHelper.AccumulatorState.AMION_RETRY);
        activeNetwork.resetAuthRecordIteration();
        incrementSessionId(activeNetwork.getCurrentAuthRecord());
        ConnectionAccumulatorHelper.getInstance(mContext).setConnectionInfo(activeNetwork, connMode, mContext, accumulator, getCurrentSessionId());
        // OS-made and uninitialized connections also get the new session id written into the
        // connectionFlow part.
        if (connMode == EnumConnectionMode.OS_CONN || connMode == EnumConnectionMode.UNINITIALIZED) {
            OMAccumulator connectionFlowAcc = accumulator.getAccumulator("connectionFlow");
            ConnectionAccumulatorHelper.getInstance(mContext)
                    .addSessionId(accumulator,connectionFlowAcc,
                            getCurrentSessionId());

        }
        StateMachineEvent pload = new PreAmIonEvent(connMode, activeNetwork, true);
        pload.setAccumulator(accumulator);
        super.postEvent(pload);
        return true;
    }

    /**
     * Applies only when the authenticator for the current access type is a captcha authenticator;
     * otherwise nothing happens.
     */
    public void resetPollTime()
    {
        Log.i(TAG, "resetPollTime");
        IAuthenticator authenticator = AuthenticatorFactory.getAuthenticator(getCurrentAccessType(), mContext);
    	if (authenticator != null && authenticator instanceof ICaptchaAuthenticator) {
    	    ((ICaptchaAuthenticator)authenticator).resetCaptchaPollCounter();
    	}
    }

    /**
     * Applies only when the authenticator for the current access type is a DS authenticator.
     */
    public void setNetworkTCAcceptance()
    {
        Log.i(TAG, "setNetworkTCAcceptance");
        IAuthenticator authenticator = AuthenticatorFactory.getAuthenticator(getCurrentAccessType(), mContext);

        if (authenticator != null && authenticator instanceof IDSAuthenticator) {
            ((IDSAuthenticator)authenticator).setNetworkTCAcceptance();
        }
    }

    /**
     * CONNECTED results pass true and walled-garden fallbacks pass false, so the OS routing
     * preference follows the latest internet test.
     */
    public final void evaluate(boolean connected)
    {
        NetworkTransportHelper helper = NetworkTransportHelper.getInstance(mContext);
        if (helper != null)
            helper.evaluate(connected);
    }

    //getting users current credentials.

    public Credentials getCredentials()
    {
        return mAuthParams.getCredentials(true);
    }

    /**
     * Only X8021 networks ask for the password to be shown in the returned credentials.
     */
    public Credentials getCredentials(WiFiNetwork network)
    {
        boolean showPassword = network.getAccessType() == EnumAuthenticationMethod.X8021;
        return mAuthParams.getCredentials(showPassword);
    }

    /**
     * The session manager supplies dialer id and counter, and a new AcaDynamicPasswordJni is
     * passed with config, user prefs and the caller's values to the record, which computes the
     * result.
     */
    public boolean getAuthCreds(AuthNetworkRecord record, String sessionId, Credentials credentials,
                                Map<String, String> headers, String apSSID, String apLocation,
                                String nasId)
    {
        String dialerId = getDialerId();
        String dialerCounter = getDialerCounter();

        AcaDynamicPasswordJni acaCredentials = new AcaDynamicPasswordJni();

        return record.getAuthCreds(acaCredentials, mContext, Config.getInstance(mContext),
            UserPref.getInstance(mContext), sessionId, dialerId, dialerCounter, credentials,
            headers, apSSID, apLocation, nasId);
    }

    /**
     * Synchronized, so only one instance is ever built. Only the first caller's context is kept,
     * and later contexts are ignored. initialize runs before the instance is returned.
     */
    public static synchronized ConnectionManagerSM getInstance(Context context)
    {
        if (sConnectionMgr == null) {
         Log.i(TAG, "Created a new instance of Connection Manager");
            sConnectionMgr = new ConnectionManagerSM(context);
            sConnectionMgr.initialize();
            mConnectingNetwork = new WiFiNetwork();
        }
        return sConnectionMgr;
    }

    public WifiConfiguration findWifiConfiguration(String ssid, String security)
    {
        return mWifiSM.findWifiConfiguration(ssid, security);
    }

    public String incrementSessionId(AuthNetworkRecord record)
    {
        return mSessionIdMgr.increment(record);
    }

    /**
     * Increments the base session id at the start of an attempt, except for X8021 auth records
     * when the mode is neither OS_CONN nor UNINITIALIZED. Example: X8021 with USER_CONN keeps the
     * id; X8021 with OS_CONN increments it. A network with a Passpoint FQDN increments with a null
     * record.
     */
    public void onHandleSessionId(WiFiNetwork ntw, EnumConnectionMode connMode)
    {
        com.sollevel.jsonlog.connection.Log.i(TAG, "Incrementing BaseSessionID for ", connMode);
        boolean incrementBaseSessionId = true;
        EnumAuthenticationMethod authType = EnumAuthenticationMethod.Unknown;
        AuthNetworkRecord currRec = ntw.getCurrentAuthRecord();
        if (currRec != null)
            authType = currRec.getAuthMethod();
        if (authType == EnumAuthenticationMethod.X8021
                && connMode != EnumConnectionMode.OS_CONN
                && connMode != EnumConnectionMode.UNINITIALIZED)
            incrementBaseSessionId = false;
        if (incrementBaseSessionId) {
            //Incrementing base session id in the beginning of connection
            //attempt. This would be referenced for all individual Auth sessionIds
            String fqdn = ntw.getPasspointFQDN();
            AuthNetworkRecord nwRec= null;
            if (fqdn == null || fqdn.length() <= 0 )
                nwRec = ntw.getCurrentAuthRecord();
            incrementBaseSessionId(nwRec);
        }
    }

    public String incrementBaseSessionId(AuthNetworkRecord record)
    {
        mBaseSessionId = mSessionIdMgr.increment(record);

        return mBaseSessionId;
    }

    public String updateSessionId(AuthNetworkRecord record)
    {
        return mSessionIdMgr.updateSessionId(mContext, record);
    }

    /**
     * Also overwrites the cached base id, so getBaseSessionId and later broadcasts report the EAP
     * id.
     */
    public String getEAPSessionID()
    {
        mBaseSessionId = mSessionIdMgr.getEAPSessionID();
        return mBaseSessionId;
    }

    public String getDialerId()
    {
        return mSessionIdMgr.getDialerId();
    }

    public String getDialerCounter()
    {
        return mSessionIdMgr.getDialerCounter();
    }

    /**
     * Comes from NetworkService and not from mConnectingNetwork, so it can differ from the network
     * being connected.
     */
    public WiFiNetwork getActiveNetwork()
    {
        return NetworkService.getInstance(mContext).getActiveNetwork();
    }

    public String getCurrentSessionId()
    {
        return mSessionIdMgr.getCurrentSessionId();
    }

    public String getBaseSessionId()
    {
        return mBaseSessionId;
    }

    public String getISEELAlgorithm()
    {
        return mISEELAlgorithm;
    }

    public String getISEELKeyVersion()
    {
        return mISEELKeyVersion;
    }

    public String getISEELPublicKey()
    {
        return mISEELPublicKey;
    }

    /**
     * Null until provisioning has created the lazy-SSID helper, and again after suspend.
     */
    public LazySsidManager.LazySsidInfo getLazyInfo(String ssid)
    {
        if (mLazySsidManager != null)
            return mLazySsidManager.getLazyInfo(ssid);
        return null;
    }

    public Location getLocation()
    {
        return mLocation;
    }

    public ISMCPreferenceProfile.EnumSpeedTestMode getSpeedTestMode()
    {
        if (mIConnectionQoEHandler != null)
            return mIConnectionQoEHandler.getSpeedTestMode();

        Log.i(TAG, "Check QoE handler is null, will not perform Test");
        return ISMCPreferenceProfile.EnumSpeedTestMode.NONE;
    }

    public Date getWifiConnectedTime()
    {
        return mWifiConnectedTime;
    }

    public Date getWifiConnectingTime()
    {
        return mWifiConnectingTime;
    }

    /**
     * Any exception from the Wi-Fi SM is logged and null is returned.
     */
    public OMWifiInfo getWifiConnectionInfo()
    {
        try {
            return mWifiSM.getConnectionInfo();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }

    public boolean isPreConnectPhase()
    {
        return this.mIsPreConnectPhase;
    }

    private void setPreConnectPhase(boolean enabled)
    {
        this.mIsPreConnectPhase = enabled;
    }

    public WiFiNetwork getConnectingNetwork()
    {
        return mConnectingNetwork;
    }


    public void updateConnectingNetwork(WiFiNetwork network)
    {
        mConnectingNetwork = network;
    }

    public int getSignalLevel(int rssi)
    {
        return mWifiSM.calculateSignalLevel(rssi, OMWifiManager.MAX_SIGNAL_LEVELS);
    }

    /**
     * True for a network with an SSID that either allows its config to be removed or has no
     * security; logout uses it for access types without a logout flow.
     */
    public boolean removeNetworkConfigAllowed(WiFiNetwork ntw)
    {
        if (!StringUtil.isNullOrEmpty(ntw.mSsid)) {
            if (ntw.removeConfig() || !ntw.hasSecurity()) {
                Log.i(TAG, "removeNetworkConfigAllowed returns true");
                return true;
            }
        }
        return false;
    }

    public boolean delete(WiFiNetwork ntw, boolean flushPreviousConfig)
    {
        Log.i(TAG, "delete: " + ntw.mSsid);
        return mWifiSM.delete(ntw, flushPreviousConfig);
    }

    public boolean updateNetworkKey(WiFiNetwork ntw)
    {
        Log.i(TAG, "updateNetworkKey for network: " + ntw.mSsid);
        return mWifiSM.updateKey(ntw);
    }

    /**
     * Saves only when the OS has no matching configuration, using credentials from
     * getCredentials(false).
     */
    public void saveNetwork(WiFiNetwork ntw)
    {
        boolean saved = false;
        WifiConfiguration wc = findWifiConfiguration(ntw.getSSID(), ntw.getSecurity());
        if (null == wc) {
            Credentials credentials = mAuthParams.getCredentials(false);
            saved = mWifiSM.saveNetwork(ntw, credentials);
        }
        Log.i(TAG, String.format("NB %s event, saved = %b", ntw.getSSID(), saved));
    }

    /**
     * On API 29 and later the network is added as a suggestion on a background thread, and the
     * method returns false because saved is not set on that path. Below 29 it saves only when no
     * OS configuration exists.
     */
    public boolean saveNetwork(final WiFiNetwork ntw, final Credentials credentials)
    {
        boolean saved = false;
        // from API 29 on, EAP networks are added as network suggestions
        if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.Q) {
            new iPassThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "calling addWifiNetworkSuggestion for enterprise SSID:" , ntw.getSSID());
                    WifiEnterpriseConfig wifiEnterpriseConfig = ntw.getEnterpriseConfig(credentials);
                    mWifiSM.addWifiNetworkSuggestion(ntw, wifiEnterpriseConfig);
                }
            }, "WifiNetworkSuggestion").start();
        } else {
            WifiConfiguration wc = findWifiConfiguration(ntw.getSSID(),ntw.getSecurity());
            if (null == wc) {
                saved = mWifiSM.saveNetwork(ntw, credentials);
            }
        }
        Log.i(TAG, String.format("EAP %s event, saved = %b", ntw.getSSID(), saved));
        return saved;
    }


    @TargetApi(Build.VERSION_CODES.O)
    public void removePasspointConfiguration(String fqdn) {
        mWifiSM.removePasspointConfiguration(fqdn);
    }

    /**
     * The entry is cached before installation, so getFromNetworkService can attach it even when
     * installation fails.
     */
    public boolean savePasspointNetwork(PasspointEntry passpointEntry, Credentials credentials, String nwString){
        boolean passpointInstalled = false;
        if(passpointEntry != null){
            mPasspointMap.put(passpointEntry.getFQDN(), passpointEntry);
            passpointInstalled = mWifiSM.savePasspointNetwork(passpointEntry, credentials, nwString);
        }
        return passpointInstalled;
    }

    public String getSecurity()
    {
        return mWifiSM.getSecurity();
    }

    public final WifiStateMachine getWifiSM()
    {
        return mWifiSM;
    }

    public boolean isAssociated()
    {
        return mWifiSM.isAssociated();
    }

    public void setNetworkConfigStore(NetworkConfigStore store)
    {
        if (mWifiSM != null)
            mWifiSM.setNetworkConfigStore(store);
    }

    public boolean isAutoConnecEnabled()
    {
        return mAuthParams.isAutoConnectEnabled();
    }

    public boolean isActivated()
    {
        ApplicationPrefs mApplicationPrefs = ApplicationPrefs.getInstance(mContext);
        return (mApplicationPrefs.getAppActivatedState() == 2);
    }

    public boolean isIdle()
    {
        return getCurrentState() == mIdleState;
    }

    public boolean isAmIOnFailed()
    {
        return getCurrentState() == mAmIOnFailedState;
    }

    public boolean isConnectionFailedState()
    {
        return getCurrentState() == mConnectionFailedState;
    }

    public boolean isLoginFailedState()
    {
        return getCurrentState() == mLoginFailedState;
    }

    private boolean isNetworkRequestBlockedState()
    {
        return getCurrentState() == mNetworkRequestBlockedState;
    }

    private boolean isWifiTransportRequestState()
    {
        return getCurrentState() == mWifiTransportReqState;
    }

    public boolean isThemisProbeInProgress()
    {
        return getCurrentState() == mThemisProbingState;
    }

    /**
     * Probing is excluded, so a Wi-Fi SM busy with a Themis probe does not count as an active
     * connection.
     */
    public boolean isWifiActive()
    {
        return (!isThemisProbeInProgress()) && !mWifiSM.isIdle();
    }




    private boolean isConnected(EnumConnectionState state)
    {
        if (state == EnumConnectionState.CONNECTED || state == EnumConnectionState.ONLINE) {
            Log.d(TAG, "connected");
            return true;
        }
        return false;
    }

    /**
     * Entry point for a connect request: queues the pre-connect message. The result only says the
     * message was queued.
     */
    public boolean initiateConnection(EnumConnectionMode connMode, WiFiNetwork network)
    {
        synchronized (this) {
	        Message message;
	        message = Message.obtain(mHandler, HMSG_PRE_CONNECT_REQUEST, new ConnectRequest(network, connMode));
	        return mHandler.sendMessage(message);
        }
    }

    /**
     * GIS, GC, CG, FLT2 and DS post a LogoutEvent, which leads through LoggingOut to disconnect.
     * X8021 disconnects directly, and only for identified networks. Other types disconnect when
     * config removal is allowed or disable is requested; otherwise nothing is posted.
     */
    private void logout(WiFiNetwork ntw, boolean disable)
    {
        EnumAuthenticationMethod accessType = ntw.getAccessType();
        switch (accessType) {
            case GIS:
            case GC:
            case CG:
            case FLT2:
            case DS:
                // starts logout, sends event to logout state
                LogoutEvent event = new LogoutEvent(accessType, getConnectMode(), ntw);
                OMAccumulator accumulator = ConnectionAccumulatorHelper.getInstance(mContext).getActiveAccumulator();
                event.setAccumulator(accumulator);
                super.postEvent(event);
                Log.i(TAG, "posted LogOutEvent to start logout session");
                break;
            case X8021:
                if (ntw.isIpassIdentifiedNetwork()) {
                    Log.i(TAG, "logout not required, initiating WiFi disconnect");
                    disconnect(ntw, disable);
                }
                break;
            default:
                if (removeNetworkConfigAllowed(ntw) || disable) {
                    Log.i(TAG, "logout not required, initiating WiFi disconnect");
                    disconnect(ntw);
                }
                break;
        }
    }

    private void broadcastConnectionEvent(EnumConnectionStatus status,
            BaseNetwork network, Object data)
    {
        broadcastConnectionEvent(status, network, 0, data);
    }

    /**
     * Reads the mode, the active accumulator and both session ids at call time, so listeners on
     * the main thread see the values as they were when the event was built.
     */
    private void broadcastConnectionEvent(EnumConnectionStatus status,
            BaseNetwork network, int code, Object data)
    {
        OMConnectionEvent event = new OMConnectionEvent(status, network, getConnectMode(), code,
                mConnectionAccumulatorHelper.getActiveAccumulator(), getCurrentSessionId(),
                getBaseSessionId(), data);
        EventCenter.getInstance().broadcastOnMainThread(event);
    }

    /**
     * Uses the THEMIS_PROBE mode whatever the recorded connection mode is.
     */
    private void broadcastThemisProbeEvent(EnumConnectionStatus status, WiFiNetwork ntw)
    {
        ThemisProbeEvent event = new ThemisProbeEvent(status, ntw,
                EnumConnectionMode.THEMIS_PROBE);
        EventCenter.getInstance().broadcast(event);
    }

    private void recordConnectionEvent(WiFiNetwork ntw, Action action, Object data)
    {
        OMRecordConnectionEvent event = new OMRecordConnectionEvent(ntw, action, data);
        EventCenter.getInstance().broadcast(event);
    }

    /**
     * Derived from the state, not stored: idle gives UNINITIALIZED, probing gives THEMIS_PROBE,
     * and every other state gives the last recorded mode.
     */
    public EnumConnectionMode getConnectMode()
    {
        synchronized (this) {
            final AbstractState currentState = getCurrentState();

            EnumConnectionMode mode = EnumConnectionMode.UNINITIALIZED;
            if (currentState == mIdleState)
                mode = EnumConnectionMode.UNINITIALIZED;
            else if (currentState == mThemisProbingState)
                mode = EnumConnectionMode.THEMIS_PROBE;
            else
                mode = mPreviousWiFiConnectionMode;

            Log.v(TAG, "connect_mode:", mode, currentState.getName());
            return mode;
        }
    }


    /**
     * Association failures and pre-auth actions return true with no other effect. For a login
     * result, a GIS failure is recorded as DEMOTE when a user connection got 17105 or 17103, or
     * when the connection is not client initiated. Example: GIS, USER_CONN, 17105 demotes; GIS,
     * AUTO_CONN, 17105 does not. Codes 17100 and 17505 are then queued to MyHandler. Other
     * payloads return false.
     */
    private boolean onConnectionFailedEvent(ConnectionFailedEvent event)
    {
        ConnectivityPayload payload = (ConnectivityPayload) event.getPayload();

        if (payload instanceof AssociationFailedPayload) {
            //no broadcast
            return true;
        } else if (payload instanceof LoginResultPayload) {
            LoginResultPayload loginResPload = (LoginResultPayload) payload;
            WiFiNetwork ntw = (WiFiNetwork) loginResPload.getNetwork();

            int loginStatus = loginResPload.getLoginResult();
            EnumAuthenticationMethod authMethod = loginResPload.getAuthMethod();
            //demote the network on gis failures of user connections, or if the connection was not client initiated
            if (authMethod == EnumAuthenticationMethod.GIS
                    && (((loginStatus == 17105 || loginStatus == 17103)
                            && loginResPload.getConnectionMode() == EnumConnectionMode.USER_CONN)
                        || !isClientInitiatedConnection())) {
                recordConnectionEvent(ntw, Action.DEMOTE, null);
            }

            if (17100 == loginStatus || 17505 == loginStatus) {
                Message message = Message.obtain(mHandler, HSMG_AUTH_RESULT,
                        new GisAuthNotification(loginStatus));
                mHandler.sendMessage(message);
            }
            return true;

        } else if (payload instanceof PreAuthActionPayload) {
            return true;
        }
        return false;
    }
    //called when Authenticator received result for an user action

    public void onAuthNotification(AuthNotification notification)
    {
        if (notification == null) {
            Log.e(TAG, "invalid auth notification");
            return;
        }
        int resCode = notification.getResponseCode();
        Log.i(TAG, "received auth response: ", resCode);
        if (17100 == resCode || 17505 == resCode)
            return; //we are going to ignore these 2 notifications

        Message message = Message.obtain(mHandler, HSMG_AUTH_RESULT, notification);
        mHandler.sendMessage(message);
    }

    /* for any event not yet tracked in a particular state,
     * global processing of event shall happen here.
     */
    @Override
    protected boolean onEvent(StateMachineEvent event)
    {
    	synchronized (this) {
	        boolean state = false;
	        Class<?> ec = event.getClass();
	
	        if (ec.equals(ConnectRequestEvent.class)) {
	            state = onConnectRequestEvent((ConnectRequestEvent) event); //stateless handling
	        } else if (ec.equals(CancelConnectionEvent.class)) {
	            state = onCancelConnectionEvent((CancelConnectionEvent) event); //paired with Connecting state
	        } else if (ec.equals(LinkConnectingEvent.class)) {//triggers Connecting state
	            state = onLinkConnectingEvent((LinkConnectingEvent) event);
	        } else if (ec.equals(ObtainIPAddrEvent.class)) {
	            state = true;
	        } else if (ec.equals(ConnectionFailedEvent.class)) {
	            return onConnectionFailedEvent((ConnectionFailedEvent) event);
	        } else if (ec.equals(WifiKeyRequiredEvent.class) || ec.equals(WifiKeyInvalidEvent.class)) {
	            state = true;
	        } else if (ec.equals(LinkLocalEvent.class)) {
	            return onLinkLocal((LinkLocalEvent) event);
	        } else if (ec.equals(IPAcquiredEvent.class)) {
	            return onIPAcquiredEvent((IPAcquiredEvent) event);
	        } else if (ec.equals(WifiTransportRequestEvent.class)) {
	            return onWifiTransportRequestEvent((WifiTransportRequestEvent) event);
	        } else if (ec.equals(TestAmIOnEvent.class)) {//triggers TestAmIOn
	            return onTestAmIOnEvent((TestAmIOnEvent) event);
	        } else if (ec.equals(AmIOnFailureEvent.class)) {//no change to state
	            state = true;
	        } else if (ec.equals(PreAuthEvent.class)) {
	            return onPreAuthEvent((PreAuthEvent) event);
	        } else if (ec.equals(WalledGardenEvent.class)) {
	            return onWalledGardenEvent((WalledGardenEvent) event);
	        } else if (ec.equals(WaitForThemisStatusEvent.class)) {
	            state = true;
	        } else if (ec.equals(PreAmIonEvent.class)) {
	            // fills the service auth params of the payload and the AmIOn config
	            return onPreAmIOnEvent((PreAmIonEvent) event);
	        } else if (ec.equals(LoginEvent.class)) {
	            return onLogInEvent((LoginEvent) event);
	        } else if (ec.equals(LoginSuccessEvent.class)) {
	            return onLoginSuccessEvent((LoginSuccessEvent) event);
	        } else if (ec.equals(QoECheckEvent.class)) {
	            return onQoECheckEvent((QoECheckEvent) event);
	        } else if (ec.equals(LogoutEvent.class)) {
	            return onLogoutEvent((LogoutEvent) event);
	        } else if (ec.equals(LogoutCompleteEvent.class)) {
	            return onLogoutCompleteEvent((LogoutCompleteEvent) event);
	        } else if (ec.equals(LinkDisconnectedEvent.class)) {
	            return onLinkDisconnectedEvent((LinkDisconnectedEvent) event);
	        } else if (ec.equals(WifiConnectedEvent.class)) {
	            return onWifiConnected((WifiConnectedEvent) event);
	        } else if (ec.equals(WifiDisconnectingEvent.class)) {
	            return onWifiDisconnecting((WifiDisconnectingEvent) event);
	        } else if (ec.equals(WifiDisconnectedEvent.class)) {
	            return onWifiDisconnected((WifiDisconnectedEvent) event);
	        } else if (ec.equals(DisconnectRequestEvent.class)) {
	            return onDisconnectRequestEvent((DisconnectRequestEvent) event);
	        } else if (ec.equals(MdsConnectedEvent.class)) {
	            return onMdsConnectedEvent((MdsConnectedEvent) event);
	        } else if (ec.equals(MdsDisconnectedEvent.class)) {
	            state = true;
	        } else if (ec.equals(DisconnectDoneEvent.class)) {
	            // Only a Wi-Fi disconnect resets the location and the recorded mode; a mobile
	            // DisconnectDoneEvent leaves them unchanged.
	            if (event.getPayload() instanceof DisconnectPayload) {
	                if (((DisconnectPayload) event.getPayload()).getNetwork() instanceof WiFiNetwork) {
	                    mLocation = null;
	                    mPreviousWiFiConnectionMode = EnumConnectionMode.UNINITIALIZED;
	                }
	            }
	            state = true;
	        } else if (ec.equals(StartThemisProbeEvent.class)) {
	            state = true;
	        } else if (ec.equals(AbortThemisProbeEvent.class)) {
	            state = true;
	        } else if (ec.equals(LoginFailedEvent.class)) {
	            return onLoginFailedEvent((LoginFailedEvent) event);
	        } else if (ec.equals(CaptchaLaunchEvent.class)) {
	            state = true;
	        } else if (ec.equals(ServiceWaitEvent.class)) {
	            return onWaitForServiceEvent((ServiceWaitEvent) event);
	        } else if (ec.equals(NetworkAccessSuspendedEvent.class)) {
	            state = true;
	        } else if (ec.equals(WaitForAppForegroundEvent.class)) {
	            state = true;
	        }
	        return state;
    	}
    }

    /**
     * A ServiceCheckPayload gets its auth services from CMPolicyManager by SSID, and every event
     * gets the AmIOn list read from Config at this moment instead of the cached mAmIOnList.
     */
    private boolean onPreAmIOnEvent(PreAmIonEvent e)
    {
        boolean status = true;
        OMPayload pload = e.getPayload();
        if (pload != null && pload instanceof ServiceCheckPayload) {
            ServiceCheckPayload serviceCheckPayload = (ServiceCheckPayload) pload;
            WiFiNetwork network = (WiFiNetwork) serviceCheckPayload.getNetwork();

            CMPolicyManager policyManager = CMPolicyManager.getInstance();
            serviceCheckPayload.setAuthServices(policyManager.getAuthServices(network.getSSID()));
        }
        e.setAmIOnConfig(Config.getInstance(mContext).getAmIOnList());
        return status;
    }

    private boolean onLoginSuccessEvent(LoginSuccessEvent event)
    {
        LoginResultPayload pload = (LoginResultPayload) event.getPayload();

        int loginCode = pload.getLoginResult(); //not in use
        return true;
    }

    /**
     * Adds the AmIOn list, the ISEEL values and the credentials, then walks every auth record.
     * FHIS adds BSSID and SSID login data when the record has a network record; FLT1 adds the
     * activation APIs; FLT2 adds the captcha and flight-information APIs; PRP1 and GC add the
     * flight-information API. The APIs come from mAuthService and are skipped while it is null.
     */
    private boolean onLogInEvent(LoginEvent event)
    {
        LoginPayload pload = (LoginPayload) event.getPayload();
        WiFiNetwork ntw = (WiFiNetwork) pload.getNetwork();
        event.setAmIOnList(mAmIOnList);
        event.setISEELPublicKey(mISEELPublicKey);
        event.setISEELAlgorithm(mISEELAlgorithm);
		event.setISEELKeyVersion(mISEELKeyVersion);
        
        Credentials creds = getCredentials(ntw);
        
        event.setCredentials(creds);
        
        AuthRecordList authRecList = ntw.getAuthRecords();
        if (authRecList != null) {
	        List<AuthNetworkRecord> authRecords = authRecList.getAllRecords();
	        if (authRecords != null) {
		        for (AuthNetworkRecord rec : authRecords) {
		        	if (rec.getAuthMethod().equals(EnumAuthenticationMethod.FHIS)) {
		        		
		        		if (rec.getNwRecord() != null ) {
		        			FhisLoginData data = new FhisLoginData();
		        			data.setBssid(ntw.getBSSID());
		        			data.setSsid(ntw.getSSID());
		        			event.setFhisData(data);
		        		}
		        	}
		        	else if (rec.getAuthMethod().equals(EnumAuthenticationMethod.FLT1)) {
		        		
		        		if (mAuthService != null)
		        			event.setInflightAuthUrl(mAuthService.getApi(EnumServiceCategory.ActivateDevice), mAuthService.getApi(EnumServiceCategory.ActivationState));
		        	}
		        	else if (rec.getAuthMethod().equals(EnumAuthenticationMethod.FLT2)) {
		        		// Get captcha URL & api
		        		if (mAuthService == null)
		        			continue;
		        		
						event.setInflightCaptchaUrl(mAuthService.getApi(EnumServiceCategory.CaptchaURL),
		        			mAuthService.getApi(EnumServiceCategory.ValidateCaptchaURL));
		        	
			        	if (mAuthService != null)	// Get flight information api
			        		event.setFlightInfoApi(mAuthService.getApi(EnumServiceCategory.FlightInformation));
		        	}
					else if (rec.getAuthMethod().equals(EnumAuthenticationMethod.PRP1)
                            || rec.getAuthMethod().equals(EnumAuthenticationMethod.GC)) {

		        		if (mAuthService == null)
		        			continue;
		        		
		        		event.setFlightInfoApi(mAuthService.getApi(EnumServiceCategory.FlightInformation));
                    }
		        }
	        }
        }
        
        return true;
    }

    private boolean onQoECheckEvent(QoECheckEvent event)
    {
        return true;
    }

    /**
     * Attaches the auth service captured at the AmIOn test to the failure payload.
     */
    private boolean onLoginFailedEvent(LoginFailedEvent event) {
        LoginResultPayload payload = (LoginResultPayload)event.getPayload();
        payload.setInflightService(mAuthService);
        return true;
    }

    private boolean onLogoutCompleteEvent(LogoutCompleteEvent event)
    {
        return true;
    }

    private boolean onLogoutEvent(LogoutEvent event)
    {
        return true;
    }



    /**
     * Pre-auth gets the same per-access-type credentials as login.
     */
    private boolean onPreAuthEvent(PreAuthEvent event)
    {
        PreAuthPayload pload = (PreAuthPayload) event.getPayload();
		WiFiNetwork ntw = (WiFiNetwork) pload.getNetwork();
        Credentials creds = getCredentials(ntw);
        event.setCredentials(creds);
        return true;
    }

    /**
     * Adds the AmIOn entries to whichever payload type carries them, then appends connectionStatus
     * 0 and connectionStatusCode 19113 to the active accumulator.
     */
    private boolean onWalledGardenEvent(WalledGardenEvent event)
    {

        OMPayload pload = event.getPayload();
        //append AmIOn config
        if (pload instanceof WalledGardenPayload) {
            ((WalledGardenPayload)pload).setAmIOnEntries(Config.getInstance(mContext).getAmIOnList());
        } else if(pload instanceof ServiceCheckPayload) {
            ((ServiceCheckPayload)pload).setAmIOnEntries(Config.getInstance(mContext).getAmIOnList());
        }

        mConnectionAccumulatorHelper.getActiveAccumulator().addLeafAccumulator(new OMLeafAccumulator("connectionStatus",
            "0"));
        mConnectionAccumulatorHelper.getActiveAccumulator().addLeafAccumulator(new OMLeafAccumulator("connectionStatusCode",
            String.valueOf(19113)));
        Log.i(TAG, "current network in associated, posssibly no internet");
        return true;
    }

    /**
     * Stamps mWifiConnectedTime when the internet test begins, captures the auth service for later
     * login events, and attaches the auto-redirect, timeout and non-portal vicinity policies for
     * the SSID. A payload that is not a TestAmIOnPayload returns false.
     */
    private boolean onTestAmIOnEvent(TestAmIOnEvent event)
    {
       synchronized(this)
       {
        mWifiConnectedTime = new Date();
        boolean state = false;
        OMPayload pload = event.getPayload();
        if (pload instanceof TestAmIOnPayload) {
            TestAmIOnPayload payload = (TestAmIOnPayload) event.getPayload();
            WiFiNetwork ntw = (WiFiNetwork) payload.getNetwork();
            mAuthService = payload.getAuthService();
            event.setAutoRedirectEnabled(CMPolicyManager.getInstance().isAutoRedirectEnabled(
                ntw.mSsid, AutoRedirectPolicy.Type.AM_I_ON));
            event.setTimeoutPolicy(CMPolicyManager.getInstance().getTimeout(ntw.mSsid,
                TimeoutPolicy.Type.AM_I_ON));
            event.setNonPortalVicinity(CMPolicyManager.getInstance().getNonPortalCurationVicinity());
            state = true;
        } else {
            Log.e(TAG, "invalid event instance");
            state = false;
        }

        return state;
      }
    }

    /**
     * Each event resets the wait state's timeout to the payload's retry interval, replacing any
     * earlier value.
     */
    private boolean onWaitForServiceEvent(ServiceWaitEvent event) {
        ServiceCheckPayload payload = (ServiceCheckPayload)event.getPayload();
        int timeout = payload.getRetryInterval();
        setStateTimeout(mServiceWaitState, timeout);
        return true;
    }


    private boolean onWifiTransportRequestEvent(WifiTransportRequestEvent event) {
        Log.i(TAG, "onWifiTransportRequestEvent");
        return true;
    }

    /**
     * Reaching connected is a point where DS registration is tried again if it is still missing.
     */
    private boolean onWifiConnected(WifiConnectedEvent event)
    {
        Log.i(TAG, "onWifiConnected , calling DSRegister");
        registerDS();
        return true;
    }

    /**
     * True only while the Wi-Fi SM is connected or connecting; false marks a disconnect request
     * with nothing to disconnect.
     */
    private boolean onWifiDisconnecting(WifiDisconnectingEvent event)
    {
        boolean isOrphan = true;
        if (mWifiSM.isConnectedOrConnecting() == false)
            Log.i(TAG, "no active connection found to disconnect");
        else
            isOrphan = false;
        return (!isOrphan);
    }

    /**
     * Cancels any pending geofence creation and stamps the disconnect end time; true only for a
     * DisconnectPayload.
     */
    private boolean onWifiDisconnected(WifiDisconnectedEvent event)
    {
        final boolean reqAccepted = (event.getPayload() instanceof DisconnectPayload);
        mShouldCreateGeofence = false;
        mConnectionAccumulatorHelper.setDisconnectEndTime();
        return reqAccepted;
    }

    /**
     * Gives the event the MDS_CONNECTION_REQUEST accumulator instead of the Wi-Fi one.
     */
    private boolean onMdsConnectedEvent(MdsConnectedEvent event)
    {
        Log.i(TAG, "MDS connected");
        event.setAccumulator(mConnectionAccumulatorHelper.getAccumulator(ConnectionAccumulatorHelper.AccumulatorState.MDS_CONNECTION_REQUEST));
        return true;
    }

    public boolean isConnectedToiPassNetwork()
    {
        WiFiNetwork nw = getActiveNetwork();
        if (nw != null)
            return nw.supportsAuthentication();
        return false;
    }

    public boolean isWifiRequiresLogin()
    {
        return (getCurrentState() == mWalledGardenState);
    }

    public boolean isWifiConnected()
    {
        return (getCurrentState() == mWifiConnectedState);
    }

    public boolean isLoggingOut()
    {
        return (getCurrentState() == mLoggingOutState);
    }
    public boolean isWifiDisconnecting() {
        if (getCurrentState() == mWifiDisconnectingState || isLoggingOut() == true)
            return true;

        return false;
    }

    /**
     * Includes connection-failed and login-failed, so startConnection queues and cancels in
     * connection-failed, and TestAmIOnCallback ignores failures in login-failed. HumanVerify,
     * LinkLocal, NetworkRequestBlocked, ServiceWait, WalledGarden and AmIOnFailed are not
     * included.
     */
    public boolean isWifiConnecting()
    {
        AbstractState currState = getCurrentState();
        return (currState == mConnectingState ||
                  currState == mIPAcquiredState ||
                  currState == mTestAmIonState ||
                  currState == mWifiTransportReqState ||
                  currState == mPreAuthState ||
                  currState == mLoggingInState ||
                  currState == mConnectionFailedState ||
                  currState == mLoginFailedState ||
                  currState == mLoginSuccessState ||
                  currState == mQoECheckState ||
                  currState == mPreAmIonState ||
                  currState == mWaitForThemisStatusState ||
                  currState == mWaitForAppForegroundState);
    }

    public boolean isWifiDisconnectedState()
    {
        return (getCurrentState() == mWifiDisconnectedState);
    }

    public boolean isLoggingIn()
    {
        return getCurrentState() == mLoggingInState;
    }
    public boolean isOnline() {
        return (MdsUtil.isMdsConnected(mContext) || isWifiConnected());
    }

    public boolean isMdsConnected() {
        if (MdsUtil.isMdsConnected(mContext)) {
            return true;
        }
        return false;
    }

    public boolean isMdsRoaming() {
        if (MdsUtil.isMdsConnected(mContext) && MdsUtil.isMdsRoaming(mContext)) {
            return true;
        }
        return false;
    }

    /**
     * Counts the three states from which DisconnectDoneEvent leads back to idle, or idle itself.
     */
    public boolean isDisconnected()
    {
        AbstractState currState = getCurrentState();

        return (currState == mIdleState || currState == mWifiDisconnectedState ||
                  currState == mMdsDisconnectedState);
    }

    public void connectionAttemptRejected()
    {
        connectionAttemptRejected(false);
    }

    /**
     * Ends the pre-connect phase and posts CancelConnectionEvent for mConnectingNetwork; the
     * any-state row moves the machine to WifiDisconnecting.
     */
    private void connectionAttemptRejected(boolean disableNetwork)
    {
        setPreConnectPhase(false);
        Log.i(TAG, "cancelling connection attempt in progress");
        CancelConnectionEvent pload;
        pload = new CancelConnectionEvent(getConnectMode(), mConnectingNetwork);
        pload.setDisableNetwork(disableNetwork);
        pload.setAccumulator(mConnectionAccumulatorHelper.getActiveAccumulator());
        super.postEvent(pload);
    }

    public boolean isQoECheckState()
    {
        return (getCurrentState() == mQoECheckState);
    }

    /**
     * OS connections and UNINITIALIZED do not count, which matters for the GIS demotion rule in
     * onConnectionFailedEvent.
     */
    public boolean isClientInitiatedConnection()
    {
        EnumConnectionMode connMode = getConnectMode();
        return (connMode == EnumConnectionMode.AUTO_CONN || connMode == EnumConnectionMode.USER_CONN);
    }

    public CaptchaNotification getCaptchaMessage()
    {
        CaptchaNotification message = null;
        AbstractState currentState = getCurrentState();
        if (currentState == mLoggingInState) {
            message = mCaptchaMessage;//return only if here is something of interest
        }
        return message;
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public void updateConnected(String ssid) {
        mWifiSM.updateConnected(ssid);
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public boolean isSuggestedEAPNetwork(WiFiNetwork ntw) {
        return mWifiSM.isSuggestedEAPNetwork(ntw);
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public int removeAllWifiSuggestions() {
        return mWifiSM.removeAllWifiSuggestions();
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public void addNetworkSuggestions(List<WiFiNetwork> suggestions) {
        mWifiSM.addWifiNetworkSuggestions(suggestions);
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public void removeSuggestionEAPNetworks() {
        mWifiSM.removeSuggestionEAPNetworks();
    }


    /**
     * Deletes OS Wi-Fi configurations of open networks whose first record in the network list
     * store came from the directory, except the SSID currently connected or connecting.
     * onProvisionCallback runs it on a background thread on Android Q and below. A null entry in
     * the list ends the whole scan.
     */
    public void removeiPassEntries()
    {
        List<WifiConfiguration> networks = mWifiSM.getConfiguredAccessPts();
        IpassNwListStore nwListStore = IpassNwListStore.getInstance(mContext);
        String activeNwSsid = "";

        if (mWifiSM.isConnectedOrConnecting())
            activeNwSsid = mWifiSM.getConnectionInfo().getSSID();

        if (networks != null) {
            Log.i(TAG, "removing stale Wifi network entries");

            for (WifiConfiguration nw : networks) {

                if (nw == null) {
                    Log.i(TAG, "No valid Wifi configuration found");
                    return;
                }
                String nwSecurity = mWifiSM.getWifiConfigurationSecurity(nw);

                // Secured configurations are never removed here.
                if (nwSecurity.equals("Open")) { //only for open networks
                    ArrayList<IpassNwRecord> nwRecList = nwListStore.getNetworkRecord(
                        WiFiNetwork.stripSsidQuotes(nw.SSID), nwSecurity);
                    if (nwRecList != null &&
                        nwRecList.get(0).getSource() == IpassNwRecord.Source.DIRECTORY &&
                        !nwRecList.get(0).getSsid().equals(activeNwSsid)) {
                        Log.i(TAG, String.format("flushing : %s (%d)", nw.SSID, nw.networkId));
                        mWifiSM.delete(nw, false);
                    }
                }
            }
        }
    }
	/**
	 * The test starts only in connected, walled-garden or login-failed states; its result comes
	 * back in TestAmIOnCallback, which may re-login or fall to walled garden.
	 */
	public void testConnectivity()
		{
			if (isWifiConnected() || isWifiRequiresLogin() || isLoginFailedState()) {
				TestAmIOn amion = new TestAmIOn();
				TestAmIOn.IAmIOnCallback callback = new TestAmIOnCallback();
				amion.registerCallback(callback);
				amion.testConnection(mContext, 1);
			}
		}


    /**
     * Clears the POI marker when it fires. isQueued lets startTimer skip rescheduling while a task
     * is pending, so the marker's lifetime is not extended. Example: a strong drop at 0 s starts
     * the timer, and a second drop at 30 s replaces the marker, but the timer still fires at 60 s
     * and clears it.
     */
    private class CustomTimerTask extends TimerTask
    {
        private boolean mIsTimerQueued;

        private CustomTimerTask()
        {
            mIsTimerQueued = true;
        }

        private boolean isQueued()
        {
            return mIsTimerQueued;
        }

        @Override
        public void run()
        {
            Log.i(TAG, "Reset Wifi POI mark flag");
            mPoiMarkerForNextConnection = null;
            mIsTimerQueued = false;
        }
    }

    /**
     * Immutable pair of the flag and the SSID that dropped, compared by onIPAcquiredEvent with the
     * next network.
     */
    private class PoiMarkerForNextConnection
    {
        private final boolean mMarkNextConnectionForPoi;
        private final String mSsid;

        private PoiMarkerForNextConnection(boolean markNextConnectionForPoi, String ssid)
        {
            mMarkNextConnectionForPoi = markNextConnectionForPoi;
            mSsid = ssid;
        }

        public String getSsid()
        {
            return mSsid;
        }

        public boolean shouldMarkConnectionForPoi()
        {
            return mMarkNextConnectionForPoi;
        }
    }

    /**
     * Carries a network and mode from the listeners to MyHandler inside Message.obj.
     */
    private class ConnectRequest
    {
        private WiFiNetwork mWifiNetwork;
        private EnumConnectionMode mConnectionMode;

        ConnectRequest(WiFiNetwork wifiNetwork, EnumConnectionMode connectionMode)
        {
            mWifiNetwork = wifiNetwork;
            mConnectionMode = connectionMode;
        }
    }

    /**
     * Does nothing while a task is queued. Otherwise it cancels any old timer and schedules one
     * task that fires after NEXT_CONNECTION_POI_MARK_TIMER seconds (60 gives 60000 ms).
     */
    private void startTimer()
    {
        if (mTimerTask != null && mTimerTask.isQueued())
            return;

        resetTimer();

        synchronized (mTimerLock) {
            mTimer = new Timer();
            mTimerTask = new CustomTimerTask();
            mTimer.schedule(mTimerTask, NEXT_CONNECTION_POI_MARK_TIMER * 1000L);
        }
    }

    /**
     * One-shot: the flag is cleared after a single OMPoiUpdateEvent, so later calls do nothing
     * until the flag is set again.
     */
    public void broadcastPoiUpdateEvent(WiFiNetwork currentNetwork)
    {
        if (mShouldCreateGeofence) {
            Log.i(TAG, "Creating geofence for ", currentNetwork.getSSID());
            OMPoiUpdateEvent event = new OMPoiUpdateEvent(currentNetwork);
            EventCenter.getInstance().broadcast(event);
            mShouldCreateGeofence = false;
        }
    }

    /**
     * Nulls mTimerTask before cancelling so the next startTimer schedules again; purge removes the
     * cancelled task from the timer queue.
     */
    void resetTimer()
    {
        synchronized (mTimerLock) {
            if (mTimer != null) {
                mTimerTask = null;
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;
            }
        }
    }

    /**
     * A retry needs an active network that is neither a false positive nor blacklisted in
     * pre-auth, plus one of: AmIOn failed, blocked with an interactive screen, walled garden,
     * login failed, or an associated network that supports authentication. Example: blocked while
     * the screen is off returns false.
     */
    public boolean canRetryConnection() {
        WiFiNetwork ntw = getActiveNetwork();
        if (ntw == null) {
            Log.i(TAG, "Active network null!!");
            return false;
        }
        return ((isAmIOnFailed()
                || (isNetworkRequestBlockedState()
                    && DozeUtil.isInteractive(mContext)) // do not initiate if screen is not interactive
                || isWifiRequiresLogin()
                || isLoginFailedState()
                || (ntw.supportsAuthentication()
                    && isAssociated()))
                && !ntw.isFalsePostiveNetwork() && !ntw.isBlackListedInPreAuth());
    }

    /**
     * Asks the OS for the active network and reports it as an Mds connection when its type is
     * mobile; returns false for no network or a non-mobile type.
     */
    public boolean checkAndNotifyMDSConnection() {
        ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if(info != null) {
                Log.i(TAG ,"currently active NetworkInfo from OS:", info);
                String type = OSUtil.getNetworkType(info.getType());
                if(NetworkUtil.isMobileType(type)) {
                    handleMDSConnectedEvent(type);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Posts the event with the current mode and a new MdsNetwork, then tries DS registration.
     */
    private void handleMDSConnectedEvent(String type)
    {
        super.postEvent(new MdsConnectedEvent(getConnectMode(), new MdsNetwork(mContext, type)));
        registerDS();
    }

    /* will register for DS in the background, if not yet registered. */
    public void registerDS()
    {
        if (!isDSRegistered())
            try {
                new iPassThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        new DSRegistrar(mContext).register(ApplicationPrefs.getInstance(mContext).getValidClientId());
                    }
                }).start();
            } catch (Exception e) {
                Log.e(TAG, "Failed to create iPassThread", e.getMessage());
            }
    }

    /**
     * A stored device id that fails validation is cleared together with the registered flag, so
     * the next registerDS registers again.
     */
    private boolean isDSRegistered()
    {
        if (!DsPref.getInstance(mContext).isDsRegistered())
                return false;

        if (!DsPref.isValidDeviceId(mContext)) {
            Log.i(TAG, "Invalid DS device id detected");
            DsPref.setPrefDeviceId(mContext, null);
            DsPref.getInstance(mContext).setDsRegistered(false);
            return false;
        }
        return true;
    }

    /*
     * updates traffic stats on a wifi disconnect, posts an MDS disconnected event on a mobile disconnect.
     */
    private void handleDisconnectedEvent(String type)
    {
        // A Wi-Fi type only updates traffic stats; the Wi-Fi state flow handles the rest through
        // link events.
        boolean isWiFi = NetworkUtil.isWiFiType(type);
        boolean isMds = NetworkUtil.isMobileType(type);
        MdsNetwork nw;

        if (isWiFi) {
            UsageHelper.getInstance(mContext).updateTrafficStats();
        } else if (isMds) {
            nw = NetworkService.getInstance(mContext).getMdsNetwork();
            // With no known Mds network, a new one is built so the disconnected event still has a
            // network.
            if (nw == null) {
                Log.e(TAG, "MDS network null, creating MDS network");
                nw = new MdsNetwork(mContext, type);
            }
            StateMachineEvent pload = new MdsDisconnectedEvent(getConnectMode(), nw);
            pload.setAccumulator(ConnectionAccumulatorHelper.getInstance(mContext).getActiveAccumulator());
            super.postEvent(pload);
        }
    }

    public final void printNetworkProperties(EnumConnectionStatus status, WiFiNetwork wifiNetwork)
    {
        if (wifiNetwork == null)
            Log.e(TAG, "cannot print network properties - network instance is null");
        else
            Log.i(TAG, String.format("state: %s network properties: %s instance=%x", status, wifiNetwork.toString(), wifiNetwork.hashCode()));
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * Each registration replaces the previous handler; passing null turns the QoE checks back to
     * NONE.
     */
    public void registerQoEHandler(IConnectionQoEHandler handler) {
        mIConnectionQoEHandler = handler;
    }

    public void registerConnectionSwitchHandler(IConnectionSwitchHandler handler) {
        mIConnectionSwitchHandler = handler;
    }

    /**
     * Result of a QoE check; NONE means no handler was registered or the handler gave no verdict.
     */
    public enum EnumQoESCheckStatusCode {
        NONE,
        ABOVE_THRESHOLD,
        ABOVE_CELLULAR,
        LESS_THAN_THRESHOLD,
        LESS_THAN_CELLULAR
    }

    public interface IConnectionSwitchHandler {
        void notifyConnectionSwitch();
    }

    public interface IConnectionQoEHandler {
        EnumQoESCheckStatusCode checkQoEofConnection(SMCSpeedTestStats speedTestStats);

        EnumQoESCheckStatusCode checkQoEofConnection(PingStats pingStats);

        ISMCPreferenceProfile.EnumSpeedTestMode getSpeedTestMode();
    }

    /**
     * Falls back to NONE when no QoE handler is registered; the PingStats overload does the same.
     */
    public EnumQoESCheckStatusCode checkQoEofConnection(SMCSpeedTestStats speedTestStats) {
        if (mIConnectionQoEHandler != null) {
            return mIConnectionQoEHandler.checkQoEofConnection(speedTestStats);
        }

        Log.i(TAG, "Checking QoE Handler is not registered");
        return EnumQoESCheckStatusCode.NONE;
    }

    public EnumQoESCheckStatusCode checkQoEofConnection(PingStats pingStats) {
        if (mIConnectionQoEHandler != null) {
            return mIConnectionQoEHandler.checkQoEofConnection(pingStats);
        }

        Log.i(TAG, "Checking QoE Handler is not registered");
        return EnumQoESCheckStatusCode.NONE;
    }


    public int getWifiState()
    {
        return mWifiSM.getWifiState();
    }

    @Override
    public String toString()
    {
    	StringBuilder sb = new StringBuilder();
        sb.append("### ConnectionMgr\nmConnectingNetwork=")
        	.append(mConnectingNetwork).append("\n")
        	.append("AccessType=").append(mConnectingNetwork.getAccessType()).append("\n")
        	.append("mNaiString= ").append("\n")
			.append(mWifiSM != null ? mWifiSM.toString() :
				"mWiFiManager==null" + "\n");
		return sb.toString();
    }

    /**
     * A network must be given and the machine must be connected; the test is then moved to
     * MyHandler as HMSG_TEST_INTERNET instead of running on the broadcaster's thread.
     */
    private void handleProceedLoginEvent(OMLoginEvent event)
    {
        WiFiNetwork ntw = event.getWifiNetwork();

        AbstractState currentState = getCurrentState();

        //proceed with the internet test only when a network is given and wifi is connected
        if (ntw != null && currentState == mWifiConnectedState) {
            mHandler.sendEmptyMessage(ConnectionManagerSM.HMSG_TEST_INTERNET);
        }
    }

}

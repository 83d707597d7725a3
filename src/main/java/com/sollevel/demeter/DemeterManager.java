package com.sollevel.demeter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.fendatro.smartconnect.PreferenceProfileManager;
import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.autoconnect.vpn.VpnInfo;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;
import com.sollevel.R;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.conn.BaseNetwork;
import com.sollevel.conn.extras.AssociationExtras;
import com.sollevel.conn.extras.WifiConnectedExtras;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.util.inflight.FlightInfo;
import com.sollevel.conn.util.inflight.GogoFlightInfo;
import com.sollevel.conn.util.inflight.UnitedFlightInfo;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.DsPref;
import com.sollevel.data.PreferenceProfile;
import com.sollevel.demeter.record.AccessPointRecord;
import com.sollevel.demeter.record.ActivityRecognitionRecord;
import com.sollevel.demeter.record.CellUsageRecord;
import com.sollevel.demeter.record.DeviceRecord;
import com.sollevel.demeter.record.FlightInfoRecord;
import com.sollevel.demeter.record.GeoRecord;
import com.sollevel.demeter.record.GogoFlightInfoRecord;
import com.sollevel.demeter.record.HeartBeatRecord;
import com.sollevel.demeter.record.InActiveRecord;
import com.sollevel.demeter.record.MotionActivityRecord;
import com.sollevel.demeter.record.NetworkRecord;
import com.sollevel.demeter.record.Record;
import com.sollevel.demeter.record.RecordFactory;
import com.sollevel.demeter.record.ScanListRecord;
import com.sollevel.demeter.record.ScanRecord;
import com.sollevel.demeter.record.SessionRecord;
import com.sollevel.demeter.record.SpeedRecord;
import com.sollevel.demeter.record.UnitedInflightInfoRecord;
import com.sollevel.demeter.record.VpnRecord;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.FlightInfoAvailableEvent;
import com.sollevel.events.OMActivityUpdateEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMDemeterPerceptronEvent;
import com.sollevel.events.OMHeartBeatRecordEvent;
import com.sollevel.events.OMLocaleEvent;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.events.OMPreferenceProfileChangeEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMSpeedTestCompleteEvent;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.events.OMVpnActionEvent;
import com.sollevel.events.UserRatingEvent;
import com.sollevel.osplugin.location.LocationUtil;
import com.sollevel.permissions.RuntimePermissionHelper;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.receiver.ProvisionReceiver;
import com.sollevel.themis.ThemisAPResponse;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.ActivityDetectionUtil;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Log;
import com.sollevel.util.NumberUtil;
import com.sollevel.util.OMDetectedActivity;
import com.sollevel.util.StringUtil;
import com.sollevel.util.Util;
import com.sollevel.util.iPassHandlerThread;
import com.sollevel.util.iPassThread;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * Extends iPassHandlerThread, so postEvent and postDelayedEvent queue work onto one background
 * thread and onEvent handles it there. Most private state is only touched on that thread.
 * synchronized(this) blocks guard the places where receivers running on other threads also read or
 * replace it.
 */
public class DemeterManager extends iPassHandlerThread
{
    private static final String TAG = "DemeterManager";
    /**
     * Fixed JobScheduler id. Scheduling again with the same id replaces the pending heartbeat job
     * instead of adding a second one, and cancelHeartBeatJob cancels it by the same id.
     */
    private static final int HEARTBEAT_JOB_ID = 100;
    /**
     * One hour in milliseconds (3,600,000). It is the job's minimum latency and, on pre-Lollipop
     * devices, the alarm delay before the next heartbeat.
     */
    private static final long HEARTBEAT_RECORDED_MIN_INTERVAL = 3600000;
    /**
     * One hour plus five minutes (3,900,000 ms), used as the override deadline. A scheduled
     * heartbeat therefore runs between 60 and 65 minutes after scheduling unless it is cancelled.
     */
    private static final long HEARTBEAT_RECORDED_MAX_INTERVAL = 3600000 + 300000;
    private static final long USAGE_COUNTER_INCREMENT_INTERVAL = 5 * 60 * 1000; // 5 minutes
    /**
     * canDumpCellData compares the time since the last dump with this value; four hours is
     * 14,400,000 ms.
     */
    private static final long USAGE_DUMP_INTERVAL = 4 * 60 * 60 * 1000; // 4 hrs

    /**
     * Connection status codes kept as strings so they can be compared with
     * RecordContextBuilder.getConnStatusCode in the CONNECTED case. The four
     * INHERITED/NOT_REQUIRED codes set the AmIOn type "inherited", PERSONAL_CONNECTION_CODE sets
     * "personal" and EAP_CONNECTION_SUCCESS sets "8021x".
     */
    private static String DS_INHERITED_CONNECTION_CODE = Integer.toString(18408);
    private static String DS_INHERITED_NOT_REQUIRED_CODE = Integer.toString(18052);
    private static String PERSONAL_CONNECTION_CODE = Integer.toString(23000);
    private static String GIS_INHERITED_CONNECTION_CODE = Integer.toString(17408);
    private static String EAP_CONNECTION_SUCCESS = Integer.toString(21050);
    private static String INHERITED_CONNECTION_CODE = Integer.toString(14407);

    /**
     * Record type names passed both to Record.toEncoded and to DemeterRecorder.createRecordFile,
     * so each encoded record and the file written for it carry the same name.
     */
    public static String RECORD_ACTIVE = "active";
    public static String RECORD_INACTIVE = "inactive";
    public static String RECORD_SESSION = "session";
    public static String HEARTBEAT = "hb";

    /**
     * Byte limit of 700 × 1024 = 716,800. isRecordSizeReached compares the UTF-8 size of the
     * buffered scan records with it to decide when to flush an inactive record.
     */
    private static final int OPTIMUM_REC_SIZE = 700 * 1024;
    private DemeterRecorder mDemeterRecorder;
    private DemeterUploader mUploader;
    private iPassThread mUploadThread;
    private DemeterPerceptronController mDemeterPerceptronController;
    private ProvisionReceiver mProvisionReceiver;
    private Location mLocation;
    private Location mPromiscuousLoc;
    private Context mContext;
    /**
     * Lazily created singleton. It stays null whenever the disable_demeter resource is true.
     */
    private static DemeterManager mInstance;

    /**
     * Filled by recordCurrentCacheWiFiNetworks. Emptied whenever an active, inactive or session
     * record takes its contents.
     */
    private List<ScanRecord> mScanRecordList; // 频繁收集的列表数据，等session 或者 ActiveRecord 一起上报
    /**
     * Hop-on access points gathered by createHopOnApRecord. They build up until
     * createSessionRecord attaches them and clears the list.
     */
    private List<AccessPointRecord> mAPRecordList;
    private String mPackageName;
    private String mAppName;
    private String mAppVersionName;
    /**
     * Latest location, replaced as a whole by LocationEventReceiver under the manager lock. It is
     * null until the first location event, and until then createGeoRecord returns null.
     */
    private RecordContextBuilder.GeoRecordContext mGeoRecordContext;

    /**
     * Owns the Wi-Fi and cellular traffic counters that the usage records read. The same object is
     * exposed through getSessionUsageInstance.
     */
    private final SessionUsageHelper mSessionUsageHelper;

    /**
     * Context objects that gather the pieces of the current connection attempt.
     * handleLinkConnectingAndIPObtainingState replaces them with fresh instances for every new
     * attempt. mAuthContext is not created by the constructor, so it stays null until an attempt
     * starts or a disconnect or login-failure path creates one, and CONNECTED and DISCONNECTED
     * null it again after writing the active record.
     */
    private RecordContextBuilder.ActiveRecordContext mActiveRecContext;
    private RecordContextBuilder.ActiveRecordContext.StartContext mStartRecordContext;
    private RecordContextBuilder.ActiveRecordContext.AssociateContext mAssocContext;
    private RecordContextBuilder.ActiveRecordContext.AuthContext mAuthContext;
    private RecordContextBuilder.ActiveRecordContext.AmIOnContext mAmIOnContext; // AmIOn 上下文信息

    private RecordContextBuilder.VpnRecordContext mVpnRecordContext;

    /**
     * Replaced by each perceptron event's network list. recordCurrentCacheWiFiNetworks turns it
     * into one scan record and then clears it, so the same scan is never recorded twice.
     */
    private List<WiFiNetwork> mCachedWifiNetworks; // 最新扫描到的wifi列表
    private boolean mIsPromiscuous;
    /**
     * Holds 2 from the start of a Wi-Fi attempt until CONNECTED, 30 once buildInitialSessionRecord
     * runs (the builder code of SessionRecord), and 14 when not on Wi-Fi (the builder code of
     * InActiveRecord). The -1 set first is replaced in the same constructor by 2 or 14, depending
     * on whether Wi-Fi is connected.
     */
    private int mCurrentRecordType; // active inactive session

    /**
     * Start time text set by setPromiscuousStartTime. It is null until that method is called.
     */
    private String mTimeStamp;
    /**
     * Set by an MDS CONNECTED event. Cleared by the MDS DISCONNECTED event, by any Wi-Fi IP
     * acquisition, or by endExistingCellRecords.
     */
    private boolean mIsCellularConnected;

    /**
     * Emptied when an active, inactive or session record takes the results. While idle on
     * cellular, onSpeedTestEvent moves them into preferences instead.
     */
    private List<SpeedRecord> mSpeedRecords; // 速度上报记录列表

    /**
     * Cached copy attached to most records built here. It is rebuilt on locale change, successful
     * provisioning, preference profile change and updateDeviceRecord.
     */
    private DeviceRecord mDeviceRecord; // 设备相关信息
    /**
     * Single builder created in initialize and reused by every getDeviceRecord call and by the
     * language update in onLocaleEvent.
     */
    private DeviceRecord.Builder mDeviceRecordBuilder;

    private SessionRecord mSessionRecord;
    /**
     * Non-null only while a Wi-Fi session is open. It is set in buildInitialSessionRecord and
     * reset to null after createSessionRecord on re-login or disconnect; the five-minute
     * checkpoint and the close paths test it for null.
     */
    private SessionRecord.Builder mSessionRecordBuilder;

    /**
     * Latest Wi-Fi rating from UserRatingEventReceiver; cellular ratings go straight to
     * preferences instead. buildIncrementalSessionRecord reads it, and createSessionRecord
     * consumes it and sets it back to null.
     */
    private RatingRecord mRatingRecord;

    /**
     * Rebuilt for each flight info event. Its built record is stored on mAuthContext only when an
     * attempt is in progress.
     */
    private FlightInfoRecord.Builder mFlightInfoRecordBuilder;

    /**
     * A value of 0 means no dump has happened yet, which makes canDumpCellData return true.
     */
    private long mLastUsageRecordDump; // time of the last cell usage record dump

    public boolean isPromiscuousMode()
    {
        return mIsPromiscuous;
    }

    /**
     * Written by PowerConnectionReceiver: true for a CHARGING or FULL battery status. Heartbeats
     * report it as the plug-in flag.
     */
    private boolean mIsCharging;

    /**
     * PowerConnectionReceiver stores the raw EXTRA_LEVEL here. On Lollipop and later,
     * createHeartBeatRecord overwrites it with the BatteryManager capacity percentage before use.
     */
    private int mBatteryLevel;
    /**
     * Latest motion snapshot built by ActivityReceiver. It is null until the first activity update
     * and is attached to every scan record built here.
     */
    private ActivityRecognitionRecord mActivityRecognitionRecord;
    private ActivityRecognitionRecord.Builder mActivityRecognitionRecordBuilder;
    /**
     * Only assigned on platforms below Lollipop, where the heartbeat uses an alarm instead of
     * JobScheduler.
     */
    private AlarmManager mAlarmMgr;
    private PendingIntent mAlarmIntent;
    /**
     * Set by registerHeartBeatReceiver on the alarm path. Its null check keeps the receiver from
     * being registered more than once.
     */
    private HeartBeatServiceEventReceiver mHeartBeatReceiver;

    /**
     * Returns null whenever the disable_demeter resource is true, so every caller must null-check
     * the result. Otherwise the first call creates the instance with its context, and later calls
     * return that instance and ignore their own context.
     */
    public static DemeterManager getInstance(Context context)
    {
        if (context.getResources().getBoolean(R.bool.disable_demeter))
        {
            // don't allocate the instance leave it as null
            Log.i(TAG, "not creating instance since demeter is disabled");
            return null;
        }

        if (DemeterManager.mInstance == null)
        {
            DemeterManager.mInstance = new DemeterManager(context);
        }
        return DemeterManager.mInstance;
    }

    /**
     * Creates empty buffers and fresh record contexts, chooses the starting record state from
     * Wi-Fi connectivity, resolves the app name and version, and starts the handler thread. The
     * heavier setup is left to initialize.
     */
    private DemeterManager(Context context)
    {
        super(TAG);
        mActiveRecContext = new RecordContextBuilder.ActiveRecordContext();
        mStartRecordContext = mActiveRecContext.new StartContext();
        mAssocContext = mActiveRecContext.new AssociateContext();
        mAmIOnContext = mActiveRecContext.new AmIOnContext();
        mVpnRecordContext = new RecordContextBuilder.VpnRecordContext();

        mScanRecordList = new ArrayList<ScanRecord>();
        mAPRecordList = new ArrayList<AccessPointRecord>();
        mCachedWifiNetworks = new ArrayList<WiFiNetwork>();
        mCurrentRecordType = -1;
        mIsCellularConnected = false;
        mSpeedRecords = new ArrayList<SpeedRecord>();
        mLastUsageRecordDump = 0;
        mIsCharging = false;
        mBatteryLevel = 0;
        mAlarmMgr = null;
        mAlarmIntent = null;

        mContext = context;

        // Starting state: 2 if Wi-Fi is already connected, otherwise 14, so that scans gathered
        // from now on feed inactive records.
        if (WifiUtil.getsInstance(mContext).isConnected())
            mCurrentRecordType = 2;
        else
            mCurrentRecordType = 14;
        mPackageName = context.getPackageName();
        // Fallback values from Util. The PackageManager lookup below overwrites them when it
        // succeeds.
        mAppName = Util.getProductName(mContext);
        mAppVersionName = Util.getProductVersion(mContext);

        PackageManager pm = context.getPackageManager();
        try
        {
            mAppVersionName = pm.getPackageInfo(mPackageName, 0).versionName;
            ApplicationInfo ai = pm.getApplicationInfo(mPackageName, 0);
            // Uses the label from ApplicationInfo, or the literal "unknown" when ai is null.
            mAppName = (String)(ai != null ? pm.getApplicationLabel(ai) : "unknown");
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            // On NameNotFoundException, whichever values were assigned before the failing call are
            // kept.
            Log.e(TAG, "NameNotFoundException", e.getMessage());
        }

        // Assigned before the thread starts because the counter and connection handlers use it;
        // being final, it can only be set here.
        mSessionUsageHelper = new SessionUsageHelper(mContext);

        // start the demeter manager event processor thread...
        super.start();
    }


    /**
     * Returns the same helper the manager keeps updating, so callers see the live counters rather
     * than a copy.
     */
    public ISessionUsage getSessionUsageInstance()
    {
        return mSessionUsageHelper;
    }

    /**
     * Must be called once, after getInstance and before events are expected. It creates the
     * recorder (passing demeterRecording to it), the uploader and the perceptron controller,
     * subscribes to events, builds the first device record, and starts the five-minute usage cycle
     * and the hourly heartbeat.
     */
    public void initialize(boolean demeterRecording)
    {
        // create and initialize Demeter recorder and demeter uploader
        mDemeterRecorder = new DemeterRecorder(demeterRecording, mContext);

        mProvisionReceiver = new ProvisionReceiver();
        mUploader = new DemeterUploader(mContext);
        mDemeterPerceptronController = new DemeterPerceptronController(mContext);
        // Locations with an empty provider string. setLastKnownLocation and
        // setPromiscuousStartLocation update them in place, so they must exist before either
        // method is called.
        mLocation = new Location("");
        mPromiscuousLoc = new Location("");
        // Builder code 0 gives the DeviceRecord builder that getDeviceRecord reuses; it must exist
        // before getDeviceRecord runs just below.
        mDeviceRecordBuilder = (DeviceRecord.Builder)RecordFactory.createBuilder(0);

        registerEvents();
        mDeviceRecord = getDeviceRecord();
        mMobileRecordHelper = new MobileRecordHelper(mContext);

        // check to see if recording is interrupted and still have last record
        // in memory.
        CellUsageRecord lastRecord = DemeterPrefs.getCurrentCellRecord(mContext);
        // An in-progress cell record left in preferences means the previous run stopped
        // mid-interval. It is moved into the finished list and then cleared, so it cannot be moved
        // twice.
        if (lastRecord != null)
        {
            DemeterPrefs.addCellUsageRecord(mContext, lastRecord);
            DemeterPrefs.clearCurrentCellRecord(mContext);
        }
        registerPowerReceiver();

        // Starts the self-rescheduling counter cycle: each UsageCounterIncrementEvent handler
        // posts the next event.
        postDelayedCounterIncrementEvent();

        // Schedules the first heartbeat about an hour from now.
        scheduleHeartbeatRecordJob();
    }

    /**
     * Queues one UsageCounterIncrementEvent to the handler thread, to run after 300,000 ms (five
     * minutes).
     */
    private void postDelayedCounterIncrementEvent()
    {
        UsageCounterIncrementEvent usageIncrEvent = new UsageCounterIncrementEvent();
        postDelayedEvent(usageIncrEvent, USAGE_COUNTER_INCREMENT_INTERVAL);
    }

    /**
     * Registers a HeartBeatServiceEventReceiver at most once; the null check on mHeartBeatReceiver
     * makes repeated calls from scheduleHeartbeatRecordJob do nothing.
     */
    private void registerHeartBeatReceiver()
    {
        if (mHeartBeatReceiver != null)
        {
            return;
        }
        IntentFilter filter = new IntentFilter();
        mHeartBeatReceiver = new HeartBeatServiceEventReceiver();
        mContext.registerReceiver(mHeartBeatReceiver, filter);
    }

    /**
     * Registers a new PowerConnectionReceiver on every call, so it is called only once, from
     * initialize. ACTION_BATTERY_CHANGED is a sticky broadcast, so registering also delivers the
     * current battery state at once; the power connect and disconnect actions deliver later
     * changes.
     */
    private void registerPowerReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED); //电池发生变化时
        PowerConnectionReceiver receiver = new PowerConnectionReceiver();
        mContext.registerReceiver(receiver, filter);
    }

    /**
     * Supplies the mobile record attached to scan records, heartbeats and cellular speed tests. It
     * is assigned in initialize after the subscriptions are made.
     */
    private MobileRecordHelper mMobileRecordHelper;

    /**
     * Subscribes one receiver per event type. Most of them wrap the event in a private type and
     * post it to the handler thread; the others change fields directly on the thread that delivers
     * the event.
     */
    private void registerEvents()
    {
        // Provisioning results come through ProvisionReceiver's callback instead of the event
        // center.
        mProvisionReceiver.register(new ProvisionEventReceiver());

        EventCenter eventCenter = EventCenter.getInstance();
        eventCenter.subscribe(OMPreferenceProfileChangeEvent.class,
                              new PreferenceProfileChangeReceiver());
        eventCenter.subscribe(OMConnectionProgressEvent.class,
                              new ConnectionProgressReceiver());
        eventCenter.subscribe(OMLocaleEvent.class, new LocaleChangeReceiver());
        eventCenter.subscribe(OMDemeterPerceptronEvent.class,
                              new DemeterPerceptronEventReceiver());
        eventCenter.subscribe(OMLocationEvent.class, new LocationEventReceiver());
        eventCenter.subscribe(OMThemisProbeEvent.class, new ThemisProbeDoneEventReceiver());
        eventCenter.subscribe(OMSpeedTestCompleteEvent.class, new SpeedTestCompleteReceiver());
        eventCenter.subscribe(OMActivityUpdateEvent.class, new ActivityReceiver());
        eventCenter.subscribe(UserRatingEvent.class, new UserRatingEventReceiver());
        eventCenter.subscribe(OMVpnActionEvent.class, new VpnActionReceiver());
        eventCenter.subscribe(FlightInfoAvailableEvent.class, new FlightInfoReceiver());
        eventCenter.subscribe(OMHeartBeatRecordEvent.class, new HeartBeatServiceEventReceiver());
    }

    /**
     * Runs on the handler thread for every posted event and dispatches by concrete type; unknown
     * types and null are ignored. Any exception from a handler is logged with its stack trace and
     * not rethrown, so the thread keeps processing later events.
     */
    @Override
    protected void onEvent(final AbstractEvent event)
    {
        if (event == null)
        {
            return;
        }

        try
        {
            Log.v(TAG, "onEvent:", event.getName());
            if (event instanceof ConnectionEvent)
            {
                onConnectionEvents((ConnectionEvent)event);
                //在 onConnectionEvents(event)处理 connect 或者 disconnect 事件
            }
            else if (event instanceof LocaleEvent)
            {
                onLocaleEvent((LocaleEvent)event);
            }
            else if (event instanceof ProvisionEvent)
            {
                onProvisionEvent((ProvisionEvent)event);
            }
            else if (event instanceof SpeedTestEvent)
            {
                onSpeedTestEvent((SpeedTestEvent)event);
            }
            else if (event instanceof UsageCounterIncrementEvent)
            {
                onCounterIncrementEvent((UsageCounterIncrementEvent)event); // 每隔5min处理一次
            }
            else if (event instanceof VpnActionEvent)
            {
                onVpnActionEvent((VpnActionEvent)event);
            }
            else if (event instanceof DemeterPerceptronEvent)
            {
                onPerceptronEvent((DemeterPerceptronEvent)event);
            }
            else if (event instanceof HeartBeatRecordEvent)
            {
                onHeartBeatRecordEvent((HeartBeatRecordEvent)event);
            }
            else if (event instanceof FlightInfoEvent)
            {
                onFlightInfoEvent((FlightInfoEvent)event);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception: occurred on event ", event.getName(), e.getMessage());
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Builds a fresh flight info record (builder code 35) for the provider id taken from the
     * authentication method. GC.1 and FLT.2 expect a GogoFlightInfo, FLT.1 expects a
     * UnitedFlightInfo, and any other id is only logged. The result is attached to the current
     * auth context.
     */
    private void onFlightInfoEvent(FlightInfoEvent event)
    {
        FlightInfo flightInfo = event.mFlightInfo;
        // build common flight info record
        mFlightInfoRecordBuilder = (FlightInfoRecord.Builder)RecordFactory
                .createBuilder(35);
        String authMethod = DemeterUtil.getAuthType(flightInfo.getAuthenticationMethod());
        switch (authMethod)
        {
            //build gogo flight info record
            case "GC.1":
            case "FLT.2":
                // The cast relies on the authentication method matching the FlightInfo subclass.
                // If they differ, a ClassCastException is thrown and onEvent logs it.
                GogoFlightInfo gogoFlightInfo = (GogoFlightInfo)flightInfo;
                GogoFlightInfoRecord gogoFlightInfoRecord = ((GogoFlightInfoRecord.Builder)RecordFactory
                        .createBuilder(36))
                        .addAbpVersion(gogoFlightInfo.getAbpVersion())
                        .addAirlineCode(gogoFlightInfo.getAirlineCode())
                        .addAirlineCodeIata(gogoFlightInfo.getAirlineCodeIata())
                        .addAirlineName(gogoFlightInfo.getAirlineName())
                        .addAbpVersion(gogoFlightInfo.getAbpVersion())
                        .addTailNumber(gogoFlightInfo.getTailNumber())
                        .addFlightNumberInfo(gogoFlightInfo.getFlightNumber())
                        .addServiceStatus(gogoFlightInfo.getServiceStatus()).build();
                mFlightInfoRecordBuilder.addProviderId(authMethod).
                        addGogoFlightInfoRecord(gogoFlightInfoRecord);
                // mAuthContext is null outside a connection attempt, so flight info arriving then
                // is built but attached nowhere.
                if (mAuthContext != null)
                    mAuthContext.flightInfoRecord = mFlightInfoRecordBuilder.build();
                break;
            // build united flight info record
            case "FLT.1":
                UnitedFlightInfo unitedFlightInfo = (UnitedFlightInfo)flightInfo;
                UnitedInflightInfoRecord unitedFlightInfoRecord = new UnitedInflightInfoRecord.Builder()
                        .setFlightGUID(unitedFlightInfo.getFlightGUID())
                        .setFlightNumber(unitedFlightInfo.getFlightNumber())
                        .setNoseNumber(unitedFlightInfo.getNoseNumber())
                        .setOriginIATA(unitedFlightInfo.getOriginIATA())
                        .setArrivalIATA(unitedFlightInfo.getArrivalIATA())
                        .setDepartureTime(unitedFlightInfo.getDepartureTime())
                        .setSynthetic(unitedFlightInfo.isSynthetic())
                        .build();
                mFlightInfoRecordBuilder.addProviderId(authMethod).
                        addUnitedFlightInfoRecord(unitedFlightInfoRecord);
                if (mAuthContext != null)
                    mAuthContext.flightInfoRecord = mFlightInfoRecordBuilder.build();
                break;
            default:
                Log.i(TAG, "Invalid Auth method! - ", authMethod);
        }
    }

    /**
     * Sets the new language on the shared builder and rebuilds the cached device record under the
     * manager lock, the same lock other writers of shared record state take.
     */
    private void onLocaleEvent(LocaleEvent event)
    {
        synchronized (this)
        {
            mDeviceRecordBuilder.addLanguage(event.mLocale);
            mDeviceRecord = mDeviceRecordBuilder.build();
        }
    }

    /**
     * START opens a VPN record context, UPDATE rewrites the in-progress record in preferences, and
     * END finalises it. A START that reports failure is finalised immediately, so failed attempts
     * are still recorded.
     */
    private void onVpnActionEvent(VpnActionEvent event)
    {
        switch (event.mActionType)
        {
            case START:
                mVpnRecordContext.mStartTimStamp = System.currentTimeMillis();
                // The VPN's host names the record; VpnInfo carries no tunnel name.
                if (event.mVpnInfo != null)
                {
                    mVpnRecordContext.mHostName = event.mVpnInfo.getHost();
                }
                mVpnRecordContext.mIsConnectionSuccess = event.mIsConnectionSuccess;
                // A null or empty failure reason is stored as the empty string, never as null.
                if(StringUtil.isNullOrEmpty(event.mFailureReason))
                    mVpnRecordContext.mFailureReason = "";
                else
                    mVpnRecordContext.mFailureReason = event.mFailureReason;
                if (!event.mIsConnectionSuccess)
                { // build vpn record for failed case
                    performVpnActionEnd();
                }
                break;
            case UPDATE:
                // The event's duration and byte totals replace the stored values; they are not
                // added to them.
                mVpnRecordContext.mDuration = event.mDuration;
                mVpnRecordContext.mBytesRx = event.mBytesRx;
                mVpnRecordContext.mBytesTx = event.mBytesTx;
                updateCurrentVpnData();
                break;
            case END:
                mVpnRecordContext.mDuration = event.mDuration;
                mVpnRecordContext.mBytesRx = event.mBytesRx;
                mVpnRecordContext.mBytesTx = event.mBytesTx;
                performVpnActionEnd();
                break;
        }
    }

    /**
     * Finalises only when the context has a host or tunnel name, which START sets. It clears the
     * stored in-progress record, stamps the end time, appends the finished record to the
     * preference list and replaces the context so the next VPN starts empty. Once the context has
     * been reset, further calls find no name and do nothing, so RE_LOGIN and DISCONNECTED can call
     * it unconditionally.
     */
    private void performVpnActionEnd()
    {
        if (!StringUtil.isNullOrEmpty(mVpnRecordContext.mHostName) ||
            !StringUtil.isNullOrEmpty(mVpnRecordContext.mTunnelName))
        {
            // create vpn record
            DemeterPrefs.clearCurrentVpnRecord(mContext);
            mVpnRecordContext.mEndTimeStamp = System.currentTimeMillis();
            VpnRecord vpnRecord = RecordContextBuilder.buildVpnRecord(mVpnRecordContext);
            DemeterPrefs.addVpnRecord(vpnRecord, mContext);
            // reset Vpn Record
            mVpnRecordContext = new RecordContextBuilder.VpnRecordContext();
        }
    }

    /**
     * Rewrites the single in-progress VPN record in preferences so usage survives a restart.
     * Unlike performVpnActionEnd, which needs either name, this needs both the tunnel name and the
     * host name.
     */
    private void updateCurrentVpnData()
    {
        if (StringUtil.isNullOrEmpty(mVpnRecordContext.mTunnelName) ||
            StringUtil.isNullOrEmpty(mVpnRecordContext.mHostName))
            return;

        mVpnRecordContext.mEndTimeStamp = System.currentTimeMillis();
        // generate vpn record each time.
        VpnRecord vpnRecord = RecordContextBuilder.buildVpnRecord(mVpnRecordContext);
        DemeterPrefs.updateCurrentVpnRecord(vpnRecord, mContext);
    }

    /**
     * Writes the final cell record only while cellular is marked connected, then clears the flag,
     * so it runs at most once per cellular connection.
     */
    private void endExistingCellRecords()
    {
        if (mIsCellularConnected)
        {
            performFinalCellRecordActions();
            mIsCellularConnected = false;
        }
    }

    /**
     * Reads the latest cellular traffic, appends the finished CellUsageRecord to preferences,
     * clears the in-progress copy and resets the counter so the next interval starts from zero. It
     * does not check mIsCellularConnected, so each call stores a record.
     */
    private void performFinalCellRecordActions()
    {
        // update cell usage counter.
        mSessionUsageHelper.updateCellTrafficCounter();
        // get cell record
        CellUsageRecord currentRecord = RecordContextBuilder.buildCellUsageRecord(mContext, mSessionUsageHelper);

        // write to preference asap since it is time sensitive record.
        DemeterPrefs.addCellUsageRecord(mContext, currentRecord);
        // Cleared right after the add, so initialize cannot promote the same record again after a
        // restart.
        DemeterPrefs.clearCurrentCellRecord(mContext);
        // reset for new session/connection.
        mSessionUsageHelper.resetCellCounter();
    }

    /**
     * Every five minutes it saves a cell usage snapshot into the in-progress preference slot,
     * which initialize and the pending-record readers recover after a restart, and refreshes the
     * session checkpoint when the state is 30. Then it reschedules itself. The next event is
     * posted only at the end, so an exception earlier in the handler, caught by onEvent, ends the
     * cycle.
     */
    private void onCounterIncrementEvent(UsageCounterIncrementEvent event)
    {
        mSessionUsageHelper.updateCellTrafficCounter();
        CellUsageRecord currentRecord = RecordContextBuilder.buildCellUsageRecord(mContext, mSessionUsageHelper);
        // add the current cell record built till now. Write to prefs to
        // avoid any data loss.
        DemeterPrefs.addCurrentCellUsageRecord(mContext, currentRecord);
        // If recording session, update wifi traffic counters as well and
        // create incremental session records.
        if (mCurrentRecordType == 30)
        {
            mSessionUsageHelper.updateWifiTrafficCounter();
            buildIncrementalSessionRecord();
        }
        // schedule the next counter event for updating cell usage.
        postDelayedCounterIncrementEvent();
    }

    /**
     * Fills the open session builder with the current end time, speed results, scans, Wi-Fi usage,
     * any rating, the device record and the location, then stores the built record as the pending
     * session in preferences. createPendingSessionRecord emits that copy if the session is never
     * closed normally. The builder stays open and the buffers are not cleared here.
     */
    private void buildIncrementalSessionRecord()
    {
        if (mSessionRecordBuilder == null)
        {
            return;
        }

        long currentTime = System.currentTimeMillis();
        mSessionRecordBuilder.addEndTimeStamp(currentTime);
        mSessionRecordBuilder.addSpeedRecords(mSpeedRecords);
        mSessionRecordBuilder.addScanRecords(mScanRecordList).
                addWiFiUsageRecord(RecordContextBuilder.buildWifiUsageRecord(mSessionUsageHelper)).
                addEndTimeStamp(currentTime);

        // add rating if is there any
        if (mRatingRecord != null)
        {
            mSessionRecordBuilder.addRating(mRatingRecord.rating);
        }

        mSessionRecordBuilder.addDeviceRecord(mDeviceRecord);
        mSessionRecordBuilder.addGeoRecord(createGeoRecord());

        SessionRecord sessionRecord = mSessionRecordBuilder.build();
        if (sessionRecord != null)
        {
            // store session record so if service is restarted/restored from any
            // crash, we can ensure session is properly reported.
            DemeterPrefs.updateSessionRecord(mContext, sessionRecord);
        }
    }

    private boolean canDumpCellData()
    {
        // True on first use, when the stored time is 0, or once more than 14,400,000 ms have
        // passed. For example, a dump at t = 0 + 1,000 and now = 14,401,000 gives exactly
        // 14,400,000, which is false; one millisecond later it is true.
        return mLastUsageRecordDump == 0 ||
               System.currentTimeMillis() - mLastUsageRecordDump > USAGE_DUMP_INTERVAL;
    }

    /**
     * Empties the scan buffer shared by all record builders; a null or already empty list is left
     * alone.
     */
    private void clearScanRecordList()
    {
        if (mScanRecordList != null && mScanRecordList.size() > 0)
        {
            mScanRecordList.clear();
        }
    }


    /**
     * Writes one heartbeat and schedules the next, so heartbeats chain roughly hourly from each
     * run.
     */
    private void onHeartBeatRecordEvent(HeartBeatRecordEvent event)
    {
        Log.i(TAG, "onHeartBeatRecordEvent..");
        createHeartBeatRecord();

        scheduleHeartbeatRecordJob();
    }

    /**
     * Cancels by job id on Lollipop and later. Older platforms cancel the alarm only if one was
     * set, because mAlarmMgr stays null until scheduleHeartbeatRecordJob has run there.
     */
    public void cancelHeartBeatJob()
    {
        if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.LOLLIPOP)
        {
            JobScheduler jobScheduler = (JobScheduler)mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.cancel(HEARTBEAT_JOB_ID);
        }
        else
        {
            if (mAlarmMgr != null)
                mAlarmMgr.cancel(mAlarmIntent);
        }
    }

    /**
     * On Lollipop and later, schedules a persisted job for HeartbeatRecordService with a 60 to 65
     * minute window. Below Lollipop it sets a one-shot wakeup alarm one hour ahead that broadcasts
     * to HeartbeatRecordReceiver. Both paths replace any pending heartbeat rather than adding
     * another, because the job id and the PendingIntent stay the same.
     */
    private void scheduleHeartbeatRecordJob()
    {
        if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.LOLLIPOP)
        {
            ComponentName serviceComponent = new ComponentName(mContext,
                                                               HeartbeatRecordService.class);
            JobInfo.Builder builder = new JobInfo.Builder(HEARTBEAT_JOB_ID, serviceComponent);
            // Persisted, so the job survives a device reboot.
            builder.setPersisted(true);
            builder.setMinimumLatency(HEARTBEAT_RECORDED_MIN_INTERVAL);
            builder.setOverrideDeadline(HEARTBEAT_RECORDED_MAX_INTERVAL);
            builder.setRequiresCharging(false);

            JobScheduler jobScheduler = (JobScheduler)mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            int result = jobScheduler.schedule(builder.build());
            if(result == JobScheduler.RESULT_SUCCESS) // 数值为1，正确的执行了
                Log.i(TAG, "HeartBeatRecord job scheduled!");
            else
                Log.e(TAG, "Fail to Schedule HeartBeatRecord job!");
        }
        else
        {
            mAlarmMgr = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
            Intent heartbeatintent = new Intent(mContext, HeartbeatRecordReceiver.class);
            // Request code 0 and flags 0 return any existing matching PendingIntent, so
            // AlarmManager.set replaces the earlier alarm and cancelHeartBeatJob cancels the same
            // one.
            mAlarmIntent = PendingIntent.getBroadcast(mContext, 0, heartbeatintent, 0);
            mAlarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                          SystemClock.elapsedRealtime() + HEARTBEAT_RECORDED_MIN_INTERVAL,
                          mAlarmIntent);

            registerHeartBeatReceiver();
        }
    }

    /**
     * Unpacks the perceptron event. Its no-connect reason is carried but not used.
     */
    private void onPerceptronEvent(DemeterPerceptronEvent event)
    {
        collectNetworks(event.mEventType, event.mWiFiNetworkList, event.mSessionId,
                        event.mBaseSessionId);
    }

    /**
     * Handles scan lifecycle signals, and a null type is rejected. RESTART records the previous
     * cached scan; then every type caches the new list; STOP also records the new list at once.
     * When idle (state 14), STOP always flushes an inactive record, while RESTART flushes only
     * when the buffer is large enough.
     */
    private void collectNetworks(EnumDemeterEventType eventType, List<WiFiNetwork> networks,
                                 String currSessionId, String baseSessionId)
    {
        if (eventType == null)
        {
            Log.e(TAG, "event type cannot be null");
            return;
        }
        if (eventType == EnumDemeterEventType.RESTART)
        {
            // With RESTART, the size check below limits flushes, so inactive records are written
            // in chunks of about OPTIMUM_REC_SIZE bytes of scans.
            recordCurrentCacheWiFiNetworks();
            // if record type is inactive, then check if we need
            // to dump
            if (mCurrentRecordType == 14 &&
                isRecordSizeReached(mScanRecordList))
            {
                createInActiveRecord(currSessionId, baseSessionId, false);
            }
        }
        //CachedWifiNetworks cache the completed scan.
        mCachedWifiNetworks = networks;
        if (eventType == EnumDemeterEventType.STOP)
        {
            recordCurrentCacheWiFiNetworks();
            if (mCurrentRecordType == 14)
            {
                // dump the data before clearing
                createInActiveRecord(currSessionId, baseSessionId, false);
            }
        }
    }

    /**
     * Returns false without serialising anything for 10 or fewer records. For 11 or more, it
     * serialises every record into one JSON array and compares the UTF-8 byte count with 716,800.
     * An encoding failure leaves the size at 716,801, so the buffer counts as full; a null string
     * counts as 0.
     */
    private boolean isRecordSizeReached(List<ScanRecord> scanRecords)
    {
        if (scanRecords.size() > 10)
        {
            // count the records bytes
            JSONArray jsonArray = new JSONArray();
            for (int index = 0; index < scanRecords.size(); index++)
            {
                jsonArray.put(scanRecords.get(index).getJSONObject());
            }
            String jsonString = jsonArray.toString();
            // an encoding failure counts as oversized
            int recordSize = OPTIMUM_REC_SIZE + 1;
            if (jsonString != null)
            {
                try
                {
                    recordSize = jsonString.getBytes("UTF-8").length;
                }
                catch (final UnsupportedEncodingException e)
                {
                    Log.e(TAG, "UnsupportedEncodingException:", e.getMessage());
                }
            }
            else
            {
                recordSize = 0;
            }
            if (recordSize > OPTIMUM_REC_SIZE)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * CONNECTED cancels any running upload and marks cellular as connected. DISCONNECTED clears
     * the flag and stores a final cell record. Other statuses do nothing.
     */
    private void onCellularConnectionEvents(ConnectionEvent cellConnEvent)
    {
        switch (cellConnEvent.mConnectionStatus)
        {
            case CONNECTED:
                if (mUploader != null)
                {
                    mUploader.cancelUpload();
                }

                mIsCellularConnected = true;
                break;
            case DISCONNECTED:
                mIsCellularConnected = false;
                // create a final cell record for storage.
                performFinalCellRecordActions();
                break;
        }
    }


    /**
     * Turns the cached scan into one ScanRecord, with the current location, mobile record and
     * activity snapshot, and appends it to mScanRecordList. An empty cache adds nothing. Clearing
     * the cache afterwards keeps the next call from recording the same scan again.
     */
    private void recordCurrentCacheWiFiNetworks()
    {
        if (mCachedWifiNetworks.isEmpty())
        {
            Log.i(TAG, "CachedWifiNetworks list is empty");
            return;
        }

        // Builds from a copy of the cache, so the network records do not depend on the list
        // cleared below.
        List<NetworkRecord> networkRecordList = RecordContextBuilder
                .buildNetworkRecordList(new ArrayList<WiFiNetwork>(mCachedWifiNetworks));

        // form scan record here and add it to List<ScanRecord>
        ScanListRecord scanListRecord = RecordContextBuilder.buildScanListRecord(networkRecordList);
        ScanRecord scanRecord = RecordContextBuilder.buildScanRecord(scanListRecord
                , createGeoRecord(), mMobileRecordHelper.getMobileRecord(), mActivityRecognitionRecord);
        if (mScanRecordList != null)
            mScanRecordList.add(scanRecord);
        // clear list after consuming the cached networks list
        mCachedWifiNetworks.clear();
    }

    /**
     * Merges the finished VPN records from preferences with the in-progress one. It returns null
     * only when both are missing. When the stored list exists, the in-progress record is appended
     * to that list object directly.
     */
    private List<VpnRecord> getPendingVpnRecords()
    {
        List<VpnRecord> list = DemeterPrefs.getVpnRecords(mContext);
        VpnRecord vpnRecord = DemeterPrefs.getCurrentVpnRecord(mContext);
        if (list != null)
        {
            // add current vpn to list
            if (vpnRecord != null)
            {
                list.add(vpnRecord);
            }
        }
        else if (vpnRecord != null)
        {
            list = new ArrayList<>();
            list.add(vpnRecord);
        }

        return list;
    }

    /**
     * Does the same merge for cell usage: the finished records plus the in-progress one, or null
     * if neither exists. mLastUsageRecordDump is refreshed only when the finished list exists, not
     * when just the in-progress record is found.
     */
    private List<CellUsageRecord> getPendingCellUsageRecords()
    {
        List<CellUsageRecord> list = DemeterPrefs.getCellUsageRecords(mContext);
        // check if we have any unfinished/last usage record
        CellUsageRecord record = DemeterPrefs.getCurrentCellRecord(mContext);
        if (list != null)
        {
            // add the unfinished record
            if (record != null)
            {
                list.add(record);
            }
            // update the last values indicates read time.
            mLastUsageRecordDump = System.currentTimeMillis();
        }
        else if (record != null)
        {
            // initialize the list and add record to it.
            list = new ArrayList<CellUsageRecord>();
            list.add(record);
        }
        return list;
    }

    /**
     * Builds and writes one heartbeat record (builder code 37) with the time, a freshly built
     * device record, location, mobile record, battery level, charging flag and any cell usage
     * records not sent in an earlier heartbeat. The cell usage step also finalises the current
     * cell interval.
     */
    private void createHeartBeatRecord()
    {
        if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager bm = (BatteryManager) mContext.getSystemService(Context.BATTERY_SERVICE);
            // Replaces the broadcast level with the capacity percentage. Below Lollipop the last
            // level from PowerConnectionReceiver is used: -1 if that intent lacked the extra, 0 if
            // no broadcast has arrived yet.
            mBatteryLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        }


        HeartBeatRecord.Builder builder = (HeartBeatRecord.Builder)RecordFactory
                .createBuilder(37);

        builder.addTimeStamp(System.currentTimeMillis());
        // Calls getDeviceRecord again instead of using the cached mDeviceRecord, so permission and
        // battery-optimisation values are current.
        builder.addDeviceRecord(getDeviceRecord());
        builder.addGeoRecord(createGeoRecord());
        builder.addMobileRecord(mMobileRecordHelper.getMobileRecord());
        builder.addBatteryLevel(mBatteryLevel);
        builder.addPlugIn(mIsCharging);

        // add cell usage records if present.
        List<CellUsageRecord> cellUsageRecordsForHearBeat = getCellUsageRecordsForHeartBeat();
        if (cellUsageRecordsForHearBeat != null && cellUsageRecordsForHearBeat.size() > 0)
        {
            builder.addCellUsageRecord(cellUsageRecordsForHearBeat);
        }
        // create record and store it in queue.
        Record hearbeatRecord = builder.build();

        // Nothing is written when the builder returns null.
        if (hearbeatRecord != null)
        {
            String encodedRecord = hearbeatRecord.toEncoded(HEARTBEAT);
            mDemeterRecorder.createRecordFile(mContext, HEARTBEAT, encodedRecord);
        }
    }

    /**
     * Keeps only stored records whose start time is after the last reported mark and saves each
     * kept start time as the new mark. Example: mark 1,000 and records starting 900, 1,200 and
     * 1,500 keep 1,200 and 1,500 and leave the mark at 1,500, the last one kept in list order. The
     * records are only read, not removed, so inactive and session records can still attach them.
     */
    private List<CellUsageRecord> getCellUsageRecordsForHeartBeat()
    {
        // we will filter for what was reported in last heartbeat so that we don't
        // report the duplicate records.
        long lastTimeStamp = DemeterPrefs.getHeartBeatCellUsagesTimeStamp(mContext);
        List<CellUsageRecord> filteredList = new ArrayList<CellUsageRecord>();
        // get the latest cell records in case any
        performFinalCellRecordActions();
        // The stored list read here already contains the interval finalised just above by
        // performFinalCellRecordActions, which also reset the cell counter.
        List<CellUsageRecord> pendingRecords = DemeterPrefs.getCellUsageRecords(mContext);
        if (pendingRecords != null && pendingRecords.size() > 0)
        {
            for (CellUsageRecord record : pendingRecords)
            {
                if (record.getStartTimeStamp() > lastTimeStamp)
                {
                    filteredList.add(record);
                    // update the usage record to prefs so next heartbeat
                    // record know what was already reported
                    DemeterPrefs.addHeartBeatCellUsagesTimeStamp(mContext,
                                                                 record.getStartTimeStamp());
                }
            }
        }
        return filteredList;
    }

    /**
     * Writes an inactive record from the buffered scans, the stored cellular rating, the device
     * record, speed results, cell usage and VPN records. The scan and speed buffers are cleared
     * before encoding. Cell usage comes from the list read at the top, which may be attached only
     * when forced or when four hours have passed.
     */
    private void createInActiveRecord(String currSessionId, String baseSessionId,
                                      boolean forceCreate)
    {
        List<CellUsageRecord>PendingCellUsageRecords = DemeterPrefs.getCellUsageRecords(mContext);
        // Skips when there are no scans, unless forceCreate is set and finished cell records are
        // waiting. Cases: no scans, not forced → skip; no scans, forced, two stored cell records →
        // write; any scans → write.
        if (mScanRecordList.isEmpty() &&
            !(forceCreate && PendingCellUsageRecords != null && PendingCellUsageRecords.size() > 0))
        {
            return;
        }
        InActiveRecord.Builder builder = (InActiveRecord.Builder)RecordFactory
                .createBuilder(14);
        // Copies the list, because clearScanRecordList empties it before the record is built.
        builder.addScanRecords(new ArrayList<ScanRecord>(mScanRecordList));
        updateCellularRating(builder);
        builder.addDeviceRecord(mDeviceRecord);
        // check to see if we have speed records to be added.
        updateInactiveSpeedRecords(builder, mSpeedRecords);
        clearScanRecordList();
        mSpeedRecords.clear();
        // update the it incrementally for every 4 hrs frequency.
        updateCellUsageData(builder, forceCreate, PendingCellUsageRecords);
        // update vpn data
        updateVpnData(builder);
        String encodedRecord = builder.build().toEncoded(RECORD_INACTIVE);
        mDemeterRecorder.createRecordFile(mContext, RECORD_INACTIVE, encodedRecord,currSessionId, baseSessionId);
    }

    /**
     * Builds a GeoRecord from the latest location context, or returns null before any location
     * event; the age field is in nanoseconds. As a side effect it updates mLocation, so
     * getLastKnownLocation returns the last location put into a record, not the last one received.
     */
    private GeoRecord createGeoRecord()
    {
        if (mGeoRecordContext == null)
        {
            return null;
        }
        synchronized (this)
        {
            GeoRecord.Builder builder = (GeoRecord.Builder)RecordFactory
                    .createBuilder(1);
            builder.addTimeStamp(System.currentTimeMillis());
            builder.addLatitude(mGeoRecordContext.mLatitude);
            builder.addLongitude(mGeoRecordContext.mLongitude);
            builder.addSource(mGeoRecordContext.mSource);
            builder.addAccuracy(mGeoRecordContext.mAccuracy);
            long elapsedRealTime;
            // On API 18 and later, the stored elapsed time is subtracted from
            // elapsedRealtimeNanos, so on that path it is treated as nanoseconds. On older APIs it
            // is subtracted from wall-clock milliseconds and the difference converted, so 2,000 ms
            // becomes 2,000,000,000 ns.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                elapsedRealTime = SystemClock.elapsedRealtimeNanos()
                        - mGeoRecordContext.mElapsedRealTime;
            }
            else
            {
                 elapsedRealTime = TimeUnit.NANOSECONDS.convert(System.currentTimeMillis() -
                         mGeoRecordContext.mElapsedRealTime, TimeUnit.MILLISECONDS);
            }
            builder.addAge(elapsedRealTime);
            builder.addAltitude(mGeoRecordContext.mAltitude);
            builder.addBearing(mGeoRecordContext.mBearing);
            builder.addSpeed(mGeoRecordContext.mSpeed);

            Log.i(TAG, "Location:","Age=",elapsedRealTime,", Altitude=",mGeoRecordContext.mAltitude
                    ,", Bearing=",mGeoRecordContext.mBearing,", Speed=",mGeoRecordContext.mSpeed);
            setLastKnownLocation(mGeoRecordContext.mLatitude, mGeoRecordContext.mLongitude);
            return builder.build();
        }
    }

    /**
     * Turns a finished speed test into a SpeedRecord (builder code 29) and adds it to
     * mSpeedRecords. A WiFiNetwork gives a "Wi-Fi" record with its network record; anything else,
     * including a null network, gives a "Cellular" record with the mobile record. Throughput and
     * byte fields are added only when the test type is greater than 0.
     */
    private void onSpeedTestEvent(SpeedTestEvent speedEvent)
    {
        synchronized (this)
        {
            SpeedRecord.Builder builder = (SpeedRecord.Builder)RecordFactory
                    .createBuilder(29);

            String media;

            builder.addTimeStamp(System.currentTimeMillis());
            builder.addStartTimeStamp(speedEvent.mSMCSpeedTestStats.getStartTime());

            if (speedEvent.mBaseNetwork != null &&
                speedEvent.mBaseNetwork instanceof WiFiNetwork)
            {
                media = "Wi-Fi";
                builder.addMedia("Wi-Fi");
                builder.addNetworkRecord(RecordContextBuilder
                                                 .buildNetworkRecord((WiFiNetwork)speedEvent.mBaseNetwork, null));
            }
            else
            {
                media = "Cellular";
                builder.addMedia("Cellular");
                builder.addMobileRecord(mMobileRecordHelper.getMobileRecord());
            }

            builder.addGeoRecord(createGeoRecord());

            // 1 for a user-started test, 0 otherwise.
            builder.addMode(speedEvent.mIsUserTriggered ? 1 : 0);

            URL latencyUrl = speedEvent.mSMCSpeedTestStats.getLatencyServer();
            // The server URL is the empty string when no latency server is known.
            builder.addServerURL(latencyUrl != null ? latencyUrl.toString() : "");
            builder.addLatency(speedEvent.mSMCSpeedTestStats.getLatency());
            builder.addPacketLoss(speedEvent.mSMCSpeedTestStats.getPacketLossPercentage());
            builder.addTestType(speedEvent.mTestType);
            builder.addStatusCode(speedEvent.mStatusCode);

            if (speedEvent.mTestType > 0)
            {
                builder.addDownloadSpeed(speedEvent.mSMCSpeedTestStats.getAverageDownloadRate());
                builder.addUploadSpeed(speedEvent.mSMCSpeedTestStats.getAverageUploadRate());
                builder.addUploadDataBytes(speedEvent.mSMCSpeedTestStats.getUploadDataBytes());
                builder.addUploadTimeTaken(speedEvent.mSMCSpeedTestStats.getUploadTimeTaken());
                builder.addDownloadDataBytes(speedEvent.mSMCSpeedTestStats.getDownloadDataBytes());
                builder.addDownloadTimeTaken(speedEvent.mSMCSpeedTestStats.getDownloadTimeTaken());
            }

            builder.addEndTimeStamp(speedEvent.mEndTime);
            Log.i(TAG, "SpeedTest:", media, "Stats = ", speedEvent.mSMCSpeedTestStats.toString(),
                  ", ", "Mode = ", speedEvent.mIsUserTriggered, ", TestType = ",
                  speedEvent.mTestType);
            mSpeedRecords.add(builder.build());

            // While idle on cellular, the buffer is moved to preferences so a restart does not
            // lose it. updateInactiveSpeedRecords merges these results back into the next inactive
            // record.
            if (mIsCellularConnected && mCurrentRecordType == 14)
            {
                // this inactive record data will get consumed on cell disconnect or
                // by the next inactive record creation.
                DemeterPrefs.addInactiveSpeedRecords(mContext, mSpeedRecords);

                // clear list since we have added to pref
                mSpeedRecords.clear();
            }
        }
    }

    /**
     * Drives the Wi-Fi record state machine under the manager lock. Connecting starts a new
     * attempt context; the IP, AmIOn and login statuses fill it in; CONNECTED writes the active
     * record and opens a session; RE_LOGIN and DISCONNECTED close whatever is open. MDS events go
     * to onCellularConnectionEvents, and other network types are ignored.
     */
    private void onConnectionEvents(ConnectionEvent event)
    {
        synchronized (this)
        {
            // determine the event
            EnumConnectionStatus connStatus = event.mConnectionStatus;
            EnumOMNetworkType networkType = event.mNetworkType;
            EnumConnectionMode connMode = event.mConnectionMode;
            OMAccumulator accumulator = event.mAccumulator;

            if (networkType == EnumOMNetworkType.WIFI)
            {
                // The cast relies on Wi-Fi events always carrying a WiFiNetwork.
                WiFiNetwork wifiNetwork = (WiFiNetwork)event.mNetwork;
                switch (connStatus)
                {
                    case LINK_CONNECTING:
                        // A session left in preferences by an earlier run is emitted first, before
                        // anything about the new attempt is stored.
                        createPendingSessionRecord();
                        // App-driven modes start their attempt here. OS and uninitialised
                        // connections start theirs at RECEIVED_IP instead.
                        if (connMode != EnumConnectionMode.OS_CONN
                            && connMode != EnumConnectionMode.UNINITIALIZED)
                        {
                            handleLinkConnectingAndIPObtainingState(event, wifiNetwork, true);
                        }
                        break;
                    // Closes the current session or unfinished attempt the same way DISCONNECTED
                    // does. It then starts a new attempt without the idle-state flush (broadcasted
                    // false) and records the IP straight away, because the link is already up.
                    case RE_LOGIN:
                        // complete the previous duplicate profile session
                        if (mUploader != null)
                        {
                            mUploader.cancelUpload();
                        }
                        // update the last wifi traffic counter
                        mSessionUsageHelper.updateWifiTrafficCounter();
                        performFinalCellRecordActions();

                        performVpnActionEnd();

                        // There exist session builder
                        if (mSessionRecordBuilder != null)
                        {
                            // end the existing active session. Cell related data
                            // is already stored into preferences.
                            Log.i(TAG, "HopOn Bssid size ", wifiNetwork.getHopOnAccessPointList().size());
                            // process the hopon bssids
                            createHopOnApRecord(wifiNetwork);
                            createSessionRecord(accumulator, event.mCurrentSessionId, event.mBaseSessionId);
                            // reset after session end.
                            wifiNetwork.clearHopOnAccessPoints();
                            mSessionRecordBuilder = null;
                            mSessionUsageHelper.resetWiFiCounter();
                        }
                        // previous record type is active
                        else if (mCurrentRecordType == 2)
                        {
                            // assume that it is disconnection
                            if (mAuthContext.result == -1)
                            {
                                // A result still at -1 means neither success nor failure was
                                // recorded, so it is set to 0, the value LOGIN_FAILED uses, before
                                // the auth record is built.
                                mAuthContext.result = 0;
                                mActiveRecContext.authRecord = RecordContextBuilder
                                        .buildAuthRecord(mAuthContext, accumulator);
                            }
                            // create active record for the completed profile
                            createActiveRecord(accumulator, event.mCurrentSessionId, event.mBaseSessionId, wifiNetwork); // Active
                            // Returned to -1 for the new attempt;
                            // handleLinkConnectingAndIPObtainingState then replaces the context
                            // anyway.
                            mAuthContext.result = -1;
                        }
                        // re-login handle same as link connected
                        handleLinkConnectingAndIPObtainingState(event, wifiNetwork, false);

                        handleIPAcquiredState(accumulator, wifiNetwork);
                        break;
                    case AUTO_DISCONNECT:
                    case USER_DISCONNECT:
                        // While an attempt is active (state 2), captures the network record at
                        // disconnect time for the active record written later on DISCONNECTED. An
                        // auth context is created if none exists so that its result can be set.
                        if (mCurrentRecordType == 2)
                        {
                            if (mAuthContext == null)
                            {
                                mAuthContext = mActiveRecContext.new AuthContext();
                            }
                            mAuthContext.result = -1;
                            Log.i(TAG, wifiNetwork.toString());
                            mActiveRecContext.networkRecord = RecordContextBuilder
                                    .buildNetworkRecord(wifiNetwork, accumulator);
                        }
                        // store the disconnect status reason
                        if (event.mExtras != null && event.mExtras instanceof Integer)
                        {
                            // Integer extras carry the Wi-Fi disconnect reason. It is stored on
                            // the active context and, if a session is open, on the session
                            // builder.
                            mActiveRecContext.disconnectReason = (Integer)event.mExtras;

                            if (mSessionRecordBuilder != null)
                            {
                                mSessionRecordBuilder
                                        .addWiFiDisconnectReason((Integer)event.mExtras);
                            }
                        }
                        break;
                    // Starts a fresh AmIOn context and records the check's start time. On Android
                    // 10 and later the start and active network records are also refreshed here.
                    case CHECKING_CONNECTVITY:
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        {
                            if(mStartRecordContext != null)
                                mStartRecordContext.activeNetworkRecord = RecordContextBuilder
                                        .buildNetworkRecord(wifiNetwork, accumulator);
                            if(mActiveRecContext != null)
                                mActiveRecContext.networkRecord = RecordContextBuilder
                                        .buildNetworkRecord(wifiNetwork, accumulator);
                        }
                        mAmIOnContext = mActiveRecContext.new AmIOnContext();
                        mAmIOnContext.startTimeStamp = DemeterUtil.getAmIOnTime(accumulator, true);
                        break;
                    // OS and uninitialised connections begin their attempt here, since they never
                    // passed LINK_CONNECTING. Then a forced location update is requested and the
                    // IP acquisition is recorded.
                    case RECEIVED_IP:
                        if (connMode == EnumConnectionMode.OS_CONN
                            || connMode == EnumConnectionMode.UNINITIALIZED)
                        {
                            handleLinkConnectingAndIPObtainingState(event, wifiNetwork, true);
                        }
                        requestLocationUpdate();
                        handleIPAcquiredState(accumulator, wifiNetwork);
                        break;
                    case CONNECTED_WALLED:
                        Log.i(TAG, "connection walled");
                        // With AssociationExtras, only a reported loss of connectivity is
                        // recorded, as a failed captive-portal check (result 0). With other extras
                        // or none, it is recorded as a walled garden that was reached (result 1).
                        if (event.mExtras != null && event.mExtras instanceof AssociationExtras)
                        {
                            if (((AssociationExtras)event.mExtras).isInternetConnectivityLost())
                            {
                                mAmIOnContext.type = "captiveportal";
                                mAmIOnContext.result = 0;
                                mAmIOnContext.endTimeStamp = (DemeterUtil.getAmIOnTime(accumulator, false));
                            }
                        }
                        else
                        { // Connected walled garden
                            mAmIOnContext.type = "captiveportal";
                            mAmIOnContext.result = 1;
                            mAmIOnContext.endTimeStamp = (DemeterUtil.getAmIOnTime(accumulator, false));
                        }
                        // Without an auth context, the fall-through below has nothing to update,
                        // so it breaks here. Otherwise the auth result goes back to -1, as for
                        // NETWORK_REQUEST_BLOCKED.
                        if (mAuthContext == null)
                        {
                            break;
                        }
                        // falls through
                    case NETWORK_REQUEST_BLOCKED:
                        mAuthContext.result = -1;
                        break;
                    // Reaching the login step records the captive-portal check as passed (result
                    // 1). The AmIOn record is built with the boolean argument true, as on the
                    // probe path and unlike CONNECTED and AMION_FAILED.
                    case LOGGING_IN:
                        mAmIOnContext.type = "captiveportal";
                        mAmIOnContext.result = 1;
                        mAmIOnContext.endTimeStamp = (DemeterUtil.getAmIOnTime(accumulator, false));
                        mAuthContext.amionRecord = RecordContextBuilder
                                .buildAmIOnRecord(mAmIOnContext, true, accumulator);
                        break;
                    case LOGIN_SUCCESS:
                        mAuthContext.result = -1;
                        break;
                    // Completes the attempt. It records the connection source and connect reason,
                    // turns the status code into an AmIOn type, turns a pending -1 auth result
                    // into success, writes the active record, reschedules the heartbeat, may start
                    // an upload, and opens the session record.
                    case CONNECTED:
                        mStartRecordContext.connectionSource = DemeterUtil
                                .getConnectionSource(connMode, wifiNetwork);
                        if (event.mExtras != null && event.mExtras instanceof WifiConnectedExtras)
                        {
                            mStartRecordContext.connectReason = ((WifiConnectedExtras)event.mExtras).getQoeActionCode();
                            mAuthContext.inheritSource = ((WifiConnectedExtras)event.mExtras).getInheritSource();
                        }

                        String statusCode = RecordContextBuilder.getConnStatusCode(accumulator);
                        if (statusCode != null)
                        {
                            // Example: status "23000" gives type "personal" and an AmIOn record is
                            // attached. A code not listed still sets the result and end time on
                            // the context, but no AmIOn record is attached.
                            boolean requiresAmiOn = true;
                            if (statusCode.equals(DemeterManager.INHERITED_CONNECTION_CODE) ||
                                statusCode.equals(DemeterManager.GIS_INHERITED_CONNECTION_CODE) ||
                                statusCode.equals(DemeterManager.DS_INHERITED_CONNECTION_CODE) ||
                                statusCode.equals(DemeterManager.DS_INHERITED_NOT_REQUIRED_CODE))
                            { // Inherited - Auto Join
                                mAmIOnContext.type = "inherited";
                            }
                            else if (statusCode.equals(DemeterManager.PERSONAL_CONNECTION_CODE))
                            {
                                mAmIOnContext.type = "personal";
                            }
                            else if (statusCode.equals(DemeterManager.EAP_CONNECTION_SUCCESS))
                            {
                                mAmIOnContext.type = "8021x";
                            }
                            else
                            { // no need to add amion record to active record.
                                requiresAmiOn = false;
                            }
                            // add amion record to active record.
                            mAmIOnContext.result = 1;
                            mAmIOnContext.endTimeStamp = (DemeterUtil.getAmIOnTime(accumulator, false));
                            if (requiresAmiOn)
                            {
                                mAuthContext.amionRecord = RecordContextBuilder
                                        .buildAmIOnRecord(mAmIOnContext, false, accumulator);
                            }
                        }

                        // -1 here means no failure or captive login was recorded, so success (1)
                        // is assumed.
                        if (mAuthContext.result == -1)
                        {
                            // updates the auth context
                            mAuthContext.result = 1;
                            // assuming no authentication required
                            mActiveRecContext.authRecord = RecordContextBuilder
                                    .buildAuthRecord(mAuthContext, accumulator);
                        }
                        // build active record using the active record context
                        createActiveRecord(accumulator, event.mCurrentSessionId, event.mBaseSessionId, wifiNetwork); // Active

                        // Cleared so that statuses arriving after CONNECTED cannot change the
                        // finished attempt. The next attempt creates a new context.
                        mAuthContext = null;

                        // Rescheduled here because leaving the idle state in
                        // handleLinkConnectingAndIPObtainingState cancelled the heartbeat job.
                        scheduleHeartbeatRecordJob();

                        // persist data to file and start upload
                        uploadRecords();
                        // start building the session record and persist it to the preferences
                        // so it can be retrieved during service restart
                        buildInitialSessionRecord(wifiNetwork, accumulator, event.mCurrentSessionId, event.mBaseSessionId);
                        break;
                    case ASSOCIATION_FAILED:
                    case IP_CONFIG_FAILED:
                        // Recorded only when an auth context exists. The association gets result
                        // "FailedIP" plus the signal level and the IP stack captured so far.
                        if (mAuthContext == null)
                        {
                            Log.i(TAG, "Not creating the IP config failed information when OS connection association failed");
                            break;
                        }
                        mAssocContext.result = "FailedIP";
                        mAssocContext.endTimeStamp = DemeterUtil.getConnectionEndTime(accumulator);
                        {
                            boolean shouldReportWiFiIP = ApplicationPrefs.getInstance(mContext).reportWiFiIP();
                            mAssocContext.signalStrength = wifiNetwork.getSignalLevel();
                            mAssocContext.ipStackRecord = RecordContextBuilder.buildIPStackRecord(accumulator, shouldReportWiFiIP);
                            mAuthContext.associationRecord = RecordContextBuilder.buildAssociationRecord(mAssocContext);
                            Log.i(TAG, wifiNetwork.toString());
                            mActiveRecContext.networkRecord = RecordContextBuilder.buildNetworkRecord(wifiNetwork, accumulator);
                        }
                        break;
                    // Records a failed connectivity check (result 0) with its end time.
                    case AMION_FAILED:
                        mAmIOnContext.result = 0;
                        mAmIOnContext.endTimeStamp = (DemeterUtil.getAmIOnTime(accumulator, false));
                        mAuthContext.amionRecord = RecordContextBuilder
                                .buildAmIOnRecord(mAmIOnContext, false, accumulator);
                        break;
                    // Sets failure (0) and builds the auth record now. The active record itself is
                    // written on the following disconnect or re-login.
                    case LOGIN_FAILED:
                        if (mAuthContext == null)
                        {
                            mAuthContext = mActiveRecContext.new AuthContext();
                        }
                        mAuthContext.result = 0;
                        mActiveRecContext.authRecord = RecordContextBuilder
                                .buildAuthRecord(mAuthContext, accumulator);
                        break;
                    // Finalises everything still open: it cancels uploads and closes the cell and
                    // VPN records. Then it writes either the session record, if a session is open,
                    // or the active record of an unfinished attempt (state 2). It ends in the idle
                    // state 14 so later scans feed inactive records.
                    case DISCONNECTED:
                        if (mUploader != null)
                        {
                            mUploader.cancelUpload();
                        }

                        // update the last wifi traffic counter
                        mSessionUsageHelper.updateWifiTrafficCounter();
                        performFinalCellRecordActions();

                        performVpnActionEnd();

                        // There exist session builder
                        if (mSessionRecordBuilder != null)
                        {
                            // end the existing active session. Cell related data
                            // is already stored into preferences.
                            // process the hopon bssids
                            Log.i(TAG, "HopOn Bssid size ", wifiNetwork.getHopOnAccessPointList().size());
                            createHopOnApRecord(wifiNetwork);
                            createSessionRecord(accumulator, event.mCurrentSessionId, event.mBaseSessionId);
                            // reset after session end.
                            wifiNetwork.clearHopOnAccessPoints();
                            mSessionRecordBuilder = null;
                        }
                        else if (mCurrentRecordType == 2)
                        {
                            // assume that it is disconnection
                            if (mAuthContext.result == -1)
                            {
                                mAuthContext.result = 0;
                                mActiveRecContext.authRecord = RecordContextBuilder
                                        .buildAuthRecord(mAuthContext, accumulator);
                            }
                            // create active record for the completed profile
                            createActiveRecord(accumulator, event.mCurrentSessionId, event.mBaseSessionId, wifiNetwork); // Active
                            mAuthContext = null;

                            scheduleHeartbeatRecordJob();
                        }
                        // Back to idle, so the next perceptron STOP or RESTART can flush inactive
                        // records.
                        mCurrentRecordType = 14;
                        break;
                    default:
                        break;
                }
            }
            else if (networkType == EnumOMNetworkType.MDS)
            {
                // handle cell related event here.
                onCellularConnectionEvents(event);
            }
        }
    }

    /**
     * Returns 0 for Themis DNS or REST data, 1 for Themis cache data and 2 for a directory
     * network. It returns -1 otherwise, including for a Themis network with any other source.
     */
    private int getDecisionSource(WiFiNetwork network)
    {
        int source = -1;
        if (network.isThemisDefinedNetwork())
        {
            ThemisAPResponse.Source src = network.getThemisDataSource();
            if (src == ThemisAPResponse.Source.DNS || src == ThemisAPResponse.Source.REST)
            {
                source = 0;
            }
            else if (src == ThemisAPResponse.Source.CACHE)
            {
                source = 1;
            }
        }
        else if(network.isDirectoryNetwork())   // other case
        {
            source = 2;
        }
        return source;
    }

    /*
     * The context objects are simple data structures acting as a kind of mediator
     * between ConnectionContext/AccumulatorKeys and Records
     * */
    private void handleLinkConnectingAndIPObtainingState(ConnectionEvent event,
                                                         WiFiNetwork wifiNetwork,
                                                         boolean broadcasted)
    {
        // When broadcasted and idle, the idle period is closed first. Cell records are ended, the
        // heartbeat job is cancelled and a final heartbeat written, and an inactive record is
        // forced out so pending cell data is sent even without scans. RE_LOGIN passes false to
        // skip this.
        if(broadcasted && mCurrentRecordType == 14)
        {
            // Stop collecting INACTIVE records, close current record
            endExistingCellRecords();
            cancelHeartBeatJob();
            createHeartBeatRecord();
            createInActiveRecord(event.mCurrentSessionId, event.mBaseSessionId, true);
        }

        /* Create connect record context**/
        EnumConnectionMode connMode = event.mConnectionMode;
        OMAccumulator accumulator = event.mAccumulator;
        // The state stays 2 from here until CONNECTED opens a session or DISCONNECTED returns to
        // 14.
        mCurrentRecordType = 2;
        String connSource = DemeterUtil.getConnectionSource(connMode, wifiNetwork);
        long connectionStartTimeStamp = DemeterUtil.getConnectionStartTime(accumulator);
        String authMethod = "";
        if (wifiNetwork.mNwRec != null)
        {
            authMethod = RecordContextBuilder.getAuthMethodFromNwRecord(wifiNetwork.mNwRec);
        }
        // Fresh context objects, so fields from an earlier attempt never carry over. The auth
        // result starts at -1, meaning not yet decided; the AmIOn context is replaced later, at
        // CHECKING_CONNECTVITY.
        mActiveRecContext = new RecordContextBuilder.ActiveRecordContext();
        mStartRecordContext = mActiveRecContext.new StartContext();
        mAuthContext = mActiveRecContext.new AuthContext();
        mAuthContext.result = -1;
        mStartRecordContext.timeStamp = connectionStartTimeStamp;
        mStartRecordContext.connectionSource = connSource;
        mStartRecordContext.activeNetworkRecord = RecordContextBuilder
                .buildNetworkRecord(wifiNetwork, accumulator);
        List<NetworkRecord> networkRecordList = RecordContextBuilder.getNetworkRecordList(mContext);
        // If no network records are available, falls back to a one-entry scan list holding only
        // the connecting network.
        if(networkRecordList == null || networkRecordList.size() == 0)
        {
            networkRecordList = new ArrayList<NetworkRecord>();
            networkRecordList.add(mStartRecordContext.activeNetworkRecord);
        }
        ScanListRecord scanListRecord = RecordContextBuilder.buildScanListRecord(networkRecordList);
        mStartRecordContext.scanRecord = RecordContextBuilder
                .buildScanRecord(scanListRecord, createGeoRecord(),
                        mMobileRecordHelper.getMobileRecord(), mActivityRecognitionRecord);
        mStartRecordContext.deviceRecord = mDeviceRecord;
        mStartRecordContext.authType = authMethod;
        mStartRecordContext.decisionSource = getDecisionSource(wifiNetwork);

        /* Create the connect Result record context */
        mAssocContext = mActiveRecContext.new AssociateContext();
        // Association timing starts at the same connection start time as the attempt.
        mAssocContext.startTimeStamp = connectionStartTimeStamp;
    }

    /**
     * Records a valid IP with the signal level, IP stack and DHCP time into the association record
     * on the current auth context, and refreshes the network record. It clears the cellular flag
     * without finalising a cell record and zeroes the Wi-Fi counter. It needs mAuthContext and
     * mAssocContext from handleLinkConnectingAndIPObtainingState.
     */
    private void handleIPAcquiredState(OMAccumulator accumulator, WiFiNetwork wiFiNetwork)
    {
        mIsCellularConnected = false;
        mAssocContext.result = "ValidIP";
        boolean shouldReportWiFiIP = ApplicationPrefs.getInstance(mContext).reportWiFiIP();
        mAssocContext.signalStrength = wiFiNetwork.getSignalLevel();
        mAssocContext.ipStackRecord = RecordContextBuilder.buildIPStackRecord(accumulator, shouldReportWiFiIP);
        mAssocContext.endTimeStamp = DemeterUtil.getDhcpAcquiredTime(accumulator);
        mAuthContext.associationRecord = RecordContextBuilder.buildAssociationRecord(mAssocContext);
        Log.i(TAG, wiFiNetwork.toString());
        mActiveRecContext.networkRecord = RecordContextBuilder.buildNetworkRecord(wiFiNetwork, accumulator);
        mSessionUsageHelper.resetWiFiCounter();
    }

    /**
     * Writes the active record for an attempt from the member contexts. It first adds the cached
     * scan, then attaches the buffered scans, speed results and location, and clears both buffers
     * afterwards. It is skipped when the network is null, or when the SSID is invalid and location
     * permission is missing; in that case the buffers are kept.
     */
    private void createActiveRecord(OMAccumulator accumulator, String currSessionId, String baseSesionId, WiFiNetwork network)
    {
        if (network == null ||
            (!WifiUtil.isValidSSID(network.getSSID()) &&
             !LocationUtil.isLocationPermissionApproved(mContext)))
        {
            Log.i(TAG, "not creating active record because of no location permission");
            return;
        }
        Log.v(TAG, "createActiveRecord");
        recordCurrentCacheWiFiNetworks();
        mStartRecordContext.baseSesionId = baseSesionId;
        mStartRecordContext.decisionSource = getDecisionSource(network);
        mStartRecordContext.signalStrength = network.getSignalLevel();
        mActiveRecContext.startRecord = RecordContextBuilder
                .buildActiveStartRecord(mStartRecordContext);

        // update currently recorded scan, speed and geo
        mActiveRecContext.scanRecordList = new ArrayList<ScanRecord>(mScanRecordList);
        mActiveRecContext.speedRecordList = new ArrayList<SpeedRecord>(mSpeedRecords);
        mActiveRecContext.geoRecord = createGeoRecord();
        mActiveRecContext.endTimeStamp = DemeterUtil.getConnectionEndTime(accumulator);
        // Keeps a network record captured earlier (at IP acquisition, disconnect or failure) and
        // only builds one now when none exists.
        if (mActiveRecContext.networkRecord == null)
        {
            mActiveRecContext.networkRecord = RecordContextBuilder.buildNetworkRecord(network, accumulator);
        }

        // build active record
        Record record = RecordContextBuilder.buildActiveRecord(mActiveRecContext);
        if (record != null)
        {
            mDemeterRecorder.createRecordFile(mContext, RECORD_ACTIVE, record.
                    toEncoded(RECORD_ACTIVE), currSessionId, baseSesionId);
        }

        // clear existing scan and speed record list ()
        // not storing, the objects since it will increase the memory foot print
        mScanRecordList.clear();
        mSpeedRecords.clear();
    }

    /**
     * Overload for probe results: the caller supplies a complete context, and only the current
     * scans and location are added. Speed results are cleared without being attached, and no
     * permission check is made.
     */
    private void createActiveRecord(RecordContextBuilder.ActiveRecordContext recordContext,
                                    String currSessionId, String baseSessionId)
    {
        Log.v(TAG, "createActiveRecord for Probe");
        recordCurrentCacheWiFiNetworks();

        // update currently recorded scan and geo
        recordContext.scanRecordList = new ArrayList<ScanRecord>(mScanRecordList);
        recordContext.geoRecord = createGeoRecord();
        // build active record
        Record record = RecordContextBuilder.buildActiveRecord(recordContext);
        if (record != null)
        {
            mDemeterRecorder.createRecordFile(mContext, RECORD_ACTIVE, record.
                    toEncoded(RECORD_ACTIVE),currSessionId,baseSessionId);
        }
        // clear existing scan and speed record list ()
        // not storing, the objects since it will increase the memory foot print
        mScanRecordList.clear();
        mSpeedRecords.clear();
    }

    /**
     * Opens the session after CONNECTED. It sets state 30, starts a builder with start time,
     * network, base session id, device record, location, scans and Wi-Fi usage, and checkpoints it
     * in preferences with the session ids. Without a valid SSID or location permission, the state
     * still becomes 30 but no builder exists, so the checkpoint and the close paths skip the
     * session.
     */
    private void buildInitialSessionRecord(WiFiNetwork wifiNetwork, OMAccumulator accumulator, String currSessionId, String baseSessionId)
    {
        // Update current recording type
        mCurrentRecordType = 30;

        if(wifiNetwork == null ||
                (!(WifiUtil.isValidSSID(wifiNetwork.getSSID())) &&
                !LocationUtil.isLocationPermissionApproved(mContext)))
        {
            Log.i(TAG, "not creating session record because of no location permission");
            return;
        }
        // build session record, persist to storage and attached.
        mSessionRecordBuilder = (SessionRecord.Builder)RecordFactory
                .createBuilder(30);

        // update the wifi traffic usage
        mSessionUsageHelper.updateWifiTrafficCounter();
        // The session starts at the attempt's connection end time, not at the current time.
        long startTimeStamp = DemeterUtil.getConnectionEndTime(accumulator);
        NetworkRecord activeNetworkRecord = RecordContextBuilder
                .buildNetworkRecord(wifiNetwork, accumulator);
        // add connection information
        mSessionRecordBuilder.addStartTimeStamp(startTimeStamp);
        mSessionRecordBuilder.addNetworkRecord(activeNetworkRecord);
        mSessionRecordBuilder.addBaseSessionId(baseSessionId);

        mSessionRecordBuilder.addDeviceRecord(mDeviceRecord);

        mSessionRecordBuilder.addGeoRecord(createGeoRecord());
        long currentTimeMills = System.currentTimeMillis();
        mSessionRecordBuilder.addEndTimeStamp(currentTimeMills); // 每次更新
        mSessionRecordBuilder.addScanRecords(mScanRecordList)
                .addWiFiUsageRecord(RecordContextBuilder.buildWifiUsageRecord(mSessionUsageHelper))
                .addEndTimeStamp(currentTimeMills); // 每次更新

        SessionRecord sessionRecord = mSessionRecordBuilder.build();
        if (sessionRecord != null)
        {
            // update the sessionId for future failure identification.
            DemeterPrefs.updateCurrentSessionID(mContext, currSessionId, baseSessionId);
            // store session record so if service is restarted/restored from any
            // crash, we can ensure session is properly reported.
            DemeterPrefs.updateSessionRecord(mContext , sessionRecord);
        }
    }

    /* Record hop-on bssids */
    private void createHopOnApRecord(WiFiNetwork wifiNetwork) {
        // Turns each hop-on access point into an AccessPointRecord under the network's SSID. The
        // records build up in mAPRecordList until createSessionRecord attaches them and clears the
        // list.
        List<WiFiNetwork.AccessPoint> apList = wifiNetwork.getHopOnAccessPointList();
        for (WiFiNetwork.AccessPoint ap : apList)
        {
            AccessPointRecord.Builder apRecBuilder = new AccessPointRecord.Builder();

            apRecBuilder.addSSID(wifiNetwork.getSSID());
            apRecBuilder.addBSSID(ap.getBssid());
            // The frequency is stored as its double text, so 2437 becomes "2437.0".
            apRecBuilder.addFrequency(Double.toString(ap.getFrequency()));
            apRecBuilder.addSignalStrength(ap.getSignalLevel());
            mAPRecordList.add(apRecBuilder.build());
        }
    }

    /**
     * Emits a session record left in preferences by an earlier run, merged with pending cell and
     * VPN records and filed under the session ids saved with it. It then clears the saved session
     * and VPN data so the record is emitted only once. With no pending session nothing is cleared,
     * and the cell and VPN records stay for later records.
     */
    private void createPendingSessionRecord()
    {
        List<CellUsageRecord> pendingCellUsageRecords = getPendingCellUsageRecords();
        List<VpnRecord> pendingVpnRecords = getPendingVpnRecords();
        Record pendingSessionRecord = DemeterPrefs.getSessionRecord(mContext, pendingCellUsageRecords, pendingVpnRecords);
        String currSessionId = DemeterPrefs.getCurrentSessionID(mContext);
        String baseSessionId = DemeterPrefs.getBaseSessionID(mContext);
        if (pendingSessionRecord != null)
        {
            DemeterPrefs.clearCurrentVpnRecord(mContext);
            DemeterPrefs.clearVpnRecords(mContext);
            DemeterPrefs.clearPendingSessionRecord(mContext);
            DemeterPrefs.clearPendingSessionID(mContext);
            String encodedRecord = pendingSessionRecord.toEncoded(RECORD_SESSION);
            mDemeterRecorder.createRecordFile(mContext, RECORD_SESSION, encodedRecord, currSessionId,baseSessionId);
        }
    }

    /**
     * Closes the open session. It attaches the rating (-1 when none), scans, Wi-Fi usage, speed
     * results, hop-on access points, end time, pending cell usage, stored VPN records, device
     * record and location, clears the buffers and the pending session in preferences, and writes
     * the encoded record. mSessionRecordBuilder must be non-null; both callers check this.
     */
    private void createSessionRecord(OMAccumulator accumulator, String currSessionId, String baseSessionId)
    { //called when re-login or disconnected
        long endTimeStamp = DemeterUtil.getDisconnectEndTime(accumulator);
        int ratingVal = -1;
        if (mRatingRecord != null)
        {
            ratingVal = mRatingRecord.rating;
        }
        // The rating applies to this session only.
        mRatingRecord = null;
        recordCurrentCacheWiFiNetworks();

        // build the final session record
        mSessionRecordBuilder.addRating(ratingVal).
                addScanRecords(new ArrayList<ScanRecord>(mScanRecordList)).
                addWiFiUsageRecord(RecordContextBuilder.buildWifiUsageRecord(mSessionUsageHelper)).
                addSpeedRecords(new ArrayList<SpeedRecord>(mSpeedRecords))
                .addAPRecords(new ArrayList<AccessPointRecord>(mAPRecordList))
                .addEndTimeStamp(endTimeStamp);

        // clear existing scan and speed record list
        // not storing, the objects since it will increase the memory foot print
        mSpeedRecords.clear();
        mScanRecordList.clear();
        mAPRecordList.clear();
        // Cell usage records are attached here but not removed from preferences.
        List<CellUsageRecord> pendingCellUsageRecords = getPendingCellUsageRecords();
        if (pendingCellUsageRecords != null && pendingCellUsageRecords.size() > 0)
        {
            // update the usage record list.
            mSessionRecordBuilder.addCellUsageRecord(pendingCellUsageRecords);
        }

        // add pending vpn to this session
        List<VpnRecord> vpnRecords = DemeterPrefs.getVpnRecords(mContext);
        if (vpnRecords != null && vpnRecords.size() > 0)
        {
            mSessionRecordBuilder.addVpnRecord(vpnRecords);
            // clear it off since it will be associated to session.
            DemeterPrefs.clearVpnRecords(mContext);
        }

        mSessionRecordBuilder.addDeviceRecord(mDeviceRecord);
        mSessionRecordBuilder.addGeoRecord(createGeoRecord());

        // clear the session and pending session records
        // they have been read and can be written to demeter
        DemeterPrefs.clearPendingSessionRecord(mContext);
        DemeterPrefs.clearPendingSessionID(mContext);

        // build the session record
        Record record = mSessionRecordBuilder.build();
        if (record != null)
        {
            String encodedRecord = record.toEncoded(RECORD_SESSION);
            mDemeterRecorder.createRecordFile(mContext, RECORD_SESSION, encodedRecord,
                    currSessionId, baseSessionId);
        }
    }

    /**
     * Starts a background upload of the queued record files. It runs at most once an hour unless
     * the app state is 2, and never while an earlier upload thread is still alive. The attempt
     * time is saved inside the thread before uploading, so the hourly wait applies whether or not
     * the upload succeeds.
     */
    private void uploadRecords()
    {
        if (!hasUploadTimeElapsed())
        {
            return;
        }
        // we will not uploading when already uploading.
        if (mUploadThread != null && mUploadThread.isAlive())
        {
            return;
        }
        mUploadThread = new iPassThread(new Runnable()
        {
            public void run()
            {
                // save the last upload attempt time for consumption.
                ApplicationPrefs.getInstance(mContext).setLastDemeterUploadTime(System.currentTimeMillis());
                // packaged all the records in appropriate folder and upload them...
                mUploader.uploadRecords("Demeter", "Queued/Records");
            }
        }, "OM.demeter.uploadThread");
        // start the thread
        mUploadThread.start();
        Log.i(TAG, "uploadRecords");
    }

    /*
     * Condition:
     * Current time stamp should be greater than the stored one.
     * The application is activated.
     */
    private boolean hasUploadTimeElapsed()
    {
        // State 2 skips the hourly limit. Otherwise more than 3,600,000 ms must have passed: a
        // last upload at 10:00:00.000 and now 11:00:00.000 gives exactly 3,600,000, so the method
        // returns false, and one millisecond later it returns true.
        int applicationState = ApplicationPrefs.getInstance(mContext).getAppActivatedState();
        if (applicationState == 2)
        {
            return true;
        }
        long recordsUploadTime = ApplicationPrefs.getInstance(mContext).getLastDemeterUploadTime();
        long currentUploadTime = System.currentTimeMillis();

        if ((currentUploadTime - recordsUploadTime) <= 3600000L)
        {
            return false;
        }
        return true;
    }

    /**
     * -1 means no cellular rating is stored. A valid rating is attached to this inactive record
     * and then cleared, so it is reported only once.
     */
    private void updateCellularRating(InActiveRecord.Builder builder)
    {
        int rating = DemeterPrefs.getCellularRating(mContext);
        // rating are initially set to -1. So check for valid ratings
        if (rating != -1)
        {
            builder.addRating(rating);
            // we could clear this rating record since it is processed
            // by inactive record.
            DemeterPrefs.clearCurrentCellularRating(mContext);
        }
    }

    /**
     * Combines the in-memory speed results with those moved to preferences while on cellular and
     * clears the stored ones. The combined list is attached only if it is non-empty. The passed
     * list is copied because the caller clears it right after.
     */
    private void updateInactiveSpeedRecords(InActiveRecord.Builder builder,
                                            List<SpeedRecord> speedRecords)
    {
        List<SpeedRecord> speedRecordsList = new ArrayList<SpeedRecord>();

        // if passed speed list is having records
        if (speedRecords != null && speedRecords.size() > 0)
        {
            // use the passed list as list to update on inactive record
            speedRecordsList = new ArrayList<SpeedRecord>(speedRecords);
        }
        // check in pref
        List<SpeedRecord> prefSpeedRecords = DemeterPrefs.getInActiveSpeedRecords(mContext);
        if (prefSpeedRecords != null && prefSpeedRecords.size() > 0)
        {
            // add all the speed records stored in prefs.
            speedRecordsList.addAll(prefSpeedRecords);
            // clear the prefs since consumed above
            DemeterPrefs.clearInactiveSpeedRecords(mContext);
        }

        // we could update only if there are one.
        if (speedRecordsList.size() > 0)
        {
            builder.addSpeedRecords(speedRecordsList);
        }
    }

    /**
     * Moves the finished VPN records from preferences into the inactive record and clears them, so
     * each is reported once. The in-progress VPN record is not included.
     */
    private void updateVpnData(InActiveRecord.Builder builder)
    {
        List<VpnRecord> vpnRecords = DemeterPrefs.getVpnRecords(mContext);
        if (vpnRecords != null && vpnRecords.size() > 0)
        {
            builder.addVpnRecords(vpnRecords);
            DemeterPrefs.clearVpnRecords(mContext);
        }
    }

    /**
     * Attaches cell usage when forced or when four hours have passed: the list read at the start
     * of createInActiveRecord plus any in-progress record. It then clears the finished list in
     * preferences and restarts the four-hour window. A null list attaches nothing, even if an
     * in-progress record exists.
     */
    private void updateCellUsageData(InActiveRecord.Builder builder, boolean forceCreate,
                                     List<CellUsageRecord> records)
    {
        if (forceCreate || canDumpCellData())
        {
            // check to see if we have any CellUsageRecord remaining
            if (records != null)
            {
                // check to see if we have any unfinished record
                CellUsageRecord record = DemeterPrefs.getCurrentCellRecord(mContext);
                if (record != null)
                {
                    records.add(record);
                }
                // update the passed usage records
                builder.addUsageRecords(records);
                // clear all the records from preference.
                DemeterPrefs.clearCellUsageRecords(mContext);
                // reset the last dump since some records are actually dumped
                mLastUsageRecordDump = System.currentTimeMillis();
            }
        }
    }

    /**
     * Rebuilds the device record only when provisioning completed with SUCCESS. Other states and
     * results change nothing.
     */
    private void onProvisionEvent(ProvisionEvent provEvent)
    {
        synchronized (this)
        {
            ProvisionManager.ProvisionOperationState provState = provEvent.mProvisionState;
            ProvisionManager.ProvisionResult result = provEvent.mResult;
            // refreshing device record
            if (provState == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED &&
                result == ProvisionManager.ProvisionResult.SUCCESS)
            {
                mDeviceRecord = getDeviceRecord();
            }
        }
    }

    /**
     * Gathers identity, locale, OS, profile, carrier, permission, battery-optimisation, app and
     * preference-profile details into a DeviceRecordContext and builds it with the shared builder.
     * It is public and is called from the handler thread, from receivers and from outside callers.
     */
    public DeviceRecord getDeviceRecord()
    {
        int applicationState = ApplicationPrefs.getInstance(mContext).getAppActivatedState();
        Log.i(TAG, "applicationState = ", applicationState);

        // check to know if application is activated
        String deviceId = "123456789";
        // While the activation state is 0, the fixed literal above is sent instead of the secured
        // device id.
        if (applicationState != 0)
        {
            deviceId = DeviceInfo.getSecuredDeviceId(mContext);
        }
        String locale = Locale.getDefault().toString();
        String osVersion = DeviceInfo.getAndroidRelease();

        Config config = Config.getInstance(mContext);
        String profileId = config.getProfileID();
        String profileVersion = config.getProfileVersion();

        if (!StringUtil.isNullOrEmpty(profileVersion))
        {
            // Example: "3" becomes "V3", and a null or empty version becomes "V0".
            profileVersion = String.format("V%1s", profileVersion);
        }
        else
        {
            profileVersion = "V0";
        }

        TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(
                Context.TELEPHONY_SERVICE);
        RecordContextBuilder.DeviceRecordContext context = new RecordContextBuilder.DeviceRecordContext();
        // Without a TelephonyManager, both carrier fields are "-1".
        if (telephonyManager != null)
        {
            context.networkName = telephonyManager
                    .getNetworkOperatorName();
            context.mobCarrierNum = telephonyManager.getSimOperator();
        }else {
            context.networkName = "-1";
            context.mobCarrierNum = "-1";
        }
        // Get the location permission, to show whether the user allows the app to access
        // their current location. Also fetch the background location permission for android 10.0
        RuntimePermissionHelper rtHelper = RuntimePermissionHelper.getInstance(mContext);
        // On Android 10 and later: 1 when hasBackgroundLocationPermission is true, 2 when only
        // hasLocationPermission is true, 0 otherwise. On Android 6 to 9: 1 or 0 from
        // hasLocationPermission. Below Android 6: -1.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            if (rtHelper.hasBackgroundLocationPermission())
                context.locationPermission = 1;
            else if (rtHelper.hasLocationPermission())
                context.locationPermission = 2;
            else
                context.locationPermission = 0;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (rtHelper.hasLocationPermission())
                context.locationPermission = 1;
            else
                context.locationPermission = 0;
        }
        else
        {
            context.locationPermission = -1;
        }

        // 1 when the app is exempt from battery optimisation, 0 when it is not, and -1 below
        // Android 6, where isIgnoringBatteryOptimizations does not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            PowerManager powerManager = (PowerManager)mContext.getSystemService(
                    Context.POWER_SERVICE);
            if (powerManager.isIgnoringBatteryOptimizations(mPackageName))
                context.whiteBatteryOptimization = 1;
            else
                context.whiteBatteryOptimization = 0;
        }
        else
            context.whiteBatteryOptimization = -1;

        context.deviceId = deviceId;
        context.productName = mAppName;
        context.productVersion = mAppVersionName;
        context.locale = locale;
        context.osVer = osVersion;
        context.profileId = profileId;
        context.profileVersion = profileVersion;
        context.mManufacturerName = Build.MANUFACTURER;
        context.mModelName = Build.MODEL;
        context.sdkVersion = "1.16.0.1111";
        context.applicationId = mPackageName;
        //add demeter hot spot UUID
        String uuid = DsPref.getInstance(mContext).getUuid();
        // The hotspot UUID is set only when one is stored; otherwise the context keeps its
        // default.
        if (!StringUtil.isNullOrEmpty(uuid))
        {
            context.hotspotUUID = uuid;
        }
        try
        {
            //add SDK preference profile ID, version, name
            PreferenceProfileManager prefManager =
                    SolleVel.getSMCPreferenceProfileManager();
            if (prefManager != null)
            {
                ISMCPreferenceProfile iPassProfile =
                        prefManager.getActive();
                if(iPassProfile != null)
                {
                    context.preferenceProfileId =
                            iPassProfile.getID();
                    context.preferenceProfileVersion =
                            iPassProfile.getVersion();
                    context.preferenceProfileName =
                            iPassProfile.getName();
                    // The cast relies on the active profile being a PreferenceProfile. An
                    // SMCException in this block leaves the preference-profile fields unset, but
                    // the record is still built.
                    context.preferenceProfileType =
                            ((PreferenceProfile) iPassProfile)
                                    .getStrType();
                }
            }
        }
        catch (SMCException exception)
        {
            Log.e(TAG, "SMCException:", exception.getMessage());
        }
        return RecordContextBuilder.buildDeviceRecord(mDeviceRecordBuilder, context);
    }

    /**
     * Public refresh of the cached device record; it runs on the caller's thread.
     */
    public void updateDeviceRecord()
    {
        Log.i(TAG, "Updating device record");
        mDeviceRecord = getDeviceRecord();
    }

    /**
     * Static, so it works without an instance. It deletes each entry directly inside
     * Demeter/Queued/Records and logs each result. Any exception is logged and ends the loop.
     */
    public static void deleteDemeterRecords(Context context)
    {
        try
        {
            Log.i(TAG, "Delete demeter records");
            File recordsDir = Util.getSubDirectory(context, "Demeter", "Queued/Records");
            if (recordsDir != null && recordsDir.exists() && recordsDir.isDirectory())
            {
                for (String fileName : recordsDir.list())
                {
                    File file = new File(recordsDir + File.separator + fileName);
                    boolean deleted = file.delete();
                    Log.i(TAG, "Deleted file:" + file + " :", deleted);
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception:" + e.getMessage());
        }
    }

    /**
     * Broadcasts an OMLocationRequestEvent with force update set, through the event center.
     */
    private void requestLocationUpdate()
    {
        // broadcast from here, since other internal plugin will
        // generate/update with this information on need basis;
        OMLocationRequestEvent request = new OMLocationRequestEvent(0, 0, true);
        request.setForceUpdate(true);
        EventCenter.getInstance().broadcast(request);
    }

    /**
     * Only stores the flag returned by isPromiscuousMode.
     */
    public void setDemeterMode(boolean mode)
    {
        mIsPromiscuous = mode;
    }

    /**
     * Updates the existing Location object in place, so initialize must already have created it.
     */
    public void setLastKnownLocation(double latitude, double longitude)
    {
        mLocation.setLatitude(latitude);
        mLocation.setLongitude(longitude);
    }

    public Location getPromiscuousStartLoc()
    {
        return mPromiscuousLoc;
    }

    /**
     * Copies the last known coordinates into the promiscuous start location; it is a no-op only if
     * mLocation is null.
     */
    public void setPromiscuousStartLocation()
    {
        if (mLocation != null)
        {
            mPromiscuousLoc.setLatitude(mLocation.getLatitude());
            mPromiscuousLoc.setLongitude(mLocation.getLongitude());
        }
    }

    public Location getLastKnownLocation()
    {
        return mLocation;
    }

    public String getPromiscuousStartTime()
    {
        return mTimeStamp;
    }

    /**
     * Formats local time as yyyy/MM/dd HH:mm:ss. Locale.US keeps the digits and separators the
     * same whatever the device locale.
     */
    public void setPromiscuousStartTime()
    {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        mTimeStamp = sdf.format(cal.getTime());
    }


    /*************************  Inner class ************************************************/
    private class HeartBeatRecordEvent extends iPassHandlerThread.AbstractEvent
    {

        /**
         * Posted by HeartBeatServiceEventReceiver; onHeartBeatRecordEvent writes a heartbeat and
         * schedules the next one.
         */
        HeartBeatRecordEvent()
        {
            super("HeartBeatRecordEvent");
        }
    }


    /**
     * A user rating. The rating starts at -1, and SSID and BSSID are set only for Wi-Fi ratings.
     */
    private class RatingRecord
    {
        private EnumOMNetworkType networkType; // NetworkType as enumformat value
        private String ssid; // SSID
        private String bssid; // BSSID
        private int rating = -1; // current rating

        RatingRecord(EnumOMNetworkType networkType_, int rating_)
        {
            networkType = networkType_;
            rating = rating_;
        }
    }

    /**
     * Charging is true for a CHARGING or FULL status. A missing status extra reads as -1 and
     * counts as not charging, and a missing level extra stores -1.
     */
    public class PowerConnectionReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            mIsCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                          status == BatteryManager.BATTERY_STATUS_FULL;

            mBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        }
    }

    /**
     * Posted every five minutes through postDelayedCounterIncrementEvent.
     */
    private class UsageCounterIncrementEvent extends iPassHandlerThread.AbstractEvent
    {
        UsageCounterIncrementEvent()
        {
            super("UsageCounterIncrementEvent");
        }
    }

    /**
     * Carries flight details from FlightInfoReceiver to onFlightInfoEvent on the handler thread.
     */
    private class FlightInfoEvent extends iPassHandlerThread.AbstractEvent {
        private final FlightInfo mFlightInfo;

        FlightInfoEvent(FlightInfo flightInfo) {
            super("FlightInfoEvent");
            mFlightInfo = flightInfo;
        }
    }   // end of FlightInfoEvent

    /**
     * Snapshot of one VPN action. Duration and byte counts are running totals that replace the
     * stored values.
     */
    private class VpnActionEvent extends iPassHandlerThread.AbstractEvent
    {
        private OMVpnActionEvent.VpnActionType mActionType;
        private VpnInfo mVpnInfo;
        private boolean mIsConnectionSuccess;
        private String mFailureReason;
        private double mDuration;
        private double mBytesTx;
        private double mBytesRx;

        private VpnActionEvent(OMVpnActionEvent.VpnActionType action, VpnInfo smcvpnInfo,
                               boolean isConnectionSuccess, String failureReason, double duration,
                               double bytesTx, double bytesRx)
        {
            super("VpnActionEvent");
            mActionType = action;
            mVpnInfo = smcvpnInfo;
            mIsConnectionSuccess = isConnectionSuccess;
            mFailureReason = failureReason;
            mDuration = duration;
            mBytesTx = bytesTx;
            mBytesRx = bytesRx;
        }
    }

    /**
     * Values copied from a connection progress event into final fields when it is posted. The
     * status code is carried, but onConnectionEvents reads it from the accumulator instead.
     */
    private class ConnectionEvent extends iPassHandlerThread.AbstractEvent
    {
        private final EnumConnectionStatus mConnectionStatus;
        private final BaseNetwork mNetwork;
        private final EnumConnectionMode mConnectionMode;
        private final EnumOMNetworkType mNetworkType;
        private final int mStatusCode;
        private final OMAccumulator mAccumulator;
        private final String mCurrentSessionId;
        private final String mBaseSessionId;
        private final Object mExtras;

        ConnectionEvent(EnumConnectionStatus status, BaseNetwork network,
                        EnumConnectionMode connectionMode, EnumOMNetworkType networkType,
                        int statusCode, OMAccumulator accumulator, String currSessionId, String baseSessionId,
                        Object extras)
        {
            super("ConnectionEvent");
            mConnectionStatus = status;
            mNetwork = network;
            mConnectionMode = connectionMode;
            mNetworkType = networkType;
            mStatusCode = statusCode;
            mAccumulator = accumulator;
            mCurrentSessionId = currSessionId;
            mBaseSessionId = baseSessionId;
            mExtras = extras;
        }
    }

    /**
     * Scan lifecycle signal carrying its network list, session ids and event type for
     * collectNetworks.
     */
    private class DemeterPerceptronEvent extends iPassHandlerThread.AbstractEvent
    {
        private final List<WiFiNetwork> mWiFiNetworkList;
        private final String mSessionId;
        private final String mBaseSessionId;
        private final EnumDemeterEventType mEventType;
        private final int mNoConnectReason;

        public DemeterPerceptronEvent(List<WiFiNetwork> wiFiNetworkList, String sessionId, String baseSessionId,
                                      EnumDemeterEventType eventType, int noConnectReason)
        {
            super("DemeterPerceptronEvent");
            mWiFiNetworkList = wiFiNetworkList;
            mSessionId = sessionId;
            mBaseSessionId = baseSessionId;
            mEventType = eventType;
            mNoConnectReason = noConnectReason;
        }
    }

    /**
     * Provisioning state and result handed to onProvisionEvent.
     */
    private class ProvisionEvent extends iPassHandlerThread.AbstractEvent
    {
        ProvisionManager.ProvisionOperationState mProvisionState;
        ProvisionManager.ProvisionResult mResult;

        public ProvisionEvent(ProvisionManager.ProvisionOperationState provisionState,
                              ProvisionManager.ProvisionResult result)
        {
            super("ProvisionEvent");
            mProvisionState = provisionState;
            mResult = result;
        }
    }

    /**
     * Carries the default locale as read when the change was received, not data from the event.
     */
    private class LocaleEvent extends iPassHandlerThread.AbstractEvent
    {
        private String mLocale;

        public LocaleEvent(String locale)
        {
            super("LocaleEvent");
            mLocale = locale;
        }
    }

    private class SpeedTestEvent extends iPassHandlerThread.AbstractEvent
    {
        private final int mTestType;
        private final SMCSpeedTestStats mSMCSpeedTestStats;
        private final boolean mIsUserTriggered;
        private final int mStatusCode;
        private final BaseNetwork mBaseNetwork;
        private final long mEndTime;

        SpeedTestEvent(SMCSpeedTestStats smcSpeedTestStats, int testType, boolean isUserTriggered,
                       BaseNetwork network, long endTime, int statusCode)
        {
            super("SpeedTestEvent");
            mSMCSpeedTestStats = smcSpeedTestStats;
            mTestType = testType;
            mIsUserTriggered = isUserTriggered;
            mStatusCode = statusCode;
            mBaseNetwork = network;
            mEndTime = endTime;
        }
    }

    // Receivers
    private class ProvisionEventReceiver implements ProvisionReceiver.Callback
    {
        /**
         * Posts provisioning results to the handler thread; null events are ignored.
         */
        @Override
        public void onProvisionCallback(OMProvisionEvent event)
        {
            Log.i(TAG, "onProvisionCallback");
            if (event != null)
            {
                ProvisionManager.ProvisionOperationState state = event.getOperationState();
                ProvisionManager.ProvisionResult result = event.getResult();
                postEvent(new ProvisionEvent(state, result));
            }
        }
    }

    /**
     * Only checks that the event is non-null and then reads Locale.getDefault(), so the locale is
     * taken at the moment the change arrives.
     */
    private class LocaleChangeReceiver extends OMEventReceiver<OMLocaleEvent>
    {
        @Override
        public void onEvent(OMLocaleEvent localeEvent)
        {
            Log.i(TAG, "received locale change event");
            // check to see if the event is null.
            if (localeEvent != null)
            {
                // get the locale
                String locale = Locale.getDefault().toString();
                // post event to demeter thread.

                postEvent(new LocaleEvent(locale));
            }
        }
    }

    /**
     * Rebuilds the device record directly on the delivering thread, without posting, whenever an
     * active preference profile exists. An SMCException is only logged.
     */
    private class PreferenceProfileChangeReceiver
            extends OMEventReceiver<OMPreferenceProfileChangeEvent>
    {
        @Override
        public void onEvent(OMPreferenceProfileChangeEvent preferenceProfileChangeEvent)
        {
            /*
            * When profile change
            * Get the new profile from SMCPrefManager
            * Update the DeviceRecord
            * */
            try
            {
                PreferenceProfileManager prefManager =
                                            SolleVel.getSMCPreferenceProfileManager();
                if(prefManager != null)
                {
                    ISMCPreferenceProfile iPassProfile =
                            prefManager.getActive();
                    if(iPassProfile != null)
                        mDeviceRecord = getDeviceRecord();
                }
            }
            catch (SMCException exception)
            {
                Log.w(TAG, "Error in PreferenceProfileChangeReceiver", exception.toString());
            }
        }
    }

    /**
     * Copies each progress event into a ConnectionEvent and posts it, so onConnectionEvents
     * handles every status on the handler thread under its lock.
     */
    private class ConnectionProgressReceiver
            extends OMEventReceiver<OMConnectionProgressEvent>
    {

        @Override
        public void onEvent(OMConnectionProgressEvent connProgressEvent)
        {
            if (connProgressEvent != null)
            {
                ConnectionEvent connectEvent = new ConnectionEvent(
                        connProgressEvent.getStatus(), connProgressEvent.getNetwork(),
                        connProgressEvent.getConnectionMode(),
                        connProgressEvent.getNetworkType(),
                        connProgressEvent.getStatusCode(), connProgressEvent.getAccumulator(),
                        connProgressEvent.getCurrentSessionId(),
                        connProgressEvent.getBaseSessionId(),
                        connProgressEvent.getExtras());
                postEvent(connectEvent);
            }
        }
    }

    /**
     * Forwards scan lifecycle events, with their network lists and session ids, to the handler
     * thread.
     */
    private class DemeterPerceptronEventReceiver
            extends OMEventReceiver<OMDemeterPerceptronEvent>
    {
        @Override
        public void onEvent(OMDemeterPerceptronEvent perceptronEvent)
        {
            DemeterPerceptronEvent demeterEvent = new DemeterPerceptronEvent(perceptronEvent
                                                                                     .getWifiNetworkList(),
                                                                             perceptronEvent.getCurrentSessionId(),
                                                                             perceptronEvent
                                                                            .getBaseSessionId(),
                                                                             perceptronEvent.getEventType(),
                                                                             perceptronEvent.getNoConnectReason());
            postEvent(demeterEvent);
        }
    }

    /**
     * Parses latitude and longitude from strings and swaps in a whole new GeoRecordContext under
     * the lock, so createGeoRecord never sees a half-filled context. A non-numeric coordinate
     * throws NumberFormatException before the swap, leaving the previous location in place.
     */
    private class LocationEventReceiver extends OMEventReceiver<OMLocationEvent>
    {
        @Override
        public void onEvent(OMLocationEvent locationEvent)
        {
            if (locationEvent != null)
            {
                RecordContextBuilder.GeoRecordContext geoRecordContext = new RecordContextBuilder.GeoRecordContext();
                geoRecordContext.mLatitude = Double.parseDouble(locationEvent
                                                                         .getLat());
                geoRecordContext.mLongitude = Double.parseDouble(locationEvent
                                                                          .getLong());
                geoRecordContext.mSource = locationEvent.getProvider();
                geoRecordContext.mAccuracy = locationEvent.getAccuracy();
                geoRecordContext.mElapsedRealTime = locationEvent.getElapsedRealTime();
                geoRecordContext.mAltitude = locationEvent.getAltitude();
                geoRecordContext.mBearing = locationEvent.getBearing();
                geoRecordContext.mSpeed = locationEvent.getSpeed();
                synchronized (DemeterManager.this)
                {
                    mGeoRecordContext = geoRecordContext;
                }
            }
        }
    }

    /**
     * For a successful probe, builds a complete active-record context from the probe's accumulator
     * on the delivering thread: source "probe", a valid IP, the login result from the accumulator
     * and a captive-portal AmIOn record. It writes the record through the probe overload of
     * createActiveRecord. It holds the manager lock because it reads and clears the shared scan
     * and speed buffers; any exception is logged.
     */
    private class ThemisProbeDoneEventReceiver extends OMEventReceiver<OMThemisProbeEvent>
    {
        @Override
        public void onEvent(OMThemisProbeEvent pEvent)
        {
            synchronized (DemeterManager.this)
            {
                try
                {
                if (pEvent != null)
                {
                    if(pEvent.getCompletionType() == OMThemisProbeEvent.ProbeCompletionType.SUCCESSFUL)
                    {
                        Log.d(TAG, "OMThemisProbeDoneEvent received ");
                        OMAccumulator accumulator = pEvent.getAccumulator();
                        WiFiNetwork probedNetwork = pEvent.getProbingNetwork();
                        String currentSessionId = pEvent.getSessionId();
                        String baseSessionId = pEvent.getSessionId();
                        String authMethod = NetworkUtil.getAccessProcedure(pEvent.getAuthMethod());
                        RecordContextBuilder.ActiveRecordContext activeRecordContext =
                                                                        new RecordContextBuilder.ActiveRecordContext();
                        RecordContextBuilder.ActiveRecordContext.StartContext startContext = activeRecordContext.new StartContext();

                        startContext.timeStamp = System.currentTimeMillis();
                        startContext.connectionSource = "probe";
                        startContext.baseSesionId = currentSessionId;
                        startContext.signalStrength = probedNetwork.getSignalLevel();
                        startContext.activeNetworkRecord = RecordContextBuilder
                                                                            .buildNetworkRecord(probedNetwork, accumulator);
                        ScanListRecord scanListRecord = RecordContextBuilder.buildScanListRecord(RecordContextBuilder.getNetworkRecordList(mContext));
                        startContext.scanRecord = RecordContextBuilder.buildScanRecord(scanListRecord,
                                                                createGeoRecord(), mMobileRecordHelper.getMobileRecord(), mActivityRecognitionRecord);
                        startContext.deviceRecord = mDeviceRecord;
                        startContext.authType = authMethod;
                        startContext.decisionSource = getDecisionSource(probedNetwork);

                        RecordContextBuilder.ActiveRecordContext.AssociateContext connResultContext = activeRecordContext.new AssociateContext();
                        connResultContext.startTimeStamp = DemeterUtil.getConnectionStartTime(accumulator);

                        activeRecordContext.startRecord = RecordContextBuilder.buildActiveStartRecord(startContext);
                        connResultContext.result = "ValidIP";
                        boolean reportWiFiIP  = ApplicationPrefs.getInstance(mContext).reportWiFiIP();
                        connResultContext.ipStackRecord = RecordContextBuilder.buildIPStackRecord(accumulator, reportWiFiIP);
                        connResultContext.endTimeStamp = DemeterUtil.getDhcpAcquiredTime(accumulator);

                        RecordContextBuilder.ActiveRecordContext.AuthContext authContext = activeRecordContext.new AuthContext();
                        authContext.result = DemeterUtil.getLoginResult(accumulator);
                        activeRecordContext.authRecord = RecordContextBuilder.buildAuthRecord(authContext, accumulator);
                        //same as onConnectionEvents.CONNECTED
                        activeRecordContext.authRecord.mConnectionStatusCode = DemeterUtil.getConnectionStatusCode(accumulator);
                        connResultContext.signalStrength = probedNetwork.getSignalLevel();
                        activeRecordContext.authRecord.mAssociationRecord = RecordContextBuilder.buildAssociationRecord(connResultContext);
                        activeRecordContext.networkRecord = RecordContextBuilder.buildNetworkRecord(probedNetwork, accumulator);

                        RecordContextBuilder.ActiveRecordContext.AmIOnContext amIOnContext = activeRecordContext.new AmIOnContext();
                        amIOnContext.startTimeStamp = DemeterUtil
                                .getAmIOnTime(accumulator,true);
                        amIOnContext.type = "captiveportal";
                        amIOnContext.result = 1;
                        amIOnContext.endTimeStamp = DemeterUtil
                                .getAmIOnTime(accumulator,false);
                        activeRecordContext.authRecord.mAmIOnRecord = RecordContextBuilder
                                .buildAmIOnRecord(amIOnContext, true, accumulator);
                        // The end time is ProbeEndTime from the accumulator, or the current time
                        // when that is missing or not positive.
                        long probeEndTime = NumberUtil
                                .getLong(accumulator.getValue("ProbeEndTime"));
                        if (probeEndTime <= 0) {
                            probeEndTime = System.currentTimeMillis();
                        }
                        activeRecordContext.endTimeStamp = probeEndTime;
                            createActiveRecord(activeRecordContext, currentSessionId, baseSessionId);
                    }
                }
                }
                catch (Exception e)
                {
                    Log.e(TAG, e);
                }
            }
        }
    }

    /**
     * Forwards non-null speed test results to onSpeedTestEvent on the handler thread.
     */
    private class SpeedTestCompleteReceiver extends OMEventReceiver<OMSpeedTestCompleteEvent>
    {

        @Override
        public void onEvent(OMSpeedTestCompleteEvent speedtestCompleteEvent)
        {
            if (speedtestCompleteEvent != null)
            {
                SpeedTestEvent speedEvent = new SpeedTestEvent(speedtestCompleteEvent
                                                                       .getSMCSpeedTestStats(),
                                                               speedtestCompleteEvent.getTestType(),
                                                               speedtestCompleteEvent.getIsUserTriggered(),
                                                               speedtestCompleteEvent.getNetwork(),
                                                               speedtestCompleteEvent.getEndTime(),
                                                               speedtestCompleteEvent.getStatusCode());
                postEvent(speedEvent);
            }
        }
    }

    /**
     * The lock is held only while the event is built and posted; the VPN handling itself runs
     * later on the handler thread.
     */
    private class VpnActionReceiver extends OMEventReceiver<OMVpnActionEvent>
    {
        @Override
        public void onEvent(OMVpnActionEvent action)
        {
            synchronized (DemeterManager.this)
            {
                VpnActionEvent vpnActionEvent = new VpnActionEvent(
                        action.getActionType(), action.getVpnInfo(),
                        action.isConnectionSuccess(), action.getFailureReason(),
                        action.getDuration(), action.getBytesTx(), action.getBytesRx());
                postEvent(vpnActionEvent);
            }
        }
    }

    /**
     * Forwards flight info to the handler thread, where it is attached to the current auth
     * context.
     */
    private class FlightInfoReceiver extends OMEventReceiver<FlightInfoAvailableEvent>
    {
        public void onEvent(FlightInfoAvailableEvent flightInfoAvailableEvent)
        {
            FlightInfoEvent flightInfoEvent = new FlightInfoEvent(
                    flightInfoAvailableEvent.getFlightInfo());
            postEvent(flightInfoEvent);
        }
    }   // end of FlightInfoReceiver

    /**
     * Posts a HeartBeatRecordEvent for each trigger, so the record is built on the handler thread.
     */
    private class HeartBeatServiceEventReceiver extends OMEventReceiver<OMHeartBeatRecordEvent>
    {
        @Override
        public void onEvent(OMHeartBeatRecordEvent heartBeatEvent)
        {
            postEvent(new HeartBeatRecordEvent());
        }
    }

    /**
     * Wi-Fi ratings stay in memory for the session record. Any other network type replaces the
     * stored cellular rating in preferences for the next inactive record and leaves mRatingRecord
     * null. Events without a network type are ignored.
     */
    private class UserRatingEventReceiver extends OMEventReceiver<UserRatingEvent>
    {

        @Override
        public void onEvent(UserRatingEvent ratingEvent)
        {
            synchronized (DemeterManager.this)
            {
                Log.i(TAG, "onRatingEvent");
                if (ratingEvent != null && ratingEvent.getNetworkType() != null)
                {
                    mRatingRecord = new RatingRecord(ratingEvent.getNetworkType(),
                                                     ratingEvent.getRating());

                    if (mRatingRecord.networkType == EnumOMNetworkType.WIFI)
                    {
                        mRatingRecord.ssid = ratingEvent.getSsid();
                        mRatingRecord.bssid = ratingEvent.getBssid();
                    }
                    else
                    {
                        // clear the existing record
                        DemeterPrefs.clearCurrentCellularRating(mContext);
                        DemeterPrefs.addCellularRating(mContext, mRatingRecord.rating);
                        mRatingRecord = null;
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the activity snapshot on every update: the moving flag, one motion record per
     * probable activity with its type and confidence converted to demeter values, and the
     * detection and elapsed times. The snapshot is replaced under the lock because scan records
     * built on other threads read it.
     */
    private class ActivityReceiver extends OMEventReceiver<OMActivityUpdateEvent>
    {

        @Override
        public void onEvent(OMActivityUpdateEvent activityUpdateEvent)
        {
            synchronized (DemeterManager.this)
            {
                List<OMDetectedActivity> probableActivities = activityUpdateEvent
                        .getProbableActivities();

                boolean isMoving = ActivityDetectionUtil.isMoving();

                mActivityRecognitionRecordBuilder = new ActivityRecognitionRecord.Builder();

                mActivityRecognitionRecordBuilder = mActivityRecognitionRecordBuilder
                        .addMoving(isMoving);

                for (int index = 0; index < probableActivities.size(); index++)
                {
                    OMDetectedActivity activity = probableActivities.get(index);

                    // convert android activity type to demeter activity type.
                    int demeterActivityType = DemeterUtil.getDetectedActivity(activity
                                                                                      .getActivityType());

                    // convert the confidence to a rank
                    int rank = DemeterUtil.getActivityRank(activity.getConfidence());
                    // build motion record
                    MotionActivityRecord motionActivityRecord = new MotionActivityRecord.Builder()
                            .addConfidence(rank).addDetectedActivity(demeterActivityType).build();
                    // add to activity list
                    mActivityRecognitionRecordBuilder.addRecord(motionActivityRecord);
                }
                mActivityRecognitionRecordBuilder.addTimeStamp(activityUpdateEvent
                                                                       .getDetectionTime());
                mActivityRecognitionRecordBuilder.addEndTimeStamp(activityUpdateEvent
                                                                          .getElapsedRealTimeMillis());
                mActivityRecognitionRecord = mActivityRecognitionRecordBuilder.build();
            }
        }
    }
}

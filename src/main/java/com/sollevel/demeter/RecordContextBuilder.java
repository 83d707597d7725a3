/*
 * Turns context holders and accumulator trees into record objects: each static helper gets a
 * builder, copies values into it and calls build. Small records feed larger ones. Signal and
 * identity records go into cell records, cell lists into a MobileRecord, and network records into
 * a ScanListRecord, which joins geo, mobile and activity data in a ScanRecord. AmIOn, association
 * and attempt records make up an AuthRecord, which joins start, network, speed and scan records in
 * an ActiveRecord. Accumulator values are read by key, numbers go through NumberUtil, and captured
 * page text is compressed and then Base64-encoded. Most builders return null, usually after
 * logging, when no builder is available, so callers must expect null results.
 */
package com.sollevel.demeter;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.sollevel.accumulator.AbstractAccumulator;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.demeter.record.ActionRecord;
import com.sollevel.demeter.record.ActiveRecord;
import com.sollevel.demeter.record.ActiveStartRecord;
import com.sollevel.demeter.record.ActivityRecognitionRecord;
import com.sollevel.demeter.record.AmIOnAttemptsRecord;
import com.sollevel.demeter.record.AmIOnRecord;
import com.sollevel.demeter.record.AssociationRecord;
import com.sollevel.demeter.record.AuthAttemptRecord;
import com.sollevel.demeter.record.AuthRecord;
import com.sollevel.demeter.record.CDMARecord;
import com.sollevel.demeter.record.CDMASignalRecord;
import com.sollevel.demeter.record.CdmaIdentityRecord;
import com.sollevel.demeter.record.CellUsageRecord;
import com.sollevel.demeter.record.CurationRecord;
import com.sollevel.demeter.record.DeviceRecord;
import com.sollevel.demeter.record.FlightInfoRecord;
import com.sollevel.demeter.record.GSMIdentityRecord;
import com.sollevel.demeter.record.GSMRecord;
import com.sollevel.demeter.record.GSMSignalRecord;
import com.sollevel.demeter.record.GeoRecord;
import com.sollevel.demeter.record.IPStackRecord;
import com.sollevel.demeter.record.KronosResponseRecord;
import com.sollevel.demeter.record.LteIdentityRecord;
import com.sollevel.demeter.record.LteRecord;
import com.sollevel.demeter.record.LteSignalRecord;
import com.sollevel.demeter.record.MobileRecord;
import com.sollevel.demeter.record.NetworkRecord;
import com.sollevel.demeter.record.PageSourceRecord;
import com.sollevel.demeter.record.RecordFactory;
import com.sollevel.demeter.record.ScanListRecord;
import com.sollevel.demeter.record.ScanRecord;
import com.sollevel.demeter.record.SpeedRecord;
import com.sollevel.demeter.record.VpnRecord;
import com.sollevel.demeter.record.WcdmaIdentityRecord;
import com.sollevel.demeter.record.WcdmaRecord;
import com.sollevel.demeter.record.WcdmaSignalRecord;
import com.sollevel.demeter.record.WiFiUsageRecord;
import com.sollevel.networksvc.NetworkCollection;
import com.sollevel.networksvc.NetworkService;
import com.sollevel.themis.ThemisAPResponse;
import com.sollevel.util.Log;
import com.sollevel.util.NumberUtil;
import com.sollevel.util.StringUtil;
import com.sollevel.util.ZipUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A package-private holder of static helpers and the mutable context types they read; it keeps no
 * instance state, and its one static field is the log tag.
 */
class RecordContextBuilder
{

    /**
     * Tag passed to every Log.e call in this class, so all build failures logged here share one
     * tag.
     */
    private static String TAG = "OM.RecordContextBuilder";

    /**
     * Gathers the finished sub-records of one active session before buildActiveRecord copies them
     * into an ActiveRecord builder. Its four nested context types are inner, non-static classes,
     * so each instance must be created through an existing ActiveRecordContext, for example
     * outer.new AuthContext().
     */
    public static class ActiveRecordContext
    {
        /**
         * Inputs for buildActiveStartRecord, which hands every field to the matching builder
         * method with no validation or conversion.
         */
        public class StartContext
        {
            public long timeStamp;
            public NetworkRecord activeNetworkRecord;
            public String baseSesionId;
            public ScanRecord scanRecord;
            public DeviceRecord deviceRecord;
            public String connectionSource;
            public String authType;
            /**
             * Starts as an empty list rather than null, so callers can add responses without
             * creating it first, and the start record receives an empty list when none were added.
             */
            public List<KronosResponseRecord> kronosResponseRecordList = new ArrayList<KronosResponseRecord>();
            /**
             * Stays -1 unless the caller sets it; buildActiveStartRecord forwards the value as is,
             * with no check for the default.
             */
            public int decisionSource = -1;
            public int connectReason;
            public int signalStrength;
        }

        /**
         * Inputs for buildAmIOnRecord. That method replaces the attempt list once at least one
         * non-null AmIOnTrace entry exists; otherwise the record receives the caller's list, which
         * is null by default.
         */
        public class AmIOnContext
        {
            public List<AmIOnAttemptsRecord> attemptsRecordList;
            public int result;
            public String type;
            public long startTimeStamp;
            public long endTimeStamp;
        }

        /**
         * Inputs for buildAssociationRecord, copied one to one into the builder; the result is
         * kept as a string here, unlike the int results of the other contexts.
         */
        public class AssociateContext
        {
            public String result;
            public long startTimeStamp;
            public long endTimeStamp;
            public IPStackRecord ipStackRecord;
            public int signalStrength;
        }

        /**
         * Inputs for buildAuthRecord. That method always replaces authAttemptsRecordList, and with
         * a non-null accumulator it also overwrites result and sqmStatusCode, so caller values in
         * those two fields survive only for a null accumulator.
         */
        public class AuthContext
        {
            public String authMethod;
            public String type;
            /**
             * Set when the context is created, so the auth start time defaults to construction
             * time; buildAuthRecord overwrites it only when the accumulator holds a non-empty
             * loginStartTimeMillis.
             */
            public long startTimeStamp = System.currentTimeMillis();
            public AmIOnRecord amionRecord;
            public int result;
            public List<AuthAttemptRecord> authAttemptsRecordList;
            public FlightInfoRecord flightInfoRecord;
            public AssociationRecord associationRecord;
            public int sqmStatusCode;
            public int inheritSource;
        }

        /**
         * Each record field here goes unchanged to the ActiveRecord builder; a field left unset
         * reaches the builder as null.
         */
        public ActiveStartRecord startRecord;
        public NetworkRecord networkRecord;
        public AuthRecord authRecord;
        /**
         * Both lists start empty, so the builder receives an empty list, not null, when no scans
         * or speed tests were added.
         */
        public List<ScanRecord> scanRecordList = new ArrayList<ScanRecord>();
        public List<SpeedRecord> speedRecordList = new ArrayList<SpeedRecord>();
        public GeoRecord geoRecord;
        public int disconnectReason = -1; // -1 is invalid value, therefore used for default
        /**
         * Passed unchanged to addEndTimeStamp; if the caller never sets it the record gets 0.
         */
        public long endTimeStamp;
    }

    /**
     * Device details copied one to one by buildDeviceRecord. Fields with an initializer carry a
     * placeholder default: os is "Android", several strings are "-1" and the two ints are 0. The
     * record receives these defaults for any field the caller leaves unset.
     */
    public static class DeviceRecordContext
    {
        public String deviceId;

        public String mManufacturerName;

        public String mModelName;

        public String os = "Android";

        public String osVer;

        public String productName;

        public String productVersion;

        public String locale;

        public String profileId;

        public String profileVersion;

        public String sdkVersion;

        public String networkName = "-1";

        public String mobCarrierNum = "-1";

        public String applicationId = "-1";

        public String preferenceProfileId = "-1";

        public String preferenceProfileVersion;

        public String preferenceProfileName;

        public String preferenceProfileType;

        public int locationPermission = 0;

        public String hotspotUUID = "-1";

        public int whiteBatteryOptimization = 0;
    }

    /**
     * Base for the four cell-record contexts; each cell build method forwards this age through
     * addAgeInNano before attaching identity and signal records.
     */
    static class CellRecordContext
    {
        public long mAgeInNano;

        /**
         * Private, so code outside RecordContextBuilder cannot create a bare CellRecordContext.
         * The nested subclasses still reach it through their implicit constructors, because
         * private members are shared within one top-level class.
         */
        private CellRecordContext()
        {
        }
    }

    /**
     * Readings from which buildCdmaSignalRecord fills a CDMASignalRecord builder.
     */
    public static class CdmaSignalContext
    {
        public int mSignalStrength;

        public int mSignalLevel;

        public int mEVSignalLevel;

        public int mEVDbSignalLevel;

        public int mEVSignalStrength;

        public int mSignalNoiceRatio;
    }
    
    public static class CdmaIdentityContext
    {
        public int mSystemId;

        public int mNetworkId;

        public int mBaseStationId;

        public int mLatitude;

        public int mLongitude;
    }

    /**
     * Holds an already built identity record and signal record for buildCdmaRecord; this type
     * stores records, not raw values, so those two are built first with buildCdmaIdentityRecord
     * and buildCdmaSignalRecord.
     */
    public static class CdmaRecordContext extends CellRecordContext
    {
        public CDMASignalRecord mSignalRecord;

        public CdmaIdentityRecord mIdentityRecord;
    }

    public static class LteSignalContext
    {
        public int mSignalLevel;

        public int mAsuSignalLevel;

        public int mSignalStrength;

        public int mRsrp;

        public int mRsrq;

        public int mRssnr;
    }

    public static class LteIdentityContext
    {
        public int mCellId;

        public int mAreaCode;

        public int mCountryCode;

        public int mNetworkCode;

        public int mPhysicalCellId;

        public int mTrackingAreaCode;

        public int mEarfcn;
    }

    /**
     * Same pairing as the CDMA context, for records made by buildLteIdentityRecord and
     * buildLteSignalRecord.
     */
    public static class LteRecordContext extends CellRecordContext
    {
        public LteSignalRecord mSignalRecord;

        public LteIdentityRecord mIdentityRecord;
    }

    public static class GsmSignalContext
    {
        public int mAsuSignalLevel;

        public int mSignalLevel;

        public int mSignalStrength;
    }

    public static class GsmIdentityContext
    {
        public int mCellId;

        public int mAreaCode;

        public int mCountryCode;

        public int mNetworkCode;
    }

    /**
     * Same pairing, for records made by buildGSMIdentityRecord and buildGSMSignalRecord.
     */
    public static class GsmRecordContext extends CellRecordContext
    {
        public GSMSignalRecord mSignalRecord;

        public GSMIdentityRecord mIdentityRecord;
    }

    public static class WcdmaSignalContext
    {
        public int mAsuSignalLevel;

        public int mSignalLevel;

        public int mSignalStrength;
    }

    public static class WcdmaIdentityContext
    {
        public int mCellId;

        public int mAreaCode; // LAC

        public int mCountryCode;

        public int mNetworkCode; // MNC

        public int mPhysicalCellId;

        public int mScramblingCode;
    }
    
    /**
     * Same pairing, for records made by buildWcdmaIdentityRecord and buildWcdmaSignalRecord.
     */
    public static class WcdmaRecordcontext extends CellRecordContext
    {
        public WcdmaIdentityRecord mIdentityRecord;

        public WcdmaSignalRecord mSignalRecord;
    }

    /**
     * Inputs for buildMobileRecord; each list holds cell records of the type that buildGSMRecord,
     * buildLteRecord, buildWcdmaRecord or buildCdmaRecord returns, and a list left null is passed
     * to the builder as null.
     */
    public static class MobileRecordContext
    {
        public int mRoamingValue;

        public String mRadioTechnology;

        public String mMobileCarrierNumber;

        public List<GSMRecord> mGSMRecordList;

        public List<LteRecord> mLteRecordList;

        public List<WcdmaRecord> mWcdmaRecordList;

        public List<CDMARecord> mCdmaRecordList;
    }

    public static class GeoRecordContext
    {
        public String mSource;

        public float mAccuracy;

        public double mAltitude;

        public float mBearing;

        public double mLatitude;

        public double mLongitude;

        public float mSpeed;

        public long mElapsedRealTime;
    }

    /**
     * Inputs for buildVpnRecord, which copies every field into a VpnRecord builder; start and end
     * times go through addStartTimeStamp and addEndTimeStamp rather than setters.
     */
    public static class VpnRecordContext
    {
        public String mHostName;

        public String mTunnelName;

        public String mProvider;

        public boolean mIsConnectionSuccess;

        public String mFailureReason;

        public String mConnectionSource;

        public double mDuration;

        public double mBytesRx;

        public double mBytesTx;

        public long mStartTimStamp;

        public long mEndTimeStamp;
    }

    /**
     * Chains the context's record fields, both lists, the disconnect reason and the end time into
     * one builder. Logs and returns null when the factory yields no builder.
     */
    public static ActiveRecord buildActiveRecord(ActiveRecordContext context)
    {
        ActiveRecord.Builder activeRecordBuilder = (ActiveRecord.Builder) RecordFactory
                .createBuilder(2);
        if (activeRecordBuilder != null)
        {
            activeRecordBuilder.addActiveStartRecord(context.startRecord)
                    .addNetworkRecord(context.networkRecord)
                    .addSpeedTestRecord(context.speedRecordList)
                    .addAuthRecord(context.authRecord).addGeoPointRecord(context.geoRecord)
                    .addScanRecords(context.scanRecordList)
                    .addWiFiDisconnectReason(context.disconnectReason)
                    .addEndTimeStamp(context.endTimeStamp);

            return activeRecordBuilder.build();
        }
        else
        {
            Log.e(TAG, "active rec builder cannot be null");
        }
        return null;
    }

    /**
     * The timestamp is set in its own statement, then the rest of the context is chained in and
     * built; logs and returns null when there is no builder.
     */
    public static ActiveStartRecord buildActiveStartRecord(ActiveRecordContext.StartContext context)
    {
        ActiveStartRecord.Builder activeStartRecBuilder = (ActiveStartRecord.Builder) RecordFactory
                .createBuilder(11);
        if (activeStartRecBuilder != null)
        {
            activeStartRecBuilder.addTimeStamp(context.timeStamp);
            return activeStartRecBuilder.addActiveNetworkRecord(context.activeNetworkRecord)
                    .addBaseSessionId(context.baseSesionId).addScanRecord(context.scanRecord)
                    .addDeviceRecord(context.deviceRecord)
                    .addConnectionSource(context.connectionSource).addAuthType(context.authType)
                    .addDecisionSource(context.decisionSource)
                    .addKronosResponseList(context.kronosResponseRecordList)
                    .addWiFiConnectReason(context.connectReason)
                    .addSignalStrength(context.signalStrength).build();
        }
        else
        {
            Log.e(TAG, "builder cannot be null");
            return null;
        }

    }

    /**
     * Each non-null AmIOnTrace child of rootOmAccumulator becomes one attempt record: its URL,
     * HTTP status and times, plus a page-source record of user agent, redirect type and response
     * body. The attempts are stored in context.attemptsRecordList and combined with the context's
     * times, result and type. With no AmIOnRecord builder the trace is never read and null is
     * returned without logging.
     */
    public static AmIOnRecord buildAmIOnRecord(ActiveRecordContext.AmIOnContext context,
            boolean compress, OMAccumulator rootOmAccumulator)
    {
        AmIOnRecord amIRecord = null;
        AmIOnRecord.Builder amIRecordBuilder = (AmIOnRecord.Builder) RecordFactory
                .createBuilder(3);
        // A fresh list per call, so calling again with the same context replaces earlier attempts
        // instead of appending to them.
        List<AmIOnAttemptsRecord> attemptsRecordList = new ArrayList<AmIOnAttemptsRecord>();

        if (amIRecordBuilder != null)
        {
            List<OMAccumulator> amionTraceAccum = rootOmAccumulator
                    .getAllAccumulators("AmIOnTrace");
            if (amionTraceAccum != null)
            {
                for (OMAccumulator amionEntry : amionTraceAccum)
                {
                    if (amionEntry != null)
                    {
                        AmIOnAttemptsRecord.Builder amIAttempsBuilder = (AmIOnAttemptsRecord.Builder) RecordFactory
                                .createBuilder(4);
                        // create PageSourceRecord
                        PageSourceRecord.Builder pgSrcBuilder = (PageSourceRecord.Builder) RecordFactory
                                .createBuilder(8);

                        // String values go to the builders exactly as getValue returns them; only
                        // the numeric and boolean values get a default through their parsers.
                        String url = amionEntry.getValue("URL");
                        String ua = amionEntry.getValue("UserAgent");
                        String page = amionEntry.getValue("ResponseData");
                        // StatusCode is read through NumberUtil.getInteger, like the other
                        // numeric accumulator values, so a missing value does not throw.
                        int httpStatusCode = NumberUtil.getInteger(amionEntry
                                .getValue("StatusCode"));
                        boolean manualRedirect = Boolean.parseBoolean(amionEntry
                                .getValue("manualRedirect"));
                        String startTimeStamp = amionEntry.getValue("traceStartMillis");
                        String endTimeStamp = amionEntry.getValue("traceEndMillis");
                        // Boolean.parseBoolean gives false for anything other than "true" in any
                        // letter case, including a missing value. So a trace without
                        // manualRedirect gets redirect type 1, and only "true" yields 0.
                        int redirectType = (manualRedirect == true ? 0 : 1);
                        // When compress is false the page text is stored raw. When true it is
                        // compressed with ZipUtil and Base64-encoded without line breaks, the same
                        // encoding getBase64EncodedString gives forms and pages.
                        if (compress)
                        {
                            // base 64 encode the page source
                            page = Base64.encodeToString(ZipUtil.compress(page), Base64.NO_WRAP);
                        }
                        PageSourceRecord pgSrcRecord = pgSrcBuilder.addUserAgent(ua)
                                .addRedirectType(redirectType).addPageContent(page).build();
                        // Trace times stay strings until here and are converted with
                        // NumberUtil.getLong, the same helper buildAuthRecord uses for its times.
                        long longStartTime = NumberUtil.getLong(startTimeStamp);
                        long longEndTime = NumberUtil.getLong(endTimeStamp);
                        amIAttempsBuilder.addStartTimeStamp(longStartTime);
                        amIAttempsBuilder.addEndTimeStamp(longEndTime);
                        AmIOnAttemptsRecord amionAttempts = amIAttempsBuilder.addUrl(url)
                                .addPageSourceRecord(pgSrcRecord).addHttpStatusCode(httpStatusCode)
                                .build();
                        attemptsRecordList.add(amionAttempts);
                        // Assigned on each iteration, always to the same list, so after the loop
                        // the context holds every attempt; with no non-null entries it is never
                        // assigned.
                        context.attemptsRecordList = attemptsRecordList;
                    }
                }
            }

            // The start and end of the whole record come from the context, not from the first and
            // last trace entries.
            amIRecordBuilder.addStartTimeStamp(context.startTimeStamp)
                    .addEndTimeStamp(context.endTimeStamp);
            amIRecordBuilder.addAmIOnAttempts(context.attemptsRecordList)
                    .addResult(context.result).addConnectionType(context.type);

            amIRecord = amIRecordBuilder.build();
        }
        return amIRecord;
    }

    /**
     * Copies the association context into a record; the IP stack field is taken as an already
     * built IPStackRecord, the type buildIPStackRecord returns. Logs and returns null when there
     * is no builder.
     */
    public static AssociationRecord buildAssociationRecord(
            ActiveRecordContext.AssociateContext context)
    {
        AssociationRecord.Builder assocRecordBuilder = (AssociationRecord.Builder) RecordFactory
                .createBuilder(5);
        if (assocRecordBuilder != null)
        {
            assocRecordBuilder.addStartTimeStamp(context.startTimeStamp)
                    .addEndTimeStamp(context.endTimeStamp);

            assocRecordBuilder.addIPStack(context.ipStackRecord)
                    .addResultCode(context.result)
                    .addSignalStrength(context.signalStrength);
            return assocRecordBuilder.build();
        }
        else
        {
            Log.e(TAG, "assoc builder cannot be null");
        }
        return null;
    }

    /**
     * Builds the auth record from the accumulator tree and the sub-records already in the context.
     * Each child of the Authentication accumulator becomes an AuthAttemptRecord. Start time,
     * result and status code come from the root, and the attempt loop then overwrites the result.
     * The end time is the last attempt end time seen, or the time this method began when none is
     * recorded.
     */
    public static AuthRecord buildAuthRecord(ActiveRecordContext.AuthContext context,
            OMAccumulator rootOmAccumulator)
    {

        AuthRecord.Builder authRecordBuilder = (AuthRecord.Builder) RecordFactory
                .createBuilder(9);
        // Replaced on every call, so attempts from an earlier call on the same context are dropped
        // rather than appended.
        context.authAttemptsRecordList = new ArrayList<AuthAttemptRecord>();
        // Fallback end time, used when no attempt carries ConnectionEndTimeMillis, and also for
        // leading attempts that lack one.
        long endTime = System.currentTimeMillis();
        if (rootOmAccumulator != null)
        {
            // create authAttemptRecord
            OMAccumulator authAttempts = rootOmAccumulator.getAccumulator("Authentication");
            // Root-level status and status code are what the record reports when there are no
            // attempts; the loop below replaces result, but not sqmStatusCode, for each attempt.
            context.result = NumberUtil.getInteger(rootOmAccumulator
                    .getValue("connectionStatus"));
            context.sqmStatusCode = NumberUtil.getInteger(rootOmAccumulator
                    .getValue("connectionStatusCode"));
            String loginStartTime = rootOmAccumulator.getValue("loginStartTimeMillis");
            if (!StringUtil.isNullOrEmpty(loginStartTime))
            {
                context.startTimeStamp = NumberUtil.getLong(loginStartTime);
            }

            // Without an Authentication child the record carries an empty attempt list and only
            // root-level values.
            if (authAttempts != null)
            {
                // Every element is cast to OMAccumulator, so the Authentication accumulator must
                // contain only OMAccumulator children or a ClassCastException follows.
                List<AbstractAccumulator> authAttemptsList = authAttempts.getList();

                for (int i = 0; i < authAttemptsList.size(); i++)
                {
                    OMAccumulator authAttemptsAccum = (OMAccumulator) authAttemptsList.get(i);
                    AuthAttemptRecord.Builder authAttemptrecordBuilder = (AuthAttemptRecord.Builder) RecordFactory
                            .createBuilder(10);
                    String startTimeMills = authAttemptsAccum.getValue("loginStartTimeMillis");
                    long startTime = NumberUtil.getLong(startTimeMills);
                    String auth = authAttemptsAccum.getValue("authMethod");
                    // The 8021x check below compares against the value after
                    // DemeterUtil.getAuthType has mapped it, not against the raw authMethod.
                    auth = DemeterUtil.getAuthType(auth);
                    // for 8021x the access procedure details are sent as auth type
                    if (auth.equals("8021x"))
                    {
                        auth = authAttemptsAccum.getValue("accessProcedure");
                    }

                    // Written to the shared context on each pass, so after the loop context.result
                    // is the last attempt's status: attempts with status 1 and then 0 make the
                    // AuthRecord report 0.
                    context.result = NumberUtil.getInteger(authAttemptsAccum
                            .getValue("connectionStatus"));

                    // override only if it's set else use the raw one
                    String sqmStatusCode = authAttemptsAccum
                            .getValue("ConnectionStatusCodeOverride");
                    if (StringUtil.isNullOrEmpty(sqmStatusCode))
                    {
                        sqmStatusCode = authAttemptsAccum
                                .getValue("connectionStatusCode");
                    }

                    // Whichever code was chosen above, override or raw, is converted with
                    // NumberUtil.getInteger.
                    int SqmCode = NumberUtil.getInteger(sqmStatusCode);
                    String sessionId = authAttemptsAccum.getValue("sessionId");
                    String endTimeMills = authAttemptsAccum
                            .getValue("ConnectionEndTimeMillis");
                    // Overwrites endTime only when present, so an attempt without its own end
                    // reuses the previous attempt's end, or the method's start time for the first
                    // one. Ends of 1000, missing and 3000 give attempt ends of 1000, 1000 and 3000
                    // and an AuthRecord end of 3000.
                    if (!StringUtil.isNullOrEmpty(endTimeMills))
                    {
                        endTime = NumberUtil.getLong(endTimeMills);
                    }
                    String dsLoginSequence = authAttemptsAccum
                            .getValue("dsLoginSequence");
                    String redirectCount = authAttemptsAccum.getValue("GISRedirectCount");
                    // Defaults to one redirect when GISRedirectCount is missing or empty; a
                    // present value is parsed by NumberUtil.getInteger.
                    int redirectTotalCount = 1;
                    if (!StringUtil.isNullOrEmpty(redirectCount))
                    {
                        redirectTotalCount = NumberUtil.getInteger(redirectCount);
                    }
                    authAttemptrecordBuilder.addStartTimeStamp(startTime).addEndTimeStamp(endTime);
                    // Optional child with curation attempts and captured forms and pages; without
                    // it the attempt carries no curation, form or page data.
                    OMAccumulator fhisAccum = authAttemptsAccum
                            .getAccumulator("fhis2LoginInfo");
                    List<CurationRecord> curationList = new LinkedList<CurationRecord>();
                    if (fhisAccum != null)
                    {
                        // Curation records come from this child's fhis2Attempt entries; see
                        // buildCurationRecord.
                        curationList.addAll(buildCurationRecord(fhisAccum));
                        List<String> formsList = fhisAccum.getAllValues("forms");
                        List<String> pageList = fhisAccum.getAllValues("pages");
                        if (formsList != null)
                        {
                            for (String form : formsList)
                            {
                                // Each form and page is compressed and Base64-encoded first, with
                                // one builder call per captured string.
                                authAttemptrecordBuilder.addForm(getBase64EncodedString(form));
                            }
                        }

                        if (pageList != null)
                        {
                            for (String page : pageList)
                            {
                                authAttemptrecordBuilder.addPage(getBase64EncodedString(page));
                            }
                        }

                    }
                    // The result added here is this attempt's status, because context.result was
                    // just set from it above.
                    authAttemptrecordBuilder.addAuth(auth).addSQMStatusCode(SqmCode)
                            .addSessionId(sessionId).addNumberRedirect(redirectTotalCount)
                            .addResult(context.result).addDSLoginSequence(dsLoginSequence);

                    // Curation records are attached only when at least one fhis2Attempt entry
                    // existed, so the field stays unset instead of holding an empty list.
                    if (curationList.size() > 0)
                    {
                        authAttemptrecordBuilder.addCurationRecords(curationList);
                    }
                    AuthAttemptRecord authAtemptRec = authAttemptrecordBuilder.build();
                    context.authAttemptsRecordList.add(authAtemptRec);
                }
            }
        }

        // Attempts are built even when this builder is missing. The method then returns null
        // without logging, while context.authAttemptsRecordList still holds the attempts.
        if (authRecordBuilder != null)
        {
            authRecordBuilder.addStartTimeStamp(context.startTimeStamp);
            authRecordBuilder.addEndTimeStamp(endTime);
            authRecordBuilder.addAssociationRecord(context.associationRecord)
                    .addAmIOnRecord(context.amionRecord)
                    .addAuthAttemptsRecord(context.authAttemptsRecordList)
                    .addResult(context.result).addFlightInfoRecord(context.flightInfoRecord)
                    .addSQMStatusCode(context.sqmStatusCode)
                    .addInheritSource(context.inheritSource);
            return authRecordBuilder.build();
        }
        return null;
    }

    /**
     * Feeds each non-null DHCPInfo child of root into one shared builder and calls build after
     * each. The returned record is therefore the one built after the last non-null entry, from a
     * builder that also received the earlier entries' values. Returns null when there are no such
     * entries or no builder.
     */
    static IPStackRecord buildIPStackRecord(OMAccumulator root, boolean bIPAddressEnabled)
    {
        IPStackRecord ipStackRecord = null;

        IPStackRecord.Builder ipStackRecBuilder = (IPStackRecord.Builder) RecordFactory
                .createBuilder(6);
        if (ipStackRecBuilder != null)
        {
            List<OMAccumulator> nicIds = root.getAllAccumulators("DHCPInfo");
            if (nicIds != null)
            {
                for (OMAccumulator nic : nicIds)
                {
                    if (nic != null)
                    {
                        // create IPStackRecord
                        ipStackRecBuilder.addDNS1(nic.getValue("DNS1"));
                        ipStackRecBuilder.addDNS2(nic.getValue("DNS2"));
                        // The NIC value is added as the IP address only when bIPAddressEnabled is
                        // true; otherwise the record has DNS and gateway but no address.
                        if(bIPAddressEnabled)
                        {
                            ipStackRecBuilder.addIPAddress(nic.getValue("NIC"));
                        }

                        ipStackRecBuilder.addGateway(nic.getValue("Gateway"));
                        ipStackRecord = ipStackRecBuilder.build();
                    }
                }

            }
        }
        return ipStackRecord;
    }

    /**
     * SSID, BSSID, capabilities, signal level, hidden flag and no-connect reason come from the
     * WiFiNetwork. Link speed and frequency come from the accumulator when it has them. Logs and
     * returns null when there is no builder.
     */
    public static NetworkRecord buildNetworkRecord(WiFiNetwork wifiNetwork, OMAccumulator accum)
    {
        NetworkRecord networkRecord = null;
        NetworkRecord.Builder networkRecordBuilder = (NetworkRecord.Builder) RecordFactory
                .createBuilder(7);
        if (networkRecordBuilder != null)
        {
            String strLinkSpeed = getLinkSpeed(accum);
            String strFrequency = getFrequency(accum);
            // Falls back to the network's own frequency, formatted by DemeterUtil, when the
            // accumulator is null or has no frequency. An accumulator value of "5180MHz" is used
            // instead, as "5180:MHz".
            if (strFrequency == null)
            {
                strFrequency = DemeterUtil.getFrequency(Double.valueOf(wifiNetwork.getFrequency()));
            }
            // "Other" is reported when the network has no best IpassNwRecord; otherwise the auth
            // method comes from that record, preferring its old method.
            String strAuthMethod = "Other";
            IpassNwRecord nwRecord = wifiNetwork.getBestNwRecord();
            if (nwRecord != null)
            {
                strAuthMethod = getAuthMethodFromNwRecord(nwRecord);
            }

            networkRecord = networkRecordBuilder.addSSID(wifiNetwork.mSsid)
                    .addBSSID(wifiNetwork.mBssid).addSecurity(wifiNetwork.mCapabilities)
                    .addFrequency(strFrequency).addSignalStrength(wifiNetwork.mSignalLevel)
                    .addHidden(wifiNetwork.mHiddenSsid).addLinkSpeed(strLinkSpeed)
                    .addNoConnectReason(wifiNetwork.getNoConnectReason()).addAuthType(strAuthMethod)
                    .build();
        }
        else
        {
            Log.e(TAG, "builder cannot be null");
        }
        return networkRecord;
    }

    /**
     * Per-access-point variant. BSSID and signal level come from the arguments rather than the
     * network, and frequency is formatted by DemeterUtil. With a null accumulator the
     * link speed is null.
     */
    public static NetworkRecord buildNetworkRecord(WiFiNetwork wifiNetwork, String strBssid,
            int iSignalLevel, double frequency, OMAccumulator accum)
    {
        NetworkRecord networkRecord = null;
        NetworkRecord.Builder networkRecordBuilder = (NetworkRecord.Builder) RecordFactory
                .createBuilder(7);
        if (networkRecordBuilder != null)
        {
            // buildNetworkRecordList passes a null accumulator here, which gives a null link speed
            // for every access point.
            String strLinkSpeed = getLinkSpeed(accum);
            String strFrequency = DemeterUtil.getFrequency(frequency);
            String strAuthMethod = "Other";
            IpassNwRecord nwRecord = wifiNetwork.getBestNwRecord();
            if (nwRecord != null)
            {
                strAuthMethod = getAuthMethodFromNwRecord(nwRecord);
            }

            networkRecord = networkRecordBuilder.addSSID(wifiNetwork.mSsid).addBSSID(strBssid)
                    .addSecurity(wifiNetwork.mCapabilities).addFrequency(strFrequency)
                    .addSignalStrength(iSignalLevel).addHidden(wifiNetwork.mHiddenSsid)
                    .addLinkSpeed(strLinkSpeed).addNoConnectReason(wifiNetwork.getNoConnectReason())
                    .addAuthType(strAuthMethod).build();
        }
        else
        {
            Log.e(TAG, "builder cannot be null");
        }
        return networkRecord;
    }

    /**
     * Makes one record per access point, not per network: a network with three access points
     * yields three records that share SSID, security and auth type but have their own BSSID,
     * signal and frequency. Networks without access points add nothing, and the result is empty,
     * not null, when there are none.
     */
    public static List<NetworkRecord> buildNetworkRecordList(List<WiFiNetwork> networkList)
    {
        List<NetworkRecord> networkRecList = new ArrayList<NetworkRecord>();
        for (WiFiNetwork network : networkList)
        {
            List<WiFiNetwork.AccessPoint> apList = network.getAccessPointList();
            for (WiFiNetwork.AccessPoint ap : apList)
            {
                // Each call reads the network's best IpassNwRecord again, so every access point of
                // one network gets the same auth type.
                networkRecList.add(buildNetworkRecord(network, ap.getBssid(), ap.getSignalLevel(),
                        ap.getFrequency(), null));
            }
        }
        return networkRecList;
    }
    
    /**
     * Turns each fhis2Attempt child into a CurationRecord with status from errorCode, an optional
     * blob action and an optional numeric blob id. Returns an empty list when there are no
     * attempts.
     */
    private static List<CurationRecord> buildCurationRecord(OMAccumulator fhisAccum)
    {
        List<CurationRecord> curationList = new LinkedList<>();
        List<OMAccumulator> curationAccumList = fhisAccum.getAllAccumulators("fhis2Attempt");
        if (curationAccumList != null)
        {
            for (OMAccumulator curationAccum : curationAccumList)
            {
                // These builders are created directly with new rather than through RecordFactory,
                // so no null check is needed.
                CurationRecord.Builder curationBuilder = new CurationRecord.Builder();
                String blob = curationAccum.getValue("blob");
                String blobID = curationAccum.getValue("blobID");
                int status = NumberUtil.getInteger(curationAccum.getValue("errorCode"));
                // A non-empty blob is parsed as a JSON array and wrapped in an ActionRecord of
                // type "js"; with an empty or missing blob the record is added without one.
                if (!StringUtil.isNullOrEmpty(blob))
                {
                    try
                    {
                        ActionRecord.Builder acRecBuilder = new ActionRecord.Builder();
                        acRecBuilder.setType("js");
                        acRecBuilder.setAction(new JSONArray(blob));
                        curationBuilder.setBlob(acRecBuilder.build());
                    }
                    catch (JSONException e)
                    {
                        // A blob that is not a valid JSON array is logged and skipped, and the
                        // curation record is still built and added without it.
                        Log.e(TAG, e.getMessage());
                    }
                }
                // When present, blobID must parse as a number. Double.parseDouble throws for a
                // non-numeric value, nothing here catches it, and the exception leaves
                // buildAuthRecord too.
                if (!StringUtil.isNullOrEmpty(blobID))
                {
                    curationBuilder.setBlobId(Double.parseDouble(blobID));
                }
                // errorCode goes through NumberUtil.getInteger, so a missing code still yields a
                // status value.
                curationBuilder.setStatus(status);
                curationList.add(curationBuilder.build());
            }
        }

        return curationList;
    }

    /**
     * Wraps a list of network records, such as the one buildNetworkRecordList returns, into a
     * scan-list record; logs and returns null when there is no builder.
     */
    public static ScanListRecord buildScanListRecord(List<NetworkRecord> networkRecList)
    {
        ScanListRecord.Builder builder = (ScanListRecord.Builder) RecordFactory
                .createBuilder(13);
        if (builder != null)
        {
            return builder.addNetworkList(networkRecList).build();
        }
        else
        {
            Log.e(TAG, "builder cannot be null");
        }

        return null;
    }

    /**
     * Here the builder comes from the caller, not the factory; a null builder is logged and gives
     * null. The timestamp is the time of this call, not a context value.
     */
    public static DeviceRecord buildDeviceRecord(DeviceRecord.Builder builder,
            DeviceRecordContext context)
    {
        if (builder != null)
        {
            builder.addTimeStamp(System.currentTimeMillis());
            return builder.addInstallId(context.deviceId)
                    .addManufacturerName(context.mManufacturerName)
                    .addModelName(context.mModelName).addProductName(context.productName)
                    .addProductVersion(context.productVersion)
                    .addLanguage(context.locale).addOS(context.os)
                    .addOSVersion(context.osVer).addProfileId(context.profileId)
                    .addProfileVersion(context.profileVersion)
                    .addNetworkName(context.networkName)
                    .addMobileCarrierNumber(context.mobCarrierNum)
                    .addSdkVersion(context.sdkVersion)
                    .addApplicationId(context.applicationId)
                    .addPreferenceProfileId(context.preferenceProfileId)
                    .addPreferenceProfileVersion(context.preferenceProfileVersion)
                    .addPreferenceProfileName(context.preferenceProfileName)
                    .addPreferenceProfileType(context.preferenceProfileType)
                    .addHotspotUUID(context.hotspotUUID)
                    .addLocationPermissionInfo(context.locationPermission)
                    .addWhiteBatteryInfo(context.whiteBatteryOptimization).build();
        }
        else
        {
            Log.e(TAG, "builder cannot be null");
        }
        return null;
    }

    /**
     * Combines a scan list with geo, mobile and activity records into one record stamped with the
     * current time; none of the four parts is checked for null here.
     */
    public static ScanRecord buildScanRecord(ScanListRecord scanList, GeoRecord geoRecord,
            MobileRecord mobileRecord, ActivityRecognitionRecord activityRecord)
    {
        ScanRecord.Builder builder = (ScanRecord.Builder) RecordFactory
                .createBuilder(12);
        if (builder != null)
        {
            builder.addTimeStamp(System.currentTimeMillis());
            return builder.addScanListRecord(scanList).addGeoRecord(geoRecord)
                    .addMobileRecord(mobileRecord).addActivityRecognitionRecord(activityRecord)
                    .build();
        }
        else
        {
            Log.e(TAG, "builder cannot be null");
        }
        return null;
    }

    /**
     * Copies roaming value, radio technology, carrier number and the four cell record lists from
     * the context into the caller's builder; logs and returns null for a null builder.
     */
    public static MobileRecord buildMobileRecord(MobileRecord.Builder builder,
            MobileRecordContext context)
    {
        if (builder != null)
        {
            return builder.addRoamingValue(context.mRoamingValue)
                    .addRadioTechnology(context.mRadioTechnology)
                    .addMobileCarrierNumber(context.mMobileCarrierNumber)
                    .addGsmRecords(context.mGSMRecordList).addLteRecords(context.mLteRecordList)
                    .addWcdmaRecords(context.mWcdmaRecordList)
                    .addCdmaRecords(context.mCdmaRecordList).build();

        }
        else
        {
            Log.e(TAG, "builder cannot be null");
        }
        return null;
    }

    /**
     * Identity and signal methods below all follow one pattern: the caller supplies the builder,
     * the context's ints are copied in and built, and a null builder is logged and gives null.
     */
    public static CdmaIdentityRecord buildCdmaIdentityRecord(CdmaIdentityRecord.Builder builder,
            CdmaIdentityContext context)
    {
        if (builder != null)
        {
            return builder.addBaseStationId(context.mBaseStationId)
                    .addNetworkId(context.mNetworkId).addSystemId(context.mSystemId)
                    .addLatitude(context.mLatitude).addLongitude(context.mLongitude).build();
        }
        else
        {
            Log.e(TAG, "builder cannot be null");
        }
        return null;
    }

    public static CDMASignalRecord buildCdmaSignalRecord(CDMASignalRecord.Builder builder,
            CdmaSignalContext context)
    {
        if (builder != null)
        {
            return builder.addSignalStrength(context.mSignalStrength)
                    .addEVSignalStrength(context.mEVSignalStrength)
                    .addSignalLevel(context.mSignalLevel)
                    .addEvSignalLevel(context.mEVSignalLevel).addEvDBSignalLevel(context.mEVDbSignalLevel).build();
        }
        else
        {
            Log.e(TAG, "builder cannot be null");
        }

        return null;
    }

    /**
     * The age is set first, then the identity and signal records already held in the context are
     * attached and the record is built.
     */
    public static CDMARecord buildCdmaRecord(CDMARecord.Builder builder, CdmaRecordContext context)
    {
        if (builder != null)
        {
            builder.addAgeInNano(context.mAgeInNano);
            return builder.addIdentityRecord(context.mIdentityRecord)
                    .addSignalRecord(context.mSignalRecord).build();
        }
        else
        {
            Log.e(TAG, "builder cannot be null");
        }
        return null;
    }

    /**
     * Same steps as buildCdmaRecord, for GSM.
     */
    public static GSMRecord buildGSMRecord(GSMRecord.Builder builder, GsmRecordContext context)
    {
        if (builder != null)
        {
            builder.addAgeInNano(context.mAgeInNano);
            return builder.addIdentityRecord(context.mIdentityRecord)
                    .addSignalRecord(context.mSignalRecord).build();
        }
        else
        {
            Log.e(TAG, "builder cannot be null");
        }
        return null;
    }

    public static GSMSignalRecord buildGSMSignalRecord(GSMSignalRecord.Builder builder,
            GsmSignalContext context)
    {
        if (builder != null)
        {
            return builder.addSignalLevel(context.mSignalLevel)
                    .addAsuSignalLevel(context.mAsuSignalLevel)
                    .addSignalStrength(context.mSignalStrength).build();
        }
        else
        {
            Log.e(TAG, "builder cannot be null");
        }
        return null;
    }

    public static GSMIdentityRecord buildGSMIdentityRecord(GSMIdentityRecord.Builder builder,
            GsmIdentityContext context)
    {
        if (builder != null)
        {
            return builder.addCellId(context.mCellId).addAreaCode(context.mAreaCode)
                    .addCountryCode(context.mCountryCode).addNetworkCode(context.mNetworkCode)
                    .build();
        }
        else
        {
            Log.e(TAG, "builder cannot be null");
        }
        return null;
    }

    /**
     * Same steps as buildCdmaRecord, for WCDMA.
     */
    public static WcdmaRecord buildWcdmaRecord(WcdmaRecord.Builder builder,
            WcdmaRecordcontext context)
    {
        if (builder != null)
        {
            builder.addAgeInNano(context.mAgeInNano);
            return builder.addIdentityRecord(context.mIdentityRecord)
                          .addSignalRecord(context.mSignalRecord).build();
        }
        else
        {
            Log.e(TAG, "builder cannot be null");
        }
        return null;
    }

    public static WcdmaSignalRecord buildWcdmaSignalRecord(WcdmaSignalRecord.Builder builder,
            WcdmaSignalContext context)
    {
        if (builder != null)
        {
            return builder.addSignalLevel(context.mSignalLevel)
                    .addAsuSignalLevel(context.mAsuSignalLevel)
                    .addSignalStrength(context.mSignalStrength).build();
        }
        else
        {
            Log.e(TAG, "builder cannot be null");
        }
        return null;
    }

    public static WcdmaIdentityRecord buildWcdmaIdentityRecord(WcdmaIdentityRecord.Builder builder,
            WcdmaIdentityContext context)
    {
        if (builder != null)
        {
            return builder.addCellId(context.mCellId).addAreaCode(context.mAreaCode)
                    .addCountryCode(context.mCountryCode).addNetworkCode(context.mNetworkCode)
                    .addPhysicalCellId(context.mPhysicalCellId)
                    .addScramblingCode(context.mScramblingCode).build();
        }
        else
        {
            Log.e(TAG, "builder cannot be null");
        }
        return null;
    }

    /**
     * Same steps as buildCdmaRecord, for LTE.
     */
    public static LteRecord buildLteRecord(LteRecord.Builder builder, LteRecordContext context)
    {
        if (builder != null)
        {
            builder.addAgeInNano(context.mAgeInNano);
            return builder.addIdentityRecord(context.mIdentityRecord)
                    .addSignalRecord(context.mSignalRecord).build();
        }
        else
        {
           
            Log.e(TAG, "builder cannot be null");
        }
        return null;
    }

    public static LteSignalRecord buildLteSignalRecord(LteSignalRecord.Builder builder,
            LteSignalContext context)
    {
        if (builder != null)
        {
            // Beyond the level, ASU and strength values that the GSM and WCDMA signal records also
            // carry, LTE adds RSRP, RSRQ and RSSNR.
            return builder.addSignalLevel(context.mSignalLevel)
                    .addAsuSignalLevel(context.mAsuSignalLevel)
                    .addSignalStrength(context.mSignalStrength).addRsrpLevel(context.mRsrp)
                    .addRsrqLevel(context.mRsrq).addRssnrLevel(context.mRssnr).build();
        }
        else
        {
            Log.e(TAG, "builder cannot be null");
        }
        return null;
    }

    public static LteIdentityRecord buildLteIdentityRecord(LteIdentityRecord.Builder builder,
            LteIdentityContext context)
    {
        if (builder != null)
        {
            // Beyond cell, area, country and network codes, LTE identity adds physical cell id,
            // tracking area code and EARFCN.
            return builder.addCellId(context.mCellId).addAreaCode(context.mAreaCode)
                    .addCountryCode(context.mCountryCode).addNetworkCode(context.mNetworkCode)
                    .addPhysicalCellId(context.mPhysicalCellId)
                    .addTrackingAreaCode(context.mTrackingAreaCode).addEarfcn(context.mEarfcn)
                    .build();
        }
        else
        {
            Log.e(TAG, "builder cannot be null");
        }
        return null;
    }

    /**
     * Builds records for every access point of every network known to the NetworkService
     * singleton. Returns null when the service has no collection or the collection yields a null
     * list.
     */
    public static List<NetworkRecord> getNetworkRecordList(Context context)
    {
        NetworkService networkService = NetworkService.getInstance(context);
        NetworkCollection netCollection = networkService.getNetworkCollection();
        if (netCollection != null)
        {
            return getNetworkRecordList(netCollection.getAllNetworks());

        }
        return null;
    }

    private static List<NetworkRecord> getNetworkRecordList(List<WiFiNetwork> networkList)
    {
        if (networkList != null)
        {
            return buildNetworkRecordList(networkList);
        }
        return null;
    }

    /**
     * Returns an empty string for a null accumulator; otherwise whatever the accumulator holds
     * under connectionStatusCode.
     */
    public static String getConnStatusCode(OMAccumulator connAccum)
    {
        String statusCode = "";
        if (connAccum != null)
        {
            statusCode = connAccum.getValue("connectionStatusCode");
        }
        return statusCode;
    }

    /**
     * Keeps the text before the first "MHz" and appends ":MHz", so "2412MHz" becomes "2412:MHz"
     * and "2412 MHz" becomes "2412 :MHz". Anything after the unit is dropped, a value without MHz
     * is returned unchanged, and a null accumulator or null value gives null.
     */
    private static String getFrequency(OMAccumulator connectionAccumulator)
    {
        String strFrequency = null;
        if (connectionAccumulator != null)
        {
            strFrequency = connectionAccumulator.getValue("frequency");
            if (strFrequency != null)
            {
                int index = strFrequency.indexOf("MHz");
                if (index != -1)
                {
                    strFrequency = strFrequency.substring(0, index) + ":" + "MHz";
                }
            }
        }
        return strFrequency;
    }

    /**
     * Same rewrite for link speed with the unit Mbps: "72Mbps" becomes "72:Mbps" and "72 Mbps"
     * becomes "72 :Mbps"; a null accumulator gives null.
     */
    private static String getLinkSpeed(OMAccumulator connectionAccumulator)
    {
        String strLinkspeed = null;
        if (connectionAccumulator != null)
        {
            strLinkspeed = connectionAccumulator.getValue("linkSpeed");
            if (strLinkspeed != null)
            {
                int index = strLinkspeed.indexOf("Mbps");
                if (index != -1)
                {
                    strLinkspeed = strLinkspeed.substring(0, index) + ":" + "Mbps";
                }
            }
        }
        return strLinkspeed;
    }

    /**
     * Copies every VPN context field into a VpnRecord builder from the factory and builds it.
     */
    static VpnRecord buildVpnRecord(VpnRecordContext context)
    {
        VpnRecord.Builder builder = (VpnRecord.Builder) RecordFactory
                                        .createBuilder(34);
        builder.setHostName(context.mHostName).setTunnelName(context.mTunnelName)
                .setProvider(context.mProvider)
                .setConnectionSuccess(context.mIsConnectionSuccess)
                .setFailureReason(context.mFailureReason)
                .setConnectionSource(context.mConnectionSource).setDuration(context.mDuration)
                .setBytesRx(context.mBytesRx).setBytesTx(context.mBytesTx)
                .addStartTimeStamp(context.mStartTimStamp)
                .addEndTimeStamp(context.mEndTimeStamp);
        return builder.build();
    }

    /**
     * Fills a cell usage record from the helper's cellular byte and packet counters and session
     * times. Carrier name and radio technology are added only when the TelephonyManager service is
     * available, and the carrier only when its name is non-empty.
     */
    static CellUsageRecord buildCellUsageRecord(Context context, SessionUsageHelper helper)
    {
        CellUsageRecord.Builder usageRecordBuilder = (CellUsageRecord.Builder) RecordFactory
                .createBuilder(32);
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null)
        {
            String carrier = telephonyManager.getNetworkOperatorName();
            if (!StringUtil.isNullOrEmpty(carrier))
            {
                usageRecordBuilder.setCarrier(carrier);
            }
            
            // MdsUtil's detailed network class string is set as the radio technology as returned.
            String networkType = MdsUtil.getDetailedNetworkClass(context);
            usageRecordBuilder.setRadioTech(networkType);
        }

        usageRecordBuilder.setReceivedBytes(helper.getCellBytesRx())
                .setTransferredBytes(helper.getCellBytesTx())
                .setRxCounter(helper.getCellRxCounter()).setTxCounter(helper.getCellTxCounter())
                .addStartTimeStamp(helper.getCellStartTimeStamp())
                .addEndTimeStamp(helper.getCellEndTimeStamp());
        return usageRecordBuilder.build();
    }

    /**
     * Sets only the Wi-Fi session's received and transferred byte counts; unlike the cell usage
     * record, no timestamps or packet counters are added.
     */
    static WiFiUsageRecord buildWifiUsageRecord(SessionUsageHelper sessionHelper)
    {
        WiFiUsageRecord.Builder wifiBuilder = (WiFiUsageRecord.Builder) RecordFactory
                .createBuilder(33);
        wifiBuilder.setReceivedBytes(sessionHelper.getWifiSessionRx()).setTransferredBytes(
                sessionHelper.getWifiSessionTx());
        return wifiBuilder.build();
    }

    /**
     * Wraps the non-cached responses in one JSON string inside a record with the given start and
     * end times. Returns null when no response qualifies, and also when there is no builder, which
     * is the only case that is logged.
     */
    public static KronosResponseRecord buildKronsRecord(List<ThemisAPResponse> rtnList, long startTime, long endTime)
    {
        KronosResponseRecord.Builder builder = (KronosResponseRecord.Builder) RecordFactory
                .createBuilder(28);
        JSONObject jObject = getThemisResponse(rtnList);
        if (builder != null)
        {
            // Timestamps are set only when there is a response to send, so an empty result never
            // leaves a half-filled builder behind.
            if (jObject != null)
            {
                builder.addStartTimeStamp(startTime)
                        .addEndTimeStamp(endTime);
                String entry = jObject.toString();
                return builder.addResponse(entry).build();
            }
        }
        else
        {
            Log.e(TAG, "builder cannot be null");
        }
        return null;
    }

    /**
     * Gathers the JSON objects of non-null, non-cached responses into an array under "aps".
     * Returns null when none qualify or when JSON assembly throws, so {"aps":[...]} comes back
     * only with at least one entry.
     */
    private static JSONObject getThemisResponse(List<ThemisAPResponse> rtnList)
    {
        JSONObject jResponseObject = null;
        try
        {
            JSONArray apList = new JSONArray();
            for (ThemisAPResponse response : rtnList)
            {
                // cached responses are not included
                if (response != null && response.getSource() != ThemisAPResponse.Source.CACHE)
                {
                    apList.put(response.getJsonObject());
                }
            }
            if (apList.length() > 0) // add only if we had calls
            {
                jResponseObject = new JSONObject();
                jResponseObject.put("aps", apList);
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, e.getMessage());
        }
        return jResponseObject;
    }

    /**
     * Prefers the record's old auth method when it is non-empty and falls back to its current one
     * otherwise; the chosen value is then mapped through DemeterUtil.getAuthType.
     */
    public static String getAuthMethodFromNwRecord(IpassNwRecord nwRecord)
    {
        String oldAuthMethod = nwRecord.getOldAuthMethod();
        String authMethod = nwRecord.getAuthMethod();
        authMethod = StringUtil.isNullOrEmpty(oldAuthMethod) ? authMethod : oldAuthMethod;
        authMethod = DemeterUtil.getAuthType(authMethod);

        return authMethod;
    }

    /**
     * Compresses with ZipUtil and Base64-encodes with NO_WRAP, giving one line of text per
     * captured form or page with no embedded line breaks.
     */
    private static String getBase64EncodedString(String fhisString)
    {
        return Base64.encodeToString(ZipUtil.compress(fhisString), Base64.NO_WRAP);
    }
}

/*
 * Builds a MobileRecord snapshot of the cells the phone is registered on, for GSM, LTE, WCDMA and
 * CDMA. getMobileRecord first checks for telephony access, a SIM operator and location permission.
 * It then takes cell info from a process-wide phone state listener, or from TelephonyManager when
 * the listener has none, and passes it with the listener's latest SignalStrength to
 * getMobileRecordTelephony. That method sorts each registered cell by type and fills a context
 * object with the cell's identity and signal values, and RecordContextBuilder turns each context
 * into a record using the matching builder. The per-cell records are then wrapped into one
 * MobileRecord along with roaming, operator and radio technology data, and all thirteen builders
 * are created once per helper and reused on every call.
 */
package com.sollevel.demeter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.demeter.record.CDMARecord;
import com.sollevel.demeter.record.CDMASignalRecord;
import com.sollevel.demeter.record.CdmaIdentityRecord;
import com.sollevel.demeter.record.GSMIdentityRecord;
import com.sollevel.demeter.record.GSMRecord;
import com.sollevel.demeter.record.GSMSignalRecord;
import com.sollevel.demeter.record.LteIdentityRecord;
import com.sollevel.demeter.record.LteRecord;
import com.sollevel.demeter.record.LteSignalRecord;
import com.sollevel.demeter.record.MobileRecord;
import com.sollevel.demeter.record.RecordFactory;
import com.sollevel.demeter.record.WcdmaIdentityRecord;
import com.sollevel.demeter.record.WcdmaRecord;
import com.sollevel.demeter.record.WcdmaSignalRecord;
import com.sollevel.permissions.RuntimePermissionHelper;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

class MobileRecordHelper {

    private static String TAG = "OM.MobileRecordHelper";
    private Context mContext;
    /**
     * Static, so one listener is shared by every helper in the process. It is created and
     * registered by the first getMobileRecord call that gets past the checks, using that helper's
     * context and TelephonyManager.
     */
    private static CustomPhoneStateListener sCustomPhoneStateListener;
    /**
     * Stays null below API 18 (JELLY_BEAN_MR2), and while it is null both getMobileRecord and
     * createMobileRecord return null.
     */
    private TelephonyManager mTelephonyManager = null;

    private GSMIdentityRecord.Builder mGsmIdentityRecordBuilder;
    private LteIdentityRecord.Builder mLteIdentityeRecordBuilder;
    private WcdmaIdentityRecord.Builder mWcdmaIdentityeRecordBuilder;
    private CdmaIdentityRecord.Builder mCdmaIdentityeRecordBuilder;
    private GSMSignalRecord.Builder mGSMSignalRecordBuilder;
    private LteSignalRecord.Builder mLteSignalRecordBuilder;
    private WcdmaSignalRecord.Builder mWcdmaSignalRecordBuilder;
    private CDMASignalRecord.Builder mCdmaSignalRecordBuilder;
    private GSMRecord.Builder mGSMRecordBuilder;
    private LteRecord.Builder mLteRecordBuilder;
    private WcdmaRecord.Builder mWcdmaRecordBuilder;
    private CDMARecord.Builder mCdmaRecordBuilder;
    private MobileRecord.Builder mMobileRecordBuilder;

    /**
     * Each code passed to RecordFactory.createBuilder must match the builder type its result is
     * cast to; a mismatch throws ClassCastException here, when the helper is constructed.
     */
    MobileRecordHelper(Context context) {
        mContext = context;
        if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        }
        // Identity records
        mGsmIdentityRecordBuilder = (GSMIdentityRecord.Builder) RecordFactory.createBuilder(15);
        mLteIdentityeRecordBuilder = (LteIdentityRecord.Builder) RecordFactory.createBuilder(19);
        mWcdmaIdentityeRecordBuilder = (WcdmaIdentityRecord.Builder) RecordFactory.createBuilder(21);
        mCdmaIdentityeRecordBuilder = (CdmaIdentityRecord.Builder) RecordFactory.createBuilder(17);
        // Signal records
        mGSMSignalRecordBuilder = (GSMSignalRecord.Builder) RecordFactory.createBuilder(16);
        mLteSignalRecordBuilder = (LteSignalRecord.Builder) RecordFactory.createBuilder(20);
        mWcdmaSignalRecordBuilder = (WcdmaSignalRecord.Builder) RecordFactory.createBuilder(22);
        mCdmaSignalRecordBuilder = (CDMASignalRecord.Builder) RecordFactory.createBuilder(18);

        // Identity & Signal Records
        mGSMRecordBuilder = (GSMRecord.Builder) RecordFactory.createBuilder(23);
        mLteRecordBuilder = (LteRecord.Builder) RecordFactory.createBuilder(24);
        mWcdmaRecordBuilder = (WcdmaRecord.Builder) RecordFactory.createBuilder(25);
        mCdmaRecordBuilder = (CDMARecord.Builder) RecordFactory.createBuilder(26);

        mMobileRecordBuilder = (MobileRecord.Builder) RecordFactory.createBuilder(27);
    }

    /**
     * Returns null when no TelephonyManager is held, when the SIM operator string is null or
     * empty, or when location permission is missing. Because the permission is checked here at
     * runtime, the lint warning on the permission-guarded calls below is suppressed.
     */
    @SuppressLint("MissingPermission")
    public MobileRecord getMobileRecord() {
        if (mTelephonyManager == null)
            return null;

        if (StringUtil.isNullOrEmpty(mTelephonyManager.getSimOperator()))
            return null;

        if (!RuntimePermissionHelper.getInstance(mContext).hasLocationPermission())
            return null;

        /* To trigger the listener */
        if (sCustomPhoneStateListener == null) {
            // Only the first call that reaches this point creates and registers the listener,
            // asking for signal strength, cell location and cell info updates; later calls, from
            // any helper, read what the same listener holds.
            sCustomPhoneStateListener = new CustomPhoneStateListener(mContext);
            mTelephonyManager.listen(sCustomPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                    | PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_CELL_INFO);
        }

        // The listener's cached list is used when it holds at least one cell. A null or empty
        // cache falls back to a direct getAllCellInfo query, and a null result from that query is
        // handled in getMobileRecordTelephony.
        List<CellInfo> cellInfoList = null;
        if (!(sCustomPhoneStateListener.getCurrentCellInfo() == null ||
                sCustomPhoneStateListener.getCurrentCellInfo().isEmpty()))
            cellInfoList = sCustomPhoneStateListener.getCurrentCellInfo();
        else
            cellInfoList = mTelephonyManager.getAllCellInfo();

        // The SignalStrength is passed on even when it is null, and createLteSignalRecord copes
        // with that.
        return getMobileRecordTelephony(cellInfoList, sCustomPhoneStateListener.getSignalStrength());
    }

    /**
     * Keeps only registered cells; unregistered neighbours are dropped. A null list still yields a
     * MobileRecord whose four lists are empty. Any exception is logged, and null is returned for
     * the whole record.
     */
    private MobileRecord getMobileRecordTelephony(List<CellInfo> cellInfoList, SignalStrength signalStrength) {
        MobileRecord mobileRecord = null;
        try {
            List<GSMRecord> gsmRecordList = new ArrayList<>();
            List<LteRecord> lteRecordList = new ArrayList<>();
            List<WcdmaRecord> wcdmaRecordList = new ArrayList<>();
            List<CDMARecord> cdmaRecordList = new ArrayList<>();

            if (cellInfoList == null) {
                Log.i(TAG, "no cell info");
            } else {
                for (CellInfo cellInfo : cellInfoList) {
                    boolean registered = cellInfo.isRegistered();
                    // CellInfo timestamps use the elapsed-realtime clock, so this is the age of
                    // the reading. For example, with the clock at 5,000,000,000 ns and a timestamp
                    // of 4,200,000,000 ns, the age is 800,000,000 ns (0.8 s).
                    long ageInNano = SystemClock.elapsedRealtimeNanos() - cellInfo.getTimeStamp();
                    if (registered) {
                        // A registered cell whose CellInfo subclass is not one of these four
                        // produces no record.
                        if (cellInfo instanceof CellInfoGsm) {
                            CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo;
                            CellIdentityGsm identityGsm = cellInfoGsm.getCellIdentity();
                            CellSignalStrengthGsm signalGsm = cellInfoGsm.getCellSignalStrength();
                            gsmRecordList.add(createGsmRecord(ageInNano, createGSMIdentityRecord(identityGsm), createGSMSignalRecord(signalGsm)));
                        } else if (cellInfo instanceof CellInfoLte) {
                            CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
                            CellIdentityLte identityLte = cellInfoLte.getCellIdentity();
                            CellSignalStrengthLte signalLte = cellInfoLte.getCellSignalStrength();
                            // LTE is the only type that also receives the SignalStrength snapshot,
                            // whose text fields can override the per-cell values.
                            lteRecordList.add(creatLteRecord(ageInNano, creatLTEIdentityRecord(identityLte), createLteSignalRecord(signalLte, signalStrength)));
                        } else if (cellInfo instanceof CellInfoWcdma) {
                            CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfo;
                            CellIdentityWcdma cellIdentityWcdma = cellInfoWcdma.getCellIdentity();
                            CellSignalStrengthWcdma signalStrengthWcdma = cellInfoWcdma.getCellSignalStrength();
                            wcdmaRecordList.add(creatWcdmaRecord(ageInNano, createWcdmaIdentityRecord(cellIdentityWcdma), createWcdmaSignalRecord(signalStrengthWcdma)));
                        } else if (cellInfo instanceof CellInfoCdma) {
                            CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfo;
                            CellIdentityCdma cellIdentityCdma = cellInfoCdma.getCellIdentity();
                            CellSignalStrengthCdma signalStrengthCdma = cellInfoCdma.getCellSignalStrength();
                            cdmaRecordList.add(creatCdmaRecord(ageInNano, createCdmaIdentityRecord(cellIdentityCdma), creatCdmaSignalRecord(signalStrengthCdma)));
                        }
                    }
                }
            }
            // Reached even when every list is empty, so a missing cell list still yields roaming
            // and operator data.
            mobileRecord = createMobileRecord(gsmRecordList, lteRecordList, wcdmaRecordList, cdmaRecordList);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e.getMessage());
        }
        return mobileRecord;
    }

    protected GSMIdentityRecord createGSMIdentityRecord(CellIdentityGsm identity) {
        RecordContextBuilder.GsmIdentityContext context = new RecordContextBuilder.GsmIdentityContext();
        context.mCellId = identity.getCid();
        context.mAreaCode = identity.getLac();
        context.mCountryCode = identity.getMcc();
        context.mNetworkCode = identity.getMnc();

        return RecordContextBuilder.buildGSMIdentityRecord(mGsmIdentityRecordBuilder, context);
    }

    /**
     * Takes the CellSignalStrength base type and reads only dBm, level and ASU from it.
     */
    private GSMSignalRecord createGSMSignalRecord(CellSignalStrength signal) {
        RecordContextBuilder.GsmSignalContext context = new RecordContextBuilder.GsmSignalContext();
        context.mSignalStrength = signal.getDbm();
        context.mSignalLevel = signal.getLevel();
        context.mAsuSignalLevel = signal.getAsuLevel();
        return RecordContextBuilder.buildGSMSignalRecord(mGSMSignalRecordBuilder, context);
    }

    /**
     * Combines the identity record, the signal record and the cell's age into a single record. The
     * LTE, WCDMA and CDMA versions below follow the same pattern, each with its own builder.
     */
    private GSMRecord createGsmRecord(long ageInNanoSeconds, GSMIdentityRecord identityRecord, GSMSignalRecord signalRecord) {
        RecordContextBuilder.GsmRecordContext context = new RecordContextBuilder.GsmRecordContext();
        context.mAgeInNano = ageInNanoSeconds;
        context.mIdentityRecord = identityRecord;
        context.mSignalRecord = signalRecord;

        return RecordContextBuilder.buildGSMRecord(mGSMRecordBuilder, context);
    }

    /**
     * Both mAreaCode and mTrackingAreaCode are filled from the TAC. EARFCN needs API 24 (N), so
     * older devices store Integer.MAX_VALUE in its place.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private LteIdentityRecord creatLTEIdentityRecord(CellIdentityLte identity) {
        RecordContextBuilder.LteIdentityContext context = new RecordContextBuilder.LteIdentityContext();
        context.mCellId = identity.getCi();
        context.mAreaCode = identity.getTac();
        context.mCountryCode = identity.getMcc();
        context.mNetworkCode = identity.getMnc();
        context.mPhysicalCellId = identity.getPci();
        context.mTrackingAreaCode = identity.getTac();
        context.mEarfcn = DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.N ? identity.getEarfcn() : Integer.MAX_VALUE;

        return RecordContextBuilder.buildLteIdentityRecord(mLteIdentityeRecordBuilder, context);
    }

    /**
     * Prefers numbers parsed from SignalStrength.toString(): field 8 replaces getDbm as the signal
     * strength, field 9 gives RSRP, field 10 RSRQ and field 11 RSSNR, each used only when the
     * split array is long enough. A missing field falls back to the CellSignalStrengthLte getter
     * on API 26 (O) and up; below that it becomes Integer.MAX_VALUE, except RSRP, which is left
     * unassigned here. Level and ASU always come from the per-cell signal.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private LteSignalRecord createLteSignalRecord(CellSignalStrengthLte signal, SignalStrength signalStrength) {
        RecordContextBuilder.LteSignalContext context = new RecordContextBuilder.LteSignalContext();

        // Values are read from the space separated fields of SignalStrength.toString() when present
        String strSignalStrength = signalStrength != null ? signalStrength.toString() : "";
        // Splits on single spaces, so two spaces in a row produce an empty string. That shifts the
        // indices, and the empty string then fails the numeric check.
        String[] fields = strSignalStrength.split(" ");
        // If any of fields 8 to 11 that exist is not an integer, the whole array is dropped and
        // every value falls back to the getters. This also means the Integer.valueOf calls below
        // cannot throw. For example, a null SignalStrength gives "", which splits to one empty
        // field; the check passes with nothing to test, and the length of 1 sends every value to
        // the fallbacks.
        if (!hasNumericFields(fields)) {
            fields = new String[0];
        }

        // Example: with 10 fields, fields 8 and 9 supply the signal strength and RSRP, while RSRQ
        // and RSSNR come from the getters on O and up, or are Integer.MAX_VALUE below that.
        context.mSignalStrength = fields.length >= 9 ? Integer.valueOf(fields[8]) : signal.getDbm();
        context.mSignalLevel = signal.getLevel();
        context.mAsuSignalLevel = signal.getAsuLevel();
        if (fields.length >= 10) {
            context.mRsrp = Integer.valueOf(fields[9]);
        } else if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.O) {
            context.mRsrp = signal.getRsrp();
        }

        if (fields.length >= 11) {
            context.mRsrq = Integer.valueOf(fields[10]);
        } else if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.O) {
            context.mRsrq = signal.getRsrq();
        } else {
            context.mRsrq = Integer.MAX_VALUE;
        }

        if (fields.length >= 12) {
            context.mRssnr = Integer.valueOf(fields[11]);
        } else if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.O) {
            context.mRssnr = signal.getRssnr();
        } else {
            context.mRssnr = Integer.MAX_VALUE;
        }

        Log.i(TAG, String.format("SignalStrength %d,   Rsrp %d, Rsrq %d, Rssnr %d", context.mSignalStrength, context.mRsrp, context.mRsrq, context.mRssnr));

        return RecordContextBuilder.buildLteSignalRecord(mLteSignalRecordBuilder, context);
    }

    /**
     * Tests only indices 8 up to 11 that exist in the array, so any array of 8 fields or fewer
     * passes without a test. For example, an array of 10 fields has indices 8 and 9 tested.
     */
    private static boolean hasNumericFields(String[] fields) {
        try {
            for (int i = 8; i < Math.min(fields.length, 12); i++) {
                Integer.parseInt(fields[i]);
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private LteRecord creatLteRecord(long ageInNanoSeconds, LteIdentityRecord identityRecord, LteSignalRecord signalRecord) {
        RecordContextBuilder.LteRecordContext context = new RecordContextBuilder.LteRecordContext();
        context.mAgeInNano = ageInNanoSeconds;
        context.mIdentityRecord = identityRecord;
        context.mSignalRecord = signalRecord;

        return RecordContextBuilder.buildLteRecord(mLteRecordBuilder, context);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private WcdmaIdentityRecord createWcdmaIdentityRecord(CellIdentityWcdma identity) {
        RecordContextBuilder.WcdmaIdentityContext context = new RecordContextBuilder.WcdmaIdentityContext();

        context.mCellId = identity.getCid();
        context.mAreaCode = identity.getLac();
        context.mCountryCode = identity.getMcc();
        context.mNetworkCode = identity.getMnc();
        context.mScramblingCode = identity.getPsc();

        return RecordContextBuilder.buildWcdmaIdentityRecord(mWcdmaIdentityeRecordBuilder, context);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private WcdmaSignalRecord createWcdmaSignalRecord(CellSignalStrengthWcdma signal) {
        RecordContextBuilder.WcdmaSignalContext context = new RecordContextBuilder.WcdmaSignalContext();

        context.mSignalStrength = signal.getDbm();
        context.mSignalLevel = signal.getLevel();
        context.mAsuSignalLevel = signal.getAsuLevel();

        return RecordContextBuilder.buildWcdmaSignalRecord(mWcdmaSignalRecordBuilder, context);
    }

    private WcdmaRecord creatWcdmaRecord(long ageInNanoSeconds, WcdmaIdentityRecord identityRecord, WcdmaSignalRecord signalRecord) {
        RecordContextBuilder.WcdmaRecordcontext context = new RecordContextBuilder.WcdmaRecordcontext();
        context.mAgeInNano = ageInNanoSeconds;
        context.mIdentityRecord = identityRecord;
        context.mSignalRecord = signalRecord;

        return RecordContextBuilder.buildWcdmaRecord(mWcdmaRecordBuilder, context);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private CdmaIdentityRecord createCdmaIdentityRecord(CellIdentityCdma identity) {
        RecordContextBuilder.CdmaIdentityContext context = new RecordContextBuilder.CdmaIdentityContext();

        context.mBaseStationId = identity.getBasestationId();
        context.mNetworkId = identity.getNetworkId();
        context.mSystemId = identity.getSystemId();
        context.mLatitude = identity.getLatitude();
        context.mLongitude = identity.getLongitude();

        return RecordContextBuilder.buildCdmaIdentityRecord(mCdmaIdentityeRecordBuilder, context);
    }

    /**
     * CDMA and EV-DO dBm and levels go into separate fields; EV-DO Ec/Io is stored in
     * mEVDbSignalLevel and EV-DO SNR in mSignalNoiceRatio.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private CDMASignalRecord creatCdmaSignalRecord(CellSignalStrengthCdma signal) {
        RecordContextBuilder.CdmaSignalContext context = new RecordContextBuilder.CdmaSignalContext();

        context.mSignalStrength = signal.getCdmaDbm();
        context.mEVSignalStrength = signal.getEvdoDbm();
        context.mSignalLevel = signal.getCdmaLevel();
        context.mEVSignalLevel = signal.getEvdoLevel();
        context.mEVDbSignalLevel = signal.getEvdoEcio();
        context.mSignalNoiceRatio = signal.getEvdoSnr();

        return RecordContextBuilder.buildCdmaSignalRecord(mCdmaSignalRecordBuilder, context);
    }

    private CDMARecord creatCdmaRecord(long ageInNanoSeconds, CdmaIdentityRecord identityRecord, CDMASignalRecord signalRecord) {
        RecordContextBuilder.CdmaRecordContext context = new RecordContextBuilder.CdmaRecordContext();
        context.mAgeInNano = ageInNanoSeconds;
        context.mIdentityRecord = identityRecord;
        context.mSignalRecord = signalRecord;

        return RecordContextBuilder.buildCdmaRecord(mCdmaRecordBuilder, context);
    }

    private MobileRecord createMobileRecord(List<GSMRecord> gsmRecordList,
                                            List<LteRecord> lteRecordList,
                                            List<WcdmaRecord> wcdmaRecordList,
                                            List<CDMARecord> cdmaRecordList) {
        MobileRecord mobileRecord = null;
        // Returns null when no TelephonyManager is held, although getMobileRecord already returns
        // before this point in that case.
        if (mTelephonyManager != null) {
            RecordContextBuilder.MobileRecordContext context = new RecordContextBuilder.MobileRecordContext();

            // Roaming is stored as 1 when the network reports roaming, otherwise 0.
            context.mRoamingValue = mTelephonyManager.isNetworkRoaming() ? 1 : 0;
            String networkOperator = mTelephonyManager.getNetworkOperator();

            // mMobileCarrierNumber is left unset when the operator string is null or empty;
            // otherwise it gets the trimmed string.
            if (!StringUtil.isNullOrEmpty(networkOperator)) {
                context.mMobileCarrierNumber = networkOperator.trim();  //MCCMNC
            }

            context.mGSMRecordList = gsmRecordList;
            context.mLteRecordList = lteRecordList;
            context.mWcdmaRecordList = wcdmaRecordList;
            context.mCdmaRecordList = cdmaRecordList;
            context.mRadioTechnology = MdsUtil.getDetailedNetworkClass(mContext);

            // The four lists are handed over as built, without being copied here.
            mobileRecord = RecordContextBuilder.buildMobileRecord(mMobileRecordBuilder, context);
        }
        return mobileRecord;
    }
}

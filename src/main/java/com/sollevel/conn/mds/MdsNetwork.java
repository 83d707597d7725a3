/*
 * Takes a one-time snapshot of the mobile network from TelephonyManager in the constructor and
 * serves it through plain getters that never refresh it. The device ID, the subscriber ID, and the
 * network type with cell location are each read in their own try block, so a SecurityException on
 * one leaves only those fields at their defaults while the other reads still run.
 */
package com.sollevel.conn.mds;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.telephony.cdma.CdmaCellLocation;

import com.sollevel.conn.BaseNetwork;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.jsonlog.connection.Log;

/**
 * A mobile data network, read from the TelephonyManager when it is created: operator, SIM,
 * cell, radio type and roaming.
 */
public class MdsNetwork extends BaseNetwork
{
    private static final String TAG = "OM.MdsNetwork";

    private final String mMdsNetworkTypeStr;
    /**
     * Stays NETWORK_TYPE_UNKNOWN when there is no TelephonyManager or getNetworkType throws
     * SecurityException.
     */
    private int mMdsNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
    /**
     * These String fields default to "" and are only ever set through nonNull or String.valueOf,
     * so their getters never return null.
     */
    private String mCellId = "";
    private String mNetworkCountryIso = "";
    private String mDeviceId = "";
    private String mSubscriberId = "";
    private String mSimOperator = "";
    private String mSimOperatorName = "";
    private boolean mIsRoaming = false;

    /**
     * @param type the OS network type name ("mobile", "mobile_hipri", ...)
     */
    @SuppressWarnings({"deprecation", "MissingPermission"})
    public MdsNetwork(Context context, String type)
    {
        super(EnumOMNetworkType.MDS);
        mMdsNetworkTypeStr = type;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the constructor stops here, so every field except the type
        // string keeps its default.
        if (tm == null)
            return;
        mNetworkCountryIso = nonNull(tm.getNetworkCountryIso());
        mSimOperator = nonNull(tm.getSimOperator());
        mSimOperatorName = nonNull(tm.getSimOperatorName());
        mIsRoaming = tm.isNetworkRoaming();
        try {
            mDeviceId = nonNull(tm.getDeviceId());
        } catch (SecurityException e) {
            Log.i(TAG, "no device id permission: ", e.getMessage());
        }
        try {
            mSubscriberId = nonNull(tm.getSubscriberId());
        } catch (SecurityException e) {
            Log.i(TAG, "no subscriber id permission: ", e.getMessage());
        }
        // getNetworkType runs before getCellLocation, so if only getCellLocation throws, the type
        // is kept and the cell ID stays empty.
        try {
            mMdsNetworkType = tm.getNetworkType();
            CellLocation loc = tm.getCellLocation();
            // A GSM location gives its cell ID and a CDMA one its base station ID; a null or other
            // location leaves mCellId empty.
            if (loc instanceof GsmCellLocation)
                mCellId = String.valueOf(((GsmCellLocation) loc).getCid());
            else if (loc instanceof CdmaCellLocation)
                mCellId = String.valueOf(((CdmaCellLocation) loc).getBaseStationId());
        } catch (SecurityException e) {
            // Without the phone permissions these fields stay empty.
            Log.i(TAG, "no phone state permission: ", e.getMessage());
        }
    }

    private static String nonNull(String s)
    {
        return s == null ? "" : s;
    }

    public String getMdsNetworkTypeStr()
    {
        return mMdsNetworkTypeStr;
    }

    public int getMdsNetworkType()
    {
        return mMdsNetworkType;
    }

    public String getCellId()
    {
        return mCellId;
    }

    public String getNetworkCountryIso()
    {
        return mNetworkCountryIso;
    }

    public String getDeviceId()
    {
        return mDeviceId;
    }

    public String getSubscriberId()
    {
        return mSubscriberId;
    }

    public String getSimOperator()
    {
        return mSimOperator;
    }

    public String getSimOperatorName()
    {
        return mSimOperatorName;
    }

    public boolean isRoaming()
    {
        return mIsRoaming;
    }

    @Override
    public String toString()
    {
        // Example: type "mobile", operator name "Op" and roaming give "MDS(mobile, Op, roaming)";
        // without roaming the last part is dropped.
        return String.format("MDS(%s, %s%s)", mMdsNetworkTypeStr, mSimOperatorName, mIsRoaming ? ", roaming" : "");
    }
}

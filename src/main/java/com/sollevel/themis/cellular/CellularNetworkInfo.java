/*
 * Immutable description of one cell. It holds the GSM, UMTS and LTE codes and the CDMA ids, with 0
 * in any field the radio type does not use. The constructor builds a colon-joined unique id once.
 * loadJsonObject reads the short keys through readCNValue, and toJsonObject writes the same keys
 * back as strings, with an empty string for 0. Values survive a round trip.
 */
package com.sollevel.themis.cellular;

import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CellularNetworkInfo
{
    private static String TAG = "OM.Themis.cellular.Network";

    /*
        Note:
        For UMTS / GSM / LTE
           mnc - Mobile Network Code
           mcc - Mobile Country Code
           lac - Location Area Code
           ci - Cell Id

        For CDMA
           sid - System Id
           nid - Network Id
           bid - Base station Id
     */
    private final int mCellId;
    private final int mMobileNetworkCode;
    private final int mMobileCountryCode;
    private final int mLocationAreaCode;

    private final int mSystemId;
    private final int mNetworkId;
    private final int mBaseStationId;
    private final String mUniqueId;

    // Created only within this package
    CellularNetworkInfo(int mobileCountryCode, int mobileNetworkCode, int locationAreacode, int cellId,
                        int basetationId, int networkId, int systemId)
    {
        mCellId = cellId;
        mMobileNetworkCode = mobileNetworkCode;
        mMobileCountryCode = mobileCountryCode;
        mLocationAreaCode = locationAreacode;
        mSystemId = systemId;
        mNetworkId = networkId;
        mBaseStationId = basetationId;
        mUniqueId = createUniqueId();
    }

    private String createUniqueId()
    {
        // For example, mcc 310, mnc 260, lac 1234 and cell 5678 with the CDMA fields at 0 give
        // "310:260:1234:5678:0:0:0".
        return String.format("%d:%d:%d:%d:%d:%d:%d", mMobileCountryCode,
                mMobileNetworkCode,
                mLocationAreaCode,
                mCellId,
                mSystemId,
                mNetworkId,
                mBaseStationId);
    }

    static CellularNetworkInfo loadJsonObject(JSONObject json)
    {
        int mcc;
        int mnc;
        int lac;
        int cellId;
        int systemId;
        int networkId;
        int baseStationId;

        mcc = readCNValue(json, "mc");
        mnc = readCNValue(json, "mn");
        lac = readCNValue(json, "lac");
        cellId = readCNValue(json, "ci");
        systemId = readCNValue(json, "sid");
        networkId = readCNValue(json, "nid");
        baseStationId = readCNValue(json, "bid");

        // Arguments are passed in constructor order, with baseStationId before networkId and
        // systemId.
        return new CellularNetworkInfo(mcc, mnc, lac, cellId, baseStationId, networkId, systemId);
    }

    // Missing, empty or non-numeric fields read as 0.
    private static int readCNValue(JSONObject json, String field)
    {
        try {
            // A missing key makes getString throw. An empty value becomes "0". Text that is not a
            // number, such as "abc", makes parseInt throw. Each exception is logged and gives 0.
            String result = json.getString(field);
            if (StringUtil.isNullOrEmpty(result)) {
                result = "0";
            }
            return Integer.parseInt(result);
        } catch (Exception ex) {
            com.sollevel.util.Log.i(TAG, "Exception while reading json object ", ex.getMessage());
            return 0;
        }
    }

    public int getBaseStationId()
    {
        return mBaseStationId;
    }

    public int getCellId()
    {
        return mCellId;
    }

    public int getLocationAreaCode()
    {
        return mLocationAreaCode;
    }

    public int getMobileCountryCode()
    {
        return mMobileCountryCode;
    }

    public int getMobileNetworkCode()
    {
        return mMobileNetworkCode;
    }

    public int getNetworkId()
    {
        return mNetworkId;
    }

    public int getSystemId()
    {
        return mSystemId;
    }


    public String getUniqueId()
    {
        return mUniqueId;
    }

    public JSONObject toJsonObject()
    {
        JSONObject json = new JSONObject();
        try {
            // 0 is written as an empty string, so zero and absent look the same. readCNValue reads
            // an empty string back as 0.
            json.put("ci", ((mCellId != 0) ? String.format("%d", mCellId) : ""));
            json.put("mc", ((mMobileCountryCode != 0) ? String.format("%d", mMobileCountryCode) : ""));
            // The network code is padded to two digits, so 5 is written as "05". parseInt reads it
            // back as 5.
            json.put("mn", ((mMobileNetworkCode != 0) ? String.format("%02d", mMobileNetworkCode) : ""));
            json.put("lac", ((mLocationAreaCode != 0) ? String.format("%d", mLocationAreaCode) : ""));
            json.put("bid", ((mBaseStationId != 0) ? String.format("%d", mBaseStationId) : ""));
            json.put("nid", ((mNetworkId != 0) ? String.format("%d", mNetworkId) : ""));
            json.put("sid", ((mSystemId != 0) ? String.format("%d", mSystemId) : ""));
        } catch (JSONException ex) {
            com.sollevel.util.Log.e(TAG, ex.getMessage());
            // Returns null rather than a partly filled object.
            return null;
        }
        return json;
    }
}

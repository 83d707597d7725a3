/*
 * Holds the answer for one access point: its SSID and BSSIDs, a list of network entries, optional
 * QoE figures, location, mobility, a profile restriction and a use state, tagged with where the
 * answer came from. getJsonString writes the form that parseJson reads back as a CACHE response.
 * That form carries neither SSID nor BSSIDs, so callers fill those in after parsing. getJsonObject
 * writes a different form that nests objects, adds the SSID as hex and the BSSID list, and leaves
 * out the state and location. toString gives a key made of the SSID followed by the lower-cased
 * BSSIDs.
 */
package com.sollevel.themis;

import com.sollevel.themis.consts.EnumKronosState;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemisAPResponse {
    /**
     * Where a response came from: parseJson always sets CACHE, and clone lets a caller retag a
     * copy.
     */
    public static enum Source {
        DNS,
        REST,
        CACHE
    }

    private static final String TAG = "OM.ThemisAPResponse";

    public List<String> mBSSIDList = new ArrayList<String>();
    /**
     * Also the value used when mss is absent or null in parsed JSON.
     */
    public int mMinSignalStrength = -128;
    public String mSSID;
    private boolean mIsMobile = false;
    public ArrayList<ThemisNetworksResponse> mThemisNetworksResponse = new ArrayList<ThemisNetworksResponse>();
    public QoE qoe;
    /**
     * -181 lies outside the valid range of degrees for both latitude and longitude, so it marks a
     * coordinate that was never set.
     */
    private double latitude = -181.0;
    private double longitude = -181.0;
    /**
     * Defaults to use, so canUse is true unless a ks value says otherwise.
     */
    private EnumKronosState mKronosState = EnumKronosState.use;
    private int mProfileRestricted = 0;

    private final Source mSource;


    public ThemisAPResponse(Source aSource) {
        mSource = aSource;
    }

    /**
     * Example: SSID Home with BSSIDs AA and bb gives Home(aa,bb). Sorting happens before
     * lower-casing, so upper-case BSSIDs sort ahead of lower-case ones. With no BSSIDs the result
     * is Home(), because the trailing-comma trim sees the opening parenthesis.
     */
    private String getKey(boolean aSorted) {
        StringBuilder key = new StringBuilder();

        List<String> bssids = new ArrayList<String>(mBSSIDList);
        if (aSorted) {
            Collections.sort(bssids);
        }
        key.append('(');
        for (String bssid : bssids) {
            key.append(bssid.toLowerCase());
            key.append(',');
        }
        if (key.charAt(key.length() - 1) == ',') {
            key.deleteCharAt(key.length() - 1);
        }
        key.append(')');

        // Inserted last so the SSID comes before the bracketed list; a null SSID becomes the text
        // null.
        key.insert(0, mSSID);

        return key.toString();
    }

    public static ThemisAPResponse parseJson(String responseBody) {
        ThemisAPResponse response = null;
        try {
            JSONObject jsonResponse = new JSONObject(responseBody);

            // Parsed responses are always tagged CACHE, whatever produced the JSON.
            response = new ThemisAPResponse(ThemisAPResponse.Source.CACHE);
            response.mMinSignalStrength =
                    jsonResponse.isNull("mss")
                            ? -128
                            : jsonResponse.getInt("mss");

            // as is required and holds a JSON document encoded as a string. If it is missing, the
            // JSONException makes the whole parse return null.
            String asJsonString = jsonResponse.getString("as");
            List<ThemisNetworksResponse> themisNetworksList =
                    ThemisNetworksResponse.parseJson(asJsonString);
            response.mThemisNetworksResponse.addAll(themisNetworksList);
            if (!jsonResponse.isNull("qoe")) {
                String apQoeJsonString = jsonResponse.getString("qoe");
                // qoe is also nested as a string; a bad value leaves qoe null without failing the
                // response.
                QoE qoe = QoE.parseJson(apQoeJsonString);
                response.qoe = qoe;
            }
            // KS
            EnumKronosState kronosState =
                    (jsonResponse.isNull("ks"))
                            ? EnumKronosState.use
                            : EnumKronosState.valueOf(jsonResponse
                            .getString("ks"));
            // valueOf throws IllegalArgumentException for an unknown ks name. That is not a
            // JSONException, so it reaches the caller.
            response.setKronosState(kronosState);
            if (!jsonResponse.isNull("pr")) {
                response.setProfileRestricted(jsonResponse.getInt("pr"));
            }
            if (!jsonResponse.isNull("mob")) {
                response.setIsMobile(jsonResponse.getBoolean("mob"));
            }
            if (!jsonResponse.isNull("lat")) {
                response.setLatitude(jsonResponse.getDouble("lat"));
            }
            if (!jsonResponse.isNull("lng")) {
                response.setLongitude(jsonResponse.getDouble("lng"));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Exception occurred ", e);
            response = null;
        }

        return response;
    }

    public boolean canUse() {
        return (mKronosState == EnumKronosState.use);
    }

    /**
     * Copies every field except the source. The BSSID list, the network list and the QoE object
     * are shared references, so changes through one response show in the other.
     */
    public ThemisAPResponse clone(Source aSource) {
        ThemisAPResponse newThemisResponse = new ThemisAPResponse(aSource);
        newThemisResponse.mThemisNetworksResponse = this.mThemisNetworksResponse;
        newThemisResponse.mBSSIDList = this.mBSSIDList;
        newThemisResponse.mIsMobile = this.mIsMobile;
        newThemisResponse.mKronosState = this.mKronosState;
        newThemisResponse.mMinSignalStrength = this.mMinSignalStrength;
        newThemisResponse.mProfileRestricted = this.mProfileRestricted;
        newThemisResponse.setLatitude(this.latitude);
        newThemisResponse.setLongitude(this.longitude);
        newThemisResponse.mSSID = this.mSSID;
        newThemisResponse.qoe = this.qoe;

        return newThemisResponse;
    }

    /**
     * Only this form carries the SSID and BSSIDs. On an error, whatever was written so far is
     * still returned.
     */
    public JSONObject getJsonObject() {
        JSONObject jsonResponse = new JSONObject();
        try {
            jsonResponse.put("mss", mMinSignalStrength);
            jsonResponse.put("as",
                    ThemisNetworksResponse.getResponseJsonObject(mThemisNetworksResponse));
            if (qoe != null) {
                jsonResponse.put("qoe", QoE.getResponseJsonObject(qoe));
            }
            jsonResponse.put("pr", mProfileRestricted);
            jsonResponse.put("mob", isMobile());
            jsonResponse.put("s", StringUtil.asciiToHex(mSSID));
            jsonResponse.put("b", new JSONArray(mBSSIDList));
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred ", e);
        }

        return jsonResponse;
    }

    /**
     * Nests as and qoe as JSON strings, which is what parseJson expects. On an error the fields
     * already written are still returned.
     */
    public String getJsonString() {
        JSONObject jsonResponse = new JSONObject();
        try {
            jsonResponse.put("mss", mMinSignalStrength);
            jsonResponse.put("as",
                    ThemisNetworksResponse.getResponseJsonString(mThemisNetworksResponse));
            jsonResponse.put("ks", mKronosState.toString());
            jsonResponse.put("pr", mProfileRestricted);
            if (qoe != null) {
                jsonResponse.put("qoe", QoE.getResponseJsonString(qoe));
            }
            jsonResponse.put("mob", isMobile());
            jsonResponse.put("lat", latitude);
            jsonResponse.put("lng", longitude);
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred ", e);
        }

        return jsonResponse.toString();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Returns the first entry whose mProbe is 1, or null if there is none.
     */
    public ThemisNetworksResponse getProbeAuthEntry() {
        int size = mThemisNetworksResponse.size();

        for (int i = 0; i < size; i++) {
            if (mThemisNetworksResponse.get(i).mProbe == 1) {
                return mThemisNetworksResponse.get(i);
            }
        }
        return null;
    }

    public int getProfileRestricted() {
        return mProfileRestricted;
    }

    /**
     * Returns the first entry flagged both as a probe and as a recovery probe, or null.
     */
    public ThemisNetworksResponse getRecoveryProbe() {
        ThemisNetworksResponse returnValue = null;
        if (mThemisNetworksResponse != null) {
            for (int i = 0; i < mThemisNetworksResponse.size(); i++) {
                if (mThemisNetworksResponse.get(i).mIsRecoveryProbe == 1
                        && mThemisNetworksResponse.get(i).mProbe == 1) {
                    returnValue = mThemisNetworksResponse.get(i);
                    break;
                }
            }
        }
        return returnValue;
    }

    public Source getSource() {
        return mSource;
    }

    public ArrayList<ThemisNetworksResponse> getThemisNetworksResponse() {
        return mThemisNetworksResponse;
    }

    public boolean isMobile() {
        return mIsMobile;
    }

    public void setIsMobile(boolean aIsMobile) {
        mIsMobile = aIsMobile;
    }

    public void setKronosState(EnumKronosState kronosState) {
        this.mKronosState = kronosState;
    }

    public void setLatitude(double aLatitude) {
        latitude = aLatitude;
    }

    public void setLongitude(double aLongitude) {
        longitude = aLongitude;
    }

    public void setProfileRestricted(int aProfileRestricted) {
        this.mProfileRestricted = aProfileRestricted;
    }

    @Override
    public String toString() {
        // Uses the unsorted key, so BSSIDs appear in list order.
        return getKey(false);
    }
}

/*
 * Holds one entry of a network query reply and converts lists of entries to and from a JSON array.
 * Both directions use the short keys t, ps, pb, rc, net, b1 and b2. Both stop at the first
 * JSONException and return whatever they built before it.
 */
package com.sollevel.themis;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * Holds the fields of a Themis network query response: type, predicted success, probe flags,
 * network key and blob ids.
 */

public class ThemisNetworksResponse
{
    public String mType;
    /**
     * -1 marks a value that was never set. parseJson always overwrites it because ps is required.
     */
    public int mPredictedSuccess = -1;
    public int mProbe = -1;
	public String mNetworkKey = "";
    public long mBlob1 = -1;
    public long mBlob2 = -1;
    public int mIsRecoveryProbe;
    private static final String TAG = "OM.ThemisNetworksResp";


    // response list to json array
    public static JSONArray getResponseJsonObject(ArrayList<ThemisNetworksResponse> responseList)
    {
        // If a put throws, the array still holds the objects from the entries before it.
        JSONArray respJsonArray = new JSONArray();

        try {
            for (ThemisNetworksResponse resp : responseList) {
                JSONObject respJsonObj = new JSONObject();
                respJsonObj.put("t", resp.mType);
                respJsonObj.put("ps", resp.mPredictedSuccess);
                respJsonObj.put("pb", resp.mProbe);
                respJsonObj.put("rc", resp.mIsRecoveryProbe);
                respJsonObj.put("net", resp.mNetworkKey);
                respJsonObj.put("b1", resp.mBlob1);
                respJsonObj.put("b2", resp.mBlob2);
                respJsonArray.put(respJsonObj);
            }
        } catch (JSONException ex) {
            // skip
        }
        return respJsonArray;

    }

    public static String getResponseJsonString(ArrayList<ThemisNetworksResponse> responseList)
    {

        return getResponseJsonObject(responseList).toString();
    }

    /**
     * Both 0 and -1 mean there is no blob. -1 is also the default in the fields and in parseJson.
     */
    public static boolean isBlobIDValid(long blobid) {
        return (blobid!=0 && blobid!=-1);
    }

    public void setPredictedSuccess(int predictedSuccess)
    {
        mPredictedSuccess = predictedSuccess;
    }

    // assumes standard fields only.
    public static List<ThemisNetworksResponse> parseJson(String json)
    {
        ArrayList<ThemisNetworksResponse> jsonResponseList = new ArrayList<>();

        try {
            // A malformed string or a non-array gives an empty list. Each element must be a JSON
            // object for the cast to succeed.
            JSONArray jsonArr = new JSONArray(json);
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject jsonNetwork = (JSONObject) jsonArr.get(i);
                ThemisNetworksResponse jsonResponse = new ThemisNetworksResponse();

                // t, pb and ps are required. If one is missing, the loop ends and the earlier
                // entries are kept. rc defaults to 0, net to an empty string, and b1 and b2 to -1.
                jsonResponse.mType = jsonNetwork.getString("t");
                jsonResponse.mProbe = jsonNetwork.getInt("pb");
                jsonResponse.mIsRecoveryProbe = jsonNetwork.optInt("rc", 0);
                jsonResponse.mPredictedSuccess = jsonNetwork.getInt("ps");
                jsonResponse.mNetworkKey = jsonNetwork.optString("net", "");
                jsonResponse.mBlob1 = jsonNetwork.optLong("b1", -1);
                jsonResponse.mBlob2 = jsonNetwork.optLong("b2", -1);

                jsonResponseList.add(jsonResponse);
            }
        } catch (JSONException e) {
            // skip
        }
        return jsonResponseList;
    }


    @Override
    public String toString()
    {
        // Shows only type, predicted success and probe.
        return String.format("t=%s,ps=%s,pb=%s", mType, mPredictedSuccess, mProbe);
    }
}

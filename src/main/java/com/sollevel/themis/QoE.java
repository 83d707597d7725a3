/*
 * Holds four network quality figures (upload speed, download speed, latency and packet loss) and
 * converts them to and from a JSON object with the short keys up, ds, l and pl. The parse and
 * serialise helpers log JSON errors instead of throwing. They return null in that case, and
 * getResponseJsonString returns an empty string.
 */
package com.sollevel.themis;

import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class QoE {
    private static final String TAG = "OM.QoE";

    private int packetLoss;
    private int latency;
    private long uploadSpeed;
    private long downloadSpeed;

    public static String getResponseJsonString(QoE qoe) {
        JSONObject jObj = getResponseJsonObject(qoe);
        // A null QoE or a serialisation error becomes an empty string.
        return (jObj != null) ? jObj.toString() : "";
    }

    public static JSONObject getResponseJsonObject(QoE qoe) {
        if (qoe == null) {
            return null;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("up", qoe.getUploadSpeed());
            json.put("ds", qoe.getDownloadSpeed());
            json.put("l", qoe.getLatency());
            json.put("pl", qoe.getPacketLoss());
            return json;
        } catch (JSONException e) {
            Log.e(TAG, "Exception occurred : ", e);
        }
        return null;
    }

    public static QoE parseJson(String jsonString) {
        // Null or empty input returns null without logging; malformed JSON is logged and also
        // returns null.
        if (StringUtil.isNullOrEmpty(jsonString)) {
            return null;
        }
        QoE qoe = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            qoe = loadJsonObject(jsonObject);
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred : ", e);
        }

        return qoe;
    }

    public static QoE loadJsonObject(JSONObject jsonObject) {
        if(jsonObject == null) {
            return null;
        }

        // An object with no keys gives null rather than an all-zero QoE.
        if (jsonObject.names() == null || jsonObject.names().length() == 0) {
            Log.i(TAG, "QoE json object is empty, returning null.");
            return null;
        }
        QoE qoe = new QoE();

        try {
            // isNull is true for a missing key as well as for a JSON null, so absent figures stay
            // at 0.
            if (!jsonObject.isNull("up")) {
                qoe.setUploadSpeed(jsonObject.getLong("up"));
            }

            if (!jsonObject.isNull("ds")) {
                qoe.setDownloadSpeed(jsonObject.getLong("ds"));
            }

            if (!jsonObject.isNull("l")) {
                qoe.setLatency(jsonObject.getInt("l"));
            }

            if (!jsonObject.isNull("pl")) {
                qoe.setPacketLoss(jsonObject.getInt("pl"));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Exception occurred : ", e);
            return null;
        }
        return qoe;
    }

    public long getDownloadSpeed() {
        return downloadSpeed;
    }
    public int getLatency() {
        return latency;
    }
    public int getPacketLoss() {
        return packetLoss;
    }
    public long getUploadSpeed() {
        return uploadSpeed;
    }
    public void setDownloadSpeed(long downloadSpeed) {
        this.downloadSpeed = downloadSpeed;
    }
    public void setLatency(int latency) {
        this.latency = latency;
    }
    public void setPacketLoss(int packetLoss) {
        this.packetLoss = packetLoss;
    }
    public void setUploadSpeed(long uploadSpeed) {
        this.uploadSpeed = uploadSpeed;
    }
}

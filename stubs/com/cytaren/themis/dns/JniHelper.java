/*
 * Stands in for the native Themis DNS message library (the JNI wrapper
 * com.cytaren.themis.dns.JniHelper and its .so), which builds the DNS query names that carry Themis
 * key exchanges and access point queries and decodes the TXT answers. The JVM here loads no
 * Android .so, so this plain Java version does the same job with its own simple wire format:
 * the message is JSON, hex coded into DNS labels in front of the Themis host suffix; an AP query
 * carries an HMAC-SHA256 made with the Themis key. The answer is the TXT text of a JSON object
 * {"mid": message id, "st": 0 success / 1 bad crypto / other failure, "d": response object}.
 */
package com.cytaren.themis.dns;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JniHelper {

    private static final int MAX_LABEL = 60;
    private static final int MAX_NAME = 253;
    private static final SecureRandom sRandom = new SecureRandom();

    public static class ThemisMessageHeader {
        public int mMessageId;
        public String mType;
    }

    public static class PreparedQuery {
        public String query;
    }

    public static class AccessPoint {
        public final String ssid;
        public final String[] bssids;
        public final boolean isOpen;

        public AccessPoint(String ssid, String[] bssids, boolean isOpen) {
            this.ssid = ssid;
            this.bssids = bssids;
            this.isOpen = isOpen;
        }

        @Override
        public String toString() {
            return ssid + Arrays.toString(bssids) + (isOpen ? " open" : " secure");
        }
    }

    public static class CellularNetwork {
        public final String json;

        public CellularNetwork(String json) {
            this.json = json;
        }

        @Override
        public String toString() {
            return json;
        }
    }

    public static class ThemisResponseMsgAction {
        public enum Action {
            THEMIS_SUCCESS,
            THEMIS_BAD_CRYPTO,
            THEMIS_BAD_RESPONSE,
            THEMIS_FAILURE
        }

        Action mAction = Action.THEMIS_BAD_RESPONSE;
        public String mResponseData;

        public Action getAction() {
            return mAction;
        }

        @Override
        public String toString() {
            return mAction + ": " + mResponseData;
        }
    }

    public JniHelper(Context context) {
    }

    public int JniCreateThemisMsgKeyExchange(ThemisMessageHeader header, String acctId, String publicKeyX,
            String publicKeyY, String hostSuffix, PreparedQuery query) {
        try {
            JSONObject msg = newMessage(header, "kx");
            msg.put("acct", acctId);
            msg.put("kx", publicKeyX);
            msg.put("ky", publicKeyY);
            return encode(header, msg, hostSuffix, query);
        } catch (JSONException e) {
            return 2;
        }
    }

    public int JniCreateThemisMsgAPQuery(ThemisMessageHeader header, String uuid, String themisKey,
            AccessPoint[] accessPoints, CellularNetwork[] cellularNetworks, String hostSuffix, PreparedQuery query) {
        try {
            JSONObject msg = newMessage(header, "aq");
            msg.put("id", uuid);
            JSONArray aps = new JSONArray();
            for (AccessPoint ap : accessPoints) {
                JSONObject obj = new JSONObject();
                obj.put("s", ap.ssid);
                obj.put("b", new JSONArray(Arrays.asList(ap.bssids)));
                obj.put("se", ap.isOpen);
                aps.put(obj);
            }
            msg.put("aps", aps);
            JSONArray cns = new JSONArray();
            for (CellularNetwork cn : cellularNetworks) {
                cns.put(new JSONObject(cn.json));
            }
            msg.put("cns", cns);
            msg.put("mac", hmac(themisKey, msg.toString()));
            return encode(header, msg, hostSuffix, query);
        } catch (Exception e) {
            return 2;
        }
    }

    public void JniProcessThemisMsgKeyExchangeResponse(ThemisMessageHeader header, String response,
            ThemisResponseMsgAction action) {
        decode(header, response, action);
    }

    public void JniProcessThemisMsgAPQueryResponse(ThemisMessageHeader header, int nAPRequests, int nCNRequests,
            String response, ThemisResponseMsgAction action) {
        decode(header, response, action);
        if (action.mAction == ThemisResponseMsgAction.Action.THEMIS_SUCCESS) {
            try {
                JSONArray networks = new JSONObject(action.mResponseData).optJSONArray("networks");
                if (networks == null || networks.length() != nAPRequests) {
                    action.mAction = ThemisResponseMsgAction.Action.THEMIS_BAD_RESPONSE;
                }
            } catch (JSONException e) {
                action.mAction = ThemisResponseMsgAction.Action.THEMIS_BAD_RESPONSE;
            }
        }
    }

    private static JSONObject newMessage(ThemisMessageHeader header, String type) throws JSONException {
        header.mMessageId = sRandom.nextInt(Integer.MAX_VALUE);
        header.mType = type;
        JSONObject msg = new JSONObject();
        msg.put("mid", header.mMessageId);
        return msg;
    }

    /**
     * Returns 0 and fills the query, or 1 when the message does not fit in one DNS name.
     */
    private static int encode(ThemisMessageHeader header, JSONObject msg, String hostSuffix, PreparedQuery query) {
        StringBuilder hex = new StringBuilder();
        for (byte b : msg.toString().getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02x", b));
        }
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < hex.length(); i += MAX_LABEL) {
            name.append(hex, i, Math.min(hex.length(), i + MAX_LABEL)).append('.');
        }
        name.append(header.mType).append('.').append(hostSuffix);
        if (name.length() > MAX_NAME) {
            return 1;
        }
        query.query = name.toString();
        return 0;
    }

    private static void decode(ThemisMessageHeader header, String response, ThemisResponseMsgAction action) {
        action.mAction = ThemisResponseMsgAction.Action.THEMIS_BAD_RESPONSE;
        if (response == null) {
            return;
        }
        // TXT data comes as one or more quoted strings
        StringBuilder text = new StringBuilder();
        boolean quoted = false;
        char[] chars = response.trim().toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c == '\\' && i + 1 < chars.length) {
                text.append(chars[++i]);
            } else if (c == '"') {
                quoted = !quoted;
            } else if (quoted || c != ' ') {
                text.append(c);
            }
        }
        try {
            JSONObject obj = new JSONObject(text.toString());
            if (obj.optInt("mid", -1) != header.mMessageId) {
                return;
            }
            switch (obj.optInt("st", -1)) {
                case 0:
                    JSONObject data = obj.optJSONObject("d");
                    action.mResponseData = data != null ? data.toString() : "{}";
                    action.mAction = ThemisResponseMsgAction.Action.THEMIS_SUCCESS;
                    break;
                case 1:
                    action.mAction = ThemisResponseMsgAction.Action.THEMIS_BAD_CRYPTO;
                    break;
                default:
                    action.mAction = ThemisResponseMsgAction.Action.THEMIS_FAILURE;
                    break;
            }
        } catch (JSONException e) {
            action.mAction = ThemisResponseMsgAction.Action.THEMIS_BAD_RESPONSE;
        }
    }

    private static String hmac(String hexKey, String data) throws Exception {
        byte[] key = new byte[hexKey.length() / 2];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) Integer.parseInt(hexKey.substring(2 * i, 2 * i + 2), 16);
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        StringBuilder out = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }
}

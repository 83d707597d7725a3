package com.sollevel.oaa.util;

import android.util.Log;

import com.google.gson.Gson;
import com.sollevel.oaa.data.AuthRequestParams;
import com.sollevel.oaa.data.SessionData;
import com.sollevel.oaa.data.SessionStopRequestParams;
import com.sollevel.util.StringUtil;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class OAAJsonParser {
    private static final String TAG = "SMC.OAAJsonParser";
    private static OAAJsonParser mInstance;

    private final int MAX_RECORD_LIMIT = 50;

    private OAAJsonParser() {

    }

    public synchronized static OAAJsonParser getInstance() {
        if (mInstance == null) {
            mInstance = new OAAJsonParser();
        }
        return mInstance;
    }

    private JSONObject getRecordJsonObject(String oaaRecord) throws JSONException {
        return oaaRecord == null || oaaRecord.isEmpty() ? new JSONObject() : new JSONObject(oaaRecord);
    }

    /**
     * Adds auth request params for a session id in preference record
     * @return {@code String} representing the record including auth request params for a session id
     */
    public String addAuthRequestParams(String oaaRecord, String sessionId, AuthRequestParams
            authRequestParams, String dialerId, String dialerCounter) {
        try {
            String hexUsername = StringUtil.asciiToHex(authRequestParams.getUsername());
            authRequestParams.setUsername(hexUsername);
            Gson gson = new Gson();
            JSONObject jsonObject = getRecordJsonObject(oaaRecord);
            if (jsonObject.has(sessionId)) {
                JSONObject sessionObject = jsonObject.getJSONObject(sessionId);
                sessionObject.put("authrequestparams", new JSONObject(gson.toJson(authRequestParams)));
            } else {
                SessionData sessionData = new SessionData();
                sessionData.setSessionId(sessionId);
                sessionData.setDialerId(dialerId);
                sessionData.setDialerCounter(dialerCounter);
                sessionData.setTimeCreatedInMs(System.currentTimeMillis());
                sessionData.setAuthRequestParams(authRequestParams);
                jsonObject.put(sessionId, new JSONObject(gson.toJson(sessionData)));
            }
            return jsonObject.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Adds session stop request params for a session id in preference record
     * @return {@code String} representing the record including session stop request params for a session id
     */
    public String addSessionStopRequestParams(String oaaRecord, String sessionId, SessionStopRequestParams
            sessionStopRequestParams, String dialerId, String dialerCounter) {
        try {
            String hexUsername = StringUtil.asciiToHex(sessionStopRequestParams.getUsername());
            sessionStopRequestParams.setUsername(hexUsername);
            Gson gson = new Gson();
            JSONObject jsonObject = getRecordJsonObject(oaaRecord);
            if (jsonObject.has(sessionId)) {
                JSONObject object = jsonObject.getJSONObject(sessionId);
                object.put("sessionstoprequestparams", new JSONObject(gson.toJson(sessionStopRequestParams)));
            } else {
                SessionData sessionData = new SessionData();
                sessionData.setSessionId(sessionId);
                sessionData.setDialerId(dialerId);
                sessionData.setDialerCounter(dialerCounter);
                sessionData.setTimeCreatedInMs(System.currentTimeMillis());
                sessionData.setSessionStopRequestParams(sessionStopRequestParams);
                jsonObject.put(sessionId, new JSONObject(gson.toJson(sessionData)));
            }
            return jsonObject.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Adds start time of a session
     * @return {@code String} representing the record including start time of session, or the given record on failure
     */
    public String addStartTime(String oaaRecord, String sessionId, long startTime) {
        try {
            JSONObject jsonRecord = new JSONObject(oaaRecord);
            jsonRecord.put(sessionId, startTime);
            return jsonRecord.toString();
        } catch (Exception e) {
            return oaaRecord;
        }
    }

    public String checkRecordSizeAndUpdate(String oaaRecord) {
        try {
            JSONObject jsonObject = new JSONObject(oaaRecord);
            if (jsonObject.length() > MAX_RECORD_LIMIT) {
                long oldestTimeInMs = System.currentTimeMillis();
                String sessionId = null;
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    JSONObject object = jsonObject.getJSONObject(key);
                    if (object.has("timecreatedinms")) {
                        long timeCreatedInMs = object.getLong("timecreatedinms");
                        if (timeCreatedInMs < oldestTimeInMs) {
                            oldestTimeInMs = timeCreatedInMs;
                            sessionId = key;
                        }
                    }
                }

                if (sessionId != null) {
                    jsonObject.remove(sessionId);
                    Log.i(TAG, "Removed old session from preference : " + sessionId);
                    return jsonObject.toString();
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    public Iterator<String> getPendingSessionIds(String oaaRecord) {
        try {
            JSONObject jsonObject = getRecordJsonObject(oaaRecord);
            return jsonObject.keys();
        } catch (JSONException e) {
            return null;
        }
    }

    public SessionData getSessionData(String oaaRecord, String sessionId) {
        try {
            JSONObject jsonObject = getRecordJsonObject(oaaRecord);
            if (jsonObject.has(sessionId)) {
                JSONObject sessionJson = jsonObject.getJSONObject(sessionId);
                Gson gson = new Gson();
                SessionData sessionData = gson.fromJson(sessionJson.toString(), SessionData.class);
                if (sessionData.getAuthRequestParams() != null) {
                    String decodedString = StringUtil.hexToAscii(sessionData.getAuthRequestParams().getUsername());
                    sessionData.getAuthRequestParams().setUsername(decodedString);
                }
                if (sessionData.getSessionStopRequestParams() != null) {
                    String decodedString = StringUtil.hexToAscii(sessionData.getSessionStopRequestParams().getUsername());
                    sessionData.getSessionStopRequestParams().setUsername(decodedString);
                }
                return sessionData;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Get start time of session for given session id
     * @return long value representing start time, or -1 if not present
     */
    public long getStartTime(String oaaRecord, String sessionId) {
        try {
            JSONObject jsonRecord = new JSONObject(oaaRecord);
            if (jsonRecord.has(sessionId)) {
                return jsonRecord.getLong(sessionId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Check if auth record is present for given session id
     * @return {@code true} auth record is present, else {@code false}
     */
    public boolean hasSessionAuthRecord(String oaaRecord, String sessionId) {
        try {
            JSONObject jsonObject = getRecordJsonObject(oaaRecord);
            if (jsonObject.has(sessionId)) {
                return jsonObject.getJSONObject(sessionId).has("authrequestparams");
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Removes auth request params from cached record for given session id
     * @return {@code String} representing the record after removing auth request params for a session id,
     * or {@code null} if the session id is not present
     */
    public String removeAuthRequestParams(String oaaRecord , String sessionId) {
        try {
            JSONObject jsonObject = getRecordJsonObject(oaaRecord);
            if (jsonObject.has(sessionId)) {
                JSONObject sessionObject = jsonObject.getJSONObject(sessionId);
                if (sessionObject.has("sessionstoprequestparams")) {
                    // Remove only auth request params if session stop request params object exists in record
                    sessionObject.remove("authrequestparams");
                } else {
                    // Remove complete session json object, since request params only exists for a session id in record
                    jsonObject.remove(sessionId);
                }
                return jsonObject.toString();
            }
            return null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Removes session stop request params from cached record for given session id
     * @return {@code String} representing the record after removing session stop request params for a session id,
     * or {@code null} if the session id is not present
     */
    public String removeSessionStopRequestParams(String oaaRecord, String sessionId) {
        try {
            JSONObject jsonObject = getRecordJsonObject(oaaRecord);
            if (jsonObject.has(sessionId)) {
                JSONObject sessionObject = jsonObject.getJSONObject(sessionId);
                if (sessionObject.has("authrequestparams")) {
                    // Remove only session stop request params if auth request params object exists in record
                    sessionObject.remove("sessionstoprequestparams");
                } else {
                    // Remove complete session json object, since request params only exists for a session id in record
                    jsonObject.remove(sessionId);
                }
                return jsonObject.toString();
            }
            return null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Removes start time for given session id from cached record if already present
     * @return {@code String} representing the record after removing start time for a session id
     */
    public String removeStartTime(String oaaRecord, String sessionId) {
        try {
            JSONObject jsonRecord = new JSONObject(oaaRecord);
            if (jsonRecord.has(sessionId)) {
                jsonRecord.remove(sessionId);
            }
            return jsonRecord.toString();
        } catch (Exception e) {
            return oaaRecord;
        }
    }
}

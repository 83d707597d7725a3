package com.sollevel.oaa;

import android.content.Context;

import com.google.gson.Gson;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.data.Config;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.net.http.HttpHeaders;
import com.sollevel.oaa.data.SessionStopRequestParams;
import com.sollevel.oaa.http.IpassHttpClientHelper;
import com.sollevel.oaa.util.OAAJsonParser;
import com.sollevel.oaa.util.OAAPref;
import com.sollevel.oaa.util.OAAUtil;
import com.sollevel.util.Constants;
import com.sollevel.util.StringUtil;

/**
 * OAA Session Stop Recorder class handles the session stop API. The stop
 * request params are recorded in preference and removed once the webservice
 * accepts or rejects the request.
 */
public class OAASessionStopRecorder implements IHttpCallback 
{
    private static final String TAG = "SMC.OAA.OpenAccessAuthenticator";

    /**
     * Lets onResponse tell stop-request replies apart from other requests.
     */
    private static final int SESSION_STOP_REQUEST_ID = 101;

    private static OAASessionStopRecorder mInstance;
    private IpassHttpClientHelper mHttpClientHelper;
    private Context mContext;

    private static final String OAA_AUTH_KEY = "authkey";

    private OAASessionStopRecorder(Context context) 
    {
        mContext = context;
        
        HttpHeaders headers = new HttpHeaders();
        // Every request sent through this helper carries the "authkey" header.
        headers.addHeader(OAA_AUTH_KEY, "YOUR_OAA_AUTH_KEY");
        
        // This recorder is the callback, so replies arrive in onResponse.
        mHttpClientHelper = new IpassHttpClientHelper(
                        Constants.USER_AGENT, headers, this);
    }

    /**
     * This method adds the session stop request params onto shared preference.
     */
    private void addStopRecordOnPref(String guid, String reqParams) 
    {
        ConnectionManagerSM manager = ConnectionManagerSM.getInstance(mContext);
        
        OAAJsonParser parser = OAAJsonParser.getInstance();
        // Merges the new stop params, keyed by guid and stamped with the dialer id and counter,
        // into the stored record. reqParams must be JSON that Gson can map to
        // SessionStopRequestParams.
        String jsonReq = parser.addSessionStopRequestParams(OAAPref.getRecord(mContext),
                        guid, new Gson().fromJson(reqParams, SessionStopRequestParams.class),
                        manager.getDialerId(), manager.getDialerCounter()); 
        // The size check runs only after a successful write. If building or saving fails, the
        // preference is unchanged and nothing is logged.
        if (jsonReq != null && OAAPref.setRecord(mContext, jsonReq)) {
            OAAUtil.checkRecordSizeExceeded(mContext, jsonReq);
            Log.i(TAG, "Added stop record in preference : " + guid);
        }
    }

    /**
     * This method returns instance of OAA Session Stop Recorder.
     */
    public static OAASessionStopRecorder getInstance(Context context)
    {
        // The Context from the first call is kept for the life of the instance, and later calls
        // ignore theirs.
        if (mInstance == null) {
            mInstance = new OAASessionStopRecorder(context);
        }
        
        return mInstance;
    
    }

    @Override
    public void onResponse(String response, String message, String guid, String orgStopReqParams,
                    int requestId, int retryCount, int maxRetries)
    {
        // Replies with any other request id are ignored.
        if (requestId == SESSION_STOP_REQUEST_ID) {

            // Strings other than these four leave -1, which no branch handles. "oaaTimeout" maps
            // to 3, which also has no branch, so a timed-out stop record is neither retried nor
            // removed.
            int serviceResp = -1;
            /* Parse the OAA webservice response into its corresponding integer
             * status */
            switch (response) {
                case "accept":
                    serviceResp = 0;
                    break;

                case "reject":
                    serviceResp = 1;
                    break;

                case "oaaUnknown":
                    serviceResp = 2;
                    break;

                case "oaaTimeout":
                    serviceResp = 3;
                    break;
            }

            if (serviceResp == 0
                            || serviceResp == 1) {

                /* If we face accept or reject we no more need to record stop
                 * record in preference. */
                removeStopRecordFromPref(guid);
            }
            else if (serviceResp == 2) {

                Log.i(TAG, message);

                /* If unknown error shows up retry sending the request. */
                int nextRetry = retryCount + 1;
                // maxRetries is the max retry count. With max 3, unknown replies cause
                // resends with counts 1, 2 and 3, then stop at 3 < 3. With max 0, as on the first
                // send, nothing is resent.
                if (retryCount < maxRetries) {

                    /* If we still have retries left attempt sending request
                     * again. */
                    performSessionStopRequest(guid, orgStopReqParams,
                                    nextRetry, maxRetries);
                }
            }
        }
    }

    /**
     * Sends the session stop request; used when retrying a failed request.
     */
    void performSessionStopRequest(String orgStopReqParams, String guid, int retryCount, int maxRetries) 
    {
        /* Skip the request if a session auth record exists for this guid. */
        OAAJsonParser parser = OAAJsonParser.getInstance();
        // The retry path does not store the record in preference again; only the first send does.
        if (!parser.hasSessionAuthRecord(OAAPref.getRecord(mContext), guid)) {
            if (!StringUtil.isNullOrEmpty(orgStopReqParams)) {

                String stopUrl = Config.getInstance(mContext).getOaaSessionStopURL();
                mHttpClientHelper.sendHttpRequestSync(guid, stopUrl, orgStopReqParams, 
                                SESSION_STOP_REQUEST_ID, retryCount, maxRetries,  
                                20);
            }
            else {
                Log.e(TAG, "params cannot be empty");
            }
        }
    }

    /**
     * This method adds stop request params on preference and it can also send
     * the http session stop request to webservice call. For the later part if
     * you want to avoid for any cause call this api with isSendingReq as true.
     * Normally this api can be used with isSendingReq as false so that this api
     * will ensure the session stop record is added onto preference which will
     * be removed if it receive a valid response from webservice.
     */
    void performSessionStopRequest(String orgStopReqParams, String guid, boolean isSendingReq)
    {
        /* Add session stop information on preference and then attempt to add
         * session stop request on API. */
        addStopRecordOnPref(guid, orgStopReqParams);

        /* Skip the request if a session auth record exists for this guid. */
        OAAJsonParser parser = OAAJsonParser.getInstance();
        // The record is stored whether or not a request is sent. The request goes out only when
        // isSendingReq is false and no auth record exists for the guid.
        if (!isSendingReq && !parser.hasSessionAuthRecord(OAAPref.getRecord(mContext), guid)) {
            if (!StringUtil.isNullOrEmpty(orgStopReqParams)) {

                /* 0 for maxRetries prevents resending this request if it
                 * fails. */
                String stopUrl = Config.getInstance(mContext).getOaaSessionStopURL();
                mHttpClientHelper.sendHttpRequestSync(guid, stopUrl, orgStopReqParams, SESSION_STOP_REQUEST_ID, 
                                0 /* retryCounter */, 0 /* maxRetries */,
                                4);
            }
            else {
                Log.e(TAG, "params cannot be empty");
            }
        }
    }

    /**
     * This method is called when we receive accept or reject response from the
     * OAA webservice for this session stop call.
     */
    void removeStopRecordFromPref(String guid)
    {
        /* When you get a valid response from the OAA session stop API 
         * remove the params from Preference. */
        OAAJsonParser parser = OAAJsonParser.getInstance();
        // Nothing is written when the parser returns null.
        String jsonReq = parser.removeSessionStopRequestParams(OAAPref.getRecord(mContext), guid);
        if (jsonReq != null && OAAPref.setRecord(mContext, jsonReq)) {
            Log.i(TAG, "Removed stop record in preference : " + guid);
        }
    }
}

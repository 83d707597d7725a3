/*
 * Turns the raw answers of a batch of DNS query workers into one ThemisNetworksPayload and hands
 * it to a ResponseProcessingCompleted callback. processResponses walks the workers in order. For a
 * successful worker, the response is decoded through JniHelper into a ThemisResponseMsgAction. A
 * THEMIS_SUCCESS action then has its JSON parsed by handleSuccessResponse into AP and cellular
 * responses, which are appended to the payload's succeeded list. Every other worker has its AP and
 * CN requests added to the payload's pending list instead, and a bad-crypto action also renews the
 * ECDH key. The ttml seconds kept in a field are passed to the callback along with the payload.
 */
package com.sollevel.themis.dns;

import android.content.Context;

import com.cytaren.themis.dns.JniHelper;
import com.cytaren.themis.dns.JniHelper.ThemisMessageHeader;
import com.cytaren.themis.dns.JniHelper.ThemisResponseMsgAction;
import com.sollevel.themis.QoE;
import com.sollevel.themis.ThemisAPRequest;
import com.sollevel.themis.ThemisAPResponse;
import com.sollevel.themis.ThemisAPResponse.Source;
import com.sollevel.themis.ThemisEcdhKeyExchanger;
import com.sollevel.themis.ThemisHandler;
import com.sollevel.themis.ThemisNetworksPayload;
import com.sollevel.themis.ThemisNetworksResponse;
import com.sollevel.themis.cellular.ThemisCNRequest;
import com.sollevel.themis.cellular.ThemisCNResponse;
import com.sollevel.themis.consts.EnumKronosState;
import com.sollevel.themis.dns.ThemisAPQueryRunner.ThemisDnsWorker;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemisAPQueryResponseProcessor {

  private static String TAG = "OM.ThemisDns.APQueryResponseProcessor";

  private final ThemisHandler mThemisHandler;
  /**
   * Created once per processor from the context and reused for every decode.
   */
  JniHelper mJniHelper;
  final ResponseProcessingCompleted mOnResponseProcessingCompleted;
  private Context mContext;
  /**
   * Time-to-live from the server's ttml field, converted to seconds. It is only overwritten when a
   * response carries ttml, so a batch without it passes on the value from an earlier call; it
   * stays 0 until one arrives.
   */
  private int mTtmlSeconds;

  ThemisAPQueryResponseProcessor(Context context, ThemisHandler themisHandler, ResponseProcessingCompleted onCompleted) {
    mContext = context;
    mOnResponseProcessingCompleted = onCompleted;
    mThemisHandler = themisHandler;

    mJniHelper = new JniHelper(mContext);
  }

  /**
   * Called once at the end of each processResponses, on the thread that ran it, with the filled
   * payload and the current ttml in seconds.
   */
  public static interface ResponseProcessingCompleted {
    /**
     * Process finished.
     * 
     * @param payload
     * @param ttml
     */
    void onResponseProcessingCompleted(ThemisNetworksPayload payload, int ttml);
  }

  /**
   * Synchronized because runs share the ttml field and the handler cache. queryStartedAt is a
   * System.currentTimeMillis value, so a start of 1000 and an end of 4200 gives a query time of
   * 3200 ms. An empty worker list still produces a callback with an empty payload and counts of 0
   * and 0.
   */
  public synchronized void processResponses(List<ThemisDnsWorker> workers, long queryStartedAt) {
    int succeeded = 0;
    int failed = 0;

    ThemisNetworksPayload payload = new ThemisNetworksPayload();

    for (ThemisDnsWorker worker : workers) {
      if (worker.isSuccessful()) {
        Log.i(TAG, String.format("Dns request succeeded, raw response = %s", worker.getResponse()));

        ThemisResponseMsgAction responseAction = decodeResponse(worker.getHeader(), worker.getAPRequestList().size(),
            worker.getCNRequestList().size(), worker.getResponse());

        // null means the response text was empty; such a worker drops through to the pending list.
        if (responseAction == null) {
          Log.i(TAG, "Could not decode the response... sending to rest...");
        } else if (processResponseMsg(worker.getAPRequestList(), worker.getCNRequestList(), responseAction, payload)) {
          succeeded++;
          continue;
        }
      }

      // Reached for an unsuccessful worker, an undecodable response, a success whose networks
      // do not match the requests or do not parse, or any other action, including bad crypto.
      onQueryFailed(worker, payload);
      failed++;
    }

    Log.i(TAG, String.format("Dns query results: Success = %d, Failed = %d", succeeded, failed));
    // The end time is taken after all workers are parsed, so parsing time is part of the reported
    // DNS query time.
    long queryEndedAt = System.currentTimeMillis();
    payload.setDnsQueryTime(queryEndedAt - queryStartedAt);
    payload.setQueryStartTime(queryStartedAt);
    payload.setQueryEndTime(queryEndedAt);
    mOnResponseProcessingCompleted.onResponseProcessingCompleted(payload, mTtmlSeconds);
  }

  /**
   * Only THEMIS_SUCCESS can yield true, and only when handleSuccessResponse parses the networks.
   * Every other action returns false, so the caller moves the worker's requests to pending.
   */
  private boolean processResponseMsg(ArrayList<ThemisAPRequest> requestList, ArrayList<ThemisCNRequest> cnRequests,
      ThemisResponseMsgAction responseAction, ThemisNetworksPayload payload) {
    boolean responseSucceeded = false;

    Log.i(TAG, String.format("Response: %s", responseAction.toString()));

    switch (responseAction.getAction()) {
    case THEMIS_SUCCESS: {
      responseSucceeded = handleSuccessResponse(requestList, cnRequests, responseAction.mResponseData, payload);
      break;
    }
    // The key is renewed for later queries, but this worker still counts as failed because
    // responseSucceeded stays false.
    case THEMIS_BAD_CRYPTO: {
      Log.i(TAG, "Received bad crypto error, renewing themis key.");
      ThemisEcdhKeyExchanger.getInstance(mContext).renewThemisKey();
    }
    // falls through
    default: {
      break;
    }
    }
    return responseSucceeded;
  }

  /**
   * Returns null for a null or empty response without calling native code. Otherwise a fresh
   * action object is filled in place by the native call and returned, whatever action it ends up
   * holding.
   */
  private ThemisResponseMsgAction decodeResponse(ThemisMessageHeader header, int nAPRequests,
      int nCNRequests, String response) {
    ThemisResponseMsgAction responseAction = null;
    if (StringUtil.isNullOrEmpty(response)) {
      return responseAction;
    }

    responseAction = new ThemisResponseMsgAction();
    mJniHelper.JniProcessThemisMsgAPQueryResponse(header, nAPRequests, nCNRequests, response, responseAction);
    return responseAction;
  }

  /**
   * The networks array is matched to requestList by position, so entry i describes request i, and
   * a length mismatch fails the whole worker. Any exception, such as a missing networks key or a
   * wrongly typed field, returns false and skips the append to the succeeded list. A ttml value or
   * a cache clear that ran before the failure stays in effect.
   */
  private synchronized boolean handleSuccessResponse(ArrayList<ThemisAPRequest> requestList,
      ArrayList<ThemisCNRequest> cnRequests, String response, ThemisNetworksPayload payload) {
    boolean eventStatus = true;
    try {

      ArrayList<ThemisAPResponse> themisResponses = new ArrayList<ThemisAPResponse>();

      JSONObject jsonResponses = new JSONObject(response);
      JSONArray networksArray = jsonResponses.getJSONArray("networks");

      if (requestList.size() == networksArray.length()) {
        Log.i(TAG, "Request and response size are equal, processing responses...");

        // An act of accept, any other unknown value, or no act at all keeps use. Only ignore
        // switches to doNotUse and drops the requested networks from the handler's cache.
        EnumKronosState kronosState = EnumKronosState.use;

        if (!jsonResponses.isNull("act")) {
          String actionString = jsonResponses.getString("act");
          Log.i(TAG, String.format("handleSuccessResponse : act value = %s", actionString));
          if (actionString.equalsIgnoreCase("accept")) {
            // it is assumed to be USE already
            // do nothing
          } else if (actionString.equalsIgnoreCase("ignore")) {
            kronosState = EnumKronosState.doNotUse;
            clearCache(requestList);
          }

        } else {
          Log.e(TAG, "handleSuccessResponse : act value is null!");
        }

        if (!jsonResponses.isNull("ttml")) {
          int ttml = jsonResponses.getInt("ttml");
          Log.i(TAG, String.format("handleSuccessResponse : ttml value = %d", ttml));

          // Converts minutes to seconds with the sign dropped, e.g. a ttml of 5 or -5 both give
          // 300.
          mTtmlSeconds = Math.abs(ttml) * 60;
        } else {
          Log.i(TAG, "handleSuccessResponse: ttml value is null");
        }

        // The payload holds one kronos state, so with several successful workers the last one
        // parsed decides it. Each AP response keeps its own copy.
        payload.setKronosState(kronosState);
        for (int i = 0; i < networksArray.length(); ++i) {
          JSONObject thisResponse = networksArray.getJSONObject(i);

          ThemisAPResponse themisResponse = new ThemisAPResponse(Source.DNS);
          themisResponse.setKronosState(kronosState);
          // The SSID and BSSID list come from the matching request, not from the response JSON.
          ThemisAPRequest thisRequest = requestList.get(i);
          themisResponse.mSSID = thisRequest.mSsid;

          if (!thisResponse.isNull("pr")) {
            int pr = thisResponse.getInt("pr");
            themisResponse.setProfileRestricted(pr);
          } else {
            Log.i(TAG, "handleSuccessResponse: pr value is null");
          }

          if (!thisResponse.isNull("mss")) {
            int mss = thisResponse.getInt("mss");
            themisResponse.mMinSignalStrength = mss;
          } else {
            Log.i(TAG, "handleSuccessResponse: min Signal Strength value is null");
          }

          if (!thisResponse.isNull("mob")) {
            boolean mob = thisResponse.getBoolean("mob");
            themisResponse.setIsMobile(mob);
          } else {
            Log.i(TAG, "handleSuccessResponse: mobile/moving network flag is null");
          }

          int bssIDCount = thisRequest.mBSSIDList.size();
          themisResponse.mBSSIDList.addAll(thisRequest.mBSSIDList);

          int networksCount = 0;

          if (!thisResponse.isNull("as")) {

            JSONArray networks = thisResponse.getJSONArray("as");

            networksCount = networks.length();

            // Fields left out of a network entry stay at the ThemisNetworksResponse defaults. The
            // locals -1, -1 and 0 only feed the log line below.
            for (int networkCntr = 0; networkCntr < networksCount; networkCntr++) {
              ThemisNetworksResponse tnr = new ThemisNetworksResponse();
              JSONObject thisNetwork = networks.getJSONObject(networkCntr);
              String networkType = null;
              int predictedSuccess = -1;
              int probe = -1;
              int isRecoveryProbe = 0;

              if (thisNetwork.isNull("t")) {
                Log.i(TAG, "handleSuccessResponse: type value is null");
              } else {
                networkType = tnr.mType = thisNetwork.getString("t");
              }
              if (thisNetwork.isNull("ps")) {
                Log.i(TAG, "handleSuccessResponse: predictedSuccess value is null");
              } else {
                predictedSuccess = thisNetwork.getInt("ps");
                tnr.setPredictedSuccess(predictedSuccess);
              }
              if (thisNetwork.isNull("pb")) {
                Log.i(TAG, "handleSuccessResponse: probe value is null");
              } else {
                probe = thisNetwork.getInt("pb");
                tnr.mProbe = probe;
              }
              if (thisNetwork.isNull("rc")) {

              } else {
                isRecoveryProbe = thisNetwork.getInt("rc");
                tnr.mIsRecoveryProbe = isRecoveryProbe;
                Log.i(TAG, "handleSuccessResponse: rc value is ", isRecoveryProbe);
              }

              if (!thisNetwork.isNull("net")) {
                tnr.mNetworkKey = thisNetwork.getString("net");
                Log.i(TAG, "handleSuccessResponse: net value is", tnr.mNetworkKey);
              }
              if (!thisNetwork.isNull("b1")) {
                tnr.mBlob1 = thisNetwork.getLong("b1");
                Log.i(TAG, "handleSuccessResponse: b1 value is", tnr.mBlob1);
              }
              themisResponse.getThemisNetworksResponse().add(tnr);
              Log.i(TAG, String.format("SSID=%s(%s), BSSID count=%s, network=%s, type=%s, predictedSuccess=%s, probe=%s, isRecovery=%s",
                  themisResponse.mSSID, StringUtil.asciiToHex(themisResponse.mSSID), bssIDCount, networkCntr + 1,
                  networkType, predictedSuccess, probe, isRecoveryProbe));
            }// end for networks
          }

          // QoE parse errors are logged inside setQoE and do not fail the AP response.
          setQoE(thisResponse, themisResponse);

          Log.i(TAG, "SSID=", themisResponse.mSSID, ",BSSID Count=", bssIDCount, " networks count=", networksCount);
          Log.i(TAG, String.format("SSID=%s(%s), BSSID Count=%s, networks count=%s, mss=%s, canUse=%s, pr=%s, isMobile=%s",
              themisResponse.mSSID, StringUtil.asciiToHex(themisResponse.mSSID), bssIDCount, networksCount,
              themisResponse.mMinSignalStrength, themisResponse.canUse(), themisResponse.getProfileRestricted(),
              themisResponse.isMobile()));
          if (themisResponse.qoe != null) {
            Log.i(TAG, String.format("qoe uploadSpeed=%s, downloadSpeed=%s, latency=%s, packetLoss=%s",
                themisResponse.qoe.getUploadSpeed(), themisResponse.qoe.getDownloadSpeed(),
                themisResponse.qoe.getLatency(), themisResponse.qoe.getPacketLoss()));
          } else {
            Log.i(TAG, "QoE is null");
          }
          themisResponses.add(themisResponse);
        } // end AP parsing

        // parse out CNs
        ArrayList<ThemisCNResponse> themisCNResponses = new ArrayList<ThemisCNResponse>();
        // A JSONException thrown here is caught below and fails the whole worker, including the AP
        // responses already built.
        readCellularNetworksResponse(jsonResponses, cnRequests, themisCNResponses);

        // Reached only after every AP entry has parsed, so a worker's requests land in the
        // succeeded list all together or not at all.
        payload.appendToSucceededList(requestList, themisResponses, cnRequests, themisCNResponses);
      } else {
        Log.i(TAG, "Request and response size are not equal, failing this request...");
        return false;
      }
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
      eventStatus = false;
    }

    return eventStatus;
  }

  /**
   * Whatever the reason for the failure, all AP and CN requests of the worker are added to the
   * pending list as they are.
   */
  private void onQueryFailed(ThemisDnsWorker worker, ThemisNetworksPayload payload) {
    // for all requests associated with WiFi scans
    payload.appendToPendingList(worker.getAPRequestList(), worker.getCNRequestList());
  }

  /**
   * Reads the cellular network responses and adds them to cnResponses.
   * 
   * @param jsonResponses
   * @param cnRequestList
   * @param cnResponses
   * @throws JSONException
   */
  private void readCellularNetworksResponse(JSONObject jsonResponses, ArrayList<ThemisCNRequest> cnRequestList,
      ArrayList<ThemisCNResponse> cnResponses) throws JSONException {

    // A null list, a missing or null cns key, or an empty array returns without adding anything
    // and without error.
    if (cnResponses == null) {
      return;
    }
    if (jsonResponses.isNull("cns")) {
      return;
    }

    JSONArray networksArray = jsonResponses.getJSONArray("cns");

    Log.i(TAG, "Cellular networks DNS responses = ", networksArray.toString());

    if (networksArray.length() == 0) {
      return;
    }

    int responseCount = networksArray.length();

    // Entries pair with cnRequestList by position. A cns array longer than the request list makes
    // get throw, which handleSuccessResponse catches and turns into a failed worker. Requests
    // beyond the end of the array get no response.
    for (int i = 0; i < responseCount; i++) {
      ThemisCNRequest request = cnRequestList.get(i);
      JSONObject jsonResponse = networksArray.getJSONObject(i);

      if (jsonResponse != null) {
        ThemisCNResponse response = new ThemisCNResponse(request.getCellularNetwork(), jsonResponse);
        cnResponses.add(response);
        Log.i(TAG, "Received response for cellular network with id = ", response.CellularNetwork.getUniqueId());
      }
    }
  }

  /**
   * 
   * @param requestList
   */
  private void clearCache(ArrayList<ThemisAPRequest> requestList) {

    // With no handler, the ignore action only changes the kronos state.
    if (mThemisHandler != null) {
      mThemisHandler.clearFromCache(requestList);
    }
  }

  /**
   * Leaves qoe untouched when the key is missing or null, or when reading or loading the object
   * throws a JSONException.
   */
  private void setQoE(JSONObject thisResponse, ThemisAPResponse themisResponse) {
    if (!thisResponse.isNull("qoe")) {
      JSONObject jsonQoe;
      try {
        jsonQoe = thisResponse.getJSONObject("qoe");
        themisResponse.qoe = QoE.loadJsonObject(jsonQoe);
      } catch (JSONException e) {
        Log.e(TAG, e.getMessage());
      }
    } else {
      Log.i(TAG, "handleSuccessResponse: qoe value is null");
    }
  }
}

package com.sollevel.themis.dns;

import android.content.Context;

import com.cytaren.themis.dns.JniHelper;
import com.cytaren.themis.dns.JniHelper.AccessPoint;
import com.cytaren.themis.dns.JniHelper.CellularNetwork;
import com.cytaren.themis.dns.JniHelper.PreparedQuery;
import com.cytaren.themis.dns.JniHelper.ThemisMessageHeader;
import com.sollevel.data.Config;
import com.sollevel.themis.ThemisAPRequest;
import com.sollevel.themis.ThemisEcdhKeyExchanger;
import com.sollevel.themis.ThemisHandler;
import com.sollevel.themis.ThemisKey;
import com.sollevel.themis.ThemisNetworksPayload;
import com.sollevel.themis.cellular.ThemisCNRequest;
import com.sollevel.themis.dns.ThemisAPQueryRunner.APQueryData;
import com.sollevel.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the pending requests of a payload to Themis over DNS: one query per access point request,
 * the cellular requests riding on the first one. The answers reach the response processor, which
 * hands the payload to the completion callback.
 */
public class ThemisDnsHandler {

  private static String TAG = "OM.ThemisDns.Handler";

  private final Context mContext;
  private final JniHelper mJniHelper;
  public final ThemisAPQueryResponseProcessor mResponseProcessor;

  public ThemisDnsHandler(Context context, ThemisHandler themisHandler,
      ThemisAPQueryResponseProcessor.ResponseProcessingCompleted onCompleted) {
    mContext = context;
    mJniHelper = new JniHelper(context);
    mResponseProcessor = new ThemisAPQueryResponseProcessor(context, themisHandler, onCompleted);
    // The key exchanger listens from here on, so that a key is made when the SDK goes online or
    // is provisioned, ready for the queries over DNS.
    ThemisEcdhKeyExchanger.getInstance(context);
  }

  /**
   * Returns false, so that the caller falls back to REST, when there is no Themis key yet (a key
   * exchange is started then) or nothing to query.
   */
  public boolean processNewNetworks(ThemisNetworksPayload networksPayload, ThemisAPQueryResponseProcessor responseProcessor) {
    ThemisKey key = ThemisEcdhKeyExchanger.getInstance(mContext).getStoredThemisKey();
    if (key == null || key.get_key() == null || key.get_uuid() == null) {
      Log.i(TAG, "No themis key, cannot query over dns");
      ThemisEcdhKeyExchanger.getInstance(mContext).initiateKeyExchange();
      return false;
    }

    String hostSuffix = Config.getInstance(mContext).getKronosDnsHostNameSuffix();
    ArrayList<ThemisCNRequest> pendingCNRequests = networksPayload.getPendingCNRequestList();
    List<APQueryData> queries = new ArrayList<APQueryData>();

    for (ThemisAPRequest request : networksPayload.getPendingAPRequestList()) {
      ArrayList<ThemisAPRequest> requestList = new ArrayList<ThemisAPRequest>();
      requestList.add(request);
      ArrayList<ThemisCNRequest> cnRequestList = new ArrayList<ThemisCNRequest>();
      if (queries.isEmpty() && pendingCNRequests != null) {
        cnRequestList.addAll(pendingCNRequests);
      }

      AccessPoint[] accessPoints = new AccessPoint[] {
          new AccessPoint(request.mSsid, request.mBSSIDList.toArray(new String[0]), request.mIsOpen) };
      CellularNetwork[] cellularNetworks = new CellularNetwork[cnRequestList.size()];
      for (int i = 0; i < cellularNetworks.length; i++) {
        cellularNetworks[i] = new CellularNetwork(cnRequestList.get(i).getCellularNetwork().toJsonObject().toString());
      }

      ThemisMessageHeader header = new ThemisMessageHeader();
      PreparedQuery query = new PreparedQuery();
      int result = mJniHelper.JniCreateThemisMsgAPQuery(header, key.get_uuid(), key.get_key(), accessPoints,
          cellularNetworks, hostSuffix, query);
      // A query that could not be built fails in its worker, so its requests stay pending.
      if (result != 0) {
        Log.e(TAG, "Could not create ap query packet... error = ", result);
      }
      queries.add(new APQueryData(header, query, accessPoints, requestList, cellularNetworks, cnRequestList));
    }

    if (queries.isEmpty()) {
      return false;
    }
    return ThemisAPQueryRunner.getInstance().sendDnsQuery(queries, responseProcessor);
  }
}

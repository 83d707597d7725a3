package com.sollevel.themis.cellular;

import com.sollevel.themis.QoE;
import com.sollevel.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class used to store Themis-AP responses for a cellular network.
 * This response object can be thought of as an aggregate of multiple requests for a given cellular
 * network where each entry has an associated "tt" key.
 * Json Format (besides the cellular network's own fields):
   {
     "qoes": [
        {
          "tt": "...",
          "qoe": { ... }
        },
        {
          "tt": "..."
        }
      ]
    }
 * 
 */
public class ThemisCNResponse {
	/**
	 * Tag passed to Log for every message from this class.
	 */
	private static String TAG = "OM.Themis.cellular.ThemisCNResponse";
	
	/*
	 * Key = ttl, value = Qoe
	 */
	HashMap<String, QoE> mQoEs = new HashMap<String, QoE>();
	public final CellularNetworkInfo CellularNetwork;
	
	/**
	 * Initialize response object
	 * @param cellularNetwork
	 * @param data JSON data about this cellular network from local cache 
	 * 		  can be null if response has been newly generated 
	 */
	public ThemisCNResponse(CellularNetworkInfo cellularNetwork, JSONObject data) {
		this.CellularNetwork = cellularNetwork;
		readJsonObject(data);
	}
	
	/**
	 * Used to re-parse json generated for a given response and create a response object 
	 * out of it
	 * @param data
	 */
	public ThemisCNResponse(JSONObject data) {
		this.CellularNetwork = CellularNetworkInfo.loadJsonObject(data);
		readJsonObject(data);
	}
	
	/**
	 * Adds an entry to the response list if none exists for the key
	 * @param ttl
	 * @param qoE
	 */
	private void add(String ttl, QoE qoE) {
		// The first entry for a given "tt" wins; a later duplicate in the same "qoes" array is
		// ignored.
		if (!mQoEs.containsKey(ttl)) {
			mQoEs.put(ttl, qoE);
		}
	}
	/**
	 * Returns null when the string is not valid JSON or the network fields cannot be loaded, so
	 * callers must check for null.
	 */
	public static ThemisCNResponse parseJson(String jsonString) {
		try {
			JSONObject data = new JSONObject(jsonString);
			return new ThemisCNResponse(data);
		}
		catch (Exception e) {
			Log.e(TAG, "Exception occurred while converting to string ", e.getMessage());
		}
		return null;
	}
	
	/**
	 * Reads the qoe entries of the given JSONObject into this response
	 * @param data
	 */
	private void readJsonObject(JSONObject data) {

		try {
			// A missing or JSON-null "qoes" key leaves the map empty. A null data throws here, and
			// the catch below also leaves the map empty.
			if (data.isNull("qoes"))
				return;
			JSONArray qoes = data.getJSONArray("qoes");
			int count = qoes.length();
			if (count == 0) {
				// we are good here, nothing to read
				return;
			}

			for (int i = 0; i < count; i++) {
				JSONObject qoe = qoes.getJSONObject(i);
				if (qoe == null)
					continue;
				
				// getString throws when "tt" is absent. That stops the whole loop, so entries read
				// before it stay and later ones are lost.
				String ttl = qoe.getString("tt");
				// entries without a qoe are skipped
				if (!qoe.isNull("qoe")) {
					QoE themisQoE = QoE.loadJsonObject(qoe.getJSONObject("qoe")); 
					if (themisQoE != null)
						add(ttl, themisQoE);
				}
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Exception occurred while reading response ", e.getMessage());
		}
	}
	
	/**
	 * Returns a copy of ThemisCNResponse containing the same qoe data but with a different CellularNetworkInfo object
	 * @param currentNetworkInfo
	 * @return
	 */
	public ThemisCNResponse clone(CellularNetworkInfo currentNetworkInfo) {
		ThemisCNResponse response = new ThemisCNResponse(currentNetworkInfo, null);
		response.mQoEs = mQoEs;
		return response;
	}
	
	/**
	 * Writes the network's own fields plus the "qoes" array. Returns an empty string on failure,
	 * which parseJson turns into null.
	 */
	public String toJsonString() {
		try {
			JSONObject jsonObj = CellularNetwork.toJsonObject();
			JSONArray qoes = new JSONArray();
			for (Map.Entry<String, QoE> entry : mQoEs.entrySet()) {
				String ttl = entry.getKey();
				QoE qoe = entry.getValue();
				JSONObject jsonQoe = new JSONObject();
				jsonQoe.put("tt", ttl);
				// An entry with a null QoE is written with only "tt". Reading it back skips it, so
				// it does not survive a round trip.
				if (qoe != null) {
					jsonQoe.put("qoe", QoE.getResponseJsonObject(qoe));
				}
				qoes.put(jsonQoe);
			}
			jsonObj.put("qoes", qoes);
			return jsonObj.toString();
		} catch (Exception e) {
			Log.e(TAG, "Exception occurred while converting to string ", e.getMessage());
			return "";
		}
	}
}

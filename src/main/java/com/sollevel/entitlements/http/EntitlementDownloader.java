/*
 * Downloads a user's entitlements over HTTP and parses them into a UserEntitlement.
 * downloadEntitlement builds a one-off client whose socket factory comes from the transport
 * network when there is one. It sends the request with the caller's single auth header and hands
 * the response to the parser. The parser returns null for a missing response, for any status other
 * than 200, and for a body Gson cannot parse.
 */
package com.sollevel.entitlements.http;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Network;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.entitlements.data.UserEntitlement;
import com.sollevel.net.http.HttpFactory;
import com.sollevel.net.http.HttpHeaders;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.net.http.IpassHttpClient;
import com.sollevel.util.Log;

import javax.net.SocketFactory;

public class EntitlementDownloader {
	private static final String TAG = "SMC.EntitlementDownloader";

	private final static int CONNECT_TIMEOUT = 60;
	private final static int READ_TIMEOUT = 60;

	private Context mContext;

	public EntitlementDownloader(Context context) {
		mContext = context;
	}

	public UserEntitlement downloadEntitlement(String url, String authType, String authValue) {
		OMHttpClientHelper clientHelper = new OMHttpClientHelper();
		HttpHeaders headers = new HttpHeaders();
		// authType becomes the header name and authValue its value; for example, ("Authorization",
		// "Bearer x") adds exactly one header.
		headers.addHeader(authType, authValue);
		HttpResponse resp = clientHelper.sendRequest(-1, url, headers);
		return getUserEntitlementFromResponse(resp);
	}

	private UserEntitlement getUserEntitlementFromResponse(HttpResponse resp) {
		// A 404, a 500 and no response at all all give null, so callers cannot tell these failures
		// apart.
		if ((resp == null) || (resp.getResponseCode() != 200)) {
			return null;
		}
		UserEntitlement userEnt = null;
		try {
			Gson entitlementGson = new Gson();
			userEnt = entitlementGson.fromJson(resp.getResponseBody(), UserEntitlement.class);
		} catch (JsonSyntaxException jse) {
			Log.e(TAG, jse.getMessage());
		}

		return userEnt;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private SocketFactory getSocketFactory() {
		// With no transport network this returns null, and that null is passed to the client
		// builder as the socket factory.
		Network network = NetworkTransportHelper.getInstance(mContext).getTransportNetwork();
		if (network != null) {
			return network.getSocketFactory();
		}
		return null;
	}

	/**
	 * Each download call creates a new helper and so a new client; nothing is reused between
	 * requests.
	 */
	private class OMHttpClientHelper {
		private IpassHttpClient mIpassHttpClient = null;

		private OMHttpClientHelper() {
			mIpassHttpClient = HttpFactory.getIpassHttpClientBuilder().setConnectionTimeout(CONNECT_TIMEOUT).setReadTimeout(READ_TIMEOUT)
					.setFollowRedirects(true)
					.setSocketFactory(getSocketFactory())
					.createIpassHttpClient();
		}

		private HttpResponse sendRequest(int method, String urlString, HttpHeaders headers) {
			return mIpassHttpClient.getSync(method, urlString, null, headers);
		}

	}

}

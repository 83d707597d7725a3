/*
 * Performs a public key exchange over DNS and keeps the server's reply as state on this instance.
 * performKeyExchange hex-encodes the client key's X and Y coordinates, has JniHelper build a
 * query, sends it with a 30 second timeout and hands the reply back to JniHelper to decode. On a
 * success action the JSON reply fills the caller id, client id, server key coordinates and ttml.
 * Callers should check isSuccessful after performKeyExchange before reading the getters, since any
 * failure is only logged.
 */
package com.sollevel.themis.dns;

import android.content.Context;

import com.cytaren.themis.dns.JniHelper;
import com.sollevel.data.Config;
import com.sollevel.themis.Crypto;
import com.sollevel.themis.DNSUtil;
import com.sollevel.util.Log;

import org.json.JSONObject;
import org.spongycastle.crypto.params.ECPublicKeyParameters;

public class DnsKeyExchanger {

	private static String TAG = "OM.ThemisDns.KeyExchanger";
	
	private long mTtml;
	private String mCallerId;
	private String mClientId;
	private String mPublicKeyX;
	private String mPublicKeyY;
	private String mResponseData = "";
	
	private boolean mSuccess = false;
		
	/**
	 * Only THEMIS_SUCCESS copies the payload into mResponseData; every other action leaves it
	 * unchanged and returns false.
	 */
	private boolean processResponseMsgAction(JniHelper.ThemisResponseMsgAction response) {
		boolean success = false;
		switch (response.getAction()) {
		case THEMIS_SUCCESS:
			mResponseData = response.mResponseData;
			success = true;
			break;
		default:
			break;
		}
		return success;
	}
	
	public String getCallerId() {
		return mCallerId;
	}
	
	public String getClientId() {
		return mClientId;
	}

	public String getPublicKeyX() {
		return mPublicKeyX;
	}

	public String getPublicKeyY() {
		return mPublicKeyY;
	}

	public String getResponseData() {
		return mResponseData;
	}

	public long getTtml() {
		return mTtml;
	}

	public boolean isSuccessful() {
		return mSuccess;
	}

	public void performKeyExchange(Context context, ECPublicKeyParameters publicParams) {
		try {
			Log.d(TAG, "clientX len:",
				String.valueOf(publicParams.getQ().getX().toBigInteger().toByteArray().length),
				" clientY len:",
				String.valueOf(publicParams.getQ().getY().toBigInteger().toByteArray().length));
			
			// toByteArray's length varies with the value, as the log above shows, so each
			// coordinate goes through padTo66Bytes before hex encoding.
			String clientPublicKeyX = Crypto.toHex(Crypto.padTo66Bytes(publicParams.getQ().getX().toBigInteger().toByteArray()));
			String clientPublicKeyY = Crypto.toHex(Crypto.padTo66Bytes(publicParams.getQ().getY().toBigInteger().toByteArray()));		
			JniHelper jniHelper = new JniHelper(context);
			JniHelper.ThemisMessageHeader messageHeader = new JniHelper.ThemisMessageHeader();
			String langCode = Config.getInstance(context).getKronosDnsHostNameSuffix();
			String acctId = "0000000000000";
			JniHelper.PreparedQuery preparedQuery = new JniHelper.PreparedQuery();
			int result = jniHelper.JniCreateThemisMsgKeyExchange(
					messageHeader, acctId, clientPublicKeyX, clientPublicKeyY, langCode, preparedQuery);
			if (result != 0) {
				Log.e("Could not create key exchange packet... error = ", result);
				return;
			}
			
			DNSUtil dns = new DNSUtil();
			StringBuilder responseData = new StringBuilder();
			// A failed send and an empty reply both end the exchange without setting mSuccess.
			if (!dns.sendDNSRequest(preparedQuery.query, 30 * 1000, responseData) || responseData.length() == 0) {
				Log.e(TAG, "No response from server, no Themis key available");
				return;
			}
			
			JniHelper.ThemisResponseMsgAction responseMsgAction = new JniHelper.ThemisResponseMsgAction();
			jniHelper.JniProcessThemisMsgKeyExchangeResponse(messageHeader, responseData.toString(), responseMsgAction);
			if (processResponseMsgAction(responseMsgAction)) {
				JSONObject exchangeResponse = new JSONObject(mResponseData);
				mCallerId = exchangeResponse.getString("id");
				mClientId = exchangeResponse.getString("cid");
				mPublicKeyX = exchangeResponse.getString("kx");
				mPublicKeyY = exchangeResponse.getString("ky");
				
				// getInt yields an int, so the product is computed in int before widening, e.g. 30
				// becomes 1800.
				mTtml = exchangeResponse.getInt("ttml") * 60;

				// A missing key above throws JSONException and skips this line, though fields
				// assigned before it keep their values.
				mSuccess = true;
			}
		}
		catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
}

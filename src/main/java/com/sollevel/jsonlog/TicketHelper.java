/*
 * Builds a ticket-creation request from collected log metadata, posts it as JSON to a ticket
 * server and turns the reply into a TicketResponse. JsonLogInfo carries the log fields.
 * generateTicketRequest assembles the top-level body, and getIssue adds a section chosen by the
 * flow name: connection data comes from LogMetaInfo, while activation and cnc data are serialized
 * with Gson. getTicket sends the body through OMHttpClientHelper, which reads the status code and
 * response body and hands them to readTicketResponse or readErrorResponse. LogMetaInfo also
 * converts its connection metadata to and from JSON with a nested auth.types array.
 */
package com.sollevel.jsonlog;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.http.HttpCallBack;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http.UserRequest;
import com.sollevel.util.Constants;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.Util;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that wraps communication with the ticketing server
 *
 */
public class TicketHelper {
	private static final String TAG = "SMC.TicketHelper";
	private static final String TICKET_SERVER_API_KEY = "YOUR_TICKET_SERVER_API_KEY";
	/**
	 * Header name under which the API key constant is sent; getTicket sets it on the freshly
	 * created client for every request.
	 */
	private static final String TICKET_SERVER_API_KEY_FIELD = "x-api-key";
	/**
	 * Context passed to Util.getAppId when connectionFlow builds the connection section.
	 */
	private Context mContext;

	/**
	 * Connection metadata that converts between a JSON string (parseJson) and a JSONObject
	 * (toJson). connectionFlow writes the same key names directly into the ticket request.
	 */
	public static class LogMetaInfo{
		String metaInfoType;
		String baseSessionId;
		public int connectionStatusCode;
		String authMethod;
		/**
		 * Starts empty, so toJson and connectionFlow can iterate it without a null check.
		 * parseJson appends one entry per element of auth.types.
		 */
		List<AuthInfo> authInfoList = new ArrayList<AuthInfo>();
		static final String TAG = "JsonMetaInfo";


		/**
		 * First maps each top-level key to a node index, then reads the value with the matching
		 * typed getter; unknown keys map to -1 and match no case in the second switch. A
		 * JSONException is logged and ends parsing, but the partly filled object is still
		 * returned, so malformed input gives a LogMetaInfo with unset fields rather than null.
		 */
		public static LogMetaInfo parseJson(String jsonMetaData){
			final int METAINFO_TYPE = 0;
			final int SESSIONID = 1;
			final int CONNECTION_STATUS_CODE=2;
			final int METHOD =3;
			final int AUTH =4;

			int node;
			LogMetaInfo logMetaInfo = new LogMetaInfo();
			try{
				JSONObject jsonobject = new JSONObject(jsonMetaData);
				// Key order from keys() is not defined, so each key is handled on its own.
				// Matching is case-sensitive: "Sessionid" is read, but "sessionId" at this level
				// is ignored.
				Iterator<String> iter = jsonobject.keys();
				while (iter.hasNext()){
					String key = iter.next();
					switch (key) {
						case "type":
							node = METAINFO_TYPE;
							break;
						case "Sessionid":
							node = SESSIONID;
							break;
						case "connectionStatusCode":
							node = CONNECTION_STATUS_CODE;
							break;
						case "method":
							node = METHOD;
							break;
						case "auth":
							node = AUTH;
							break;
						default:
							node = -1;
							break;
					}

					switch(node){
						case METAINFO_TYPE:
							logMetaInfo.metaInfoType = jsonobject.getString(key);
							break;
						case SESSIONID:
							logMetaInfo.baseSessionId =jsonobject.getString(key);
							break;
						case CONNECTION_STATUS_CODE:
							// If the key is absent the field stays 0, which toJson and
							// connectionFlow treat as not set and omit.
							logMetaInfo.connectionStatusCode = jsonobject.getInt(key);
							break;
						case METHOD:
							logMetaInfo.authMethod = jsonobject.getString(key);
							break;
						case AUTH:
							// Only the "types" key inside auth is read. Each element must be an
							// object with method, connectionStatusCode and sessionId, otherwise
							// the getters throw and parsing stops with the entries added so far.
							JSONObject authObject = jsonobject.getJSONObject(key);
							Iterator<String> authKeys = authObject.keys();
							while (authKeys.hasNext()){
								String nextkey = authKeys.next();
								if ("types".equals(nextkey)){
									JSONArray types = authObject.getJSONArray("types");
									if ((types != null)) {
										for (int i = 0; i < types.length(); i++){
											JSONObject jsontype = (JSONObject) types.get(i);
											AuthInfo aInfo = new AuthInfo();
											aInfo.authMethod = jsontype.getString("method");
											aInfo.connectionStatusCode = jsontype.getInt("connectionStatusCode");
											aInfo.sessionId = jsontype.getString("sessionId");
											logMetaInfo.authInfoList.add(aInfo);
										}
									}
								}
							}
							break;
					}
				}
			}catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
			return logMetaInfo;
		}
		
		/**
		 * Writes the same keys parseJson reads, so its output can be parsed back. In org.json,
		 * putting a null value omits the key, so unset strings do not appear. A status code of 0
		 * is skipped, and "auth" is added only when authInfoList has entries; for example, an
		 * empty list yields no "auth" key.
		 */
		JSONObject toJson(){
			JSONObject jsonobject = new JSONObject();
			try {
				jsonobject.put("type", metaInfoType);
				jsonobject.put("Sessionid", baseSessionId);
				if (connectionStatusCode != 0){
					jsonobject.put("connectionStatusCode", connectionStatusCode);
				}
				jsonobject.put("method", authMethod);
			
				JSONObject jsonAuthObject = new JSONObject();
			
				JSONArray jsonAuthTypes = new JSONArray();
				
				for (AuthInfo a: authInfoList){
					JSONObject jsonAuthType = new JSONObject();
					jsonAuthType.put("method", a.authMethod);
					jsonAuthType.put("connectionStatusCode", a.connectionStatusCode);
					jsonAuthType.put("sessionId", a.sessionId);
					jsonAuthTypes.put(jsonAuthType);
				}
				if (jsonAuthTypes.length()>0){
					jsonAuthObject.put("types",jsonAuthTypes);
				}
				// jsonAuthObject only ever receives "types", so this check passes exactly when the
				// one above did.
				if (jsonAuthObject.length() > 0){
					jsonobject.put("auth",jsonAuthObject);
				}
				
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
			return jsonobject;
		}
			/**
			 * One element of the auth.types array, written and read with keys method,
			 * connectionStatusCode and sessionId.
			 */
			static class AuthInfo {
				public String authMethod;
				public int connectionStatusCode;
				public String sessionId;
			}
	}
	
	/**
	 * One collected log plus the data its ticket request is built from. generateTicketRequest and
	 * getIssue read the public fields, and flow selects which of metaInfo, activationMetaInfo or
	 * cncMetaDataInfo goes into the issue section. Instances sort by timestamp.
	 */
	public static class JsonLogInfo implements Comparable<JsonLogInfo>{

		public String installid;
		public String platform;
		public String clientVersion;
		public String appName;
		public String logVersion;
		public String companyid;
		public String profileid;
		public String dialerId;
		public String ssid;
		public String osversion;
		public String timezone;
		public String zipfilename;
		public String transactionid;
		public String timestamp;
		public String bssid;
		public String nai;
		public String email;
		public String ticketId;
		public String flow;
		public String issue;
		public ActivationMetaDataInfo activationMetaInfo;
		public CncMetaDataInfo cncMetaDataInfo;
		public String connection;
		public String activation;
		public String status;
		public String logDumpVersion;
		/**
		 * Sent as logDump.size in the ticket request.
		 */
		public long logSize;
		/**
		 * attempts and uploadTimestamp are read here only by toString.
		 */
		public int attempts;
		public long uploadTimestamp;
		public LogMetaInfo metaInfo;
		public int errorType;

		private Context mContext;

		{
			this.attempts = 0;
		}

		public JsonLogInfo(Context ctx) {
			mContext = ctx;
		}

		private String getPrintableString(String name, String value) {
			return String.format("%s : %s", name,  StringUtil.null2Empty(value));
		}

		/**
		 * Compares timestamp strings character by character, so the order is chronological only
		 * when both use the same fixed-width format. Both timestamps must be non-null.
		 */
		public int compareTo(JsonLogInfo other) {
			return this.timestamp.compareTo(other.timestamp);
		}

		/**
		 * One-line summary for logging. nai and email go through the Util filtering helpers rather
		 * than being printed raw, and metaInfo is shown through its toJson output.
		 */
		public String toString() {
			return new StringBuilder()
			.append(flow)
			.append("[" + getPrintableString("transactionId", transactionid))
			.append(", " + getPrintableString("zipFileName", zipfilename))
			.append(", "+ getPrintableString("ticketId", ticketId))
			.append(", "+ getPrintableString("ssid", ssid))
			.append(", "+ getPrintableString("bssid", bssid))
			.append(", "+ getPrintableString("createdAt", timestamp))
			.append(", "+ getPrintableString("timeZone", timezone))
			.append(", "+ getPrintableString("uploadAttempts", String.valueOf(attempts)))
			.append(", "+ getPrintableString("lastUploadAttempt", 
					String.valueOf(uploadTimestamp)))
			.append(", "+ getPrintableString("nai", Util.obfuscateUsername(nai, 2,
					false, mContext)))
			.append(", "+ getPrintableString("email", Util.getLogFilteredString(email, 2)))
			.append(", "+ getPrintableString("errorType", String.valueOf(errorType)))
			.append(", "+ getPrintableString("authInfoList", metaInfo != null ? 
					metaInfo.toJson().toString() : ", "))
			.append("]")
			.toString();
		}
	}

	public static class ActivationMetaDataInfo implements NonObfuscateable {

		@SerializedName("transactionId")
		private String transactionId;

		@SerializedName("timestamp")
		private String timestamp;

		@SerializedName("appId")
		private String appId;

		@SerializedName("activationRequestType")
		private String activationRequestType;

		@SerializedName("jsessionId")
		private String jsessionId;

		@SerializedName("reason")
		private String reason;

		ActivationMetaDataInfo(String transactionId, String timestamp, String appId, String activationRequestType,
							   String jsessionId, String reason) {
			super();
			this.transactionId = transactionId;
			this.timestamp = timestamp;
			this.appId = appId;
			this.activationRequestType = activationRequestType;
			this.jsessionId = jsessionId;
			this.reason = reason;
		}

		/**
		 * Null input returns null before reaching Gson. Keys missing from the JSON leave the
		 * matching fields null.
		 */
		public static ActivationMetaDataInfo parseJson(String jsonMetaData) {

			if(jsonMetaData == null) {
				return null;
			}

			return new Gson().fromJson(jsonMetaData, ActivationMetaDataInfo.class);
		}

		public String toJsonString() {
			return new Gson().toJson(this);
		}
	}

	/**
	 * Cnc metadata serialized with Gson the same way as ActivationMetaDataInfo. httpStatusCode is
	 * kept as a string, and isServiceConfigPresent stays false when absent from the JSON.
	 */
	public static class CncMetaDataInfo implements NonObfuscateable {

		@SerializedName("type")
		private String type;

		@SerializedName("cncToken")
		private String cncToken;

		@SerializedName("httpStatusCode")
		private String httpStatusCode ;

		@SerializedName("reason")
		private String reason;

		@SerializedName("timestamp")
		private String timestamp;

		@SerializedName("isServiceConfigPresent")
		private boolean isServiceConfigPresent;

		@SerializedName("clientStatus")
		private String clientStatus;

		CncMetaDataInfo(String type, String cncToken, String httpStatusCode, String reason, String timestamp,
					boolean isServiceConfigPresent, String clientStatus) {
			super();
			this.type = type;
			this.cncToken = cncToken;
			this.httpStatusCode = httpStatusCode;
			this.reason = reason;
			this.timestamp = timestamp;
			this.isServiceConfigPresent = isServiceConfigPresent;
			this.clientStatus = clientStatus;
		}

		public static CncMetaDataInfo parseJson(String jsonMetaData) {

			if (jsonMetaData == null) {
				return null;
			}

			return new Gson().fromJson(jsonMetaData, CncMetaDataInfo.class);
		}
		public String toJsonString() {
			return new Gson().toJson(this);
		}
	}

	/**
	 * Result of one ticket request. Which fields are filled depends on the status: 201 fills the
	 * ticket id, creation time and upload details; 200 fills only dncsValue; other parsed codes
	 * fill errorCode, message and timestamp; readErrorResponse sets only status.
	 */
	static class TicketResponse {
		String ticketId;
		String logCollectorUrl;
		String scheme;
		long fileSize;
		long expires;
		long dncsValue;
		public String timestamp;
		public int status;
		public String contentType;
		public String method;
		public String errorCode;
		public String message;

		private String getPrintableString(String name, String value) {
			return String.format("%s : %s", name, StringUtil.null2Empty(value));
		}

		public String toString() {
			return new StringBuilder().append("Response[")
					.append(getPrintableString("status", String.valueOf(status)))
					.append(", " + getPrintableString("ticketId", StringUtil.null2Empty(ticketId)))
					.append(", "+ getPrintableString("logCollectorUrl", StringUtil.null2Empty(logCollectorUrl)))
					.append(", "+ getPrintableString("fileSize", String.valueOf(fileSize)))
					.append(", "+ getPrintableString("scheme", StringUtil.null2Empty(scheme)))
					.append(", "+ getPrintableString("expires", String.valueOf(expires)))
					.append(", "+ getPrintableString("contentType", StringUtil.null2Empty(contentType)))
					.append(", "+ getPrintableString("method", StringUtil.null2Empty(method)))
					.append(", "+ getPrintableString("timeStamp", StringUtil.null2Empty(timestamp)))
					.append(", "+ getPrintableString("errorCode", StringUtil.null2Empty(errorCode)))
					.append(", "+ getPrintableString("message", StringUtil.null2Empty(message)))
                    .append(", " + getPrintableString("dncs", String.valueOf(dncsValue)))
					.append("]")
					.toString();
		}
	};

	/**
	 * The stored context is used later by connectionFlow for the app id.
	 */
	TicketHelper(Context ctx) {
		mContext = ctx;
	}

	/**
	 * Builds the connection section from transaction and network identifiers, then flattens the
	 * LogMetaInfo fields into the same object under the keys LogMetaInfo.toJson uses. It follows
	 * the same omission rules: a status code of 0 is skipped, and auth is written only when there
	 * is at least one entry. A null metaInfo leaves just the first five keys.
	 */
	private JSONObject connectionFlow(JsonLogInfo logInfo) throws JSONException {
		JSONObject jsonobject = new JSONObject();
		jsonobject.put("appId", Util.getAppId(mContext));
		jsonobject.put("transactionId", logInfo.transactionid );
		jsonobject.put("ssid", logInfo.ssid);
		jsonobject.put("bssid", logInfo.bssid);
		jsonobject.put("timestamp", logInfo.timestamp);

		if (logInfo.metaInfo != null){
			jsonobject.put("type", logInfo.metaInfo.metaInfoType);
			jsonobject.put("Sessionid", logInfo.metaInfo.baseSessionId);
			int connectionStatusCode = logInfo.metaInfo.connectionStatusCode;
			if (connectionStatusCode != 0) {
				jsonobject.put("connectionStatusCode", connectionStatusCode);
			}
			jsonobject.put("method", logInfo.metaInfo.authMethod);

			if (logInfo.metaInfo.authInfoList.size() > 0){

				JSONArray jsonAuthTypes = new JSONArray();

				for (LogMetaInfo.AuthInfo a: logInfo.metaInfo.authInfoList){
					JSONObject jsonAuthType = new JSONObject();
					jsonAuthType.put("method", a.authMethod);
					jsonAuthType.put("connectionStatusCode", a.connectionStatusCode);
					jsonAuthType.put("sessionId", a.sessionId);
					jsonAuthTypes.put(jsonAuthType);
				}

				JSONObject jsonAuthObject = new JSONObject();
				jsonAuthObject.put("types", jsonAuthTypes);
				jsonobject.put("auth", jsonAuthObject);
			}
		}
		return jsonobject;
	}

	/**
	 * Parses the Gson string back into an org.json object so it can sit in the request tree; Gson
	 * by default leaves out null fields. Null metadata gives an empty object, so the activation
	 * key is still written.
	 */
	private JSONObject activationFlow(ActivationMetaDataInfo metaDataInfo) throws JSONException {

		if (metaDataInfo != null){
			return new JSONObject(metaDataInfo.toJsonString());
		}

		return new JSONObject();
	}

	/**
	 * Same conversion as activationFlow, for the cnc section.
	 */
	private JSONObject cncFlow(CncMetaDataInfo metadataInfo) throws JSONException {
		if (metadataInfo != null) {
			return new JSONObject(metadataInfo.toJsonString());
		}
		return new JSONObject();
	}
	
	/**
	 * The flow value is always written, even when empty. Matching is case-insensitive while the
	 * section key is lowercase; for example, flow "Connection" yields
	 * {"flow":"Connection","connection":{...}}. An unrecognised flow yields only the flow key.
	 */
	private JSONObject getIssue(JsonLogInfo logInfo) throws JSONException { 
		JSONObject jsonobject = new JSONObject();
		
		jsonobject.put("flow", logInfo.flow);
		
		if(!StringUtil.isNullOrEmpty(logInfo.flow)) {
			String jsonName = null;
			JSONObject jsonData = null;
			
			if(logInfo.flow.equalsIgnoreCase("connection")) {
				jsonName = "connection";
				jsonData = connectionFlow(logInfo);
			}
			else if(logInfo.flow.equalsIgnoreCase("activation")) {
				jsonName = "activation";
				jsonData = activationFlow(logInfo.activationMetaInfo);
			} else if (logInfo.flow.equalsIgnoreCase("cnc")) {
				jsonName = "cnc";
				jsonData = cncFlow(logInfo.cncMetaDataInfo);
			}
			
			// Every matched branch returns a non-null object, so this check only skips flows that
			// matched no branch.
			if(jsonName != null && jsonData != null) {
				jsonobject.put(jsonName, jsonData);
			}
		}
		
		return jsonobject;
	}
	
	/**
	 * Several fields are renamed on the way out: appName becomes productName, logVersion becomes
	 * version, companyid becomes companyId. zipfilename, ticketId, attempts and uploadTimestamp
	 * are not part of the request.
	 */
	private JSONObject generateTicketRequest(JsonLogInfo logInfo) throws JSONException {
		JSONObject jsonobject = new JSONObject();
				
		jsonobject.put("installId", logInfo.installid);
		jsonobject.put("platform", logInfo.platform);
		jsonobject.put("clientVersion", logInfo.clientVersion);
		jsonobject.put("productName", logInfo.appName);
		jsonobject.put("version", logInfo.logVersion);
		jsonobject.put("companyId", logInfo.companyid);
		jsonobject.put("profileId", logInfo.profileid);
		jsonobject.put("dialerId", logInfo.dialerId);
		jsonobject.put("osVersion", logInfo.osversion);
		jsonobject.put("timezone", logInfo.timezone);
		jsonobject.put("nai", logInfo.nai);
		jsonobject.put("email", logInfo.email);
		
		JSONObject jsonLogDump = new JSONObject();
		jsonLogDump.put("size", logInfo.logSize);
		jsonLogDump.put("version", logInfo.logDumpVersion);
		jsonobject.put("logDump", jsonLogDump);
		
		jsonobject.put("issue", getIssue(logInfo));	
		return jsonobject;
	}
	
	/**
	 * Used for status codes whose body is not parsed. Only status is set; for example, 500 gives a
	 * response with status 500 and every string null.
	 */
	private TicketResponse readErrorResponse(int responseCode) {
		TicketResponse response = new TicketResponse();
		response.status = responseCode;
		return response;
	}
	
	/**
	 * A null body gives null whatever the code. Otherwise the branch is chosen by status code, and
	 * any missing key throws JSONException. In that case sendHttpRequest logs the error and
	 * returns null, because the assignment never completed.
	 */
	private TicketResponse readTicketResponse(String responseString, int responseCode) throws JSONException {
		TicketResponse response = null;
		
		if (responseString != null){
			if (responseCode == HttpURLConnection.HTTP_CREATED) {  //This is 201
				response = new TicketResponse();
				JSONObject jsonobject = new JSONObject(responseString);
				String ticketId = jsonobject.getString("ticketId");
				String timestamp = jsonobject.getString("createdAt");
				response.ticketId = ticketId;
				response.timestamp = timestamp;
		
				// The upload details nest as fileUpload, then fileUpload.config, then
				// config.headers["content-type"]; every level is required.
				JSONObject jsonfileUpload = jsonobject.getJSONObject("fileUpload");
				String scheme = jsonfileUpload.getString("scheme");
				String logCollectorUrl = jsonfileUpload.getString("url");
				long fileSize = jsonfileUpload.getLong("maxFileSize");
				long expires = jsonfileUpload.getLong("expires");
			
				response.status = responseCode;
				response.scheme = scheme;
				response.logCollectorUrl = logCollectorUrl;
				response.fileSize = fileSize;
				response.expires = expires;

				JSONObject jsonconfig = jsonfileUpload.getJSONObject("config");
				String method = jsonconfig.getString("method");
				JSONObject jsonheaders = jsonconfig.getJSONObject("headers");
				String contentType = jsonheaders.getString("content-type");
			
				response.contentType = contentType;
				response.method = method;
				
			} else if (responseCode == HttpURLConnection.HTTP_OK){ //This is 200
                response = new TicketResponse();
                JSONObject jsonobject = new JSONObject(responseString);
                long dncsvalue = jsonobject.getLong("dncs");
                response.dncsValue = dncsvalue;
                response.status = responseCode;
			} else { //This is for any error code e.g. 400, 401, 404 
				response = new TicketResponse();
				JSONObject jsonobject = new JSONObject(responseString);
				String errorCode = jsonobject.getString("errorCode");
				String message = jsonobject.getString("message");
				String timestamp = jsonobject.getString("timestamp");
				// In this branch, status is taken from the body's "status" string rather than the
				// HTTP code, so response.status holds the server-reported value.
				String status = jsonobject.getString("status"); //the status is 400, 401 etc.. 
				
				response.errorCode = errorCode;
				response.message = message;
				response.timestamp = timestamp;
				response.status = Integer.parseInt(status);
			}
		}
		return response;
	}
	
	/**
	 * Sends the ticket request to the given URL and reads the response
	 * @param info log information the ticket request is built from
	 * @param url ticket server URL
	 * @return the parsed response, or null if none could be read
	 */
	
	synchronized TicketResponse getTicket(JsonLogInfo info, String url) {

		// The synchronized modifier serializes ticket requests made on the same TicketHelper
		// instance.
		JSONObject jsonFile = null;
		try{
			jsonFile = generateTicketRequest(info);	
			Log.i(TAG, "Send data to get ticket id : ", info.toString());
		}catch(JSONException e){
			Log.e(TAG, e.getMessage());			
		}

		// A new helper and client are created per call, so the headers and flags set below apply
		// only to this request.
		OMHttpClientHelper  omHttpClient = new OMHttpClientHelper(Constants.USER_AGENT);

		//Set the header x-api-key value
		omHttpClient.getHttpClient().setHeader(TICKET_SERVER_API_KEY_FIELD, TICKET_SERVER_API_KEY);
		// Content type matches the JSON body built by generateTicketRequest.
		omHttpClient.getHttpClient().setContentType("application/json");
		// Request and response logging are turned off; the body carries the nai and email fields.
		omHttpClient.getHttpClient().setLogPostData(false);
		omHttpClient.getHttpClient().setLogResponseData(false);

		// Request method code 1 is passed through to OMHttpClient unchanged. handleRedirect is
		// true, which is what makes the helper read the status code and parse the reply; with
		// false it would always return null.
		return omHttpClient.sendHttpRequest(url , 1, jsonFile.toString(), true);

	}
	
	/**
	 * Wraps OMHttpClient and registers itself as the client's callback, which does nothing. It is
	 * an inner class so it can call readTicketResponse and readErrorResponse.
	 */
	private class OMHttpClientHelper implements HttpCallBack {
		OMHttpClient mHttpClient = null;
		final static int HTTP_TIMEOUT = 20;
		
		public OMHttpClientHelper(String userAgent){
			mHttpClient = new OMHttpClient(this, userAgent);
			
		}
		
		public OMHttpClient getHttpClient(){
			return mHttpClient;
		}
		
		/**
		 * Sends the HTTP request and, if handleRedirect is set, reads the ticket response
		 * @param url request URL
		 * @param requestMethod request method code passed to the HTTP client
		 * @param postData body to send
		 * @param handleRedirect whether the response is read
		 * @return the parsed response, or null
		 */
		public TicketResponse sendHttpRequest(String url, int requestMethod, String postData, boolean handleRedirect) {
			String dataString;

			// The boolean result is only logged; the outcome is decided below from the status
			// code.
			boolean result = mHttpClient.sendHttpRequest(url, requestMethod, postData, handleRedirect, HTTP_TIMEOUT);
			if (result) {
				Log.i("sendHttpRequest return value=" , result);
			}
			
			TicketResponse response = null;
			// handleRedirect is both passed to the client and used here as the gate for reading
			// the response.
			if (handleRedirect) {
				int responseCode = mHttpClient.getStatusCode();
				// Only 200, 201, 400, 401 and 404 have their bodies parsed; any other code, such
				// as 403, goes to readErrorResponse and carries only the status.
				if (responseCode == HttpURLConnection.HTTP_OK ||
				     responseCode == HttpURLConnection.HTTP_CREATED ||
				     responseCode == HttpURLConnection.HTTP_BAD_REQUEST ||
					 responseCode == HttpURLConnection.HTTP_UNAUTHORIZED ||
					 responseCode == HttpURLConnection.HTTP_NOT_FOUND){
					// A null body here makes readTicketResponse return null.
					dataString = mHttpClient.getResponseData();

					try {
						response = readTicketResponse(dataString, responseCode);
					} catch (JSONException e) {
						Log.e(TAG, e.getMessage());
						return response;
					}
				} else {
					response = readErrorResponse(responseCode);
				}
			}
			return response;
		}
		
		/**
		 * @see com.sollevel.http.HttpCallBack#httpInterfaceCallback(com.sollevel.http.UserRequest)
		 */
		@Override
		public void httpInterfaceCallback(UserRequest userRequest) {
			//Do nothing as we don't need userRequest	
		}
	};
}

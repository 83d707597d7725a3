package com.sollevel.cmpolicy;

import android.content.Context;

import com.sollevel.data.Config;
import com.sollevel.data.LoginError;
import com.sollevel.data.LoginErrorPolicyXml;
import com.sollevel.data.OMFilename;
import com.sollevel.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * LoginErrorPolicy:
 * This class is responsible for loading the login error policy from XML file and 
 * determine if AMION re-try is required  
 */
public class LoginErrorPolicy {
	
	/**
	 * defines the default global CM policy filename
	 */
	private static final OMFilename GLOBAL_CMPOLICY_XML_FILENAME = new OMFilename("GlobalCMPolicy", "XML");
	
	private String TAG = LoginErrorPolicy.class.getName();
	
	/**
	 * Keyed by network name as delivered by the XML reader. A network listed twice keeps only the
	 * last list, because put replaces the earlier one.
	 */
	private HashMap<String,List<LoginError>> networkLoginPolicy = new HashMap<String,List<LoginError>>();
	private List<LoginError> commonErrors = new ArrayList<LoginError>();
	private LoginErrorPolicyXml loginErrorPolicyXml = new LoginErrorPolicyXml(new LoginErrorPolicyXml.ILoginErrorPolicyReceiver(){
		
		@Override
		public void onNetworkFound(String network, List<LoginError> errorList) {
			networkLoginPolicy.put(network, errorList);
		}
		
		@Override
		public void onErrorsFound(List<LoginError> errorList) {
			// Unlike the per-network map, common errors accumulate across callbacks. Only
			// initialize empties them.
			commonErrors.addAll(errorList); 
		}
		
	});
		
	
	public void initialize(Context ctx) {
		// clear internal state:
		networkLoginPolicy.clear();
		// Cleared before loading so that a second initialize does not append the common errors a
		// second time.
		commonErrors.clear();
		
		load(ctx);
	}
	
	/**
	 * Check if AMION re-try is requested by server.
	 * 
	 * @param network SSID of the network
	 * @param loginErrorCode to check
	 * @return AMION retry suggested? 
	 */
	public boolean isAmIonRequired(String network, int loginErrorCode) {
		
		// error type 1 denotes AMION retry errors
		boolean rc = isRetryFound(1, commonErrors, loginErrorCode);
		
		// The network-specific list is consulted only when the common errors did not already
		// request a retry.
		if (!rc) {
			List<LoginError> list = networkLoginPolicy.get(network);
			
			if (list != null) {
				rc = isRetryFound(1, list, loginErrorCode);
			}
		}
		
		Log.i(TAG, String.format("AMION retry for %s %d  result: %s", network, loginErrorCode, rc));
		
		return rc;
	}
	
	
	
	/**
	 * Only the first entry of the requested type that has a non-null code list decides the result.
	 * Later entries of the same type are never checked.
	 */
	private boolean isRetryFound(int errorType, List<LoginError> errorList, int loginErrorCode) {
		for (LoginError err : errorList) {
			// find errors
			if (err.type == errorType) { 
				List<Integer> list = err.errors;
				
				// found list? 
				if (list != null) {
					// contains code?
					return list.contains(loginErrorCode); 
				}
			}
		}
		return false;
	}
	
	
	
	private void load (Context ctx) {
        Config.EnumFileLocation [] EnumFileLocationList = {Config.EnumFileLocation.AppProfile};
    	Config config = Config.getInstance(ctx);
    	
		File cmPolicyFile = config.findConfigFile(EnumFileLocationList, GLOBAL_CMPOLICY_XML_FILENAME);
		
		// load cm policy
		if (cmPolicyFile != null && cmPolicyFile.exists()) {			
			FileInputStream inputStream = null;
		
			// A parse failure is logged and swallowed. Entries delivered to the receiver before
			// the failure stay in effect.
			try {
				inputStream = new FileInputStream(cmPolicyFile);
				
				loginErrorPolicyXml.readXML(inputStream);
			} catch (Exception e) { 
				Log.e(TAG, "Exception:", e.getMessage());
			} finally {
				close(inputStream);
			}
		}
		
	}
	
	private void close(FileInputStream inputStream) {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) { 
				Log.e(TAG, "IOException:", e.getMessage());
			}
		}
	}
}

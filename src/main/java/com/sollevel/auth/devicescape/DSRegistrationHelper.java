package com.sollevel.auth.devicescape;

import android.content.Context;

import com.sollevel.R;
import com.sollevel.data.Config;
import com.sollevel.data.DSRegResponseXML;
import com.sollevel.http.HttpCallBack;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http.UserRequest;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.util.Constants;
import com.sollevel.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class DSRegistrationHelper
{
    private static final String REG_URL = "http://dev-registration.example:8080/aca/v1/dsregister"; 
	public static final String TAG = "OM.DSRegistrationHelper";
    private IDSRegistrationCallback mRegistrationCallback;   
    
     /**
     * Callback for the registration result
     */
    public interface IDSRegistrationCallback 
    {
        /**
         * Callback when Registration is complete
         * @param success true if registration is successful
         */
        public void onDSRegistrationCallback(boolean success);

    }

    /**
     * This class will create and handle the Http client and its events
     */
    private class OMHttpClientHelper implements HttpCallBack
    { 
        OMHttpClient mHttpClient = null;
        
        private final String X_OM_ACA_KEY = "X-OM-ACA-Key";
        private final String X_OM_ACA_KEY_VAL;

        static final int HTTP_TIMEOUT = 20;
 
        /*
         * Initialize the Http object with the timer.
         */
        public OMHttpClientHelper(String userAgent, Context context)
        {
            // The key header value comes from app resources and is sent with every request from
            // this client.
            X_OM_ACA_KEY_VAL = context.getResources().getString(R.string.aca_key_value);

        	mHttpClient = new OMHttpClient(this, userAgent);
            mHttpClient.setHeader(X_OM_ACA_KEY, X_OM_ACA_KEY_VAL);
            mHttpClient.setContentType("application/json");
            mHttpClient.setLogPostData(false); // disable post data logging
            
        }
        
        public OMHttpClient getHttpClient()
        {
            return mHttpClient;
        }
        
        /**
         * HttpCallBack implementation, nothing to do here
         */
        public void httpInterfaceCallback(final UserRequest request)
        {
            return;
        }
        
        /*
         * Process the response from the http call.
         */
        public void processResponse()
        {
            // determine if we successfully obtained a valid response from the ACA
        	// server to evaluate whether to proceed with  the DS registration.
            if (mHttpClient.getStatusCode() == HttpURLConnection.HTTP_OK)
            {
            	// Reached only for HTTP 200. Any other status logs and reports failure through
            	// the registration callback.
            	try
            	{
            		processHttpResponse(mHttpClient.getResponseData());
            	}
                catch(SecurityException  e)
                {
                   Log.e(TAG, String.format("SecurityException %s", e.getMessage()));
                }
                Log.i(TAG,"Successfully processed response from Activation server");
            }
            else
            {
                Log.i(TAG, "Failed to process response from Activation server");
                if(mRegistrationCallback != null)
                {
                    mRegistrationCallback.onDSRegistrationCallback(false);
                }
            }
        }
        
        /**
         * helper function that is used to send the HTTP request
         * with the registration post data and to process the response.
         *
         * @param postUrl url of the registration server.
         * @param serviceType the ACA service type being invoked.
         * @param postData the post data to the ACA server.
         * @param setLogDataFlag a boolean to indicate if we should output the post data to the log.
         */
        public void sendHttpRequest(String postUrl, int serviceType, String postData,
                boolean setLogDataFlag)
        {
        	Log.v(TAG, "DSReg Post Data length=", postData.length());
            mHttpClient.sendHttpRequest(postUrl, serviceType, postData, setLogDataFlag, HTTP_TIMEOUT);
            // Runs right after the send, reading status and data from the same client.
            processResponse();
        }
        
        /*
         * parse the ACA xml response.
         */
        private void processHttpResponse(String response)
        {
        	try 
        	{
        	    handleSuccessResponse(response);
        	}
        	catch(Exception e)
        	{
        	    Log.e(TAG, e.getMessage());
        	}
        }
        
        /**
         * handle the ACA registration response
         *
         * @param xml string which is the registration response from the server.
         */
        private synchronized void handleSuccessResponse(String xml)
        {
                boolean registrationSuccess = false;
                String respStatus = null;
    			DSRegResponseXML data = new DSRegResponseXML();
        	        try
    		        {
                    Log.i(TAG, xml);
    			    data.readXML(new ByteArrayInputStream(xml.getBytes()));
    			    respStatus = data.getResponseStatus();
    			    String respMsg = data.getResponseErrMsg();
    			    String respCode = data.getResponseErrCode();
                    Log.i(TAG, "Response Data: Status=", respStatus, " Msg=", respMsg, " ,Code=", respCode);
					// Example: Status "ok" with Code "0" succeeds. Status "OK" with an empty or
					// missing Code, or with Code "00", fails.
					if(!StringUtil.isNullOrEmpty(respCode) && !StringUtil.isNullOrEmpty(respStatus) && respStatus.compareToIgnoreCase("OK")==0 
        					&& respCode.compareToIgnoreCase("0")==0)
        				registrationSuccess = true;
					else
						registrationSuccess = false;
    		    }
    		    catch(Exception e)
    		    {
    	               Log.e(TAG, e.getMessage());
    	               registrationSuccess = false;
    		    }

        	            // A malformed response is reported as a failed registration.
        	            if(mRegistrationCallback != null)
        	            {
		                    mRegistrationCallback.onDSRegistrationCallback(registrationSuccess);
        	            }

        }
    }
    
    public JSONObject getJSONObjectForDSReg(DSRegData regData) 
	{
		JSONObject jsonObject = new JSONObject();
		try
		{
			// A null value passed to put removes the key, so null fields are absent from the
			// posted JSON.
			jsonObject.put("dsRegType", regData.mType );
			jsonObject.put("dsRegUuid", regData.muuid );
			// Only one key field is sent; the encrypted key wins when non-empty.
			if(!StringUtil.isNullOrEmpty(regData.mEnckey))
			{
				jsonObject.put("dsRegEncKey", regData.mEnckey );
			}
			else
			{
				jsonObject.put("dsRegKey", regData.mKey );
			}
			jsonObject.put("dsRegLocale", regData.mLocale );
			jsonObject.put("dsRegModel", regData.mModel );
			jsonObject.put("dsRegSig", regData.mSig );
			jsonObject.put("dsRegCountryCode", regData.mCountryCode );
			jsonObject.put("dsRegEmail", regData.mEmail );
			jsonObject.put("dsRegPassword", regData.mPassword );
		}
		catch (JSONException e)
		{
           Log.e(TAG, "Exception:", e.getMessage());
		}
		return jsonObject;
	}



    
    public void registerCallback(IDSRegistrationCallback callback)
    {
        // One callback per helper. A later call replaces the earlier one, and unregistercallback
        // clears it.
        mRegistrationCallback = callback;
    }
    
    /*
     * Register the user with DS by posting the registration data to the configured registration URL
     * @param context Application context
     * @param regData Registration Data required by DS
     * @return -1 if the registration URL is invalid, otherwise 1
     */
    public int registerDSUsingAs(Context context, DSRegData regData)
    {
	    //Normal POST processing
	    String certificateUrl = Config.getInstance(context).getDSRegistrationUrl();
	    
	    // Only the configured URL is used for the post; an empty one returns -1 before any
	    // request.
	    if (StringUtil.isNullOrEmpty(certificateUrl))
	    {
			Log.e(TAG, "Invalid DSRegistration URL. registration aborted");
			return -1;
	    }
	    Log.i(TAG, "Registering DS");
   	    Log.d(TAG,"Registration data:uuid=",regData.muuid,",type=",regData.mType, "locale=", regData.mLocale,",model=",regData.mModel);
	    JSONObject postData = getJSONObjectForDSReg(regData);
	    
	    String postStr = postData.toString();
	    int serviceType = 1;
        boolean setLogDataFlag = true;
 	    OMHttpClientHelper client = new OMHttpClientHelper(Constants.USER_AGENT, context);
	    // The server outcome reaches the caller through the callback during processResponse, not
	    // through the return value.
	    client.sendHttpRequest(certificateUrl, serviceType, postStr, setLogDataFlag);

	    // Always 1 at this point; -1 comes only from the empty-URL check above.
	    int isRegistered = serviceType;
	    	
		return isRegistered;
	}
	
	public void unregistercallback()
	{
	    mRegistrationCallback = null;
	}

}

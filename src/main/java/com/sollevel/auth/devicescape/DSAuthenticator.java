package com.sollevel.auth.devicescape;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.BaseLoginInfo;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.util.TimeUtil;

/**
 * Devicescape Authenticator
 * Implements the methods defined in IDSAuthenticator.
 */
public class DSAuthenticator implements ServiceConnection, IDSAuthenticator
{

	private Context mContext;
	private OMAccumulator mAccumulator;
	private DSHelper mDsHelper;
	
    private static String TAG = "DSAuthenticator";
    
    public static final String AUTH_METHOD = "DS";

    /**
     * Registers the status receiver at construction, before initialize is called, so login, logout
     * and login-started broadcasts are handled from here on. uninitialize is the only place it is
     * unregistered.
     */
    public DSAuthenticator(Context context)
	{
    	this.mContext = context;
		mDsHelper = DSHelper.getInstance(context);
		
		IntentFilter filter = new IntentFilter();

		filter.addAction("com.iPass.intent.DSLoginStatus");
		filter.addAction("com.iPass.intent.DSLogoutStatus");
		filter.addAction("com.iPass.intent.DS.login_started");
		LocalBroadcastManager.getInstance(mContext).registerReceiver(_receiver, filter);

	}
    
	/*
	 * brief Initialize the external authenticator.
	 */
    public void initialize()
    {
    	Log.i(TAG, "initialized DSAuthenticator");
    }
    
    /**
     * Unregisters the broadcast receiver registered in the constructor.
     */    
    public void uninitialize()
    {
    	// Must pair with the registration in the constructor. After this, no status broadcasts
    	// reach this authenticator.
    	LocalBroadcastManager.getInstance(mContext).unregisterReceiver(_receiver);
    	Log.i(TAG, "uninitialized DSAuthenticator");
    }

	/*
	 * brief Method to disable currently active login/logoff request.
	 */
    public boolean abort()
    {
    	// Nothing is cancelled in DSHelper here; callers always get true.
    	return true;
    }

	/*
	 * brief Method to enable/disable auth retry.
	 */
    public void setAuthRetryEnabled(boolean authEnabled)
    {
    	//Do nothing.
    }

	/*
	 * brief Method to allow/disallow authentication in secure login.
	 */
    public void setAllowedInSecureLogin(boolean allowedInSecureLogin)
    {
		//Do nothing.
	}    
    
    /*
	 * brief Method to pass the user credentials.
	 */
	public void setUserCreds(String userName, String password, boolean saveCreds)
    {
		//Do nothing.
    }    

	/*
	 * brief Method to pass in the session Id.
	 */
	public void setSessionId(String sessionId)
    {
		//Do nothing.
    }
       
	/*
	 * brief Method to pass in the Accumulator.
	 */
	public void setAccumulator(OMAccumulator accumulator)
	{
		// May stay null. Then result and sequence fields are skipped, while events are still
		// broadcast.
		mAccumulator = accumulator;
	}	
	
	/*
	 * brief Method to set Connection flow Accumulator
	 */    
    public void setConnectionFlowAccumulator(OMAccumulator connAccumulator)
    {
    	//Do nothing.
    }
    
	/*
	 * brief Method to set the authentication timeout in seconds.
	 */
    public void setAuthTimeout(int authTimeout)
    {
    	//Do nothing.
    }
    
	/*
	 * brief This method sets the Security Protocol to use.  			
	 * @param protocols an array of protocols to use.
	 */
    public void setTLSProtocols(String[] protocols)
    {
    	//Do nothing.
    } 
    
    /**
     * Receiver for the login/logout status broadcasts
     */
    private BroadcastReceiver _receiver = new BroadcastReceiver() 
    {
        /**
         * BroadcastReceiver callback method. 
         */
		public void onReceive(Context context, Intent intent) 
        {
			if (intent == null)
				return;
			String action = intent.getAction();
        	Log.i(TAG, "onReceive: ", intent.getAction());
        	
        	if (action.equals("com.iPass.intent.DSLoginStatus"))
        	{
        		// A missing extra reads as 0, which matches no mapped code. The event carries 0,
        		// the status code falls back to 18001, and connectionStatus is "0".
        		int loginResult = intent.getIntExtra("results", 0/*Dummy*/);
        		Log.i(TAG, "EXTRA_LOGIN_RESULT: " + loginResult);
        		
        		// Result 106 carries a "tcmessage" extra and only produces an event. No sequence
        		// number or accumulator result is recorded for it.
        		if (loginResult == 106)
        		{
        			String tcMessage = intent.getStringExtra("tcmessage");
        			Log.i(TAG, "EXTRA_TC_MESSAGE: " + tcMessage);

        			notifyConnectionManagewithTC(loginResult, tcMessage);        			
        		}
        		else
        		{
        			setSequenceNumber(intent);
            	
            		notifyConnectionManager(loginResult);
        		}
        	} 
        	else if (action.equals("com.iPass.intent.DSLogoutStatus"))
        	{
        		// The logout result is only logged; the disconnect event always carries 20,
        		// whatever the result was.
        		int logoutResult = intent.getIntExtra("results", 0);
        		Log.i(TAG, "EXTRA_LOGOUT_RESULT: " + logoutResult);

        		notifyDisconnect(20);
        	}
        	else if (action.equals("com.iPass.intent.DS.login_started"))
        	{
        		// Both login-started and every non-106 login status record the sequence, so one
        		// login can write dsLoginSequence twice.
        		setSequenceNumber(intent);
        	}
        }        
        
        private void setSequenceNumber(Intent intent)
        {
        	// A missing extra reads as -1. With the check below, only positive IDs are recorded,
        	// so 0 and -1 never reach the accumulator.
        	long sequenceId = intent.getLongExtra("sequence", -1);
        	Log.i(TAG, "EXTRA_HOTSPOTLOGIN_SEQUENCE: " + sequenceId);
        	
        	if(sequenceId > 0)
        	{
        		String dsLoginSequenceId = String.valueOf(sequenceId);  // Long value
        		addSequenceNumber(dsLoginSequenceId);
        	}
        }
    };

	/*
	 * brief Method to initiate the login with the passed in login credentials.
	 */
    public void login(BaseLoginInfo loginInfo)
    {
    	Log.i(TAG, "DS login entry");
    	mDsHelper.login();
    	Log.i(TAG, "DS login exit");
    }
    
	/*
	 * brief Method to initiate the logoff.
	 */
    public void logoff(String reason)
    {
    	Log.i(TAG, "DS logout entry");
    	mDsHelper.logout();
    	Log.i(TAG, "DS logout exit");
    }

    /*
	 * brief Method to notify TC acceptance to the external authenticator.
	 */
    public void setNetworkTCAcceptance()
    {
    	Log.i(TAG, "DS NetworkTC Acceptance entry");
    	mDsHelper.setNetworkTCAccepted();
    	Log.i(TAG, "DS NetworkTC Acceptance exit");
    }
    
    
    protected void notifyConnectionManager(int loginResultCode)
    {
    	// Example: result 52 gives "1" here and 18052 below. It counts as success but does not
    	// update the location; only 50 and 51 map to 18050.
    	String isAuthSucceeded = isAuthSucceeded(loginResultCode) ? "1" : "0";
    	int sqmCode = getStatusCode(loginResultCode);
    	
		//Update the location on login success.
    	switch(sqmCode)
    	{
			case 18050:				
				mDsHelper.updateLocation();	
			break;
			default:
				break;
    	}
		
		// Results go to the accumulator before the event is broadcast.
		addAuthenticationResult(sqmCode, isAuthSucceeded);    	
    	notifyConnectionManager(new DSAuthNotification(loginResultCode));
    }

    private void notifyConnectionManagewithTC(int tcResultCode, String tcMessage)
    {
    	notifyConnectionManager(new DSAuthNotification(tcResultCode, tcMessage));
    }
    
    private void notifyDisconnect(int loginResultCode)
    {
    	notifyConnectionManager(new DSAuthNotification(loginResultCode));
    }

    /**
     * Every notification path in this class ends here, as an OMAuthenticatorEvent on the
     * EventCenter.
     */
    public void notifyConnectionManager(AuthNotification authNotification)
    {
		OMAuthenticatorEvent event = new OMAuthenticatorEvent(authNotification);
		EventCenter.getInstance().broadcast(event);
    }
    
    /**
     * ServiceConnection interface
     */
    public void onServiceConnected(ComponentName name, IBinder service) 
    {
        Log.i(TAG, "service connected");
    }

    public void onServiceDisconnected(ComponentName name) 
    {
        Log.i(TAG, "service disconnected");
    }
    
    /**
     * convert DSService result codes into SQM status code
     * @param result DSService result code
     * @return SQM status code
     */
    private int getStatusCode(int result)
    {
        // Default for any code not listed below, including the 0 read from a missing extra.
        int statusCode = 18001;
        
        // Mapping is 50/51 → 18050, 52/53 → 18052, 100 → 18100, 151 → 18254, anything else 18001.
        // Keep it in step with isAuthSucceeded, which treats exactly 50 through 53 as success.
        switch(result)
        {
            case DSWrapper.DS_CONNECT_OK: 
            case DSWrapper.DS_CONNECT_OK_NOTICE:
                statusCode = 18050;
                break;
                
			case DSWrapper.DS_CONNECT_OK_NO_LOGIN:
            case DSWrapper.DS_CONNECT_OK_NO_LOGIN_NOTICE:
                statusCode = 18052;
                Log.i(TAG,"User login to network externally");
                break;
                
            case DSWrapper.DS_CONNECT_LOGIN_FAILED:
                statusCode = 18100;
                break;

            case DSWrapper.DS_CONNECT_REG_PENDING:
                statusCode = 18254;
                break;
				
      		default:
            break;
        }
        
        return statusCode;
    }

    /**
     * check login call result
     * 
     * @param loginResult login result code
     * @return true if login successfully completed otherwise return false
     */
    private boolean isAuthSucceeded(int loginResult)
    {
        // 100 and 151 get their own status codes here but still count as failures.
        boolean isSucceeded = false;
        switch (loginResult)
        {
            case DSWrapper.DS_CONNECT_OK:
            case DSWrapper.DS_CONNECT_OK_NOTICE:
            case DSWrapper.DS_CONNECT_OK_NO_LOGIN:
            case DSWrapper.DS_CONNECT_OK_NO_LOGIN_NOTICE:
                isSucceeded = true;
                break;
            default:
            	break;
        }
        
        return isSucceeded;
    }
    
    
    private void addAuthenticationResult(int authCode, String isSucceeded)
    {
    	if (mAccumulator != null)
    	{
    		mAccumulator.addLeafAccumulator(new OMLeafAccumulator("connectionStatusCode", String.valueOf(authCode)));
			Log.i(TAG, "SQM_CODE: ", Integer.valueOf(authCode));

			mAccumulator.addLeafAccumulator(new OMLeafAccumulator("connectionStatus", isSucceeded));
			// Both end-time fields come from separate clock reads, so they can differ by a few
			// milliseconds.
			mAccumulator.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime()));
			mAccumulator.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTimeMillis", String.valueOf(System.currentTimeMillis())));

    	}
    }	
    
    private void addSequenceNumber(String sequenceId)
    {
    	if (mAccumulator != null && sequenceId != null)
        {
    		mAccumulator.addLeafAccumulator(new OMLeafAccumulator("dsLoginSequence", sequenceId));
        }
    }

}

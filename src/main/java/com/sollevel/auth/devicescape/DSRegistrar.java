package com.sollevel.auth.devicescape;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollevel.data.DsPref;
import com.sollevel.demeter.DemeterManager;
import com.sollevel.jsonlog.connection.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DSRegistrar implements ServiceConnection
{
    private static String TAG = "OM.DSRegistrar";
    
	private Context mContext;
	private Bundle mRegDataBundle;
   	/**
   	 * Static, so registration requests are serialized across all DSRegistrar instances, not just
   	 * within one.
   	 */
   	private static final Object syncObj = new Object();
   	/**
   	 * Recreated for each getDSRegData call; the receiver counts down whichever latch is current.
   	 */
   	private CountDownLatch mRegDataAvailableSignal;

	/**
	 * Callback from registration
	 */
	private class DSRegistrationCallback implements DSRegistrationHelper.IDSRegistrationCallback
	{
		/**
		 * Callback from registration
		 * @param result Boolean flag indicating the result of the registration attempt
		 */
		public void onDSRegistrationCallback(boolean result)
		{
			// The flag is stored before the device record update, so that update runs with the
			// registered state already saved.
			setDSRegistered(result);
			
			if(result)
			{
				DemeterManager deMgr = DemeterManager.getInstance(mContext);
				if (deMgr != null)
				{
					deMgr.updateDeviceRecord();
				}
			}
		}
	}

	/**
	 * Constructor
	 * @param context Application context
	 */
	public DSRegistrar(Context context)
	{
		mContext = context;
	}

    /**
     * Receiver for the registration data broadcast
     */
    private BroadcastReceiver _receiver = new BroadcastReceiver() 
    {
		public void onReceive(Context context, Intent intent) 
        {
        	String action = intent.getAction();
        	Log.i( TAG,"onReceive: " + intent.getAction());
        	if (action.equals("com.iPass.intent.DSRegData_Available"))
        	{
        		Bundle extras = intent.getExtras();
                // Written on the thread delivering the broadcast and read by the thread waiting in
                // getDSRegData once the latch releases.
                mRegDataBundle = extras;  //Save the bundle
        		setDataAvailableSignal();
        		//Set Synch signal to terminate wait
        		Log.i(TAG, "response bundle received");
        	}
  	
        }
        
    };
	
    
	/**
	 * Generate the string used for registration
	 * @param dId Dialer no or iNo
	 * @return Formatted string
	 */
	private String normalize(String dId)
	{

		// Example: "ab12" becomes "ab12LLXX". Each lowercase ASCII letter adds an L, any other
		// character an X. 20 is only the initial capacity.
		StringBuffer buffer = new StringBuffer(20);
		for (int i = 0; i < dId.length(); i++)
		{
			buffer.append(dId.charAt(i) >= 'a' && dId.charAt(i) <= 'z' ? 'L' : 'X');
		}
		
		return (dId + buffer.toString());
	}
	
	/**
	 * Sets the registration state
	 * @param isRegistered true if registered, otherwise false
	 */
	public void setDSRegistered(boolean isRegistered)
	{
		// DSHelper is told only about success. The preference is written either way, so false
		// clears a saved registration.
		if (isRegistered)
		{
			DSHelper.getInstance(mContext).setDSRegistered();
		}
    	Log.i(TAG, "DSService regState ",  isRegistered);
		DsPref.getInstance(mContext).setDsRegistered(isRegistered);
	}
	
	/**
	 * Register with Devicescape
	 * @param dId String containing dialer no or iNo
	 * @return Registration progress status
	 */
	public boolean register(String dId)
	{
		boolean regStatus = false;
		
		try
		{
			if (dId == null)
			{
				Log.e(TAG, "dialerId cannot be null" );
				return regStatus;
			}
			
			String email = normalize(dId) + "@dsreg.example";
			String uuid = normalize(dId);
		
			// normalize keeps dId as the prefix, so this tests dId's first five characters.
			// "000001" is skipped, while "0000" becomes "0000XXXX" and goes on.
			if (email.startsWith("00000"))
			{	// if no dialer id
				Log.e(TAG, "default dialer ID, skipping registration");
				return regStatus;
			}
			regStatus = registerUsingAS(email, uuid);
		}
		catch (Exception e)
		{		
		}

		// False for a null or default ID or any exception; true only when registration reported 1.
		return regStatus;
	}
	
	/**
	 * Registers the user with devicescape using data(uuid, email, encrypted password etc) 
	 * provided from activation server 
	 * @param email Email used for registration
	 * @param uuid uuid used for registration 
	 * @return true if the registration request was sent, otherwise false
	 */
	private boolean registerUsingAS(String email, String uuid)
	{   
		synchronized(syncObj) 
		{
			boolean result = false;
			Log.i(TAG, "registerDSUsingAS called");
			// -1 covers already registered per DsPref, no registration data, and an empty
			// registration URL.
			int resultStatus = registerDSUsingAS(email, uuid);
			Log.i(TAG, "registerDSUsingAS return=", Integer.valueOf(resultStatus));
			if (1 == resultStatus)
			{
				result = true;
			}
			
			return result;
		}
	}

	/**
	 * Registers the user with devicescape using data(uuid, email, encrypted password etc) 
	 * provided from activation server 
	 * @param email Email used for registration
	 * @param uuid String containing dialer no or iNo uuid 
	 * @return registration status
	 */
	/* returns 1 for success
	 *        -1 for failure or if registration is already done
	 */
    private int registerDSUsingAS(String email, String uuid)
    {
        DsPref dsPref = DsPref.getInstance(mContext);
		int registered = -1;

        // Already registered: returns -1 without requesting any data.
        if (!dsPref.isDsRegistered())
        {
            DSRegData data = getDSRegData(email, uuid);

            if(data != null)
            {
                DSRegistrationHelper   dsreghelper = new DSRegistrationHelper();
                dsreghelper.registerCallback(new DSRegistrationCallback());
                registered = dsreghelper.registerDSUsingAs(mContext, data);
            }
    		else
    		{
    		    Log.e(TAG,"DS Registration data is null, registration cannot proceed!!!");
    		}            
        }
        return registered;
    }
    
    
    /**
	 * Requests the registration data from DSHelper and waits for it
	 * @param email Email used for registration
	 * @param uuid String containing dialer no or iNo 
	 * @return DSRegData object containing registration data
	 */
    public DSRegData getDSRegData( String email, String uuid )
    {
    	DSRegData regData = null;
        DsPref dsPref = DsPref.getInstance(mContext);
        
        if(!dsPref.isDsRegistered())
        {

    		IntentFilter filter = new IntentFilter();
       		filter.addAction("com.iPass.intent.DSRegData_Available");
    		LocalBroadcastManager.getInstance(mContext).registerReceiver(_receiver, filter);
    		// Reset before requesting, so a bundle from an earlier attempt can't be taken as this
    		// attempt's answer.
    		mRegDataBundle = null; //Init as it could have data from earlier registration
    		// The latch must exist before the request goes out, or an early broadcast would count
    		// down a latch that isn't there yet.
    		mRegDataAvailableSignal = new CountDownLatch(1);  //Allocate lock
            DSHelper dsHelper = DSHelper.getInstance(mContext);
            // Local broadcasts are delivered on the main looper, so this method must run off the
            // main thread. Otherwise the wait below blocks delivery and always times out after 5
            // seconds.
            dsHelper.asyncGetRegData();
			//Call wait for respose function
			waitForResult(5*1000); //wait time=5seconds
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(_receiver);
			
			// Null here means timeout or interruption, and the method returns null.
			if (mRegDataBundle != null)
			{			
	    		String regUuid = mRegDataBundle.getString("uuid");
	        	String sig = mRegDataBundle.getString("sig");
	        	String encKey = mRegDataBundle.getString("enckey");
	        	String key = mRegDataBundle.getString("key");
	        	String type = mRegDataBundle.getString("type");
	        	String model = mRegDataBundle.getString("model");
	        	String country = mRegDataBundle.getString("country");
	        	String locale = mRegDataBundle.getString("locale");
	        	// Argument order must match the DSRegData constructor. email and uuid are the
	        	// normalized values passed in, distinct from the bundle's "uuid".
	        	regData = new DSRegData(type, regUuid, encKey, key, locale, model, country, email, uuid, sig);
	        	
	            try
	            {
	                // The bundle uuid is URL-decoded for the log only; regData keeps the encoded
	                // form.
	                Log.i(TAG, "Registration data:uuid=", regData.muuid != null ? URLDecoder.decode(regData.muuid, "UTF-8"):"","Email=" , (regData.mEmail != null?regData.mEmail:""));
	            }
	            catch(UnsupportedEncodingException e)
	            {
	                Log.e(TAG, e.getMessage());
	            }
	            catch(Exception e)
	            {
	                
	            }
			}
		}
       return regData;
    }			
    /**
     * wait for some specified period of time
     * 
     * @param waitTime wait time in milliseconds
     */
    private void waitForResult(long waitTime)
    {
        try
        {
            Log.d(TAG, "Waiting for Regdata Result...");
            // Returns on countDown or on timeout alike. Callers tell them apart only by whether
            // the bundle was set.
            mRegDataAvailableSignal.await(waitTime, TimeUnit.MILLISECONDS);
            Log.d(TAG, "Waiting for Regdata Result Done");
        }
        catch (InterruptedException e)
        {
            Log.e(TAG, e);
        }
        catch (Exception e)
        {
            Log.e(TAG, e);
        }
    }   
  
    /**
     * Signals that the registration data is available
     */
    private void setDataAvailableSignal()
    {
    	Log.d(TAG,"Setting Data Available Signal");
    	mRegDataAvailableSignal.countDown();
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
}

package com.sollevel.update;

import android.content.Context;

import com.sollevel.aca.AcaMigrationManager;
import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.IpassNwListStore;
import com.sollevel.database.RecentConnectionHelper;
import com.sollevel.demeter.DemeterManager;
import com.sollevel.entitlements.EntitlementEngine;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.jsonlog.JsonLogManager;
import com.sollevel.receiver.ProvisionReceiver;
import com.sollevel.sqm.SQMClientHelper;
import com.sollevel.sqm.SQMHelper;
import com.sollevel.sqm.connection.SQMConnectionHelper;
import com.sollevel.uicallbacks.ICoreCallback;
import com.sollevel.util.ActivityDetectionUtil;
import com.sollevel.util.DeviceEventLog;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.Util;

/**
 * Initializes the SDK managers.
 */
public class ClientInitializer extends OMObject
{
	/**
	 * Singleton that registers for provision events when it is created and starts the SDK managers
	 * after each successful provisioning.
	 */
	private String TAG = "OM.ClientInitializer";
	private Context mContext;
	private static ClientInitializer mInitializer = null;
    private ProvisionReceiver mProvisionReceiver;
    boolean mIsInitialized = false;
    private SQMClientHelper mSQMClientHelper;  // Send SQM events helper
    private JsonLogManager mJsonLogManager;
    private CMPolicyManager mCMPolicyManager;
    private ICoreCallback mCMPolicyAlertCallback;

    private ClientInitializer(Context context, ICoreCallback iCoreCallback)
    {
    	mProvisionReceiver = new ProvisionReceiver();
    	mContext = context;
    	// Registered once in the constructor. activate() therefore runs on every successful
    	// provision event until uninitialize().
    	mProvisionReceiver.register(this);
    	mCMPolicyAlertCallback = iCoreCallback;
    	mCMPolicyManager = CMPolicyManager.getInstance();
    	mCMPolicyManager.setContext(context);
    	mJsonLogManager = new JsonLogManager(mContext);
    	
    }
    /**
     * Starts the SDK managers which are needed by the client
     */
    private void activate()
    {
        // start SQM only if the app is already activated
        boolean sendSQM = false;
        if (ApplicationPrefs.getInstance(mContext).getAppActivatedState() == 2)
        {
            sendSQM = true;
        }
        
        // Initialize the rest only once
        if (!mIsInitialized)
        {
            Log.i(TAG, "activate");
            // SQMClientHelper is created first
            if (mSQMClientHelper == null)
            {
                mSQMClientHelper = new SQMClientHelper(mContext);
            }
            SQMHelper.getInstance(mContext);
            RecentConnectionHelper.getInstance(mContext);
            AcaMigrationManager.getInstance(mContext);

            IpassNwListStore.getInstance(mContext).initialize();
            
            CMPolicyManager.getInstance().initialize(mContext, mCMPolicyAlertCallback);
            
            DemeterManager demeterMgr = DemeterManager.getInstance(mContext);
            if (demeterMgr != null){
            	demeterMgr.initialize(false);
            }            
            // Set only after every manager above has been started. uninitialize() clears it so a
            // later call repeats the setup.
            mIsInitialized = true;
        }
        
        Log.i(TAG, String.format("sendSQM=%s", sendSQM));
        Log.i(TAG, "SDK version:", Util.getSDKVersion());

        if (sendSQM)
        {
       		// Activity detection is skipped when the pre-suspension state is 2. The remaining SQM
       		// steps still run.
       		int preSuspendState = ApplicationPrefs.getInstance(mContext).getPreSuspensionState();
       		if (preSuspendState != 2){
       			ActivityDetectionUtil.init(mContext);
       		}
            SQMHelper.getInstance(mContext).initReceiver();
            SQMConnectionHelper.getInstance(mContext).initialize();
	        if (Config.getInstance(mContext).isEntitlementEnabled())
	        {
	            EntitlementEngine.getInstance(mContext).initialize();
	        }
	        if (mSQMClientHelper != null)
            {
                mSQMClientHelper.sendClientRecord();
            }
        }        
    }

    /**
     * Returns the instance of the {@code ClientInitializer}.
     *
     * @return the instance
     * @throws Exception if the {@code ClientInitializer} is not yet initialized
     */       
    public static ClientInitializer getInstance() throws Exception
    {
    	// Throws until the two-argument overload has created the instance.
    	if (mInitializer == null)
    	{
    		throw new Exception("ClientInitializer is not initialized");
    	}
    	return mInitializer;
    }

    /**
     * Returns an instance of the {@code ClientInitializer}.
     * <p>
     * If the {@code ClientInitializer} is not yet
     * initialized, then instantiate the {@code ClientInitializer};
     * otherwise return the instance of the {@code ClientInitializer}.
     *
     * @return
     */
    public static ClientInitializer getInstance(Context context, ICoreCallback cpAlertCallback)
    {
        // Only the first call's context and callback are used. Later values are ignored.
        if (mInitializer == null)
        {
            mInitializer = new ClientInitializer(context, cpAlertCallback);
        }
        return mInitializer;
    }

    
    /**
     * Stops listening for provision events and marks the
     * managers as not initialized.
     */
    private void uninitialize()
    {
        // mSQMClientHelper is kept, so a later activate() reuses it rather than creating a new
        // one.
        mProvisionReceiver.unregister();
        mIsInitialized = false;
    }

    /**
     * Called when app enters resume state {@code STATE_RESUME}.
     */
    public void onResumeState()
    {
    	// Paired with onSuspendState, which releases the same receiver.
    	SQMHelper.getInstance(mContext).initReceiver();
    }
    
    /**
     * Called when app enters suspend state {@code STATE_SUSPEND}.
     */
    public void onSuspendState()
    {
        SQMHelper.getInstance(mContext).uninitReceiver();
    }

    @Override
    public void onProvisionCallback(OMProvisionEvent event)
    {
        // Runs activate() on every successful provisioning, startup included. Only the profile log
        // line is skipped at startup.
        if (isProvisionSuccessful(event.getOperationState(), event.getResult()))
        {
        	// log the profile only when the event is not from application startup
        	if(!event.isStartUp()) {
        		String profileID = StringUtil.null2Empty(Config.getInstance(mContext).getProfileID());
        		String profileVersion = StringUtil.null2Empty(Config.getInstance(mContext).getProfileVersion());
        		DeviceEventLog.log(TAG, "Provision Completed. ProfileId :  ", profileID, " Profile Version : ", profileVersion);
        	}
        	activate();
        }
        
        super.onProvisionCallback(event);
    }
}

package com.sollevel.cmpolicy;

import android.content.Context;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.Config;
import com.sollevel.data.OMFilename;
import com.sollevel.data.WiFiRoamingAlertXml;
import com.sollevel.data.XmlConfig;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.eventcenter.EventManager;
import com.sollevel.eventcenter.OMEventListener;
import com.sollevel.eventcenter.OnConnectedEvent;
import com.sollevel.events.OMIgnoreConnectEvent;
import com.sollevel.events.OMLoginEvent;
import com.sollevel.events.OMPreConnectEvent;
import com.sollevel.events.OMPreLoginEvent;
import com.sollevel.uicallbacks.ICoreCallback;
import com.sollevel.uicallbacks.INotificationsInteractCallback;
import com.sollevel.util.Log;
import com.sollevel.util.MacAddressUtil;
import com.sollevel.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Loads roaming alerts from the PartnerCMPolicy XML and maps each auth method to a notification
 * id. Before connecting or logging in to a roaming network, it shows at most one alert at a time.
 */
public class RoamingAlertPolicy {
    

    private static final String PARTNER_CM_POLICY_FILENAME = "PartnerCMPolicy";
    private static final OMFilename PARTNER_CMPOLICY_XML_FILENAME = new OMFilename(PARTNER_CM_POLICY_FILENAME, "XML");
    private static final String TAG = RoamingAlertPolicy.class.getSimpleName();
    private static final String BG_ALERT_SUFFIX = "_BG";
    
    private boolean mAlertsEnabled = false;    
    private ICoreCallback mPolicyAlertCallback;
    /**
     * Created in initialize. It must exist before isRoaming or either process method runs, because
     * getRoamingAlert iterates it.
     */
    private Map<String, RoamingAlert> mAlerts = null;
    private OMEventListener<OnConnectedEvent> mConnectedListener;
    private RoamingAlert mCurrentAlert;

    /**
     * Detaching first keeps at most one connected listener registered by this policy. Each new
     * alert replaces the previous listener.
     */
    private void addConnectedListener()
    {  
        // always detach the previous listener     
        EventManager.getInstance().detachListener(mConnectedListener);
        
        // attach listener that dismisses the current alert once connected
        mConnectedListener = new OMEventListener<OnConnectedEvent>(OnConnectedEvent.class) {
            @Override
            public void onEvent(OnConnectedEvent event)
            {
                // A completed connection removes the alert, since the user no longer needs to
                // decide.
                dismissCurrentAlert();
            }            
        };

        EventManager.getInstance().attachListener(mConnectedListener);         
    }

    /**
     * Close the filestream
     * @param inputStream file stream to be closed. 
     */
    private void close(FileInputStream inputStream)
    {
        if (inputStream != null)
        {
            try
            {
                inputStream.close();
            }
            catch (IOException e)
            {
                Log.e(TAG, "IOException: ", e.getMessage());
            }
        }
    }
    
    private void dismissCurrentAlert()
    {
        if(mCurrentAlert == null)
            return;
        
        if(mPolicyAlertCallback != null)
            mPolicyAlertCallback.dismissAlert(mCurrentAlert.mNotificationId);
        
        mCurrentAlert = null;
        // Detaching here makes the listener one-shot per shown alert.
        EventManager.getInstance().detachListener(mConnectedListener);    
        mConnectedListener = null;
    }
    
    /**
     * Return an appropriate alert given the auth method of a network    
     * 
     * @param authMethod details
     * @return RoamingAlert if found, null otherwise
     */
    private RoamingAlert getRoamingAlert(String authMethod)
    {
        if (authMethod == null || authMethod.length() <= 0)
            return null;
        
        // Matching is by prefix. For example, a configured "PEAP" matches an incoming
        // "PEAP-MSCHAPv2". If several configured methods are prefixes of the same value, the one
        // returned depends on HashMap iteration order.
        for (RoamingAlert alert : mAlerts.values())
        {
            // using startsWith in case auth methods from core has additional info appended
            if(authMethod.startsWith(alert.mAuthMethod))
                return alert;            
        }
        return null;
    }
    
    /**
     * Load the file 
     * @param file The roamingAlert file to load. 
     * @return Return true if success false if failure
     */
    private boolean load(File file)
    {
        boolean loaded = false;
        // A missing file returns false without logging.
        if (file.exists())
        {
            try
            {
                loadFile(file);
                
                // return on success
                loaded = true;
            }
            catch (Exception e)
            {
                Log.e(TAG, "Exception occured while loading file...");
                // Parse failures are swallowed. Alerts and exclusions added before the failure
                // remain in mAlerts.
                e.printStackTrace();
            }
        }
        return loaded;
    }

    /**
     * Reads the roaming alert configuration from the given file.
     * 
     * @param file
     * @throws FileNotFoundException
     * @throws Exception
     */
    private void loadFile(File file) throws FileNotFoundException, Exception
    {
        FileInputStream inputStream = null;
        // The callbacks write straight into mAlerts and mAlertsEnabled while the XML is read.
        XmlConfig wifiRoamingAlertXml = new WiFiRoamingAlertXml(new WiFiRoamingAlertXml.IRoamingAlertMgr()
        {
            @Override
            public void addAlert(String authMethod, String notificationId)
            {
                RoamingAlert alert = new RoamingAlert(authMethod, notificationId);
                // A repeated auth method replaces the earlier alert, together with its excluded
                // networks.
                mAlerts.put(authMethod, alert);
            }

            @Override
            public void enableAlerts(boolean enabled)
            {
                mAlertsEnabled = enabled;
            }

            @Override
            public void exludeNetwork(String authMethod, String ssid, String macAddress)
            {
                // An exclusion applies only to an alert already added. One read before its alert,
                // or for an unknown auth method, is dropped.
                RoamingAlert myalert = mAlerts.get(authMethod);
                if(myalert != null)
                    myalert.excludeNetwork(new Network(ssid, macAddress));
            }
            
        });
        try
        {
            inputStream = new FileInputStream(file);
            wifiRoamingAlertXml.readXML(inputStream);
        }
        finally
        {
            close(inputStream);
        }
    }
    
    /**
     * Show an alert to the user if alerts are applicable 
     * 
     * @param network
     * @param connMode
     * @param callback
     * @return true if the alert was shown.
     */
    private boolean showAlert(final WiFiNetwork network, final EnumConnectionMode connMode, final IProceedConnectionCallback callback )
    {
        // Callers run this only after isRoaming returned true, which ensures an alert exists for
        // this auth method.
        final RoamingAlert roamingAlert = getRoamingAlert(network.getAuthMethod());
        
        INotificationsInteractCallback notificationCallback = new INotificationsInteractCallback()
        {

            @Override
            public void onAccept()
            {
                // Accepting resumes the connection through the caller's callback. onReject does
                // nothing, so the connection stays paused.
                callback.proceedConnect(network, connMode);                
            }

            @Override
            public void onDefault()
            {
                //Consider connection Ignored
                OMIgnoreConnectEvent omIgnoreConnectEvent = new OMIgnoreConnectEvent(network);
                EventCenter.getInstance().broadcast(omIgnoreConnectEvent);                    
            }

            @Override
            public void onReject()
            {              

                
            }          
                       
        };
        
        // only one alert can be showing, so dismiss any current alert first
        dismissCurrentAlert();

        // Without a registered callback nothing is shown. Pre-connect then lets the connection
        // proceed.
        boolean isShown = mPolicyAlertCallback != null && mPolicyAlertCallback.showAlert(roamingAlert.mNotificationId, notificationCallback);
        
        if(isShown)
        {
            // The listener is attached only after a successful show, so a later connection
            // dismisses this alert.
            addConnectedListener();
            mCurrentAlert = roamingAlert;
            network.setRoamingAlertShown(true);
        }
        
        return isShown;
    }
    
    void initialize(Context ctx, ICoreCallback policyAlertCallback)
    {
        final Config config = Config.getInstance(ctx);
        
        mAlerts = new HashMap<String, RoamingAlert>();
        
        // initialize filename
        Config.EnumFileLocation[] enumFileLocationArray = { 
                                                      Config.EnumFileLocation.AppProfile_PartnerConfig,
                                                      Config.EnumFileLocation.AppProfile,
                                                      Config.EnumFileLocation.AppBundle_PartnerConfig 
                                                    };   
        OMFilename fileName = PARTNER_CMPOLICY_XML_FILENAME;
        
        File file = config.findConfigFile(enumFileLocationArray, fileName);

        if(file != null)
        {
            load(file);
            Log.i(TAG, "Loading from path = " + file.getPath());                
        }
        else
        {
            Log.i(TAG, "File not found fileName = " + fileName);
        }

        // Assigned after loading. Until initialize runs it is null, and showAlert reports not
        // shown.
        mPolicyAlertCallback = policyAlertCallback;
    }

    boolean isEnabled()
    {
        return mAlertsEnabled;
    }
    
    /**
     * Determine if the given wifi network can generate a roaming alert.
     * 
     * @param wifiNetwork
     * @return true if a roaming alert exists for the given network.
     */
    public boolean isRoaming(WiFiNetwork wifiNetwork)
    {
        // if the network is exclusive we need to connect right away without notifying the user
        if (wifiNetwork.isExclusive())
            return false;
            
        RoamingAlert roamingAlert = getRoamingAlert(wifiNetwork.getAuthMethod());
        
        if(roamingAlert != null)
        {
            // network is roaming if it has an alert but if it is not excluded from roaming alerts
            return !roamingAlert.isNetworkExcluded(roamingAlert, wifiNetwork);
        }
        
        return false;
    }
    
    /**
     * Process a pre connect event.
     * 
     * @param omPreConnectEvent
     * @param callback
     * @return - true if connection should be proceeded, false otherwise.
     */
    public boolean processPreconnectEvent(OMPreConnectEvent omPreConnectEvent, IProceedConnectionCallback callback){
        final WiFiNetwork wifiNetwork = omPreConnectEvent.getWifiNetwork();
        final EnumConnectionMode connMode = omPreConnectEvent.getConnectionMode();
        boolean shouldProceed = true;
        // Reset on every pre-connect so the flag from an earlier attempt does not carry over.
        wifiNetwork.setRoamingAlertShown(false);
        
        // A shown alert holds the connection until the user accepts. If it is not shown, the
        // connection proceeds.
        if(isRoaming(wifiNetwork))
            shouldProceed = !showAlert(wifiNetwork, omPreConnectEvent.getConnectionMode(), callback);
        
        return shouldProceed;
    }
    
    /**
     * Process a pre login event.
     * 
     * @param omPreLoginEvent
     * @return - true if login should be proceeded, false otherwise.
     */
    public boolean processPreloginEvent(OMPreLoginEvent omPreLoginEvent)
    {
        boolean shouldProceed = true;
        WiFiNetwork wifiNetwork = omPreLoginEvent.getWifiNetwork();
        if(isRoaming(wifiNetwork)){         
               showAlert(wifiNetwork, omPreLoginEvent.getConnectionMode() , new IProceedConnectionCallback()
                {
                @Override
                    public void proceedConnect(WiFiNetwork network, EnumConnectionMode connMode)
                    {
                        // On accept this broadcasts a login event rather than a connect.
                        EventCenter.getInstance().broadcast(new OMLoginEvent(network));           
                    }
                });
            shouldProceed = false;      
        }
        return shouldProceed;        
    }
    
    public interface IProceedConnectionCallback
    {   
        void proceedConnect(WiFiNetwork network, EnumConnectionMode connMode);
    }

    /**
     * Class Network used to exclusively define networks to be excluded from roaming alerts
     * 
     */
    class Network
    {
        private String mSsid;
        private String mMacAddress;
        
        public Network(String ssid, String macAddress)
        {
            mSsid = ssid;
            // The MAC is normalised at construction so both sides of compareTo use the same
            // format.
            mMacAddress = MacAddressUtil.convertToOMFormat(macAddress);
        }
        
        /**
         * Returns a match flag, not an ordering. The receiver is the excluded entry and the
         * argument is the candidate. An entry with an empty MAC matches any BSSID for the same
         * SSID, ignoring case. For example, ("Cafe", null) matches ("cafe", any).
         */
        public boolean compareTo(Network network)
        {
            // having no mac address is considered an * for simplicity
            return mSsid.compareToIgnoreCase(network.mSsid) == 0 && 
                   (StringUtil.isNullOrEmpty(mMacAddress) || network.mMacAddress != null &&  mMacAddress.compareToIgnoreCase(network.mMacAddress) == 0);
        }
        
        @Override
        public String toString()
        {
            return mMacAddress == null?mSsid:mSsid + " <" + mMacAddress + ">"; 
        }
        
    }
    
    /**
     * A roaming alert bound to an auth method, with networks excluded from it
     */
    class RoamingAlert
    {
        private String mNotificationId = null;
        private String mAuthMethod = null;        
        private List<Network> mExcludedNetworks = null;
        
        RoamingAlert(String authMethod, String alertId)
        {
            mAuthMethod = authMethod;
            mNotificationId = alertId;
            mExcludedNetworks = new LinkedList<Network>();
        }
        
        /**
         * Add excluded network to list
         * 
         * @param network
         */
        void excludeNetwork(Network network)
        {
            mExcludedNetworks.add(network);
        }
        
        String getAuthMethod()
        {
            return mAuthMethod;
        }
        
        /**
         * Determine if the wifi network is listed in our list of excluded networks
         * 
         * @param wifiNetwork
         * @return true if the network is found in the excluded list
         */
        boolean isNetworkExcluded(RoamingAlert roamingAlert, WiFiNetwork wifiNetwork)
        {
            Network network = new Network(wifiNetwork.mSsid, wifiNetwork.mBssid);
            // Linear scan that stops at the first excluded entry matching SSID and MAC.
            for(Network excludedNetwork:mExcludedNetworks){
                if(excludedNetwork.compareTo(network))
                {
                    // found an excluded network.
                    Log.i(TAG, "Network " + network.toString() + "is excluded from roaming alerts...");
                    return true;
                }
            }
            return false;
      
    }   
}
}

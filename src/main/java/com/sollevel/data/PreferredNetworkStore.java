package com.sollevel.data;

import android.content.Context;

import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMPreferredNetworksEvent;
import com.sollevel.receiver.OMEventReceiver;

import java.util.List;

/*
 * Stores preferred network list in in-memory data structure.
 */
public class PreferredNetworkStore
{
    //preferred wifi networks ssid list
    private List<String> mSsidList = null; 
    private static PreferredNetworkStore mInstance = null;
    
    private PreferredNetworkStore(Context context)
    {
    	//get preferred network list from application prefs config
        mSsidList = ApplicationPrefs.getInstance(context).getPreferredNetworks();
        
        EventCenter eventCenter= EventCenter.getInstance();
        //subscribe OMPreferredNetworksEvent of preferred networks changed using event center
        eventCenter.subscribe(OMPreferredNetworksEvent.class, new PreferredWifiNetworksChangeReceiver());
    }
    
    /**
     * Factory get method. Enforces singleton class creation.
     */
    public static synchronized PreferredNetworkStore getInstance(Context context){
        // The context is used only by the first call; later calls return the existing instance and
        // ignore their argument.
        if (mInstance == null)
        {
            mInstance = new PreferredNetworkStore(context);
        }

        return mInstance;
    }
    
    /**
     * Checks if the ssid is in the preferred networks list.
     */
    public boolean isNetworkPreferred(String ssid)
    {
       // The field is read once so the null check and contains use the same list, even if an event
       // replaces it meanwhile.
       List<String> ssidList = mSsidList;
       return  (ssidList != null && ssidList.contains(ssid));
    }
    
    //any time we receives OMPreferredNetworksEvent event, update mSsidList with new one
    private class PreferredWifiNetworksChangeReceiver extends OMEventReceiver<OMPreferredNetworksEvent>
    {
        @Override
        public void onEvent(OMPreferredNetworksEvent event)
        {
            if(event != null)
            {
                // The whole list is replaced. A null list makes every SSID count as not preferred.
                mSsidList = event.getPreferredList();
            }
        }       
    }
   
    
}

/*
 * Turns Android connectivity broadcasts into OMConnectivityEvent broadcasts marked with the OS
 * source. When an active network exists, it first broadcasts an OMAppOptOutEvent through
 * EventCenter. On each CONNECTIVITY_ACTION it reads the active network from a ConnectivityManager,
 * either one injected through setConnMgr or Initializer's cached one, and maps it with OSUtil. A
 * static flag decides whether a sticky connectivity intent is handled or ignored.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.constants.EnumConnectionState;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMAppOptOutEvent;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.util.Log;

/*
 *  Receives Connection events from Android OS and broadcasts it over EventCenter.
 */
@SuppressWarnings("PMD.AvoidUsingShortType")
class OSConnectionReceiver extends OSEventReceiver {
	private static String TAG = "OM.OSConnectionReceiver";
    
    private ConnectivityManager mConnectivityManager = null;
    
    /**
     * This flag is static, so it is shared by all instances, but each constructor resets it to
     * false, so a newly built receiver handles the next sticky intent again.
     */
    private static boolean mIsStickyConnectionIntent;

    /**
     * Holds the last known network type. A "no active network" event reuses it, so DISCONNECTED
     * carries the type of the network that was lost, or "unknown" if none has been seen yet.
     */
    private String mNetworkType = "unknown";
    
    public OSConnectionReceiver() {
    	mIsStickyConnectionIntent = false;
    }
    
	private void broadcastConnectionEvent(EnumConnectionState connectionState, String networkType){
		broadcastEvent(new OMConnectivityEvent(connectionState, networkType, OMConnectivityEvent.EventSource.OS));
	}
	
	private void onConnectivityChange(Context context){
		if (context == null) {
			Log.e(TAG, "invalid context");
			return;
		}
    	NetworkInfo networkInfo;
    	ConnectivityManager connectivityManager = mConnectivityManager;
    	if (connectivityManager == null) {
    		connectivityManager = Initializer.getInstance(context).getConnectivityManagerInstance(context);    		
    	}

    	if(connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
            if(networkInfo == null){
                Log.i(TAG, "no default network available");
                // No opt-out event is sent on this path, so the last one broadcast stays in
                // effect.
                broadcastConnectionEvent(EnumConnectionState.DISCONNECTED, mNetworkType);
            } else {
                Log.i(TAG, "NetworkInfo:", networkInfo);
				EnumConnectionState connectionState = OSUtil.isNetworkConnected(networkInfo);
                // For example, a wifi NetworkInfo gives type "wifi", which makes setAppOptOut
                // broadcast isOptedOut false.
                mNetworkType = OSUtil.getNetworkType(networkInfo.getType());
				setAppOptOut(connectionState, mNetworkType);
                broadcastConnectionEvent(connectionState, mNetworkType);
            }
    	}
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        
        if(intent == null){
            return;
        }
        
        String action = intent.getAction();
        if (action == null) { 	
        	return;
        }
        
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
        	 // only the first sticky connectivity intent is handled
        	 if(isInitialStickyBroadcast()){
        		if (mIsStickyConnectionIntent) {
        			Log.i(TAG, "ignoring sticky connection intent");
        			return;
        		}
        		mIsStickyConnectionIntent = true;
        	}
        	onConnectivityChange(context);
        }
    }

	/**
	 * For example, a connected wifi network yields CONNECTED and "wifi", so isOptedOut is false,
	 * yet the event is still broadcast, which lets listeners see the opt-out cleared.
	 */
	protected void setAppOptOut(EnumConnectionState connectionState, String networkType) {
		// True only when online, not a wifi type and a mobile type. OSUtil.isNetworkConnected
		// gives ONLINE, never CONNECTED, for a connected mobile network.
		final boolean isOptedOut = EnumConnectionState.ONLINE == connectionState &&
				!NetworkUtil.isWiFiType(networkType) && NetworkUtil.isMobileType(networkType);

		OMAppOptOutEvent event = new OMAppOptOutEvent(isOptedOut);
		EventCenter eventCenter = EventCenter.getInstance();
		eventCenter.broadcast(event);
	}

	/**
	 * A manager set here takes precedence over Initializer's cached one in onConnectivityChange.
	 */
	void setConnMgr(ConnectivityManager connMgr) {
		mConnectivityManager = connMgr;
	}
}

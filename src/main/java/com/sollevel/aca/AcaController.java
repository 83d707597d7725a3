/*
 * Tracks ACA login failures and decides when to run an ACA credential check, reacting only to
 * events from EventCenter. The constructor subscribes three listeners: connection progress events
 * record failures against a Wi-Fi SSID and BSSID or clear them, and ACA reissue-success and
 * suspension events clear them. When a Wi-Fi or non-roaming MDS connection comes up and the unique
 * BSSID count for the ACA login failure code is 4 or more, a background thread runs
 * AcaCredentialCheck. handleStatus then either broadcasts a reissue request or clears the failure
 * list. The failure list lives in ApplicationPrefs.
 */
package com.sollevel.aca;

import android.content.Context;

import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.conn.mds.MdsNetwork;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMAcaSuspendedEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMRequestAcaReissueEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.iPassThread;

/*Aca controller determines when to perform an Aca credential check based on the number 
 * unique connection failures and passes success or failure status 
 *AcaCredentialCheck is a facilitator to perform credential check* 
 * */

public class AcaController
{
	private static final String TAG = "SMC.AcaController";
	
	/**
	 * Created on the first getInstance call, so the listeners are subscribed once for the life of
	 * this instance.
	 */
	private static AcaController mAcaController = null;
	/**
	 * Kept so that a new credential check starts only when no earlier check thread is still alive.
	 */
	private iPassThread mThread;
	
	private ApplicationPrefs mPref;
	private Context mContext = null;
	private AcaController(Context context)
	{
		mContext = context;
		mPref = ApplicationPrefs.getInstance(context);
		EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, new ConnectivityEventListener());
		EventCenter.getInstance().subscribe(OMAcaStateChangeEvent.class, new ACAStateChangeReceiver());
		EventCenter.getInstance().subscribe(OMAcaSuspendedEvent.class, new AcaSuspendedReceiver());
	}
	
	public static AcaController getInstance(Context context)
	{
		// The context from the first call is kept; later calls return the same instance whatever
		// context they pass.
		if (mAcaController == null)
			mAcaController = new AcaController(context);
		
		return mAcaController;
	}
	
	/* check if the status is rejected send out the aca reissue event.
	 */ 
	private void handleStatus(final String status)
	{
		// An empty status is returned when the check was skipped or the HTTP reply was not 200,
		// and it changes nothing here.
		if(StringUtil.isNullOrEmpty(status))
			return;
		Log.i(TAG,"Aca Credential status:",status);
		
		// REJECTED asks for a reissue and leaves the failure list as is. AUTHENTICATED clears the
		// list so counting starts again. UNRESOLVED and any other value leave the recorded
		// failures, so the count stays where it was.
		switch (status)
		{
			case AcaCredentialCheck.CHECK_CREDENTIALS_REJECTED:
				Log.i(TAG,"Credentials are rejected.Sending Aca reissue event");
				OMRequestAcaReissueEvent msg = new OMRequestAcaReissueEvent();
				EventCenter.getInstance().broadcast(msg);
			break;
			case AcaCredentialCheck.CHECK_CREDENTIALS_AUTHENTICATED:
				mPref.clearUniqueBssidList();
			break;
			case AcaCredentialCheck.CHECK_CREDENTIALS_UNRESOLVED:
				//do nothing
			break;
			default:
		}
	}
	
	/**
	 * Hands each non-null progress event to onConnectionEvent, on whatever thread EventCenter
	 * delivers it.
	 */
	private class ConnectivityEventListener extends OMEventReceiver<OMConnectionProgressEvent>
	{

		@Override
		public void onEvent(OMConnectionProgressEvent event)
		{
			if (event != null)
			{
				onConnectionEvent(event);
			}
		}
	}
	
	/**
	 * A new aca reissue successful has been successfully done
	 */
	private class ACAStateChangeReceiver extends OMEventReceiver<OMAcaStateChangeEvent> {

		@Override
		public void onEvent(OMAcaStateChangeEvent event) {
			if(event != null){
				OMAcaStateChangeEvent.AcaStateType state = event.getAcaState();
				// Only aca_reissue_success resets the failure list; the other ACA states are
				// ignored here.
				if(state == OMAcaStateChangeEvent.AcaStateType.aca_reissue_success ){
					Log.i(TAG, "received OMAcaStateChangeEvent AcaStateType = ",state);
					mPref.clearUniqueBssidList();
				}		
			}
		}
	}
	
	private class AcaSuspendedReceiver extends OMEventReceiver<OMAcaSuspendedEvent>
	{

		@Override
		public void onEvent(OMAcaSuspendedEvent event)
		{
			// The event itself is never read, so any suspension event, null included, clears the
			// failure list.
			Log.i(TAG,"Receieved Aca Suspended Event");
			mPref.clearUniqueBssidList();
			
		}
		
	}
	
	private void onConnectionEvent(OMConnectionProgressEvent event)
	{
		switch (event.getStatus())
		{
			case LOGIN_FAILED:
				// Only the ACA login failure code is recorded. The cast requires the event's
				// network to be a WiFiNetwork, and each failure is stored with its SSID and BSSID
				// for the later unique-BSSID count.
				if(event.getStatusCode() == GisAuthNotification.GIS_ACA_LOGIN_FAILED)
				{
					WiFiNetwork network = (WiFiNetwork)event.getNetwork();
					mPref.setErrorCodeWithBssid(event.getStatusCode(),network.getSSID(),network.getBSSID());
				}
			break;
			case LOGIN_SUCCESS:
				// A success carrying either the connection-success code or 26050 clears the list;
				// other success codes keep it.
				if(event.getStatusCode() == GisAuthNotification.GIS_CONNECTION_SUCCESS || event.getStatusCode() == 26050)
				{
					mPref.clearUniqueBssidList();
				}
			break;
			case CONNECTED:
				// Short-circuit evaluation means the MdsNetwork cast runs only when the type is
				// MDS, and roaming MDS connections fall through to the else branch.
				if(event.getNetworkType() == EnumOMNetworkType.WIFI || (event.getNetworkType() == EnumOMNetworkType.MDS && !((MdsNetwork)event.getNetwork()).isRoaming()))
				{
					//if connected get the unique bssidCount corresponding to the login failure code
					int uniqueBssidCount = mPref.getUniqueBssidCount(GisAuthNotification.GIS_ACA_LOGIN_FAILED);
					// Failures on 3 distinct BSSIDs do not trigger a check; a fourth distinct
					// BSSID makes the count 4 and does.
					if(uniqueBssidCount >= 4)
					{
						Log.i(TAG,"Total connections failed on unique bssids:",uniqueBssidCount);
						// Repeated CONNECTED events while a check is still running are dropped
						// rather than starting a second request.
						if(mThread == null || !mThread.isAlive())
						{
							mThread = new iPassThread(new Runnable()
							{
								@Override
								public void run()
								{
									// Runs on its own thread because the check sends an HTTP
									// request; handleStatus also runs on that thread.
									String status = AcaCredentialCheck.getInstance(mContext).performAcaCredentialCheck();
									handleStatus(status);
								}
							}, "OM.AcaController.PerformCredentialCheck");
							mThread.start();
						}
					}
				}
				else	Log.i(TAG,"connected to network type other than Wi-Fi");
			break;
			default:
		}
	}
}

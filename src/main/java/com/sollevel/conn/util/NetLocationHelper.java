/*
 * Turns GIS authentication results into on-net location events. The constructor subscribes two
 * receivers to EventCenter, and they pass response codes to onAuthNotification. It posts them to a
 * Handler, which sorts each code into on-net success or failure. A success first triggers a
 * monthly on-net event, at most once per month stamp held in ApplicationPrefs. Either result then
 * broadcasts an on-net event for the active network, limited by a per-result counter and a list of
 * access-point MAC addresses kept in prefs. Call unregisterEvents to detach the receivers.
 */
package com.sollevel.conn.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.sollevel.accumulator.DataAccumulator;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMMonthlyOnNetEvent;
import com.sollevel.events.OMOnNetEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.networksvc.NetworkService;
import com.sollevel.receiver.OMEventReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NetLocationHelper
{
    private static final String TAG = "OM.NetLocationHelper";
    private static final int HMSG_AUTH_RESULT = 1;
    /**
     * Static, so every instance shares them and each constructor call replaces both.
     */
    private static Context mContext;
    private static OnNetLocationHandler mHandler;
    private AuthenticatorEventReceiver mAuthenticatorEventReceiver;
    private ConnectionFailedEventReceiver mConnectionFailedEventReceiver;
    // save mac addrs & counters
    private static final int MAX_ONNET_COUNTER = 5;

    private class ConnectionFailedEventReceiver extends OMEventReceiver<OMConnectionProgressEvent>
    {
        @Override
        public void onEvent(OMConnectionProgressEvent event)
        {
            // Only failures with status code 17100 are forwarded, and onAuthNotification does not
            // post that code to the handler.
            if (event.getStatus() == EnumConnectionStatus.CONNECTION_FAILED && event.getStatusCode() == 17100)
            {
                onAuthNotification(event.getStatusCode());
            }
        }
    }
    private class AuthenticatorEventReceiver extends OMEventReceiver<OMAuthenticatorEvent>
    {
        @Override
        public void onEvent(OMAuthenticatorEvent event)
        {
            AuthNotification authNotification = event.getAuthNotification();
            // Other kinds of authenticator notifications are ignored.
            if (authNotification instanceof GisAuthNotification)
            {
                onAuthNotification(authNotification.getResponseCode());
            }
        }
    }

    /**
     * Created with the no-argument Handler constructor, so it runs on the Looper of the thread
     * that built the helper, and that thread must have a Looper.
     */
    private class OnNetLocationHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == HMSG_AUTH_RESULT)
            {
                processAuthNotification((Integer) msg.obj);
            }
        }

        private boolean isRepeatedMacAddr(String existingAddrs, String currentAddr)
        {
            // The stored addresses form one space-separated string, so an exact token match is
            // needed; a null currentAddr matches nothing and counts as new.
            String[] macAddrs = existingAddrs.split(" ");
            boolean isRepeated = false;

            for(String mAddr : macAddrs)
            {
                if(mAddr.equals(currentAddr))
                {
                    isRepeated = true;
                    break;
                }
            }

            return isRepeated;
        }

        private void sendOnNetLocation(boolean onNetSuccess, String ssid)
        {
            try
            {
                String profileID = Config.getInstance(mContext).getProfileID();
                OMAccumulator accum = DataAccumulator.getInstance().getAccumulator("locationInfo");
                String latitude = "";
                String longitude = "";
                // With no "locationInfo" accumulator the event carries empty latitude and
                // longitude.
                if (accum != null)
                {
                    latitude = accum.getValue("latitude");
                    longitude = accum.getValue("longitude");
                }
                OMOnNetEvent onnetEvent = new OMOnNetEvent(onNetSuccess, ssid, latitude, longitude, profileID);
                EventCenter.getInstance().broadcast(onnetEvent);
            } catch (Exception e)
            {
                // Any failure while building or broadcasting is only logged, so the caller's
                // counter update still goes ahead.
                Log.e(TAG, e.getMessage());
            }
        }

        private void processAuthNotification(int responseCode)
        {
            boolean onNetSuccess;

            // Codes 14407 and 17050 count as success and 20003 as failure; any other code returns
            // without an event or a prefs change.
            switch (responseCode)
            {
                case 14407:
                case 17050:
                {
                    onNetSuccess = true;
                    break;
                }
                case 20003:
                {
                    onNetSuccess = false;
                    break;
                }
                default:
                    return;
            }
            handleOnNet(onNetSuccess);
        }

        private void sendOnNetEvent(boolean onNetSuccess)
        {
            // Received only results which are not received before
            // counter for the results are max 5, otherwise ignore...
            int onNetCounter = ApplicationPrefs.getInstance(mContext).getOnNetCounter(onNetSuccess);
            // With no active network nothing is sent and neither counter nor MAC list changes.
            WiFiNetwork activeNetwork = NetworkService.getInstance(mContext).getActiveNetwork();
            if (activeNetwork == null)
            {
                Log.i(TAG, "Active network is null. Not sending location info.");
                return;
            }
            String ssid = activeNetwork.getSSID();
            String bssid = activeNetwork.getBSSID();

            Log.i(TAG, "OnNetSuccess = " + onNetSuccess + ",Counter is: " + onNetCounter);

            // Each result type may be reported at most MAX_ONNET_COUNTER times, and only from a
            // network with a non-blank SSID.
            if (ssid != null && ssid.trim().length() != 0 && onNetCounter < MAX_ONNET_COUNTER)
            {
                // check from prefs,if its different,send onnet

                String macAddrs = ApplicationPrefs.getInstance(mContext).getOnNetMacAddrs(onNetSuccess);
                Log.i(TAG, "OnNet current Accesspoint Mac Addr is: " + bssid + ",Mac Addrs in Prefs is: " + macAddrs);

                // check if mac address is repeated..
                if (!isRepeatedMacAddr(macAddrs, bssid))
                {
                    // send location info..
                    sendOnNetLocation(onNetSuccess, ssid);

                    // update mac addrs & counter in prefs
                    if (onNetCounter == MAX_ONNET_COUNTER - 1)
                    {
                        // On the last allowed send, for example counter 4, the list is cleared and
                        // the counter becomes 5, so later calls fail the check above and stop.
                        ApplicationPrefs.getInstance(mContext).removeOnNetMacAddrs(onNetSuccess);
                    } else
                    {
                        macAddrs = macAddrs + " " + bssid;
                        ApplicationPrefs.getInstance(mContext).setOnNetMacAddrs(onNetSuccess, macAddrs);
                    }
                    // Stored separately for success and failure, so each has its own limit.
                    ApplicationPrefs.getInstance(mContext).setOnNetCounter(onNetSuccess, ++onNetCounter);
                }
            }

        }

        private String getCurrentCal()
        {
            // Gives an English month abbreviation and two-digit year, so the comparison changes
            // once a month.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM-yy", Locale.US);
            Date currDate = new Date();
            return dateFormat.format(currDate);
        }

        private void handleOnNet(boolean isOnNet)
        {
            if (isOnNet)
            {
                String currentCal = getCurrentCal();
                String lastCalSent = ApplicationPrefs.getInstance(mContext).getLastOnNetSentCal();

                // A differing or missing stored stamp triggers the monthly event, and saving it
                // stops repeats within the same month.
                if (!currentCal.equals(lastCalSent))
                {
                    Log.i(TAG, "OnNet current cal: ", currentCal, " last GA sent cal: ", lastCalSent);
                    OMMonthlyOnNetEvent monthlyOnnetEvent = new OMMonthlyOnNetEvent(currentCal);
                    EventCenter.getInstance().broadcast(monthlyOnnetEvent);
                    
                    ApplicationPrefs.getInstance(mContext).setLastOnNetSentCal(currentCal);
                }
            }
            // Runs for both outcomes, after the monthly check.
            sendOnNetEvent(isOnNet);
        }

    }

    public NetLocationHelper(Context context)
    {
        mContext = context;

        // Must exist before the receivers subscribe, because onAuthNotification posts to it.
        mHandler = new OnNetLocationHandler();

        mAuthenticatorEventReceiver = new AuthenticatorEventReceiver();
        mConnectionFailedEventReceiver = new ConnectionFailedEventReceiver();

        EventCenter.getInstance().subscribe(OMAuthenticatorEvent.class, mAuthenticatorEventReceiver);
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, mConnectionFailedEventReceiver);
    }

    private void onAuthNotification(int responseCode)
    {
        Log.i(TAG, "Received auth response: ", responseCode);

        if (17100 != responseCode)
        {
            // The code is boxed into msg.obj as an Integer, which handleMessage casts back.
            Message msg = Message.obtain(mHandler, HMSG_AUTH_RESULT, responseCode);
            mHandler.sendMessage(msg);
        }
    }

    public void unregisterEvents()
    {
        EventCenter.getInstance().unsubscribe(mAuthenticatorEventReceiver);
        EventCenter.getInstance().unsubscribe(mConnectionFailedEventReceiver);
    }
}

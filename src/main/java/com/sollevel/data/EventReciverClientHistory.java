/*
 * Records Wi-Fi connection attempts as recent-connection history. A lazily created singleton
 * subscribes to connection result events when it is constructed. Each Wi-Fi result that is
 * connected or failed starts a background thread, which builds a RecentConnectionRecord from the
 * network, the event and the stored authentication check result. The record is written once for
 * the connected BSSID and once for every other BSSID the network service associates with the SSID,
 * then broadcast as a history event. Errors while building or writing the record are logged, not
 * thrown.
 */
package com.sollevel.data;

import android.content.Context;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.database.RecentConnectionHelper;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectionResultEvent;
import com.sollevel.events.OMRecentConnectionHistoryEvent;
import com.sollevel.networksvc.NetworkService;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.iPassThread;

import java.util.Date;
import java.util.List;

public class EventReciverClientHistory
{
    private static final String TAG = "EventReciverClientHistory";
    private Context mContext;
    /**
     * Created on the first getInstance call; the Context passed then is kept, and contexts passed
     * in later calls are ignored.
     */
    private static EventReciverClientHistory mInstance = null;

    private EventReciverClientHistory(Context context)
    {
        mContext = context;
        // The constructor runs only when the instance is first created, so one receiver is
        // subscribed for that instance.
        EventCenter.getInstance().subscribe(OMConnectionResultEvent.class, new ConnectionStatusReceiver());
    }

    public static EventReciverClientHistory getInstance(Context context)
    {
        if (mInstance == null)
            mInstance = new EventReciverClientHistory(context);

        return mInstance;
    }

    private class ConnectionStatusReceiver extends OMEventReceiver<OMConnectionResultEvent>
    {
        @Override
        public void onEvent(OMConnectionResultEvent event)
        {
            EnumConnectionStatus status = event.getStatus();
            // Only Wi-Fi results are recorded: CONNECTED is stored with status 1,
            // CONNECTION_FAILED with 0, and every other status is dropped.
            if (event.getNetworkType().equals(EnumOMNetworkType.WIFI))
            {
                switch(status)
                {
                case CONNECTED:
                    recordHistory(event, 1);
                    break;
                case CONNECTION_FAILED:
                    recordHistory(event, 0);
                    break;
                }
            }
        }
    }

    private void recordHistory(final OMConnectionResultEvent event, final int result)
    {
        try
        {
            // Each write runs on its own thread, so the event callback returns without waiting on
            // the database; exceptions from creating or starting the thread are logged.
            iPassThread thr = new iPassThread(new Runnable()
            {
                @Override
                public void run()
                {
                    recordClientHistory(event, result);
                }
            }, "OM.recordHistory");
            thr.start();
        }
        catch(Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }
    }

    private void recordClientHistory(OMConnectionResultEvent event, int status)
    {
        try
        {
            // The cast assumes Wi-Fi results carry a WiFiNetwork; a ClassCastException is caught
            // by the general handler at the end and only logged.
            WiFiNetwork network = (WiFiNetwork)event.getNetwork();
            
            String ssid = network.getSSID();
            String directoryId = "";
            String bssid = "";
            
            // The directory id is left empty when user probe is enabled.
            if (!network.isUserProbeEnabled())
            {
                directoryId = network.getDirID();
            }
            
            // Nothing is written or broadcast for a null or empty SSID.
            if(StringUtil.isNullOrEmpty(ssid))
            {
                Log.i(TAG, "SSID is null or empty, not writing ClientHistory");
                return ;
            }

            EnumConnectionMode mode = event.getConnectionMode();
            int statusCode = event.getStatusCode();
            
            // Credential status codes: -1 unknown, 0 not checked, 1 unresolved, 50 authenticated, 100 rejected
            int credStatus = -1;
            int rtnStatus = 0;
            int requreAuth  = 0;

            // Authentication data is gathered only for networks that support it; otherwise
            // requreAuth, credStatus and rtnStatus keep 0, -1 and 0.
            if (network.supportsAuthentication())
            {
                requreAuth = 1;
                // With credential checking on, an unrecognised stored result leaves credStatus at
                // -1; with it off, credStatus becomes 0.
                if (Config.getInstance(mContext).isCheckCredEnabled())
                {
                    String strStatus = UserPref.getInstance(mContext).getAuthCheckResult();
                    if (strStatus.equals("AUTHENTICATED"))
                        credStatus = 50;
                    else if (strStatus.equals("REJECTED"))
                        credStatus = 100;
                    else if (strStatus.equals("UNRESOLVED"))
                        credStatus = 1;
                }
                else
                    credStatus = 0;

                Object extras = event.getExtras();
                // The extras object supplies rtnStatus when it is a numeric string, so "407" gives
                // 407; non-numeric text is logged and rtnStatus stays 0.
                if (extras != null && extras instanceof String)
                {
                    String rtnStatusText = (String)extras;
                    if (!StringUtil.isNullOrEmpty(rtnStatusText))
                    {
                        try {
                            rtnStatus = Integer.parseInt(rtnStatusText);
                        } catch (NumberFormatException ex) {
                            Log.e(TAG, "rtnStatus: ", ex.getMessage());
                        }
                    }
                }
            }

            RecentConnectionHelper dbHelper = RecentConnectionHelper.getInstance(mContext);
            RecentConnectionRecord record = new RecentConnectionRecord();
            record.setSsid(ssid);

            // Keep the connected BSSID, or an empty string, to skip it below
            record.setBssid(network.mBssid);
            // bssid stays "" when mBssid is null, and no real BSSID equals "", so the loop below
            // then writes every non-null associated BSSID.
            if(network.mBssid != null)
            {
                bssid = network.mBssid;
            }

            record.setConnectionStatus(status);
            record.setConnectionStatusCode(statusCode);
            try
            {
                record.setConnect_mode(mode.ordinal());
            }
            catch(EnumConstantNotPresentException e)
            {
                Log.e(TAG, e.getMessage());
            }
            record.setDirId(directoryId);

            record.setRtnStatus(rtnStatus);
            record.setCredStatus(credStatus);
            record.setRequreAuth(requreAuth);
            record.setExclusive(network.isExclusive());

            // Record the timestamp and current time
            record.setTimeStamp(StringUtil.getDateTimeString(new Date(), mContext));
            long sysTime = System.currentTimeMillis();
            record.setSysTime(sysTime);
            // Write for the BSSID of the network connected to.
            dbHelper.recordRecentConnection(record, 1);

            // Write the other BSSIDs which are part of the same ESS (Extended Service Set)
            if (ssid != null)
            {
                List<String> otherBSSIDs = NetworkService.getInstance(mContext).getAssociatedBSSIDs(ssid);
                if (otherBSSIDs != null)
                {
                    for (String other : otherBSSIDs)
                    {
                        // Null entries and the connected BSSID are skipped so that the connected
                        // row is not written twice; each associated row gets a fresh system time.
                        if (other != null && !other.equals(bssid))
                        {
                            record.setBssid(other);
                            record.setSysTime(System.currentTimeMillis());
                            dbHelper.recordRecentConnection(record, 0);
                        }
                    }
                }
            }
            // This is the object changed in the loop, so its BSSID and system time are set back to
            // those of the connected row.
            record.setBssid(network.mBssid);
            record.setSysTime(sysTime);
            // Broadcast once per attempt, carrying the connected BSSID's values rather than those
            // of the last associated row.
            EventCenter.getInstance().broadcast(new OMRecentConnectionHistoryEvent(record));
        } catch (NumberFormatException ex) {
            Log.e(TAG, ex.getMessage());
        }
        catch(Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }
    }
}

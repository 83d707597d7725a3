/*
 * Removes saved Wi-Fi configurations some time after a disconnect. An event subscriber posts each
 * DISCONNECTED event to a handler. For a qualifying network whose configuration exists, the
 * handler queues an entry with an expiry 9 minutes ahead and schedules a removal message after the
 * same delay. When the removal message arrives, the queued list is handed to the Wi-Fi state
 * machine. An AMION_FAILED event for a listed SSID outside USER_CONN deletes the profile at once
 * and drops its entry. The list, handler and context are static, so each new instance replaces
 * those of the previous one.
 */
package com.sollevel.conn.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;

import com.sollevel.conn.BaseNetwork;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * add lazy entry after disconnect, if AMION fails, remove the network's profile and its lazy entry.
 * lazy entries are flushed from the configured networks after the removal period.
 */
public class LazySsidManager
{
    /**
     * Pending removals, shared through static state and touched by both the event receiver and the
     * handler.
     */
    private static ArrayList<LazySsidInfo> mLazyFlushList;
    /**
     * Created with Handler's no-argument constructor, so it runs on the constructing thread's
     * Looper, which must exist.
     */
    private static LazyRemovalHandler mHandler;
    private DisconnectEventReceiver mDisconnectEventReceiver;
	private static Context sContext;

	private static final String TAG = "OM.LazySsidManager";
    private static final int HMSG_LAZY_CHECK = 1;
    private static final int HMSG_LAZY_REMOVAL = 2;
    /**
     * 9 * 60 * 1000 = 540000 ms; this value is used both as the expiry offset and as the message
     * delay.
     */
    private static final int LAZY_REMOVAL_PERIOD = 9 * 60 * 1000; // 9min

    /**
     * Subscribes to connection progress events; unregisterReceiver undoes the subscription.
     */
    public LazySsidManager(final Context context) {
        sContext = context;
        mHandler = new LazyRemovalHandler();
        mLazyFlushList = new ArrayList<LazySsidInfo>();
        mDisconnectEventReceiver = new DisconnectEventReceiver();
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, mDisconnectEventReceiver);
    }

    /**
     * check if the ssid is in the lazy removal list
     */
    public LazySsidInfo getLazyInfo(String myWssid) {
        // Returns the first entry whose SSID exactly equals the argument. It returns null for a
        // null SSID, an empty list or no match.
        LazySsidInfo ret = null;
        if (myWssid != null) {
            if ((mLazyFlushList != null) && (mLazyFlushList.size() > 0)) {
                Iterator<LazySsidInfo> it = mLazyFlushList.iterator();
                while (it.hasNext()) {
                    LazySsidInfo li = it.next();
                    if ((li.ssid != null) && (li.ssid.equals(myWssid))) {
                        Log.i(TAG, myWssid, "is in lazy cache");
                        ret = li;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    public void unregisterReceiver(){
        EventCenter.getInstance().unsubscribe(mDisconnectEventReceiver);
    }

    private class LazyRemovalHandler extends Handler {

        /**
         * A network qualifies if it supports authentication, or if it was a user connection to a
         * network without security. It also needs a non-empty SSID and an existing saved
         * configuration. For example, a disconnect at time T queues an entry with expireTime
         * T+540000.
         */
        private void checkLazyRemoval(WiFiNetwork wf, EnumConnectionMode cm) {
            synchronized (this) {
                if (wf != null) {
                    if (!StringUtil.isNullOrEmpty(wf.mSsid)) {
                        if (wf.supportsAuthentication() ||
                           ((cm == EnumConnectionMode.USER_CONN) && (!wf.hasSecurity()))) {
                            WifiUtil wu = WifiUtil.getsInstance(sContext);
                            if (wu.isConfigurationExists(wf)) {
                                Log.i(TAG, "queue lazy removal: ", wf.mSsid, "mode:", cm);
                                long expire = System.currentTimeMillis() + LAZY_REMOVAL_PERIOD;
                                LazySsidInfo li = new LazySsidInfo(wf.mSsid, expire, cm);
                                mLazyFlushList.add(li);
                                // Each queued entry schedules its own removal message, so two
                                // queued entries lead to two flushes.
                                mHandler.sendEmptyMessageDelayed(HMSG_LAZY_REMOVAL, LAZY_REMOVAL_PERIOD);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Passes the list as it stands to removeConfiguredNetworks.
         */
        private void flushLazyEntries() {
            ConnectionManagerSM cm = ConnectionManagerSM.getInstance(sContext);
            cm.getWifiSM().removeConfiguredNetworks(mLazyFlushList);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HMSG_LAZY_REMOVAL:
                    flushLazyEntries();
                    break;
                case HMSG_LAZY_CHECK:
                    // Only the receiver sends HMSG_LAZY_CHECK, and it always attaches a
                    // LazySsidCheck.
                    LazySsidCheck o = (LazySsidCheck)msg.obj;
                    checkLazyRemoval(o.wiFiNetwork, o.connectionMode);
                    break;
                default:
                    break;
            }
        }
    }

    private class DisconnectEventReceiver extends OMEventReceiver<OMConnectionProgressEvent> {

        @Override
        public void onEvent(OMConnectionProgressEvent event) {
            // Null events, events without a network and non-Wi-Fi networks are ignored.
            if (event == null) {
                return;
            }
            event.getNetworkType();
            BaseNetwork nw = event.getNetwork();
            if (nw != null) {
            	if (! (nw instanceof WiFiNetwork)){
					return;
				}
                WiFiNetwork wf = (WiFiNetwork) nw;
                EnumConnectionStatus cs = event.getStatus();
                EnumConnectionMode cm = event.getConnectionMode();
                // The disconnect check is posted to the handler so it runs on the handler's thread
                // rather than in the event callback.
                if (cs == EnumConnectionStatus.DISCONNECTED) {
                    LazySsidCheck o = new LazySsidCheck(wf, cm);
                    Message m = new Message();
                    m.obj  = o;
                    m.what = HMSG_LAZY_CHECK;
                    mHandler.sendMessage(m);
                }
                else if (cs == EnumConnectionStatus.AMION_FAILED) {
                    LazySsidInfo lzywinfo = getLazyInfo(wf.mSsid);
                    // User-initiated connections keep their profile even when AMION fails.
                    if ((lzywinfo != null) && (cm != EnumConnectionMode.USER_CONN)) {
                        Log.i(TAG, "remove profile:", wf.mSsid);
                        ConnectionManagerSM.getInstance(sContext).delete(wf, false);
                        mLazyFlushList.remove(lzywinfo);
                    }
                }
            }
        }
    }

    public class LazySsidInfo {
        public String ssid;
        public long expireTime;
        public EnumConnectionMode connectMode;

        /**
         * A null SSID leaves expireTime at 0 and the mode UNINITIALIZED, ignoring the other
         * arguments.
         */
        public LazySsidInfo(String s, long expire, EnumConnectionMode cm) {
            expireTime = 0;
            connectMode = EnumConnectionMode.UNINITIALIZED;
            if (s != null) {
                ssid = s;
                expireTime = expire;
                connectMode = cm;
            }
        }

        @Override
        public String toString() {
            // Formats the expiry time in the device's local time zone.
            CharSequence ret = DateFormat.format("yyyy/MM/dd HH:mm:ss", this.expireTime);
            return "Lazy ssid:"+ssid+" expiration:"+ret.toString() +" mode:"+connectMode.toString(); 
        }
    }
	
	/**
	 * Carries the network and mode through Message.obj to the handler.
	 */
	private class LazySsidCheck {
		public final WiFiNetwork wiFiNetwork;
		public final EnumConnectionMode connectionMode;

		public LazySsidCheck(WiFiNetwork wifiNw, EnumConnectionMode cmod) {
			wiFiNetwork = wifiNw;
			connectionMode = cmod;
		}
	}
}

/*
 * Runs cellular latency or speed tests to fill a cache of cellular quality results, then judges
 * from that cache whether WiFi should become the primary interface. The active preference profile
 * drives all of it. When its speed-test-on-bearer-change flag is set, OS connectivity and screen
 * events are subscribed, and a mobile link posts a delayed message to a background handler thread.
 * That thread tests the active cellular network unless the screen is off or the interface is busy.
 * Results land in qoeCache under the MDS type held in networkType, and each stored result
 * schedules a recheck after the profile's cellular cache interval. ConnectionManagerSM then calls
 * the checkQoEofConnection methods, which compare WiFi stats with that cache or with profile
 * thresholds.
 */
package com.fendatro.smartconnect.autoconnect;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.PreferenceProfileManager;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.constants.EnumConnectionState;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMPreferenceProfileChangeEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.OMSpeedTestCompleteEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.ActiveInterfaceMonitorUtil;
import com.sollevel.util.Log;

import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

class EnvironmentMonitor implements ConnectionManagerSM.IConnectionQoEHandler, ConnectionManagerSM.IConnectionSwitchHandler
{
	private static final String TAG = "SMCEnvironmentMonitor";

	/**
	 * Static and reassigned by each constructor, so every instance posts to the handler of the
	 * most recently built one.
	 */
	private static MonitorHandler monitorHandler;
	private static HandlerThread handlerThread;
	/**
	 * The what-code of the last message parked while the screen was off or the cellular interface
	 * was busy. 0 means none, since the handler codes are 1 and 2. Only one code is kept, so a
	 * later one overwrites an earlier one.
	 */
	private static int pendingMessageWhat;

	private final SmcConnectionManager connectionStateProvider;
	private final Context context;

	/**
	 * May be null when the profile manager is missing or its lookup fails; the decision methods
	 * then return early or a NONE value. It is replaced on each profile change event.
	 */
	ISMCPreferenceProfile preferenceProfile;
	private com.fendatro.smartconnect.connection.speedtest.SpeedTestManager speedTestRunner;
	private ConnectivityEventReceiver connectivityReceiver;
	private ScreenEventReceiver screenReceiver;
	private PreferenceChangeReceiver preferenceReceiver;
	private ActiveInterfaceMonitorUtil cellularMonitor;
	private ActiveInterfaceMonitorUtil wifiMonitor;

	private boolean screenOn = true;
	
	/**
	 * Start time recorded in cache entries; checkCellularQoe treats an entry as fresh while this
	 * time plus the cache interval lies in the future.
	 */
	private long testStartTime;
	/**
	 * Key into qoeCache, set by checkCellularQoe, checkActiveInterfaceFreeOrNot and
	 * onSpeedTestComplete; the checkQoEofConnection methods read it without refreshing it.
	 */
	int networkType;
	/**
	 * Blocks a second test from starting. The start methods set it; the listeners clear it on
	 * completion or failure, and cancelSpeedTest clears it too.
	 */
	private boolean testInProgress = false;

	// cellular QoE results keyed by MDS network type
	Hashtable<Integer, com.fendatro.smartconnect.QoECacheEntry> qoeCache = new Hashtable<Integer, com.fendatro.smartconnect.QoECacheEntry>();

    /**
     * The profile is read before the monitors are built because both create methods read
     * preferenceProfile. The handler is created before any subscription because the event
     * receivers post to it.
     */
    EnvironmentMonitor(Context context, SmcConnectionManager smcConnectionManager)
    {

        this.context = context;

        this.connectionStateProvider = smcConnectionManager;

        try
        {
            PreferenceProfileManager pref = com.fendatro.smartconnect.SolleVel.getSMCPreferenceProfileManager();
            if (pref != null)
                this.preferenceProfile = pref.getActive();
        }
        catch (SMCException e)
        {
            // A failed lookup leaves preferenceProfile null, so both monitors stay null and only
            // the preference receiver is subscribed.
            Log.w(TAG, "Error in fetching preference profile", e.toString());
        }
		
		this.cellularMonitor = createCellularMonitor();
		this.wifiMonitor = createWifiMonitor();
		
		this.speedTestRunner = new com.fendatro.smartconnect.connection.speedtest.SpeedTestManager(this.context, false);
		this.connectivityReceiver = new ConnectivityEventReceiver();
		this.screenReceiver = new ScreenEventReceiver();
			
			handlerThread = new HandlerThread("SMCEnvironment_handler");
			handlerThread.start();
			monitorHandler = new MonitorHandler(handlerThread.getLooper());
		
			
			// Without the flag nothing is subscribed here; a later profile change event can still
			// add the subscriptions.
			if (this.preferenceProfile != null && this.preferenceProfile.getPerformSpeedTestOnBearerChangeFlag())
			{
				EventCenter.getInstance().subscribe(OMConnectivityEvent.class,
						connectivityReceiver);
				EventCenter.getInstance().subscribe(OMScreenEvent.class, screenReceiver);
	
				// A cellular network that is already active is checked at once instead of waiting
				// for a connectivity event.
				ActiveNetwork network = connectionStateProvider.getActiveNetwork();
				if (network instanceof CellularNetwork)
				{
					checkCellularQoe((CellularNetwork) network);
				}
			}
		

        // register for preference profile changes in case the perform speed test
        // on bearer change has been disabled
        preferenceReceiver = new PreferenceChangeReceiver();
        // Subscribed whatever the profile says, so a profile that turns the flag on later can
        // still start monitoring.
        EventCenter.getInstance().subscribe(OMPreferenceProfileChangeEvent.class, preferenceReceiver);
    }
	
	/**
	 * The connectivity, screen and preference-change receivers are removed, so a dropped monitor
	 * cannot subscribe itself again on a later profile change.
	 */
	void unregisterReceivers()
    {
        EventCenter.getInstance().unsubscribe(connectivityReceiver);
        EventCenter.getInstance().unsubscribe(screenReceiver);
        EventCenter.getInstance().unsubscribe(preferenceReceiver);
    }

    /**
     * Does nothing without a preferenceProfile. It sets networkType, which the checkQoEofConnection
     * methods use as the cache key.
     */
    private void checkCellularQoe(CellularNetwork network)
    {
		ISMCPreferenceProfile profile = this.preferenceProfile;
		if (profile == null)
			return;
    	this.networkType = network.getMdsNetworkType();
		Log.d(TAG, "Current mdsNetworkType network " + this.networkType);
		
		com.fendatro.smartconnect.QoECacheEntry qoeEntry = qoeCache.get(this.networkType);

		if (null != qoeEntry)
		{
			// For example, an entry stamped at T with a 2-hour interval is reused until T +
			// 7,200,000 ms; after that it is removed and a new test runs.
			if( qoeEntry.getTimeStamp() + TimeUnit.HOURS.toMillis(profile.getQoECacheIntervalCellular()) > System.currentTimeMillis())
			{
				Log.i(TAG, "For this network Cellular QoE exist");
				// A fresh entry is republished to the connection manager instead of starting a new
				// test.
				publishTestStats(qoeEntry);
				return;
			}
			
			Log.i(TAG, "Cellular QoE expired for network %d", this.networkType);
			qoeCache.remove(this.networkType);
		}
		
		ISMCPreferenceProfile.EnumSpeedTestMode speedTestMode = profile.getSpeedTestModeOnCellular();
		startCellularSpeedTest(speedTestMode);		
    }

    /**
     * An entry holds either full speed test stats or latency-only PingStats, and its runtime type
     * picks which notification the connection manager gets.
     */
    private void publishTestStats(com.fendatro.smartconnect.QoECacheEntry qoeEntry)
    {
    	com.fendatro.smartconnect.connection.speedtest.PingStats stats = qoeEntry.getTestStats();
		if (stats instanceof SMCSpeedTestStats)
		{
			connectionStateProvider.notifySpeedTestStats((SMCSpeedTestStats)stats);
		}
		else
		{
			connectionStateProvider.notifyLatencyQuality(stats);
		}
    }
	
	/**
	 * LATENCY_ONLY and every other mode, NONE included, fall back to a latency test.
	 */
	private void startCellularSpeedTest(ISMCPreferenceProfile.EnumSpeedTestMode speedTestMode)
	{
		switch (speedTestMode)
		{
		case FULL_TEST:
			startSpeedTest(ISMCPreferenceProfile.EnumSpeedTestMode.FULL_TEST);
			break;
			
		case MINI_TEST:
			startSpeedTest(ISMCPreferenceProfile.EnumSpeedTestMode.MINI_TEST);
			break;
			
		case LATENCY_ONLY:
		default:
		{
			startLatencyTest();
			break;
		}
		}
	}

    /**
     * Removing any queued MSG_CHECK_CELLULAR first keeps at most one recheck pending; an interval
     * of 6 hours gives a delay of 21,600,000 ms. Nothing is scheduled when the flag is off.
     */
    private void scheduleNextCellularCheck()
    {
        if (preferenceProfile != null && preferenceProfile.getPerformSpeedTestOnBearerChangeFlag())
        {
            Log.i(TAG, String.format("CellularMonitoring will be again performed after %d hours", preferenceProfile.getQoECacheIntervalCellular()));
            monitorHandler.removeMessages(MonitorHandler.MSG_CHECK_CELLULAR);
            monitorHandler.sendEmptyMessageDelayed(MonitorHandler.MSG_CHECK_CELLULAR, TimeUnit.HOURS.toMillis(preferenceProfile.getQoECacheIntervalCellular()));
        }
    }
	
	/**
	 * Runs on handlerThread; both message codes lead to the same check of the active cellular
	 * network.
	 */
	class MonitorHandler extends Handler
	{
		static final int MSG_CHECK_CELLULAR = 1;
		static final int MSG_LINK_STATE = 2;
		
		MonitorHandler(Looper looper)
		{
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			// Locks on the class, the same lock onScreenStateChanged takes, so parking and
			// replaying pendingMessageWhat cannot interleave.
			synchronized (EnvironmentMonitor.class)
			{
			// A message that arrives with the screen off or the cellular interface busy is parked.
			// Only the screen turning on resends it, so a busy interface that later becomes free
			// triggers nothing by itself.
			if (screenOn && isCellularInterfaceFree() )
			{
				switch (msg.what)
				{
				case MSG_CHECK_CELLULAR:
				case MSG_LINK_STATE:
					ActiveNetwork network = connectionStateProvider.getActiveNetwork();
					if (null != network && network instanceof CellularNetwork)
						checkCellularQoe((CellularNetwork)network);
					break;
				// Unknown codes are logged and are neither handled nor parked.
				default:
					Log.e(TAG, "received:", msg.what);
					return;	
				}
			}
			else
				pendingMessageWhat = msg.what;
			}
		}
	}
	
	/**
	 * A null monitor, meaning monitoring is disabled in the profile, counts as free; the WiFi
	 * variant below follows the same rule.
	 */
	private boolean isCellularInterfaceFree()
	{
		return cellularMonitor == null || ! cellularMonitor.isActiveInterfaceInUse();
	}
	
	private boolean isWifiInterfaceFree()
	{
		return wifiMonitor == null|| !wifiMonitor.isActiveInterfaceInUse();
	}
	
	/**
	 * Only a switch to screen-on replays the parked message. Posting inside the lock is fine
	 * because the handler runs the message later on its own thread.
	 */
	private void onScreenStateChanged(boolean isScreenOn)
    {
		synchronized (EnvironmentMonitor.class)
		{
		screenOn = isScreenOn;
		if (screenOn)
		{
			// replay the message that arrived while the screen was off
			if (0 != pendingMessageWhat)
			{
				monitorHandler.sendEmptyMessage(pendingMessageWhat);
				pendingMessageWhat = 0;
			}
		}
		}
	}
	
	/**
	 * Only a completed state stores a result and schedules the next check; a failure just clears
	 * testInProgress, and any other state is ignored.
	 */
	private class LatencyTestListener implements com.fendatro.smartconnect.connection.speedtest.SpeedTestManager.LatencyCallback
	{
		@Override
		public void onNotify(com.fendatro.smartconnect.connection.speedtest.PingStats stats)
		{
			String bcName = stats.getState();
			
			if (bcName.equals("com.iPass.OpenMobile.LATENCY_TEST_COMPLETED"))
			{
				testInProgress = false;
				Log.i(TAG, "latency Speed test completed");
				
				// update cache and schedule the next check
				storeLatencyResult(stats);
			}
			else if (bcName.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED"))
			{
				testInProgress = false;
				Log.i(TAG, "Speed test failed");
			}
		}
	 
	}
	
	/**
	 * Ignores null events and those not from the OS. A connected or online mobile link posts
	 * MSG_LINK_STATE after 10 s; any other event, WiFi connecting included, cancels a running
	 * test. Earlier queued MSG_LINK_STATE messages are not removed, so several quick events each
	 * lead to a check.
	 */
	private class ConnectivityEventReceiver extends OMEventReceiver<OMConnectivityEvent>
	{
		@Override
		public void onEvent(OMConnectivityEvent event)
		{
			if (event == null || event.getSource() != OMConnectivityEvent.EventSource.OS)
			{
				return;
			}

			Log.i(TAG, "received OS connectivity change event");
			String netType = event.getNetworkType();
			EnumConnectionState state = event.getConnectionState();
			if(isConnectedState(state) && NetworkUtil.isMobileType(netType))
			{
				monitorHandler.sendEmptyMessageDelayed(
						MonitorHandler.MSG_LINK_STATE, 10000); // 10 seconds
			}
			else
			{
				cancelSpeedTest();	
			}
		}
	}
	
	private boolean isConnectedState(EnumConnectionState state)
	{
		if (state == EnumConnectionState.CONNECTED
				|| state == EnumConnectionState.ONLINE)
		{
			Log.d(TAG, "connected");	
			return true;
		}
		return false;
	}
	private class ScreenEventReceiver extends OMEventReceiver<OMScreenEvent>
	{
		@Override
	    public void onEvent(OMScreenEvent event)
	    {
	        if (event == null)
	        {
	            return;
	        }
	        EnvironmentMonitor.this.onScreenStateChanged(event.isScreenOn());
	    }
	}

	/**
	 * A full test reports several stages. Each completed stage stores its stats, overwriting the
	 * same cache entry and restarting the recheck delay. Only upload completion clears
	 * testInProgress, so upload is treated as the last stage.
	 */
	private class SpeedTestListener implements com.fendatro.smartconnect.connection.speedtest.SpeedTestManager.StatsCallback
	{
		@Override
		public void onNotify(SMCSpeedTestStats stats)
		{
			String bcName = stats.getState();
			
			if (bcName.equals("com.iPass.OpenMobile.LATENCY_TEST_COMPLETED")
					|| bcName.equals("com.iPass.OpenMobile.DOWNLOAD_TEST_COMPLETED")
					|| bcName.equals("com.iPass.OpenMobile.UPLOAD_TEST_COMPLETED"))
			{
				if (bcName.equals("com.iPass.OpenMobile.UPLOAD_TEST_COMPLETED"))
				{
					testInProgress = false;
					Log.i(TAG, "Speed test completed");
				}
				
				// update cache and schedule the next check
				storeSpeedTestResult(stats);
			}
			else if (bcName.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED"))
			{
				testInProgress = false;
				Log.i(TAG, "Speed test failed");
			}
		}
	 
	}
	
	/**
	 * Stores a result from a test run outside this class, taking the cache key from the given cell
	 * and the start time from the event; both overwrite networkType and testStartTime.
	 */
	void onSpeedTestComplete(OMSpeedTestCompleteEvent event, CellularNetwork cell)
	{
		testStartTime = event.getStartTime();
		networkType = cell.getMdsNetworkType();
		
		ISMCPreferenceProfile.EnumSpeedTestMode test = event.getTestMode();
		
		SMCSpeedTestStats stats = event.getSMCSpeedTestStats();
				
		if (test == ISMCPreferenceProfile.EnumSpeedTestMode.LATENCY_ONLY)
			storeLatencyResult(stats);
		else
			storeSpeedTestResult(stats);
	}

	/**
	 * Both store methods key by the current networkType, so it must still hold the tested
	 * network's type when the result arrives.
	 */
	private void storeSpeedTestResult(SMCSpeedTestStats stats)
    {
        qoeCache.put(networkType, new com.fendatro.smartconnect.QoECacheEntry(stats, this.testStartTime));
        scheduleNextCellularCheck();
    }
	
	private void storeLatencyResult(com.fendatro.smartconnect.connection.speedtest.PingStats stats)
    {
        qoeCache.put(networkType, new com.fendatro.smartconnect.QoECacheEntry(stats, this.testStartTime));
        scheduleNextCellularCheck();
    }
	
	/**
	 * Returns true even when a test is already running; in that case no new test starts.
	 */
	private boolean startLatencyTest()
	{
		if (!testInProgress)
		{
			testInProgress = true;
			
			testStartTime = System.currentTimeMillis();
			
			// setup to receive latency result
			speedTestRunner.startLatencyTest(new LatencyTestListener());
			
			Log.i(TAG, "Start auto latency speed test on cellular");
		}
		
		return true;
	}
	
	private boolean startSpeedTest(ISMCPreferenceProfile.EnumSpeedTestMode test)
	{
		if (!testInProgress)
		{
			testInProgress = true;
			
			testStartTime = System.currentTimeMillis();
			
			// setup to receive speed test result
			speedTestRunner.startTest(new SpeedTestListener(), test);
			
			Log.i(TAG, "Start auto speed test on cellular");
		
		}
			
		return true;
	}
	
	/**
	 * Acts only while a test runs; clearing the flag lets the next check start a new test.
	 */
	private void cancelSpeedTest()
	{
		if (testInProgress)
		{
			speedTestRunner.cancel();
			testInProgress = false;
		}
		
	}

	/**
	 * Decides whether auto-connect may go ahead. It returns true while a test runs or when there
	 * is no active network. Otherwise it returns true only when the active interface's monitor
	 * reports no heavy use. On a free cellular interface it also refreshes networkType and may
	 * start a QoE check, for ALWAYS_BEST_CONNECTED profiles even when the bearer-change flag is
	 * off; that check runs without waiting.
	 */
	public boolean checkActiveInterfaceFreeOrNot()
	{
		if (testInProgress)
			return true;
		ActiveNetwork network = connectionStateProvider.getActiveNetwork();
		if (network instanceof CellularNetwork)
		{
			CellularNetwork cellular = (CellularNetwork) network;
			this.networkType = cellular.getMdsNetworkType();

			// Check active interface is free or not
			if (isCellularInterfaceFree())
			{
				if (this.preferenceProfile != null
						&& (this.preferenceProfile.getType() == ISMCPreferenceProfile.EnumPreferenceType.ALWAYS_BEST_CONNECTED || this.preferenceProfile
								.getPerformSpeedTestOnBearerChangeFlag()))
				{
					checkCellularQoe(cellular);
				}

				return true;
			}

			Log.i(TAG, "Active interface is use, will not auto-connect now");
			return false;
		}

		if (network instanceof WifiNetworkInfo)
		{
			if (isWifiInterfaceFree())
				return true;

			Log.i(TAG, "Active interface in use, will not auto-connect now");
			return false;
		}

		Log.i(TAG, "No active network currently");
		return true;
	}

	/**
	 * Latency-only version, in which lower latency is better.
	 */
	@Override
	public ConnectionManagerSM.EnumQoESCheckStatusCode checkQoEofConnection(com.fendatro.smartconnect.connection.speedtest.PingStats stats)
	{
		if (this.preferenceProfile == null)
		{
			return ConnectionManagerSM.EnumQoESCheckStatusCode.NONE;
		}

		com.fendatro.smartconnect.QoECacheEntry qoeEntry = this.qoeCache.get(this.networkType);

		ISMCPreferenceProfile.EnumPreferenceType profileType = this.preferenceProfile.getType();

        if (profileType == ISMCPreferenceProfile.EnumPreferenceType.ALWAYS_BEST_CONNECTED)
        {
            // A missing entry or a zero latency counts as no cellular data, so WiFi wins.
            if(qoeEntry == null || qoeEntry.getLatency() == 0.0f)
            {// no existing cellular QoE available
                Log.i(TAG, "Cellular QoE doesn't exist");
                return ConnectionManagerSM.EnumQoESCheckStatusCode.ABOVE_CELLULAR;
            }

            // The cached latency is scaled by the profile percentage: 200 ms at 80 percent gives
            // 160. WiFi at 150 ms then returns ABOVE_CELLULAR, and WiFi at 170 ms returns
            // LESS_THAN_CELLULAR.
            float cellularLatency = (qoeEntry.getLatency() * this.preferenceProfile.getCellularLatencyPercentage()) / 100f;

            if(cellularLatency >= stats.getLatency())
            {
                Log.i(TAG, "WiFi Network have better QoE, switching primary interface to WiFi");
                return ConnectionManagerSM.EnumQoESCheckStatusCode.ABOVE_CELLULAR;
            }

            Log.i(TAG, String.format("Cellular network %d  latency= %.01f has better quality than wifi network latency= %.01f", this.networkType, cellularLatency, stats.getLatency()));

            return ConnectionManagerSM.EnumQoESCheckStatusCode.LESS_THAN_CELLULAR;
        }
        else
        {
            // compare the measured WiFi latency with the configured threshold
            if (this.preferenceProfile.getIsQoECheckWiFi())
            {
                com.fendatro.smartconnect.ConnectionThresholds requiredQoe = this.preferenceProfile.getQoEWiFiParam();

                // WiFi fails when its latency is at or above the threshold. For example, with a
                // threshold of 100 and WiFi at 120, a cached cellular latency of 150 still returns
                // ABOVE_CELLULAR, while 110 returns LESS_THAN_THRESHOLD. The cached latency is
                // unscaled here.
                if (requiredQoe != null && requiredQoe.getLatencyThreshold() <= stats.getLatency())
                {
                    // the threshold is missed, but WiFi may still beat the cached cellular latency
                    if (qoeEntry != null && qoeEntry.getLatency() != 0.0f && qoeEntry.getLatency() >= stats.getLatency())
                    {
                        Log.i(TAG, "WiFi latency is lower than threshold but it's better than cellular network, switching primary interface to WiFi");
                        return ConnectionManagerSM.EnumQoESCheckStatusCode.ABOVE_CELLULAR;
                    }

                    Log.i(TAG, String.format("QoE failed on current network because required latency= %d is quality than actual latency= %.01f and current cellular latency", requiredQoe.getLatencyThreshold(), stats.getLatency()));
                    return ConnectionManagerSM.EnumQoESCheckStatusCode.LESS_THAN_THRESHOLD;
                }

                // Reached both when the thresholds are null and when WiFi latency is under the
                // threshold; both cases return ABOVE_THRESHOLD.
                Log.w(TAG, "QoE check is enabled but QoE WiFi params are not set");
                return ConnectionManagerSM.EnumQoESCheckStatusCode.ABOVE_THRESHOLD;
            }
        }

        // Profiles other than ALWAYS_BEST_CONNECTED with the WiFi QoE check disabled end here.
        return ConnectionManagerSM.EnumQoESCheckStatusCode.NONE;

	}

	/**
	 * Full-test version: WiFi must pass the latency rule and also beat at least one rate.
	 */
	@Override
	public ConnectionManagerSM.EnumQoESCheckStatusCode checkQoEofConnection(SMCSpeedTestStats stats)
	{
		if (this.preferenceProfile == null)
		{
			return ConnectionManagerSM.EnumQoESCheckStatusCode.NONE;
		}

		ISMCPreferenceProfile.EnumPreferenceType profileType = this.preferenceProfile.getType();

		if (profileType == ISMCPreferenceProfile.EnumPreferenceType.ALWAYS_BEST_CONNECTED)
		{
			// switch to WiFi when it beats the cached cellular QoE
			com.fendatro.smartconnect.QoECacheEntry qoeEntry = this.qoeCache.get(this.networkType);
			double downSpeed = stats.getAverageDownloadRate();
			double upSpeed = stats.getAverageUploadRate();
			if (qoeEntry != null)
			{
				float utilisationFactor = this.preferenceProfile.getCellularLatencyPercentage();
				float minLatency = (qoeEntry.getLatency() * utilisationFactor) / 100;
				// With a cached 200 ms at 80 percent the limit is 160. WiFi at 150 ms wins only if
				// its download or upload rate exceeds the cached one, so equal rates return
				// LESS_THAN_CELLULAR. Unlike the latency-only version, a zero cached latency is
				// not treated as missing; it sets a limit of 0. Rates here are compared
				// unconverted.
				if(minLatency >= stats.getLatency() && (qoeEntry.getDownloadRate() < downSpeed || qoeEntry.getUploadRate() < upSpeed))
				{
					Log.i(TAG, "WiFi Network has better QoE than cellular, switching primary interface to WiFi");
					return ConnectionManagerSM.EnumQoESCheckStatusCode.ABOVE_CELLULAR;
				}
				Log.i(TAG, String.format("Cellular network %d  latency= %.01f, downloadRate= %.01f, uploadRate= %.01f has better quality than"
										+ "wifi network latency= %.01f downloadRate= %.01f, uploadRate= %.01f", this.networkType, minLatency , qoeEntry.getDownloadRate(), qoeEntry.getUploadRate()
										, stats.getLatency(), downSpeed, upSpeed));
				// connection has less QoE than cellular, don't switch
				return ConnectionManagerSM.EnumQoESCheckStatusCode.LESS_THAN_CELLULAR;
			}
			else
			{
				Log.i(TAG, "Cellular Network QoE doesn't exist");
				// no cellular QoE is available
				return ConnectionManagerSM.EnumQoESCheckStatusCode.ABOVE_CELLULAR;
			}
		}
		else
		{
			// compare the measured WiFi QoE with the configured thresholds
			if (this.preferenceProfile.getIsQoECheckWiFi())
			{
				com.fendatro.smartconnect.ConnectionThresholds requiredQoe = this.preferenceProfile.getQoEWiFiParam();
				
				if (requiredQoe == null)
				{
					Log.w(TAG, "QoE check is enabled but QoE WiFi params are not set");
					return ConnectionManagerSM.EnumQoESCheckStatusCode.ABOVE_THRESHOLD;
				}

				// Raw average rates are multiplied by about 1/1024 before being compared with the
				// thresholds; 2,048,000 gives about 2000.
				double downSpeed = stats.getAverageDownloadRate() * 0.000976562; //convert to kbps;
				double upSpeed = stats.getAverageUploadRate()  * 0.000976562; // convert to kbps;

				// Passing needs latency at or under the threshold and at least one converted rate
				// strictly above its threshold.
				if (requiredQoe.getLatencyThreshold() >= stats.getLatency()
						&& (requiredQoe.getDownloadSpeedThreshold() < downSpeed || requiredQoe.getUploadSpeedThreshold() < upSpeed))
				{
					Log.i(TAG, "WiFi Network has better QoE than threshold, switching primary interface to WiFi");
					return ConnectionManagerSM.EnumQoESCheckStatusCode.ABOVE_THRESHOLD;
				}

				Log.i(TAG, String.format("QoE failed on current network because required latency= %d, downloadRate=%d, uploadRate=%d  is better quality than actual latency= %.01f, downloadRate=%.01f, uploadRate=%.01f",
						requiredQoe.getLatencyThreshold(), requiredQoe.getDownloadSpeedThreshold(), requiredQoe.getUploadSpeedThreshold(),
						stats.getLatency(), downSpeed, upSpeed));
				return ConnectionManagerSM.EnumQoESCheckStatusCode.LESS_THAN_THRESHOLD;
			}			
		}
		
		return ConnectionManagerSM.EnumQoESCheckStatusCode.NONE;
	}

	/**
	 * Uses the cellular mode for ALWAYS_BEST_CONNECTED profiles, the WiFi mode for other profiles,
	 * and NONE without a profile.
	 */
	@Override
	public ISMCPreferenceProfile.EnumSpeedTestMode getSpeedTestMode()
	{
		if (this.preferenceProfile == null)
		{
			return ISMCPreferenceProfile.EnumSpeedTestMode.NONE;
		}
		if (this.preferenceProfile.getType() == ISMCPreferenceProfile.EnumPreferenceType.ALWAYS_BEST_CONNECTED)
		{
			return this.preferenceProfile.getSpeedTestModeOnCellular();
		}
		else
		{
			return this.preferenceProfile.getSpeedTestModeOnWiFi();	
		}
	}

	@Override
	public void notifyConnectionSwitch()
	{
		// We should cancel speed test if it is running and we are switching connection
		this.cancelSpeedTest();
	}
	
	/**
	 * Reloads the profile and rebuilds both monitors on each change. With the flag on, it
	 * subscribes the receivers again and checks a current cellular network. When the flag is off,
	 * or the new profile is null, it unsubscribes them and drops a queued recheck. A null manager
	 * skips the reload and keeps the earlier profile.
	 */
	private class PreferenceChangeReceiver extends OMEventReceiver<OMPreferenceProfileChangeEvent>
	{
        @Override
        public void onEvent(OMPreferenceProfileChangeEvent event)
        {
        	try
       		{
                PreferenceProfileManager pref = com.fendatro.smartconnect.SolleVel.getSMCPreferenceProfileManager();
                if (pref != null)
                {
                    preferenceProfile = pref.getActive();
	                cellularMonitor = createCellularMonitor();
	                wifiMonitor = createWifiMonitor();
	                if (preferenceProfile != null && preferenceProfile.getPerformSpeedTestOnBearerChangeFlag())
					{
						EventCenter.getInstance().subscribe(OMConnectivityEvent.class,
								connectivityReceiver);
						EventCenter.getInstance().subscribe(OMScreenEvent.class, screenReceiver);
			
						ActiveNetwork network = connectionStateProvider.getActiveNetwork();
						if (network instanceof CellularNetwork)
						{
							checkCellularQoe((CellularNetwork) network);
						 }
						return;
					}
                }

                // cellular QoE monitoring is not required (anymore)
				Log.i(TAG, "Updated profile doesn't required performing cellular QoE ");
            	EventCenter.getInstance().unsubscribe(connectivityReceiver);
            	EventCenter.getInstance().unsubscribe(screenReceiver);
            	// Only MSG_CHECK_CELLULAR is removed; queued MSG_LINK_STATE messages and
            	// pendingMessageWhat are kept.
            	monitorHandler.removeMessages(MonitorHandler.MSG_CHECK_CELLULAR);	
            }
        	catch (SMCException e)
        	{
        		// An exception thrown by getSMCPreferenceProfileManager or getActive leaves the
        		// earlier profile, monitors and subscriptions unchanged.
        		Log.w(TAG, "Error in PreferenceProfileChangeReceiver", e.toString());
        	}	
        	
        }
    }
	
	/**
	 * Returns null unless the profile enables active interface monitoring both overall and for
	 * cellular; a null monitor makes the interface count as free. createWifiMonitor follows the
	 * same rule with the WiFi byte thresholds.
	 */
	private ActiveInterfaceMonitorUtil createCellularMonitor()
	{
		if (preferenceProfile != null && preferenceProfile.getIsActiveInterfaceMonitoring() && this.preferenceProfile.getAIMForCellular().isEnabled())
		{
			return new ActiveInterfaceMonitorUtil(this.preferenceProfile.getAIMForCellular().getInBytesThreshold(),
					this.preferenceProfile.getAIMForCellular().getOutBytesThreshold(), 3000);
		}
		return null;
	}
	
	private ActiveInterfaceMonitorUtil createWifiMonitor()
	{
		if (preferenceProfile != null && preferenceProfile.getIsActiveInterfaceMonitoring() && this.preferenceProfile.getAIMForWiFi().isEnabled())
		{
			return new ActiveInterfaceMonitorUtil(this.preferenceProfile.getAIMForWiFi().getInBytesThreshold(),
					this.preferenceProfile.getAIMForWiFi().getOutBytesThreshold(), 3000);
		}
		return null;
	}
}

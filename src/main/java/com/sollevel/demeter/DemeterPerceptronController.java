/*
 * Turns each processed Wi-Fi scan into a collection decision and broadcasts it as a perceptron
 * event of type START, MERGE, RESTART or STOP. An OMNetworksProcessedEvent is rewrapped by the
 * receiver and passed to postEvent, from which it reaches onEvent and then
 * onAvailableNetworksEvent. There the scan is compared with the remembered recent network list,
 * battery and charging state decide whether to collect, and overlap plus battery level set the
 * frequency. The previous event type, the recent list and the last no-connect reason persist
 * between scans and steer the next decision, and the synchronized block handles one scan at a
 * time.
 */
package com.sollevel.demeter;

import android.content.Context;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMDemeterPerceptronEvent;
import com.sollevel.events.OMNetworksProcessedEvent;
import com.sollevel.networksvc.NetworkCollection;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.ActivityDetectionUtil;
import com.sollevel.util.BatteryStatus;
import com.sollevel.util.BatteryUtil;
import com.sollevel.util.Log;
import com.sollevel.util.iPassHandlerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * defines the mapping between the inputs and the execution frequency
 * Input  : networks, battery percentage, charging flag
 * Output : if data collection is required and if so the frequency of execution.
 */
class DemeterPerceptronController extends iPassHandlerThread {
    private static final String TAG = "SMC.DemeterPerceptronController";
    /**
     * A scan is a repeat when more than 90% of its access points were already in the recent list,
     * or more than 70% of the recent list's access points appear in it.
     */
    public static final double PERCENTAGE_TO_COMPARE_FOR_NEW = 0.9;
    public static final double PERCENTAGE_TO_COMPARE_FOR_OLD = 0.7;
    /**
     * Starts empty, so the first scan's two overlaps are both 0.0 and it is never a repeat;
     * replaced on START or RESTART and grown on MERGE or STOP.
     */
    private DemeterNetworkListInfo mRecentNetworkList = new DemeterNetworkListInfo(new ArrayList<WiFiNetwork>());
    /**
     * Null until the first broadcast; null or STOP means the next collecting scan starts afresh.
     */
    private EnumDemeterEventType mPrevDemeterEventType = null;
    /**
     * No-connect reason of the previous non-empty scan, 0 before any; a repeat needs the new
     * reason to equal it.
     */
    private int mNoConnectReason;
    private Context mContext;

    DemeterPerceptronController(Context context) {
        super("DemeterPerceptronController");
        // Started before subscribing, so the thread is running by the time the receiver can post
        // to it; with a null context nothing subscribes.
        this.start();
        if (context != null) {
            mContext = context;
            registerEvents();
        }
        setEventLoggingEnabled(false);
    }

    private void registerEvents() {
        EventCenter.getInstance().subscribe(OMNetworksProcessedEvent.class, new NetworksProcessedEventReceiver());
    }

    @Override
    protected void onEvent(AbstractEvent event) {
        // Only AvailableNetworksEvent is handled; null and other event types are ignored.
        if (event != null) {
            if (event instanceof AvailableNetworksEvent) {
                onAvailableNetworksEvent((AvailableNetworksEvent) event);
            }
        }
    }

    /**
     * promote span from/to other range
     *
     * @param out_min
     * @param out_max
     * @return span
     */
    private double span(double out_min, double out_max) {
        // Returns the first argument minus the second; with the calls below that is 1200 and
        // 86100.
        return out_min - out_max;
    }

    /**
     * calculate perceptron frequency for a set of inputs
     *
     * @param inputParams
     * @return The execution frequency
     */
    private double calculateFrequency(InputParams inputParams) {

        if (inputParams == null) {
            Log.e(TAG, "inputParams cannot be null");
            return 0.0;
        }

        // Example: 80% battery and 0.5 overlap give 80 / 1200 ≈ 0.067 plus 300 + 86100 × 0.5 =
        // 43350, about 43350.07 in all. The overlap term dominates: full overlap gives 86400 plus
        // the battery part, none gives 300 plus it.
        double freq = normalizeBattery(inputParams.batteryPercentage) +
                normalizeScanListOverlapPercentage(inputParams.networkListOverlapPercent);
        freq *= 1.0;

        Log.v(TAG, "calculateFrequency, SUM:", freq, "inputParams:", inputParams.toString());
        return freq;
    }

    /**
     * Divides the battery percentage by the 0-1200 secs span
     *
     * @param batteryPercentage
     * @return normalized battery percentage
     */
    private double normalizeBattery(double batteryPercentage) {
        // Maps 0–100% to 0–0.083; 60% gives 60 / 1200 = 0.05.
        return (batteryPercentage - 0.0) / span(1200.0, 0.0);
    }

    /**
     * Normalized scan list overlap percentage from 1.0-0.0 to 24 hours to 5 minute
     *
     * @param networkListOverlapPercentage
     * @return normalized scanlist overlap percentage
     */
    private double normalizeScanListOverlapPercentage(double networkListOverlapPercentage) {
        // Linear from 300 at overlap 0.0 to 86400 at 1.0; 0.9 gives 300 + 77490 = 77790.
        return 300.0 + span(86400.0, 300.0) * networkListOverlapPercentage;
    }


    private void onAvailableNetworksEvent(AvailableNetworksEvent event) {
        // Locks this object so the recent list and previous-state fields are read and updated by
        // one scan at a time.
        synchronized (this) {
            NetworkCollection networkCollection = event.mNetworkCollection;

            // A null collection drops the scan without touching any state, including the stored
            // no-connect reason.
            if (networkCollection != null) {
                ArrayList<WiFiNetwork> networks = networkCollection.getAllNetworks();
                DemeterNetworkListInfo rawNetworkInfo = new DemeterNetworkListInfo(networks);
                captureEnvironment(rawNetworkInfo, event.mNoConnectReason);
            }
        }
    }

    /**
     * Captures the background task environment
     */
    private void captureEnvironment(DemeterNetworkListInfo networkListInfo, int noConnectReason) {
        // An empty scan returns before any state changes, so mNoConnectReason and the recent list
        // stay as they were.
        if (networkListInfo != null && networkListInfo.getNetworkMap() != null && networkListInfo.getNetworkMap().isEmpty())
            return;

        InputParams inputParams = new InputParams();
        BatteryStatus powerStatus = BatteryUtil.getCurrentBatteryStatus();

        String sessionID = ConnectionManagerSM.getInstance(mContext).getCurrentSessionId();
        String baseSessionId = ConnectionManagerSM.getInstance(mContext).getBaseSessionId();

        double recentVsncListOverlapPercentage = 1.0;
        double newVsnclistOverlapPercentage = 1.0;

        if (mRecentNetworkList != null) {
            // Fraction of the new scan's access points already in the recent list.
            recentVsncListOverlapPercentage = mRecentNetworkList.overlap(networkListInfo);
        }
        if (networkListInfo != null) {
            // Fraction of the recent list's access points still seen in the new scan.
            newVsnclistOverlapPercentage = networkListInfo.overlap(mRecentNetworkList);
        }

        inputParams.batteryPercentage = powerStatus.getBatteryPercent();
        inputParams.charging = powerStatus.isCharging();
        inputParams.stationary = !ActivityDetectionUtil.isMoving();
        // The larger of the two feeds the frequency, so a scan that matches well from either side
        // gets the larger value.
        inputParams.networkListOverlapPercent = Math.max(recentVsncListOverlapPercentage, newVsnclistOverlapPercentage);

        boolean isRepeat = false;

        // Example: same reason and 19 of the scan's 20 access points known (0.95 > 0.9) makes a
        // repeat even if only half the recent list is seen; with a different reason it is never a
        // repeat.
        if ((mNoConnectReason == noConnectReason) && (recentVsncListOverlapPercentage > PERCENTAGE_TO_COMPARE_FOR_NEW || newVsnclistOverlapPercentage > PERCENTAGE_TO_COMPARE_FOR_OLD)) {
            isRepeat = true;
        }
        // defaultPrediction returns non-null for any non-null inputParams, so processing follows
        // for every scan that gets here.
        OutputResponse outputResponse = defaultPrediction(inputParams);

        if (outputResponse != null) {
            List<WiFiNetwork> networkList = new ArrayList<>(networkListInfo.getNetworkMap().values());
            processPerceptronOutput(isRepeat, outputResponse.shouldCollect, outputResponse.frequency, networkList, sessionID, baseSessionId, noConnectReason);
        }
        // Stored after processing so the next scan compares against this scan's reason.
        mNoConnectReason = noConnectReason;
    }

    /**
     * Predicts whether to collect data and at which frequency
     *
     * @param inputParams
     * @return ouptput
     */
    private OutputResponse defaultPrediction(InputParams inputParams) {
        if (inputParams == null) {
            Log.e(TAG, "inputParams  cannot be null");
            return null;
        }

        // powerFunction's frequency is replaced on the next line, so only its shouldCollect
        // decision survives.
        OutputResponse response = powerFunction(inputParams.charging, inputParams.batteryPercentage);
        response.frequency = calculateFrequency(inputParams);
        return response;
    }

    /**
     * Charging or (70-100%) --> every 10 mins
     * (50-70%) --> every 15 mins
     * (30-50%) --> every 20 mins
     * (< 30%) --> none
     *
     * @param charging
     * @param batteryPercentage
     * @return collection flag and frequency
     */
    private OutputResponse powerFunction(boolean charging, float batteryPercentage) {
        OutputResponse response = new OutputResponse();
        double frequency = 600.0;
        // Bands are checked top-down and charging wins at any level. Example: 45% unplugged falls
        // to the third branch, collecting with 1200.
        if (charging || batteryPercentage >= 70.0f) {
            //frequency sent as default
            response.shouldCollect = true;

        } else if (batteryPercentage < 70.0f && batteryPercentage >= 50.0f) {
            response.shouldCollect = true;
            frequency = 900.0;

        } else if (batteryPercentage < 50.0f && batteryPercentage >= 30.0f) {
            response.shouldCollect = true;
            frequency = 1200.0;

        } else {//batteryPercentage < 30.0f
            //no data collection
            response.shouldCollect = false;
            frequency = 0.0;
        }
        response.frequency = frequency;

        Log.d(TAG, String.format("outputResponse  %s for batteryPercent = %.01f, charging = %b",
                response.toString(), batteryPercentage, charging));
        return response;
    }

    /**
     * Process the resultant frequency
     *
     * @param isRepeat
     * @param shouldCollect
     * @param frequency
     * @param networkList
     */
    private void processPerceptronOutput(boolean isRepeat, boolean shouldCollect, double frequency, List<WiFiNetwork> networkList, String sessionID, String baseSessionId, int newNoConnectReason) {
        // Transitions: collecting after nothing or STOP gives START; collecting again on a repeat
        // gives MERGE, otherwise RESTART. Not collecting after START, MERGE or RESTART gives STOP;
        // not collecting with no history or when already stopped gives no event.
        EnumDemeterEventType demeterEventType = null;
        EnumDemeterEventType prevType = mPrevDemeterEventType;

        if (shouldCollect) {
            if (prevType == null || prevType == EnumDemeterEventType.STOP) {
                demeterEventType = EnumDemeterEventType.START;

            } else if (isRepeat) {
                demeterEventType = EnumDemeterEventType.MERGE;

            } else {
                demeterEventType = EnumDemeterEventType.RESTART;
            }
        } else {
            if (prevType != null) {
                demeterEventType = EnumDemeterEventType.STOP;
                if (prevType == EnumDemeterEventType.STOP) {
                    demeterEventType = null;
                }
            }
        }
        List<WiFiNetwork> nList = networkList;

        // The recent list is only updated when an event will be broadcast, so suppressed scans
        // leave it unchanged.
        if (demeterEventType != null) {
            if (mRecentNetworkList != null) {
                nList = collectNetworkList(demeterEventType, networkList, newNoConnectReason);
            }
        }

        if (demeterEventType != null) {
            EventCenter.getInstance().broadcast(new OMDemeterPerceptronEvent(demeterEventType,
                    nList, frequency, sessionID, baseSessionId, newNoConnectReason));
            // Recorded only on broadcast, so later non-collecting scans keep STOP as the previous
            // type and stay silent.
            mPrevDemeterEventType = demeterEventType;
        }
    }

    /**
     * collect old and new network list info
     *
     * @param eventType
     * @param networkList
     * @return networkList
     */
    private List<WiFiNetwork> collectNetworkList(EnumDemeterEventType eventType,
                                                 List<WiFiNetwork> networkList, int noConnectReason) {
        // Live map of the recent list; the merge branch writes into it directly.
        HashMap<String, WiFiNetwork> prevNetworkMap = mRecentNetworkList.getNetworkMap();

        if (eventType == EnumDemeterEventType.MERGE || eventType == EnumDemeterEventType.STOP) {

            // Scan networks are added by reference, and an SSID already known just gains the
            // scan's access points, so the recent list grows across MERGE and STOP and the next
            // overlap is measured against the union.
            for (WiFiNetwork net : networkList) {
                // Reasons of 0 or below leave each network's own reason untouched.
                if (noConnectReason > 0)
                    net.setNoConnectReason(noConnectReason);

                if (!prevNetworkMap.containsKey(net.getSSID())) {
                    prevNetworkMap.put(net.getSSID(), net);
                } else {
                    WiFiNetwork wifiNetwork = prevNetworkMap.get(net.getSSID());
                    if (wifiNetwork != null) {
                        wifiNetwork.addAccessPoints(net.getAccessPointList());
                    }
                }
            }

        } else {

            // The reason is set on the scan's network objects before the recent list is rebuilt
            // from them.
            if (noConnectReason > 0) {
                for (WiFiNetwork net : networkList) {
                    net.setNoConnectReason(noConnectReason);
                    prevNetworkMap.put(net.getSSID(), net);
                }
            }

            // Replaces the recent list with the new scan, which is what START or RESTART hands
            // on.
            mRecentNetworkList = new DemeterNetworkListInfo(networkList);
            prevNetworkMap = mRecentNetworkList.getNetworkMap();
        }

        // On MERGE or STOP the merged recent list, on START or RESTART the new scan. Entries are
        // clone() results rather than stored objects.
        List<WiFiNetwork> nList = new ArrayList<>();
        for (WiFiNetwork wifiNetwork : prevNetworkMap.values()) {
            nList.add(wifiNetwork.clone());
        }
        return nList;
    }

    /**
     * Inputs gathered per scan; toString leaves out the overlap value.
     */
    private class InputParams {
        public float batteryPercentage = 0.0f;
        public boolean charging = false;
        public boolean stationary = false;
        public double networkListOverlapPercent = 0.0;

        @Override
        public String toString() {
            return "battery: " + this.batteryPercentage + " charging: " + this.charging
                    + " stationary: " + (this.stationary ? "true" : "false");
        }
    }

    /**
     * The default 5.0 is always overwritten, first by powerFunction and then by
     * calculateFrequency.
     */
    private class OutputResponse {
        public boolean shouldCollect = false;
        public double frequency = 5.0;

        @Override
        public String toString() {
            return "collect: " + shouldCollect + " freq: " + frequency;
        }
    }

    /**
     * Rewraps the processed-networks event with its no-connect reason and hands it to postEvent; a
     * null event is dropped.
     */
    private class NetworksProcessedEventReceiver extends OMEventReceiver<OMNetworksProcessedEvent> {

        @Override
        public void onEvent(OMNetworksProcessedEvent event) {
            if (event != null) {
                NetworkCollection networkList = event.getNetworkList();
                postEvent(new AvailableNetworksEvent(networkList, event.getNoConnectReason()));
            }

        }
    }

    /**
     * Carries the scan and its reason from the receiver to onEvent; the enclosing class reads the
     * fields directly.
     */
    private class AvailableNetworksEvent extends AbstractEvent {

        private NetworkCollection mNetworkCollection;
        private int mNoConnectReason;

        AvailableNetworksEvent(NetworkCollection networkCollection, int noConnectReason) {
            super("AvailableNetworksEvent");
            mNetworkCollection = networkCollection;
            mNoConnectReason = noConnectReason;
        }

    }
}

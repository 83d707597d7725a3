/*
 * Decides which authentication methods the device may use by testing the stored network pack
 * bitmask against fixed tier masks, and keeps that bitmask current in response to events. A single
 * shared instance built by getInstance holds an EntitlementOperations object that owns storage,
 * download and the current pack value. initialize must be called before anything reacts to events,
 * because it subscribes the two inner receivers to the EventCenter. Command-and-control jobs
 * either download a fresh entitlement list or set the pack value directly, while Wi-Fi scan
 * results trigger an offline recheck of stored entitlements against their validity windows.
 * Callers then ask getEntitledAuthMethodList or isAuthMethodEntitled, which map each method to one
 * tier mask and test it against the current pack value.
 */
package com.sollevel.entitlements;

import android.content.Context;

import com.sollevel.cnc.CncJobReport;
import com.sollevel.cnc.job.EntitlementApplyJob;
import com.sollevel.cnc.job.ICncJob;
import com.sollevel.constants.CncEnumeration;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.entitlements.data.IEntitlementData;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMCncJobEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Entitlements are used to determine what auth methods the user can perform on an
 * network type. Auth methods are mapped against network pack values. A network pack
 * value of  0 represents no entitlements.
 *
 */
public class EntitlementEngine
{
    private static final String TAG = "SMC.EntitlementEngine";
    /**
     * Keys into mNetworkTier; each single tier owns exactly one bit of the pack value.
     */
    private static final String OPEN_ACCESS = "Open Access";
    private static final String PREMIUM_TERRISTERIAL_TIER_1 = "Premium Terrestrial Tier 1";
    private static final String PREMIUM_TERRISTERIAL_TIER_2 = "Premium Terrestrial Tier 2";
    private static final String PREMIUM_TERRISTERIAL_TIER_3 = "Premium Terrestrial Tier 3";
    private static final String PREMIUM_TERRISTERIAL_TIER_4 = "Premium Terrestrial Tier 4";
    private static final String PREMIUM_TERRISTERIAL_TIER_5 = "Premium Terrestrial Tier 5";
    private static final String PREMIUM_TERRISTERIAL_TIER_6 = "Premium Terrestrial Tier 6";
    private static final String PREMIUM_TERRISTERIAL_TIER_7 = "Premium Terrestrial Tier 7";
    private static final String INFLIGHT_WIFI_TIER_1 = "Inflight Wi-Fi Tier 1";
    private static final String INFLIGHT_WIFI_TIER_2 = "Inflight Wi-Fi Tier 2";
    private static final String INFLIGHT_WIFI_TIER_3 = "Inflight Wi-Fi Tier 3";
    private static final String INFLIGHT_WIFI_TIER_4 = "Inflight Wi-Fi Tier 4";
    private static final String CUSTOMER_DEFINED_TIER_1 = "Customer Defined Tier 1";
    private static final String CUSTOMER_DEFINED_TIER_2 = "Customer Defined Tier 2";
    private static final String CUSTOMER_DEFINED_TIER_3 = "Customer Defined Tier 3";
    private static final String CUSTOMER_DEFINED_TIER_4 = "Customer Defined Tier 4";

    /**
     * Group keys whose masks are the OR of their member bits, e.g. premium tiers 1 to 7 give
     * 0x02|0x04|...|0x80 = 0xFE, so a group test passes when any one member tier is entitled.
     */
    private static final String ALL_PREMIUM_TIER = "All Premium Terrestrial";
    private static final String ALL_INFLIGHT_TIER = "All Inflight Tier";
    private static final String ALL_CUSTOMER_TIER = "All customer tier";

    /**
     * Set once by getInstance; only the Context passed on the first call is used to build it.
     */
    private static EntitlementEngine mInstance;
    private EntitlementOperations mOperations;
    /**
     * Static guard so subscription and unsubscription each happen only on a change of state, not
     * on every call.
     */
    private static boolean mIsInitialized;

    /**
     * Receivers are kept as fields so uninitialize can hand the same objects back to unsubscribe.
     */
    private OMCncJobEventReceiver mCncJobEventReciever = new OMCncJobEventReceiver();
    private OMWifiScanResultReceiver mWifiScanResultReceiver = new OMWifiScanResultReceiver();

    /**
     * Static lookup from tier name to bit mask, filled by initializeTable in the constructor and
     * only read as the mask argument of checkIfNetworkPackValueIsEnabled.
     */
    private static HashMap<String, Long> mNetworkTier = new HashMap<String, Long>();

    private EntitlementEngine(Context ctx)
    {
        mOperations = new EntitlementOperations(ctx);
        initializeTable();
    }

    /**
     * Return an instance of the EntitlementEngine
     * @return EntitlementEngine instance
     */
    public static synchronized EntitlementEngine getInstance(Context ctx)
    {
        // Later calls ignore ctx and return the existing instance.
        if(mInstance == null)
            mInstance = new EntitlementEngine(ctx);

        return mInstance;
    }

    /**
     * Initialize the EntitlementEngine
     */
    public void initialize()
    {
        // Repeated calls return early so the receivers are not subscribed twice.
        if(mIsInitialized)
            return;

        Log.i(TAG, "Initializing Entitlement Engine.");
        EventCenter.getInstance().subscribe(OMCncJobEvent.class, mCncJobEventReciever);
        EventCenter.getInstance().subscribe(OMWiFiScanResultEvent.class, mWifiScanResultReceiver);
        mIsInitialized = true;
    }

    /**
     * Uninitialize the EntitlementEngine by unsubscribing from all events.
     */
    public void uninitialize()
    {
        // Does nothing when not initialized; afterwards initialize can subscribe again.
        if (mIsInitialized)
        {
            EventCenter.getInstance().unsubscribe(mCncJobEventReciever);
            EventCenter.getInstance().unsubscribe(mWifiScanResultReceiver);
            mIsInitialized = false;
        }
    }

    /**
     * True when the current pack value shares at least one bit with the mask. Example: current
     * 0x0A (premium tiers 1 and 3) against ALL_PREMIUM_TIER 0xFE gives 0x0A, so true; against
     * ALL_INFLIGHT_TIER 0xF00 it gives 0, so false. A pack value of 0 matches nothing.
     */
    private boolean checkIfNetworkPackValueIsEnabled(long networkPackValue)
    {
        long currentNetworkPack = mOperations.getCurrentNetworkPack();

        if((currentNetworkPack & networkPackValue) > 0 )
            return true;

        return false;
    }

    private class OMWifiScanResultReceiver extends OMEventReceiver<OMWiFiScanResultEvent>
    {
        /**
         * This is called on scan results received. If the active state of any stored
         * entitlement no longer matches its validity period, the network pack value
         * is recomputed and an EntitlementUpdateEvent is broadcast.
         */
        @Override
        public void onEvent(OMWiFiScanResultEvent iEvent)
        {
            // A missing or empty scan list is ignored; any non-empty scan, whatever networks it
            // holds, triggers the recheck.
            if(iEvent != null && iEvent.getNetworkScanList().size() > 0)                                   // if scanlist found
                performOfflineEntitlementUpdate();
        }
    }

    private class OMCncJobEventReceiver extends OMEventReceiver<OMCncJobEvent>
    {
        /**
         * This is called on job received. It handles the entitlement update job, which
         * downloads entitlements from the provided url, and the entitlement apply job.
         */
        @Override
        public synchronized void onEvent(OMCncJobEvent iEvent)
        {
            if (iEvent != null )
            {
                // Only job_available events are handled; other event types are ignored.
                if (iEvent.getType().equals(OMCncJobEvent.EnumCncEventType.job_available))
                {
                    //New job received, process it based on the command
                    ICncJob job = iEvent.getJob();
                    String command = iEvent.getJob().getCommand();
                    Log.i(TAG, "Entitlement Job Received with command", command);
                    // Commands other than the two below are ignored and get no job report.
                    switch (command)
                    {
                        case "entitlement-update":
                            // The update job is only marked in progress here; the download thread
                            // sends COMPLETED with success or failure once it finishes.
                            CncJobReport.sendJobReport(job.getJobId(), CncEnumeration.EnumCncJobState.IN_PROGRESS, false, "");
                            mOperations.download(job);
                            break;
                        case "entitlement-apply":
                            CncJobReport.sendJobReport(job.getJobId(), CncEnumeration.EnumCncJobState.IN_PROGRESS, false, "");
                            // The cast relies on an entitlement-apply job being an
                            // EntitlementApplyJob. apply runs synchronously, so COMPLETED with
                            // success is reported right after it returns, whether or not apply
                            // accepted the value.
                            mOperations.apply(((EntitlementApplyJob)job).getNetworkPackValue());
                            CncJobReport.sendJobReport(job.getJobId(), CncEnumeration.EnumCncJobState.COMPLETED, true, "");
                            break;
                    }
                }
            }
        }
    }

    /**
     * Recomputes the pack value only when some stored entitlement's active flag disagrees with its
     * validity window.
     */
    private void performOfflineEntitlementUpdate()
    {
        mOperations.performOfflineOperations();
    }

    /**
     * Single tiers take one bit each: open access bit 0, premium tiers bits 1 to 7, inflight tiers
     * bits 8 to 11, customer tiers bits 12 to 15; each ALL_ entry combines its group's bits.
     */
    private void initializeTable()
    {
        mNetworkTier.put(OPEN_ACCESS, 0x00000001L);
        mNetworkTier.put(PREMIUM_TERRISTERIAL_TIER_1, 0x00000002L);
        mNetworkTier.put(PREMIUM_TERRISTERIAL_TIER_2, 0x00000004L);
        mNetworkTier.put(PREMIUM_TERRISTERIAL_TIER_3, 0x00000008L);
        mNetworkTier.put(PREMIUM_TERRISTERIAL_TIER_4, 0x00000010L);
        mNetworkTier.put(PREMIUM_TERRISTERIAL_TIER_5, 0x00000020L);
        mNetworkTier.put(PREMIUM_TERRISTERIAL_TIER_6, 0x00000040L);
        mNetworkTier.put(PREMIUM_TERRISTERIAL_TIER_7, 0x00000080L);
        mNetworkTier.put(ALL_PREMIUM_TIER,0x000000FEL);
        mNetworkTier.put(INFLIGHT_WIFI_TIER_1, 0x00000100L);
        mNetworkTier.put(INFLIGHT_WIFI_TIER_2, 0x00000200L);
        mNetworkTier.put(INFLIGHT_WIFI_TIER_3, 0x00000400L);
        mNetworkTier.put(INFLIGHT_WIFI_TIER_4, 0x00000800L);
        mNetworkTier.put(ALL_INFLIGHT_TIER,0x00000F00L);
        mNetworkTier.put(CUSTOMER_DEFINED_TIER_1,0x00001000L);
        mNetworkTier.put(CUSTOMER_DEFINED_TIER_2,0x00002000L);
        mNetworkTier.put(CUSTOMER_DEFINED_TIER_3,0x00004000L);
        mNetworkTier.put(CUSTOMER_DEFINED_TIER_4,0x00008000L);
        mNetworkTier.put(ALL_CUSTOMER_TIER,0x0000F000L);
    }

    /**
     * Filters the input down to methods whose mapped tier mask overlaps the current pack value,
     * keeping input order and duplicates. Methods with no case below keep an empty tier and are
     * dropped. Example: with pack 0x01, DS is kept while GIS and GC are dropped.
     */
    public synchronized  List<EnumAuthenticationMethod> getEntitledAuthMethodList(List<EnumAuthenticationMethod> authMethodList)
    {
        List<EnumAuthenticationMethod> entitledAuthMethods = new ArrayList<EnumAuthenticationMethod>();

        String networkTier ="";

        // for each Authmethod in the List, check if the network pack value has it enabled.
        for(EnumAuthenticationMethod authMethod: authMethodList)
        {
            // Reset for each method so a tier left from the previous iteration is not applied to
            // an unmapped method.
            networkTier ="";
            switch (authMethod)
            {
                case DS:
                case FHIS:
                case FHIS2:
                    networkTier =OPEN_ACCESS;
                    break;
                case GIS:
                case X8021:
                    networkTier =ALL_PREMIUM_TIER;
                    break;
                case GC:
                case CG:
                case FLT1:
                case FLT2:
                    networkTier =ALL_INFLIGHT_TIER;
                    break;
            }
            // Unmapped methods are never entitled.
            if( ! StringUtil.isNullOrEmpty(networkTier))
            {
                if (checkIfNetworkPackValueIsEnabled(mNetworkTier.get(networkTier)))
                    entitledAuthMethods.add(authMethod);
            }
        }

        return entitledAuthMethods;
    }

    /**
     * Same method-to-tier mapping as getEntitledAuthMethodList, applied to one method; an unmapped
     * method returns false.
     */
    public synchronized boolean isAuthMethodEntitled(EnumAuthenticationMethod authMethod)
    {
        boolean isEntitled = false;
        String networkTier="";
        switch (authMethod)
            {
                case DS:
                case FHIS:
                case FHIS2:
                    networkTier =OPEN_ACCESS;
                    break;
                case GIS:
                case X8021:
                    networkTier = ALL_PREMIUM_TIER;
                    break;
                case GC:
                case CG:
                case FLT1:
                case FLT2:
                    networkTier = ALL_INFLIGHT_TIER;
                    break;
            }

        if( ! StringUtil.isNullOrEmpty(networkTier))
        {
            isEntitled = checkIfNetworkPackValueIsEnabled(mNetworkTier.get(networkTier));
        }
        return isEntitled;
    }

    /**
     * Recomputes the network pack value from the currently eligible entitlements
     * and stores it.
     */
    public void applyEntitlement()
    {
         // Unlike a direct apply job, this derives the value from stored rows, and it writes and
         // broadcasts only when at least one row is eligible or expired.
         mOperations.applyAndUpdateNetworkPackValue();
    }

    /**
     * Checks whether any customer defined tier is entitled.
     */
    public boolean checkIfCustomTierIsEntitled()
    {
       // True when any of bits 12 to 15 (mask 0xF000) is set in the current pack value.
       return checkIfNetworkPackValueIsEnabled(mNetworkTier.get(ALL_CUSTOMER_TIER));
    }

    /**
     * Stores each of the given entitlement data in the database.
     * @param entitlementList
     */
    public void storeEntitlementData(List<IEntitlementData> entitlementList)
    {
        // insertEntitlement skips null items and negative pack values; stored rows start inactive
        // and do not affect the pack value until applyEntitlement or an offline recheck runs.
        if(entitlementList.size() > 0)
        {
            for(IEntitlementData entitlementData: entitlementList)
            {
                mOperations.insertEntitlement(entitlementData);
            }
        }
    }

    /**
     * Return the entitlements whose validity period includes the current time.
     */
    public List<Entitlement> getValidEntitlementList()
    {
        // Eligibility is recomputed from the stored start and expiry strings on each call, not
        // taken from the stored active flag.
        return mOperations.getVaildEntitlements();
    }

    /**
     * Returns all the entitlements in the database.
     */
    public List<Entitlement> getAllEntitlementList()
    {
        // Rows are returned whatever their validity window or active flag.
        return mOperations.getAllEntitlement();
    }

    /**
     * Removes the complete entitlement table.
     */
    public void deleteEntitlementTable()
    {
        // Clears stored rows only; the current pack value in memory and in preferences is left as
        // it is.
        mOperations.deleteEntitlementTable();
    }
}

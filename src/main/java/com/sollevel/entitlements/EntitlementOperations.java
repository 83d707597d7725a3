/*
 * Owns entitlement storage and the current network pack bitmask on behalf of EntitlementEngine.
 * download fetches entitlements on a background thread, replaces all stored rows and stores each
 * one back through the engine. Rows are inserted inactive and only contribute when
 * applyAndUpdateNetworkPackValue ORs together the values of those whose start-to-expiry window
 * covers the current time. The pack value lives in a field loaded from CncPref at construction;
 * apply and the recomputation write it back there and then broadcast an EntitlementUpdateEvent.
 */
package com.sollevel.entitlements;

import android.content.Context;

import com.sollevel.cnc.CncJobReport;
import com.sollevel.cnc.job.EntitlementUpdateJob;
import com.sollevel.cnc.job.ICncJob;
import com.sollevel.cnc.pref.CncPref;
import com.sollevel.constants.CncEnumeration;
import com.sollevel.entitlements.data.IEntitlementData;
import com.sollevel.entitlements.data.UserEntitlement;
import com.sollevel.entitlements.http.EntitlementDownloader;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.EntitlementUpdateEvent;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.iPassThread;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class EntitlementOperations
{
    private final static String TAG = "SMC.EntitlementOperations";
    private EntitlementDao mEntitlementDao;
    private Context mContext;
    /**
     * The download thread most recently started, checked so that only one download runs at a time.
     */
    private iPassThread mThread;
    /**
     * In-memory pack value read by every engine check; each assignment below is followed by the
     * same write to CncPref.
     */
    private long mCurrentNetworkPackValue;

    EntitlementOperations(Context ctx)
    {
        mContext = ctx;
        mEntitlementDao = EntitlementDbCreator.getInstance(ctx).getDb().getEntitlementDao();
        // Restores the last saved pack value so entitlement checks answer correctly before any job
        // or recheck runs.
        mCurrentNetworkPackValue = CncPref.getInstance(mContext).getCurrentNetworkPackValue();
    }

    void download(final ICncJob job)
    {
        if(job == null)
            return;

        final EntitlementUpdateJob entitlementJob = (EntitlementUpdateJob) job;
        final String downloadUrl = entitlementJob.getEntitlementSubscriptionsUrl(mContext);
        final String apiKeyName =  entitlementJob.getApiKeyName();
        final String apiKeyValue = entitlementJob.getApiKeyValue();

        // A job arriving while the previous download thread is still alive starts nothing and gets
        // no further report here.
        if(mThread == null || !mThread.isAlive())
        {
            mThread = new iPassThread(new Runnable() {
                @Override
                public void run() {
                    EntitlementDownloader mEntitlementDownloader = new EntitlementDownloader(mContext);
                    UserEntitlement userEntitlement = mEntitlementDownloader.downloadEntitlement(downloadUrl, apiKeyName, apiKeyValue);
                    Log.i(TAG, "Downloading entitlement through url:", downloadUrl);
                    // The old rows are deleted only when a result with an entitlement array came
                    // back, so a failed download keeps the previous entitlements.
                    if(userEntitlement != null && userEntitlement.getEntitlement() != null)
                    {
                        List<IEntitlementData> dataList = new ArrayList<IEntitlementData>();
                        Collections.addAll(dataList,userEntitlement.getEntitlement());
                        // Deleting before storing makes each download a full replacement; the new
                        // rows go in inactive and the pack value is not recomputed here.
                        mEntitlementDao.deleteAllEntitlements();
                        EntitlementEngine.getInstance(mContext).storeEntitlementData(dataList);
                        CncJobReport.sendJobReport(job.getJobId(), CncEnumeration.EnumCncJobState.COMPLETED, true, "");
                    }
                    else
                    {
                        CncJobReport.sendJobReport(job.getJobId(), CncEnumeration.EnumCncJobState.COMPLETED, false, "Error");
                    }
                }
            }, "SMC.EntitlementEngine.EntitlementDownloadThread");
            mThread.start();
        }
    }

    void apply(long value)
    {
        // A negative value is logged and ignored, leaving the stored pack value and the listeners
        // untouched.
        if(value < 0)
        {
            Log.i(TAG, "Negative network pack value. Entitlement server might be down.");
            return;
        }
        // Sets the value directly, bypassing stored rows; a later recomputation with any eligible
        // or expired row overwrites it.
        mCurrentNetworkPackValue = value;
        CncPref.getInstance(mContext).setCurrentNetworkPackValue(mCurrentNetworkPackValue);
        sendEntitlementUpdateEvent();
    }

    void performOfflineOperations()
    {
        handleOfflineEntitlementChanges();
    }

    /**
     * Flags a change when any row's active flag disagrees with its eligibility, e.g. a row whose
     * start time has just passed but is still stored inactive; only then is the full recomputation
     * run. With no rows nothing happens.
     */
    private synchronized void handleOfflineEntitlementChanges()
    {
        // all the stored entitlements
        List<Entitlement> entitlementList = getAllEntitlement();
        boolean isDbUpdated = false;
        if(entitlementList.size() > 0)
        {
            for(Entitlement entitlement: entitlementList)
            {
                boolean isEligible = isEntitlementEligible(entitlement);
                boolean active = entitlement.isActive();
                if(isEligible != active)
                    isDbUpdated = true;
            }
            if(isDbUpdated)
                applyAndUpdateNetworkPackValue();
        }
    }
    /**
     * Parses both dates with a pattern whose Z takes numeric offsets such as +0000; the window is
     * inclusive at both ends. Unparseable strings, including the empty strings insertEntitlement
     * stores for missing dates, make the row ineligible.
     */
    private boolean isEntitlementEligible(Entitlement entitlement)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        String validStartDate = entitlement.getStartedAt();
        String validEndDate = entitlement.getExpireOn();
        Date startedAt;
        Date expiredAt;

        try
        {
            startedAt = sdf.parse(validStartDate);
            expiredAt = sdf.parse(validEndDate);
            long currentTime = System.currentTimeMillis();

            if(currentTime >= startedAt.getTime() && currentTime <= expiredAt.getTime())
                return true;
        } catch (ParseException e)
        {
            Log.e(TAG, e.getMessage());
            return false;
        }
        return false;
    }

    /**
     * True once the current time reaches the expiry; an unparseable expiry counts as not expired,
     * so such rows are never marked inactive by the recomputation.
     */
    private boolean isExpired(Entitlement entitlement)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        String endDate = entitlement.getExpireOn();
        Date expiresOn;

        try
        {
            expiresOn = sdf.parse(endDate);
            long currentTime = System.currentTimeMillis();

            if(currentTime >= expiresOn.getTime())
                return true;

        } catch (ParseException e)
        {
            Log.e(TAG, e.getMessage());
            return false;
        }

        return false;
    }

    private void sendEntitlementUpdateEvent()
    {
        EntitlementUpdateEvent updateEvent = new EntitlementUpdateEvent();
        EventCenter.getInstance().broadcast(updateEvent);
    }

    void insertEntitlement(IEntitlementData entitlementData)
    {
        if(entitlementData != null)
        {
            // Missing strings are stored as empty strings rather than nulls.
            String title = StringUtil.null2Empty(entitlementData.getTitle());
            String userEntitlementId = StringUtil.null2Empty(entitlementData.getUserEntitlementId());
            String description = StringUtil.null2Empty(entitlementData.getDescription());
            long networkPackValue = entitlementData.getNetworkPacksValue();
            // Rejected here so a negative value never reaches the OR in
            // applyAndUpdateNetworkPackValue.
            if (networkPackValue < 0)
            {
                Log.e(TAG, "Negative network pack value. Not storing in database");
                return;
            }
            String token = StringUtil.null2Empty(entitlementData.getToken());
            long duration = entitlementData.getDuration();
            String validityType = StringUtil.null2Empty(entitlementData.getValidityType());
            String startedAt = StringUtil.null2Empty(entitlementData.getStartedAt());
            String expiredAt = StringUtil.null2Empty(entitlementData.getExpireOn());

            /*
            Active field is set to false always while inserting an entitlement into
            the database. It is only set active once the time stamp has been reached.
             */
            Entitlement entitlement = new Entitlement(title, userEntitlementId, description, networkPackValue, token,
                    duration, validityType, startedAt, expiredAt, false);
            // An id above 0 is taken as a successful insert; otherwise nothing is logged.
            long id = mEntitlementDao.insertEntitlement(entitlement);

            if(id > 0)
                Log.i(TAG, "Successfully inserted entitlement info with id:", userEntitlementId);
        }
    }

    List<Entitlement> getAllEntitlement()
    {
        return mEntitlementDao.getAll();
    }

    void deleteEntitlementTable()
    {
        mEntitlementDao.nukeTable();
    }

    /**
     * Rebuilds the pack value as the OR of every eligible row's value, marking eligible rows
     * active and expired rows inactive; rows not yet started are left untouched. Example: eligible
     * rows 0x02 and 0x100 give 0x102. If no row is eligible or expired, nothing is written and the
     * old pack value stays.
     */
    synchronized void applyAndUpdateNetworkPackValue()
    {
        List<Entitlement> entitlementList = getAllEntitlement();
        long currentNetworkPack = 0;
        boolean isDbUpdated = false;
        if(entitlementList.size() > 0)
        {
            for(Entitlement entitlement: entitlementList)
            {
                boolean isEligible = isEntitlementEligible(entitlement);
                if(isEligible)
                {
                    String id = entitlement.getId();
                    mEntitlementDao.updateEntitlementById(id, true);
                    currentNetworkPack =  currentNetworkPack | entitlement.getNetworkPackValue();
                    isDbUpdated = true;
                }
                else if(isExpired(entitlement))
                {
                    String id = entitlement.getId();
                    mEntitlementDao.updateEntitlementById(id, false);
                    isDbUpdated = true;
                }
            }
            // When rows have expired and none is eligible, currentNetworkPack is still 0, so the
            // stored pack value drops to 0 and nothing is entitled.
            if(isDbUpdated)
            {
                Log.i(TAG, "Network Pack Value Updated with pack value", currentNetworkPack);
                mCurrentNetworkPackValue = currentNetworkPack;
                CncPref.getInstance(mContext).setCurrentNetworkPackValue(mCurrentNetworkPackValue);
                sendEntitlementUpdateEvent();
            }
        }
    }

    long getCurrentNetworkPack()
    {
        return mCurrentNetworkPackValue;
    }

    int delete(String authId)
    {
        return mEntitlementDao.deleteEntitlementById(authId);
    }

    /**
     * Filters all rows by their time window at call time, ignoring the stored active flag.
     */
    List<Entitlement> getVaildEntitlements()
    {
        List<Entitlement> entitlementList = new ArrayList<Entitlement>();
        List<Entitlement> allEntitlementList = mEntitlementDao.getAll();

        for(Entitlement entitlement: allEntitlementList)
        {
            if(isEntitlementEligible(entitlement))
                entitlementList.add(entitlement);
        }

        return entitlementList;
    }
}

/*
 * Drives device activation, profile updates and deactivation: it sends activation or update
 * requests over HTTP, downloads the listed resources on a background thread, stages them in an
 * update store and then swaps them in on a handler. A private state machine (IDLE, UPDATE_PENDING,
 * UPDATE_ACTIVE, PROVISION_ACTIVE, OFFLINE) gates the activation, wizard and update entry points,
 * and connectivity events move it into and out of OFFLINE. HTTP replies come back through
 * OMHttpClientHelper, which uses mNextProvisionOperation to decide whether a 200 reply is an
 * authorization step or a resource list. Outcomes are broadcast as OMProvisionEvent and recorded
 * for getLastProvisionStatus. The persisted activated state in ApplicationPrefs decides which
 * operations are allowed and how failures are reported.
 */
package com.sollevel.update;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.fendatro.smartconnect.SolleVel;
import com.sollevel.R;
import com.sollevel.aca.AcaMigrationDiagPayload;
import com.sollevel.aca.OMAcaStateChangeEvent;
import com.sollevel.auth.fhis.data.FHIS2DBHelper;
import com.sollevel.auth.fhis.data.FHISDBHelper;
import com.sollevel.cert.CertificateManager;
import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.cnc.CncMediator;
import com.sollevel.cnc.ICncLookUp;
import com.sollevel.cnc.device.IDeviceDeactivateCallback;
import com.sollevel.cnc.job.ActivationJob;
import com.sollevel.cnc.job.DirectoryUpdateJob;
import com.sollevel.cnc.job.ICncJob;
import com.sollevel.cnc.job.ProfileUpdateJob;
import com.sollevel.cnc.pref.CncPref;
import com.sollevel.cnc.serviceconfig.ServiceConfig;
import com.sollevel.cnc.update.CncUpdateMgr;
import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.constants.ActivationMode;
import com.sollevel.constants.EnumConnectionState;
import com.sollevel.constants.EnumCredentialType;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.DsPref;
import com.sollevel.data.EntitlementsXML;
import com.sollevel.data.IpassNwListStore;
import com.sollevel.data.ManualLogin.ManualLoginNetworkHelper;
import com.sollevel.data.ResourceXml;
import com.sollevel.data.UpdateResponseXml;
import com.sollevel.data.UserOptionPref;
import com.sollevel.data.UserPref;
import com.sollevel.data.WebActivationXml;
import com.sollevel.database.WifiNetworkHelper;
import com.sollevel.demeter.DemeterManager;
import com.sollevel.entitlements.EntitlementEngine;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMActivationEvent;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.http.HttpCallBack;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http.UserRequest;
import com.sollevel.jsonlog.activation.Log;
import com.sollevel.networksvc.NetworkService;
import com.sollevel.oaa.util.OAAPref;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.sqm.ActivationConfirmRecord;
import com.sollevel.sqm.connection.SQMConnectionHelper;
import com.sollevel.uicallbacks.ICoreCallback;
import com.sollevel.util.Constants;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.NaiString;
import com.sollevel.util.OMConfigMigrator;
import com.sollevel.util.StringUtil;
import com.sollevel.util.ZipUtil;
import com.sollevel.util.iPassFile;
import com.sollevel.util.iPassThread;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ProvisionManager implements DownloadCallback
{   
    /**
     * Static lock held by the download runnable for its whole run, so two downloads never clean
     * and fill Profile_update at the same time, even if they come from different instances.
     */
    private static final Object resourceDownloaderSyncLock = new Object();
    private static final String PLATFORM_ANDROID = "Android";
    private static final String ACTIVATED = "Activated";
    private static final String NOT_ACTIVATED = "NotActivated";
    /**
     * Profile version reported in NOT_ACTIVATED confirmations, where the failed attempt installed
     * no profile.
     */
    private static final String DEFAULT_VERSION = "0.000";
    /**
     * Header name paired with a key read from string resources; set on the first activation
     * request of either style and on the follow-up download request after authorization.
     */
    private static final String X_OM_ACA_KEY = "X-OM-ACA-Key";

    /**
     * Completion callback threaded through processDownloadedData: it fires from SwapDbConfig once
     * the posted swap has run, or directly when staging fails before the swap is posted.
     */
    public interface IProcessDownloadResourceResult {
        public void onDownloadSucess();
        public void onDownloadFail();

    }
    
    /**
     * Progress of loadFromBundle. It stays NONE until a bundle load starts, and onProvisionFailed
     * flags every later failure as a bundle failure once it has left NONE.
     */
    public enum BundleState {
        NONE,
        PROCESSING,
        SUCEEDED,
        FAILED
    }
    
    /**
     * Next expected step of a provisioning run, stored in mNextProvisionOperation. A 200 reply is
     * dispatched on it, and getLastProvisionStatus maps it to a status while PROVISION_ACTIVE.
     */
    public enum ProvisionOperationState {
        NONE,
        REQUEST_AUTHORIZED,
        JOB_REQUEST_SUCCESS,
        DOWNLOADED_RESOURCES,
        CERTIFICATE_INSTALL_PENDING,
        PROVISION_COMPLETED;

        
    }

    /**
     * Status returned synchronously by the public entry points; getLastProvisionStatus also
     * derives one from the stored state and result.
     */
    public static enum ProvisionStatus {
        NONE,
        UPDATE_IS_AVAILABLE,
        STATUS_UPDATE_IN_PROGRESS,
        STATUS_PROVISION_IN_PROGRESS,
        STATUS_CONFIGURATION_IN_PROGRESS,
        STATUS_BUSY,
        STATUS_PROVISION_SUCCESSFUL,
        STATUS_PROVISION_FAILED,
        STATUS_NO_UPDATES,
        STATUS_UPDATE_INTERNAL_ERROR,
        STATUS_NOT_POSSIBLE,
        STATUS_INTERNAL_ERROR,
        STATUS_INVALID_PROFILE,
        STATUS_INCOMPATIBLE_DOMAIN,
        STATUS_INCOMPATIBLE_PREFIX,
        STATUS_SERVER_ERROR,
        STATUS_ACTIVATION_ERROR,
        STATUS_INVALID_PIN,
        STATUS_INVALID_PROFILE_MODE;
    }

    /**
     * Outcome carried by OMProvisionEvent and kept in mProvisionResult; getLastProvisionStatus
     * maps most values to a ProvisionStatus, and unmapped ones give NONE.
     */
    public static enum ProvisionResult {
        NONE,
        SUCCESS,
        FAILED,
        INTERNAL_ERROR,
        INVALID_PROFILEID,
        INCOMPATIBLE_USERNAME,
        INCOMPATIBLE_DOMAIN,
        INCOMPATIBLE_PASSWORD,
        INCOMPATIBLE_PREFIX,
        INCOMPATIBLE_AUTO_CONNECT,
        SERVER_ERROR,
        ACTIVATION_ERROR,
        NO_INTERNET_CONNECTION,
        INVALID_PIN,
        INVALID_PROFILE_MODE,
        PROFILE_UP_TO_DATE;
    }

    
    /**
     * Caches the latest coordinates so sendActivationConfirmation can attach them; until an event
     * arrives they remain the empty strings set in the constructor. registerLocationRequest asks
     * for a fresh fix.
     */
    private class LocationEventReceiver extends OMEventReceiver<OMLocationEvent>{
        @Override
        public void onEvent(OMLocationEvent event){
            if(event!=null){
               mLatitude = event.getLat();
               mLongitude = event.getLong();
            }
        }
    }
    
    /**
     * Subscribed once by registerListeners; each event is handed to handleConnectionEvent, which
     * feeds the state machine.
     */
    private class ConnectivityEventListener extends OMEventReceiver<OMConnectivityEvent>{
        @Override
        public void onEvent(OMConnectivityEvent event){
            if (event != null)
                handleConnectionEvent(event);
        }
    }

    
    /**
     * Handler built with the no-argument constructor, so it is bound to the Looper of the thread
     * that first constructs the manager. Runnables posted here run one after another, which keeps
     * deactivation, the DB/config swap, activation recording and restart from overlapping each
     * other.
     */
    private class ProvisionHandler extends Handler
    {   
        /**
         * With sync true the event runs on the caller's thread; SwapDbConfig uses this for bundles
         * because it is already running on this handler. Otherwise the event is queued behind any
         * pending swap or deactivation.
         */
        public void recordActivationEvent(boolean isBundle, boolean sync) {
            if (sync) {
                Log.i(TAG, "calling ActivateEvent synchronously..");
                new ActivateEvent(isBundle).run();
            } else {
                Log.i(TAG, "calling ActivateEvent asynchronously..");
                post(new ActivateEvent(isBundle));
            }
        }
        
        public void swapDbConfig(boolean swapDb, boolean swapBlackListDb, 
        		                 boolean isBundle, boolean doUpdateSdk,
                                 IProcessDownloadResourceResult callback) {
            post(new SwapDbConfig(swapDb, swapBlackListDb, isBundle, doUpdateSdk, callback));
        }

        /**
         * Queues a deactivation only when the activated state is nonzero, unless clearAll is set;
         * so clearAll wipes even a never-activated app, while the plain call is a no-op at state
         * 0.
         */
        public void deactivate(boolean clearAll) {
            if (appPrefs.getAppActivatedState() != 0 
                    || clearAll) {
                post(new Deactivate(clearAll));
            }
        }

        /**
         * Unlike the clearAll variant, this one always requires a nonzero activated state before
         * it queues anything.
         */
        public void deactivate(boolean showNotifyAppDeactivated, boolean restartOnDeactivate, Intent intentToLaunch) {
            if (appPrefs.getAppActivatedState() != 0) {
                post(new Deactivate(showNotifyAppDeactivated, restartOnDeactivate, intentToLaunch));
            }
        }
        
        public void restart() {
            post(new Restart());
        }
        
        private class ActivateEvent implements Runnable {
            private boolean mIsBundle;
            
            ActivateEvent(boolean isBundle) {
                mIsBundle = isBundle;
            }
            
            /**
             * States 2 and 3 are left untouched, so a re-run after activation does not broadcast a
             * second success event. A default bundle only sets state 1 and returns before the
             * activation-method check and before the activation mode is saved; a non-default
             * bundle broadcasts success and sets 2; a non-bundle run also collects SUCCESS logs.
             */
            private void setState() {
                if (appPrefs.getAppActivatedState() != 2 
                        && appPrefs.getAppActivatedState() != 3) {
                    if (mIsBundle) {
                        if (appPrefs.isDefaultBundle()) {
                            appPrefs.setActivatedState(1);
                            Log.i(TAG, "activated default profile");
                            return;
                        } else {
                            onActivationSuccess(mIsBundle);
                            appPrefs.setActivatedState(2);
                        }
                    } else {
                        onActivationSuccess(mIsBundle);
                        appPrefs.setActivatedState(2);
                        collectLogs("SUCCESS");
 
                        Log.i(TAG, "activated successfully");
                    }
                }

                // For first activations (not updates), a stored profile ID that differs from the
                // current Config's profile ID marks the activation method as Generic; any
                // exception is only logged so the mode is still saved.
                try {
                   if (!mIsUpdating) {
                       String oldProfileID = UserPref.getInstance(sContext).getProfileID();
                       if (oldProfileID != null && !Config.getInstance(sContext).getProfileID().equals(oldProfileID)) {
                           mActivationMethod = ActivationConfirmRecord.ActivationMethod.Generic;
                       }   
                   }
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage());
                }
                appPrefs.setActivationMode(mActivationMode.toString());
            }
            
            /**
             * A non-empty token is stored as the last successful one; the field is then cleared on
             * every call, so a token is recorded at most once.
             */
            public void saveActivationToken() {
                if (!StringUtil.isNullOrEmpty(mActivationToken)) {
                    ApplicationPrefs.getInstance(sContext).setLastSuccessfulActivationToken(mActivationToken);
                }
                mActivationToken = "";
            }

            /**
             * Non-bundle runs first write the received wizard data and token, then update the
             * activation state; bundle runs only update the state.
             */
            @Override
            public void run() {
                Log.i(TAG, "running ActivateEvent");
                if (!mIsBundle) {
                    saveReceivedData();
                    saveActivationToken();
                }
                setState();
            }
        }
        
        /**
         * Holds the options for one deactivation. The clearAll constructor sets either selective
         * SDK clearing or the deactivated notification, never both; the three-argument constructor
         * never sets selective clearing, so preferences are always cleared fully on that path.
         */
        private class Deactivate implements Runnable {
            private boolean mShowNotifyAppDeactivated;
            private boolean mClearSelectiveSdkPreferences;
            private boolean mRestartOnDeactivate;
            private Intent mIntentToLaunch;
            
            Deactivate(boolean clearAll) {
                if (clearAll)
                    mClearSelectiveSdkPreferences = true;
                else
                    mShowNotifyAppDeactivated = true;
            }

            Deactivate(boolean showNotifyAppDeactivated, boolean restartOnDeactivate, Intent intentToLaunch) {
                mShowNotifyAppDeactivated = showNotifyAppDeactivated;
                mRestartOnDeactivate = restartOnDeactivate;
                mIntentToLaunch = intentToLaunch;
            }
            
            /**
             * Failures here are logged and swallowed so the rest of deactivation still runs.
             */
            private void clearNetworkStores() {
                try {
                    Log.i(TAG, "clearing network records/cache");
                    WifiNetworkHelper.getInstance(sContext).handleDeactivation();
                    IpassNwListStore.getInstance(sContext).clearCache();
                 } catch (Exception ex) {
                    Log.e(TAG, "clearNetworkStores: " + ex.getMessage());
                 }
            }
            
            /**
             * With inclusiveClear only the SDK preferences of ApplicationPrefs are cleared and
             * UserPref is kept; otherwise ApplicationPrefs and UserPref are cleared fully. The
             * shared stores below are cleared in both cases, and the activated state ends at 0
             * before the device record is updated.
             */
            private void clearPreferences(boolean inclusiveClear) {
                Log.i(TAG, "clearing preferences");
                if (inclusiveClear) {
                    appPrefs.clearSdkPrefs();
                }
                else {
                    appPrefs.clearPrefs();
                    UserPref.getInstance(sContext).clearPrefs();
                }
                CncPref.getInstance(sContext).clearPref();
                ServiceConfig.getInstance(sContext).clearStore();
                appPrefs.cleanExclusiveNetwork();
                appPrefs.cleanReferrerToken();
                appPrefs.cleanExclusiveNetworkEx();
                appPrefs.clearPreferredNetworksPref();
                appPrefs.clearJsonLogPrefStore();
                UserOptionPref.getInstance(sContext).clearPrefs();
                DsPref.getInstance(sContext).clearDsPref();
                OAAPref.clearOAAPrefs(sContext);
                appPrefs.setActivatedState(0);
                DemeterManager dmgr= DemeterManager.getInstance(sContext);
                if (dmgr!=null)
                    dmgr.updateDeviceRecord();
            }
            
            /**
             * getDir creates each directory if missing and returns its path, which is then
             * deleted; a failure on one directory is logged and the loop moves on to the next.
             */
            private void deleteAppDirectories() {
                String[] dirs = { "Profile", "databases", "shared_prefs" };
                for (int i = 0; i < dirs.length; i++) {
                    try {
                        iPassFile dir = new iPassFile(sContext.getDir(dirs[i], Context.MODE_PRIVATE).toString());
                        if (!dir.delete()) {
                            Log.e(TAG, String.format("failed to delete directory - %s", dirs[i]));
                        } else {
                            Log.i(TAG, String.format("deleted directory - %s", dirs[i]));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, String.format("Error deleting directory - %s", dirs[i]));        
                    }
                }
            }
            
            /**
             * The deactivated notification is sent only when this deactivation was built to show
             * it and a callback is registered.
             */
            private void handleClientDeactivation() {
                SQMConnectionHelper.getInstance(sContext).uninitialize();
                if (mShowNotifyAppDeactivated && mProvisionMangerCallback != null)
                    mProvisionMangerCallback.handleProvisionDeactivated();
            }
            
            /**
             * Order matters: the running download is interrupted before stores are wiped, state 3
             * is resumed before data is cleared, and the provisioning step and result are reset
             * after the wipe. doRestart ends the process with System.exit, so when
             * mRestartOnDeactivate is set the deactivated callbacks after it are reached only if
             * doRestart returns early.
             */
            @Override
            public void run() {
                Log.i(TAG, "deactivation - start");
                
                abortDownloadIfInProgress();
                
                if (ApplicationPrefs.getInstance(sContext).getAppActivatedState() == 3) {
                    SolleVel.resume(false);
                }
                clearNetworkStores();
                
                if (mProvisionMangerCallback != null)
                    mProvisionMangerCallback.deleteHotspotDb(sContext);
                
                if (Config.getInstance(sContext).isEntitlementEnabled())
                    EntitlementEngine.getInstance(sContext).deleteEntitlementTable();
                
                deleteAppDirectories();
                
                clearPreferences(mClearSelectiveSdkPreferences);

                NetworkService.getInstance(sContext).deleteAllCachedData();
                   
                handleClientDeactivation();
                
                resetProvisionState();

                if (mRestartOnDeactivate)
                    doRestart(mIntentToLaunch, 100); // wait 100 ms
                
                if (mProvisionMangerCallback != null && mClearSelectiveSdkPreferences)
                    mProvisionMangerCallback.handleDeactivated();
                
                if (mDeviceDeactivateCallback != null)
                    mDeviceDeactivateCallback.OnDeviceDeactivate(true);
                
                Log.i(TAG, "deactivation - end");
            }       
        }

        /**
         * Kills the current process outright; unlike doRestart it schedules no relaunch.
         */
        private class Restart implements Runnable {
            @Override
            public void run() {
                Log.i(TAG, "RESTARTING...");
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }

        /**
         * Posted by processDownloadedData once the update store is staged; swaps the staged config
         * into use on the handler thread and reports the final result.
         */
        private class SwapDbConfig implements Runnable {
            private boolean mSwapDb;
            private boolean mSwapBlackListDb;
            private boolean mIsBundle;
            private boolean mShouldResumeSdk;
            private IProcessDownloadResourceResult mResourceResultCallback;
            
            SwapDbConfig(boolean swap, boolean swapBlackListDb, boolean isBundle, boolean doResume, IProcessDownloadResourceResult resourceCallback) {

                mSwapDb = swap;
                mSwapBlackListDb = swapBlackListDb;
                mIsBundle = isBundle; 
                mShouldResumeSdk = doResume;
                mResourceResultCallback = resourceCallback;
            }
            
            /**
             * The blacklist helper is swapped only on request, then Config.swapInstances makes the
             * staged update instance current. The network list cache is cleared because it was
             * built from the previous config, and the confirmation uses the new config's profile
             * ID and version. Any exception, including one from the callback, leaves swapSucceeded
             * false.
             */
            @Override
            public void run() {
                boolean swapSucceeded = false;
                try {
                    Log.i(TAG, String.format("swapDbConfig: swapDb=%s", mSwapDb));
                    if (mSwapBlackListDb) {
                        Log.i(TAG, "Swap BlacklistNetwork DB");
                        ManualLoginNetworkHelper.swapInstances(sContext);
                    }
                    Config.swapInstances(sContext);
                    IpassNwListStore.getInstance(sContext).clearCache();
                    mProvisionMangerCallback.handleUpdate();
                    CMPolicyManager.getInstance().reinit();
                    appPrefs.setLastUpdate(System.currentTimeMillis());
                    Config currentConfig = Config.getInstance(sContext);
                    sendActivationConfirmation(currentConfig.getProfileID(), currentConfig.getProfileVersion(), mPin, mEmail, ACTIVATED);
                    swapSucceeded = true;
                } catch(Exception ex) {
                    Log.e(TAG, ex.getMessage());
                } finally {
                    // Everything below runs whether or not the swap threw. Callers receive
                    // SUCCESS only when the swap completed.
                    ProvisionResult swapResult = swapSucceeded ? ProvisionResult.SUCCESS : ProvisionResult.INTERNAL_ERROR;
                    // Bundles record their activation synchronously, and only when the swap
                    // succeeded; the state machine returns to IDLE for bundles either way. For
                    // non-bundle runs processDownloadedData has already set IDLE.
                    if (mIsBundle) {
                       if (swapSucceeded)
                           setActivatedState(true, true);
                       mProvisionStateMachine.setState(ProvisionState.IDLE);
                    }
                    // Resume is called only when the activated state is 3 and the caller asked for
                    // it; loadFromBundle asks, the download path also passes true.
                    boolean activationSuspended = (ApplicationPrefs.getInstance(sContext).getAppActivatedState() == 3);                            
                    if (activationSuspended && mShouldResumeSdk) { 
                        SolleVel.resume(true);
                    }
                    // The credential and preference managers are rebuilt after every swap attempt
                    // so their getters reflect the config now in use.
                    loadSMCManagerData();
                    if(mResourceResultCallback != null){
                        if (swapSucceeded)
                            mResourceResultCallback.onDownloadSucess();
                        else
                            mResourceResultCallback.onDownloadFail();
                    }
                    sendStatus(ProvisionOperationState.PROVISION_COMPLETED, swapResult);
                    sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, swapResult);
                    // mRestart comes from doProvision; checkForUpdate clears it, so plain updates
                    // never restart here.
                    if (mRestart)
                    	mProvisionHandler.restart();
                }
            }
            
        }
    }

    /**
     * One helper per request: the OMHttpClient is created with this helper as its callback, so
     * each reply is read from the client that made it.
     */
    private class OMHttpClientHelper implements HttpCallBack
    {   
        OMHttpClient mHttpClient = null;

        public OMHttpClientHelper(String userAgent) 
        {
            mHttpClient = new OMHttpClient(OMHttpClientHelper.this, userAgent);
        }

        public OMHttpClient getHttpClient() 
        {
            return mHttpClient;
        }

        /**
         * Locks on this helper, so only callbacks of the same client are serialized; different
         * requests do not block each other.
         */
        @Override
        public void httpInterfaceCallback(UserRequest request) {
            synchronized(this) {
                switch (mHttpClient.getStatusCode()) 
                {
                // Passes the currently expected step, so the branch taken is decided by
                // mNextProvisionOperation at the moment the reply arrives.
                case 200:
                {
                    operationStateTransition(mHttpClient, mNextProvisionOperation);
                    break;
                }
                // Not found and unauthorized are both reported as INVALID_PIN, with a
                // NOT_ACTIVATED confirmation at DEFAULT_VERSION, after the state machine returns
                // to IDLE.
                case 404:
                {
                    Log.i(TAG, "not found");

                    mProvisionStateMachine.setState(ProvisionState.IDLE);
                    sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, ProvisionResult.INVALID_PIN);
                    sendActivationConfirmation(mProfileId, DEFAULT_VERSION, mPin, mEmail, NOT_ACTIVATED);
                    onProvisionFailed();
                    break;
                }
                case 401:
                {
                    Log.i(TAG, "pin mismatch");

                    mProvisionStateMachine.setState(ProvisionState.IDLE);
                    sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, ProvisionResult.INVALID_PIN);
                    sendActivationConfirmation(mProfileId, DEFAULT_VERSION, mPin, mEmail, NOT_ACTIVATED);
                    onProvisionFailed();
                    break;
                }
                // A forbidden reply with a PIN in hand, outside the authorization step, is retried
                // as an authorized activation; the state is set to IDLE first because activate
                // only acts in IDLE or UPDATE_PENDING. A forbidden reply without a PIN, or during
                // authorization, stamps the last update time and fails as INVALID_PIN.
                case 403:
                {
                    if (!StringUtil.isNullOrEmpty(mPin) && mNextProvisionOperation != ProvisionOperationState.REQUEST_AUTHORIZED) 
                    {
                        Log.i(TAG, "Authorizing the request");

                        mProvisionStateMachine.setState(ProvisionState.IDLE);
                        activate(mProfileId, mPin, true);
                    }
                    else
                    {
                        Log.i(TAG, "no pin");
                        ApplicationPrefs.getInstance(sContext).setLastUpdate(System.currentTimeMillis());
                        mProvisionStateMachine.setState(ProvisionState.IDLE);
                        sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, ProvisionResult.INVALID_PIN);
                        sendActivationConfirmation(mProfileId, DEFAULT_VERSION, mPin, mEmail, NOT_ACTIVATED);
                        onProvisionFailed();
                    }
                    break;
                }
                // Negative status codes come from socket errors and become SERVER_ERROR; any other
                // code becomes ACTIVATION_ERROR. For example -1 gives SERVER_ERROR and 500 gives
                // ACTIVATION_ERROR. A pending persistent update returns the machine to
                // UPDATE_PENDING rather than IDLE.
                default:
                {
                    ProvisionResult res = ProvisionResult.ACTIVATION_ERROR;
                    onProvisionFailed();
                    if (mHttpClient.getStatusCode() < 0)
                    {
                        res = ProvisionResult.SERVER_ERROR;
                        Log.e(TAG, "socket exception: " + mHttpClient.getExceptionMessage());
                    } else {
                        Log.e(TAG, "server error: " + mHttpClient.getStatusCode());
                    }
                    mProvisionStateMachine.setState(mProvisionStateMachine.isPersistentUpdatePending() ? ProvisionState.UPDATE_PENDING : ProvisionState.IDLE);
                    sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, res);
                    break;
                }
                }
            }
        }

        public void sendHttpRequest(String reqUrl, int httpMethod, String postData)
        {   
            mHttpClient.sendHttpRequest(reqUrl, httpMethod, postData);
        }
    }

    /**
     * OFFLINE is sticky: setState is ignored while offline, and only
     * onConnectivityStateChange(true) leaves it. Setting IDLE also clears the persistent-update
     * flag, so setState(IDLE) ends any pending retry.
     */
    private class ProvisionStateMachine
    {
        private ProvisionState mState;
        private boolean mIsPersistentUpdatePending;

        ProvisionStateMachine()
        {
            // Starts offline; the constructor immediately feeds the current connectivity through
            // onConnectivityStateChange.
            mState = ProvisionState.OFFLINE;
            mIsPersistentUpdatePending = false;
        }

        boolean isPersistentUpdatePending()
        {
            return mIsPersistentUpdatePending;
        }

        ProvisionState getState()
        {
            return mState;
        }

        /**
         * Any state, including OFFLINE, can be entered from a non-offline state; from OFFLINE the
         * call has no effect. For example setState(IDLE) while OFFLINE leaves OFFLINE and the
         * pending flag untouched.
         */
        void setState(ProvisionState state)
        {
            if (mState != ProvisionState.OFFLINE)
            {
                mState = state;
                if (state == ProvisionState.IDLE) 
                {
                    setPersistentUpdatePending(false);
                }
            }
        }

        /**
         * Reconnecting only changes OFFLINE, to UPDATE_PENDING if a persistent update was pending,
         * else IDLE. Disconnecting goes through setState(OFFLINE), which keeps the pending flag,
         * so an update requested offline with notifyUser resumes as UPDATE_PENDING after
         * reconnect.
         */
        public void onConnectivityStateChange(boolean connected)
        {
            if (connected)
            {
                if (mState == ProvisionState.OFFLINE)
                {
                    mState = mIsPersistentUpdatePending ? 
                    		ProvisionState.UPDATE_PENDING : 
                    		ProvisionState.IDLE;
                }
            }
            else
            {
                setState(ProvisionState.OFFLINE);
            }
        }

        void setPersistentUpdatePending(boolean pending)
        {
            mIsPersistentUpdatePending = pending;            
        }
    }

    private enum ProvisionState 
    {
        IDLE,
        UPDATE_PENDING,
        UPDATE_ACTIVE,
        PROVISION_ACTIVE,
        OFFLINE
    }
    
    private final static String TAG = "SMC.ProvisionManager";

    private ProvisionStateMachine mProvisionStateMachine;
    private boolean               mIsRegistered;
    private ApplicationPrefs      appPrefs;
    private CncUpdateMgr          mCncUpdate;
    /**
     * Parsed resource list of the current run; set by isUpdateResourceAvailable before the
     * download thread starts and read by that thread and by onDownloadStatusNotify.
     */
    private UpdateResponseXml     mUpdateXml;
    private WebActivationXml      mWebActivationXml;
    /**
     * Caller-supplied configuration from doProvision, applied in processDownloadedData;
     * checkForUpdate clears it so updates never reapply it.
     */
    private Configuration         mConfig;
    /**
     * Expected next step; written by sendProvisionIntent, setNextOperationState and the request
     * paths, and compared when a 200 reply arrives.
     */
    private ProvisionOperationState mNextProvisionOperation;
    private ProvisionResult       mProvisionResult;
    private SMCCredentialManager 	mSMCCredentialManager;
    private SMCPreferenceProfileManager 	mSMCPreferenceProfileManager;
    /**
     * Handler given to processDownloadedData; sendStatus posts to it, and null makes sendStatus do
     * nothing.
     */
    private Handler               mStatusHandler;
    private ProvisionHandler      mProvisionHandler;
    private boolean mRestart;
    private static Context        sContext;
    private ActivationMode	    mActivationMode;
    private String mPin;
    /**
     * True for update runs started by checkForUpdate; it suppresses activation confirmations and
     * log collection, and switches the authorized URL and empty-list result to update behaviour.
     */
    private boolean mIsUpdating;
    /**
     * Remembers whether the last activate call was the authorized style, so an empty resource list
     * can be reported as INVALID_PROFILE_MODE instead of retried.
     */
    private boolean mIsAuthRequest;
    private static ProvisionManager mInstance = null;
    /**
     * Static, so it is shared by every caller; replaced by each getInstance overload call with a
     * callback and by setProvisionManagerCallback.
     */
    private static ICoreCallback mProvisionMangerCallback = null;
    /**
     * Entitlement response from the wizard, kept until a successful download stores it; cleared on
     * failure and interruption paths.
     */
    private InputStream mEntitlementResponseStream;
    private String mEmail;
    private boolean mIsTest;
    private IDeviceDeactivateCallback mDeviceDeactivateCallback;
    private ActivationConfirmRecord.ActivationMethod mActivationMethod;
    private boolean                 mIsRegistrationInProgress;
    private LocationEventReceiver mLocationEventReceiver;
    private String mLatitude;
    private String mLongitude;
    private String mActivationToken;
    /**
     * Profile ID used for retries, confirmations and the authorized download URL; seeded from the
     * current Config and replaced by doProvision.
     */
    private String mProfileId;
    private BundleState mBundleState;

    /**
     * Download thread; downloadJobResources starts a new one only when this one is absent or
     * finished.
     */
    private iPassThread mDownloadThread;

    private final String X_OM_ACA_KEY_VAL;
    
	/**
	 * Handler and state machine are created before the connectivity check, so the machine leaves
	 * OFFLINE at once when MDS or Wi-Fi is already connected instead of waiting for the first
	 * event. Listeners are registered after that, and the ACA key is read from resources.
	 */
	private ProvisionManager(Context context) 
    {   	
        mIsRegistered = false;
        mIsTest = false;
        mUpdateXml = null;
        mWebActivationXml = null;
        mActivationMode = ActivationMode.NONE;
        mBundleState = BundleState.NONE;
        mPin = "";
        mEmail = "";
        mLocationEventReceiver = new LocationEventReceiver();
        mLatitude = "";
        mLongitude = "";
        mActivationToken = "";
        mIsAuthRequest=false;
        mDownloadThread = null;
        sContext = context;
        appPrefs = ApplicationPrefs.getInstance(sContext);
        mNextProvisionOperation = ProvisionOperationState.NONE;
        mProvisionResult = ProvisionResult.NONE;
        mProvisionHandler = new ProvisionHandler();
        mProvisionStateMachine = new ProvisionStateMachine();
        boolean isConnected = (MdsUtil.isMdsConnected(sContext) 
        		|| WifiUtil.getsInstance(sContext).isConnected());
        mProvisionStateMachine.onConnectivityStateChange(isConnected);
        mProfileId = Config.getInstance(sContext).getProfileID();
        registerListeners();
        registerLocationListener();
        mCncUpdate = new CncUpdateMgr(context);
        X_OM_ACA_KEY_VAL = context.getResources().getString(R.string.aca_key_value);
    }
    
    /**
     * Lazy singleton under the class lock; the context is used only on the first call and ignored
     * afterwards.
     */
    public static synchronized ProvisionManager getInstance(Context context)
    {
        if (mInstance == null)
        {
        	Log.i(TAG, "new instance");
            mInstance = new ProvisionManager(context);
        }
        return mInstance;
    }
    
    /**
     * The callback is replaced on every call, even when the instance already exists.
     */
    public static synchronized ProvisionManager getInstance(Context context,ICoreCallback provisionMangerCallback) 
    {
    	mProvisionMangerCallback = provisionMangerCallback;
        if (mInstance == null)
        {
            Log.i(TAG, "new instance");
            mInstance = new ProvisionManager(context);
        }
        return mInstance;
    }
    
    /**
     * Only ONLINE and DISCONNECTED move the state machine; other connection states are just
     * logged.
     */
    private void handleConnectionEvent(OMConnectivityEvent connEvent)
    {
        if (connEvent != null) 
        {
            EnumConnectionState status = connEvent.getConnectionState();

            switch(status)
            {
            case ONLINE:
                mProvisionStateMachine.onConnectivityStateChange(true);
                break;

            case DISCONNECTED:
                mProvisionStateMachine.onConnectivityStateChange(false);
                break;
            }
        }
        Log.i(TAG, "Status:" + connEvent.getConnectionState() + ", " +
                "Network Type:" + connEvent.getNetworkType() + ", " +
                "State: " + mProvisionStateMachine.getState());
    }

    /**
     * The flag prevents a second connectivity subscription if this is called again.
     */
    private boolean registerListeners()
    {
        Log.i(TAG, "register BCR");
        
        if (mIsRegistered)
        	return mIsRegistered;
        
        EventCenter.getInstance().subscribe(OMConnectivityEvent.class, new ConnectivityEventListener());
        mIsRegistered = true;

        return mIsRegistered;
    }
    
    /**
     * The activation event is run or queued first; the PIN is saved only for non-bundle
     * activations that are not updates. When the event is queued, the PIN is saved before the
     * event runs. A certificate-pending event is broadcast whenever certificates still need
     * installing.
     */
    private void setActivatedState(boolean isBundle, boolean updateSynchronously) {
    	mProvisionHandler.recordActivationEvent(isBundle, updateSynchronously);
    	if (!isBundle && !mIsUpdating)
    		UserPref.getInstance(sContext).setPin(mPin);

    	if (CertificateManager.needToInstallCerts()) {
    		sendProvisionIntent(ProvisionOperationState.CERTIFICATE_INSTALL_PENDING, ProvisionResult.SUCCESS);
    		Log.i(TAG, "certificates are pending to be installed");
    	}
    }
    
    public void registerLocationListener(){
        EventCenter.getInstance().subscribe(OMLocationEvent.class,mLocationEventReceiver);
    }
    
    public void unRegisterLocationListener(){
        EventCenter.getInstance().unsubscribe(mLocationEventReceiver);
    }
    
    /**
     * Broadcasts a location request so a fix may arrive before the activation confirmation is
     * sent.
     */
    public void registerLocationRequest(){
	    OMLocationRequestEvent locationEvent = new OMLocationRequestEvent(0,0,true);
	    EventCenter.getInstance().broadcast(locationEvent);
    }
    
    /**
     * notifyUser true makes the update persistent: it survives going offline and is retried as
     * UPDATE_PENDING.
     */
    public ProvisionStatus doUpdate()
    {
    	synchronized (this) {
            return checkForUpdate(true);
        }
    }

    /**
     * Asks the CNC update manager first; only UPDATE_IS_AVAILABLE goes on to a non-persistent
     * update check, any other status is returned unchanged.
     */
    public ProvisionStatus doUpdateImmediate() {
        synchronized (this) {
            ProvisionStatus ret = mCncUpdate.doUpdateImmediate();
            if (ret == ProvisionStatus.UPDATE_IS_AVAILABLE) {
                return checkForUpdate(false);
            } else {
                return ret;
            }    
        }
    }

    /**
     * Entry point for code activation or configuration provisioning, dispatched on the state
     * machine; the PIN is masked as * in the log.
     */
    public ProvisionStatus doProvision(String profileId, String pin, String email, boolean isTest,
                                       Configuration config, boolean restart, ActivationMode activationMode)
    {
        Log.incrementCounter();
        synchronized (this) {
            Log.i(TAG, String.format("doProvision: profileId=%s pin=%s test=%s config[%s] restart=%s",
                    profileId, pin != null ? "*" : "null", isTest,
                    config == null ? "" : config.toString(), restart));
            int deviceActivated = ApplicationPrefs.getInstance(sContext).getAppActivatedState();
            ProvisionStatus status = ProvisionStatus.NONE;
            mActivationMode = activationMode;

            switch (mProvisionStateMachine.getState())
            {
                case IDLE:
                case UPDATE_PENDING:
                {
                    mConfig = config;
                    mRestart = restart;
                    mIsUpdating = false;
                    mEmail = email;
                    // A non-empty profile ID starts a code activation. isTest is passed as the
                    // authorize flag, so true sends the PIN request directly while false begins
                    // with the profile-finder lookup.
                    if (!StringUtil.isNullOrEmpty(profileId)) {
                        mProfileId = profileId;
                        mPin = pin;
                        mIsTest = isTest;
                        mActivationMethod = ActivationConfirmRecord.ActivationMethod.Code;
                        status = activate(profileId, pin, isTest);
                        break;
                    }
                    // Without a profile ID a config is applied only at activated state 2. An
                    // unconfigured config returns SUCCESSFUL at once without the closing log,
                    // state 3 leaves the status NONE, and any other state gives INVALID_PROFILE.
                    if (mConfig != null) {
                        if (deviceActivated == 2) {
                            if (!mConfig.isConfigured()) {
                                Log.e(TAG, "No provision parameters supplied");
                                return ProvisionStatus.STATUS_PROVISION_SUCCESSFUL;
                            }
                            mActivationMethod = ActivationConfirmRecord.ActivationMethod.API;
                            // Applies directly to the current Config and UserPref, broadcasts the
                            // result and, on SUCCESS, queues a process restart.
                            ProvisionResult result = mConfig.apply(Config.getInstance(sContext), UserPref.getInstance(sContext));
                            sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, result);
                            status = ProvisionStatus.STATUS_PROVISION_IN_PROGRESS;
                            if (result == ProvisionResult.SUCCESS)
                                mProvisionHandler.restart();
                        } else if (deviceActivated == 3) {
                            Log.i(TAG, "SDK is in suspended state, not performing update");
                        } else if (mConfig.isConfigured()) {
                            Log.e(TAG, "Cannot provision credentials to unactivated client");
                            status = ProvisionStatus.STATUS_INVALID_PROFILE;
                        } else {
                            Log.e(TAG, "Invalid profile id");
                            collectLogs("INVALID_PROFILE_ID");
                            status = ProvisionStatus.STATUS_INVALID_PROFILE;
                        }
                    }
                    break;
                }

                // A running activation or update makes this call return BUSY without touching
                // state.
                case PROVISION_ACTIVE:
                case UPDATE_ACTIVE:
                {
                    status = ProvisionStatus.STATUS_BUSY;
                    break;
                }

                // Offline, only config provisioning is possible: a null profile ID at state 2
                // applies the config as in the online case. Any non-null profile ID, even an empty
                // string, is logged and falls through to NOT_POSSIBLE.
                case OFFLINE:
                {
                    mConfig = config;
                    mRestart = restart;
                    mIsUpdating = false;
                    if (profileId == null) {
                        if (ApplicationPrefs.getInstance(sContext).getAppActivatedState() == 2) {
                            if (mConfig != null && mConfig.isConfigured()) {
                                ProvisionResult result = mConfig.apply(Config.getInstance(sContext), UserPref.getInstance(sContext));
                                sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, result);
                                status = ProvisionStatus.STATUS_PROVISION_IN_PROGRESS;
                                if (result == ProvisionResult.SUCCESS)
                                    mProvisionHandler.restart();
                            } else {
                                Log.e(TAG, "No provision parameters supplied");
                                status = ProvisionStatus.STATUS_PROVISION_SUCCESSFUL;
                            }
                        } else {
                            Log.e(TAG, "Cannot provision credentials to unactivated client");
                            collectLogs("FAIL");
                            status = ProvisionStatus.STATUS_INVALID_PROFILE;
                        }
                        break;
                    }
                    Log.e(TAG, "Cannot provision profile in OFFLINE state");
                    collectLogs("FAIL");
                    // fall through
                }

                default:
                {
                    status = ProvisionStatus.STATUS_NOT_POSSIBLE;
                    break;
                }
            }

            Log.i(TAG, String.format("doProvision: state_machine=%s status=%s",
                    mProvisionStateMachine.getState().toString(), status.toString()));
            return status;
        }
    }
    
    /**
     * Starts an activation in one of two styles; the CNC "device-activate" job's URLs are
     * preferred and ServiceConfig supplies them when no job is found. Only IDLE and UPDATE_PENDING
     * proceed; any other state returns NOT_POSSIBLE.
     */
    private ProvisionStatus activate(String bundleProfileId, String code, boolean autorize)
    {
    	synchronized (this) {

	        Log.i(TAG, "activate: entering with state: " + mProvisionStateMachine.getState());
	        registerLocationRequest();

        	ActivationJob job = lookForActivationJob();
	        ProvisionStatus status = ProvisionStatus.NONE;
	        switch (mProvisionStateMachine.getState()) 
	        {
        
	            case IDLE:
	            case UPDATE_PENDING:
	            {
	            	// Stored so isUpdateResourceAvailable can tell an empty list after an
	            	// authorized request from one after the first lookup.
	            	mIsAuthRequest=autorize;
	                if(autorize){
	                	// Body is profileid=<trimmed id>.V0&pin=<pin>, URL-encoded; for example "
	                	// P7 " with PIN 12 gives profileid=P7.V0&pin=12.
	                	String postData = getPostData(bundleProfileId, ".V0", code);
	                    String activationURL;
	                    if(job!=null){
	                        activationURL = job.getActivationLoginUrl();
	                    }else{
		                   activationURL = ServiceConfig.getInstance(sContext).getActivationLoginUrl();
	                    }
	                    // The state is set before sending so concurrent calls see the busy state;
	                    // REQUEST_AUTHORIZED makes the 200 reply build the download URL and copy
	                    // the session cookie.
	                    mProvisionStateMachine.setState(ProvisionState.PROVISION_ACTIVE);
	                    mNextProvisionOperation = ProvisionOperationState.REQUEST_AUTHORIZED;

	                    OMHttpClientHelper client = new OMHttpClientHelper(Constants.USER_AGENT);

	                    client.getHttpClient().setHeader(X_OM_ACA_KEY, X_OM_ACA_KEY_VAL);
	                    
	                    // Cookies are cleared before authorization so the session starts fresh;
	                    // the Set-Cookie header of the reply is later copied into the WebView
	                    // cookie store for the download.
	                    client.getHttpClient().clearCookies();
	                    client.sendHttpRequest(activationURL,
	                                           1,
	                                           postData);
	                } else {
                            // Profile-finder lookup: appends targetplatform=Android, the target
                            // class, the trimmed URL-encoded profile ID, acceptszip=true and the
                            // configuration version, e.g.
                            // "?targetplatform=Android&targetclass=<class>&profileid=P7&acceptszip=true&cv=<cv>".
                            String cv = sContext.getString(R.string.ipass_configuration_version);
                            String activationURL = "";
                            String profFinderUrlSuffix = "?targetplatform=" + PLATFORM_ANDROID +
                                                         "&targetclass=" + sContext.getString(R.string.target_class) + 
                                                         "&profileid=" + URLEncoder.encode(bundleProfileId.trim()) +
                                                         "&acceptszip=true&cv=" + cv;
                            if(job!=null){
                                String profileFinderUrl = job.getProfileFinderUrl();
                                activationURL = profileFinderUrl + profFinderUrlSuffix;
                            }else{
                               activationURL = ServiceConfig.getInstance(sContext).getProfileFinderUrl() + profFinderUrlSuffix;
                            }
	                    mProvisionStateMachine.setState(ProvisionState.PROVISION_ACTIVE);
	                    // JOB_REQUEST_SUCCESS makes the 200 reply be parsed as a resource list; an
	                    // empty list then triggers the authorized retry.
	                    mNextProvisionOperation = ProvisionOperationState.JOB_REQUEST_SUCCESS;
                            OMHttpClientHelper client = new OMHttpClientHelper(Constants.USER_AGENT);
                            client.getHttpClient().setHeader(X_OM_ACA_KEY, X_OM_ACA_KEY_VAL);
                            client.sendHttpRequest(activationURL, 0, null);
	                }
	            
	                status = ProvisionStatus.STATUS_PROVISION_IN_PROGRESS;
	                break;
	            }

	            default:
	            {
	                status = ProvisionStatus.STATUS_NOT_POSSIBLE;
	                break;
	            }
	        }

	        return status;
    	}
    }

    /**
     * Clears the step and result so getLastProvisionStatus no longer reports the previous run.
     */
    private void resetProvisionState()
    {
    	mNextProvisionOperation = ProvisionOperationState.NONE;
    	mProvisionResult = ProvisionResult.NONE;
    }
    
    /**
     * Web-wizard activation: reads the preference XML for the PIN, extracts the UpdateResponse
     * block from the job data and starts the download. getUpdateResources throws
     * IllegalStateException on missing data, and that propagates to the caller. The wizard's
     * profile ID is saved to UserPref whether or not resources were found.
     */
    public ProvisionStatus loadActivationData(InputStream prefResp, InputStream profileResponse, String activationToken) throws Exception
    {
    	synchronized (this) {
    	    registerLocationRequest();

    	    ProvisionStatus status = ProvisionStatus.NONE;
    	    mActivationMethod = ActivationConfirmRecord.ActivationMethod.Wizard;
    	    mEntitlementResponseStream = profileResponse;
    	    mActivationToken = "";
    	    String resources;

    	    switch(mProvisionStateMachine.getState()) 
    	    {
    	    case IDLE:
    	    case UPDATE_PENDING:
    	    {
    		mWebActivationXml = new WebActivationXml();
    		mWebActivationXml.readXML(prefResp);
    		mPin = mWebActivationXml.getPin();
    		mActivationToken = activationToken;

    		// The extracted block starts at the first opening tag and ends at the first closing
    		// tag.
    		resources = getUpdateResources(mWebActivationXml.getJobData());
    		mUpdateXml = new UpdateResponseXml("", resources);
    		// When this returns false it may already have set the state and broadcast a result,
    		// or, for an empty list outside updates and authorized requests, started an authorized
    		// activate.
    		if (isUpdateResourceAvailable(resources))
    		{
    		    mProvisionStateMachine.setState(ProvisionState.PROVISION_ACTIVE);
    		    downloadJobResources();
    		    status = ProvisionStatus.STATUS_PROVISION_IN_PROGRESS;
    		}
    		else
    		{		    
    		    Log.e(TAG, "no resources found");
    		    status = ProvisionStatus.STATUS_INTERNAL_ERROR;
    		    mEntitlementResponseStream = null;
    		}

    		mActivationMode = ActivationMode.WEB_WIZARD;

    		String wizardProfileID = mWebActivationXml.getProfileId();
    		UserPref userPref = UserPref.getInstance(sContext);
    		userPref.setProfileID(wizardProfileID);
    		break;
    	    }

    	    case PROVISION_ACTIVE:
    	    case UPDATE_ACTIVE:
    	    {
    		Log.e(TAG, "provision/update in progress");
    		status = ProvisionStatus.STATUS_BUSY;
    		break;
    	    }

    	    default:
    	    {
    		Log.e(TAG, "no internet connection");
    		status = ProvisionStatus.STATUS_NOT_POSSIBLE;
    		mEntitlementResponseStream = null;
    		break;
    	    }
    	    }

    	    return status;
        }
    }
    
    public BundleState getBundleState() {
    	return mBundleState;
    }
    
    /**
     * Key used to detect an already-applied bundle, e.g. "P1" and "2.5" give "P1-2.5".
     */
    private String makeBundleInfo(String profileId, String version) {
        return profileId + "-" + version;
    }
    
    /**
     * Applies the profile bundled with the app on the caller's thread. It sets PROVISION_ACTIVE
     * without checking the current state, so a run already in progress is not detected. Each early
     * return passes through the finally block, which reports INTERNAL_ERROR unless a success was
     * reached.
     */
    public void loadFromBundle()
    {
    	Log.i(TAG, "loadFromBundle entered");
        mProvisionStateMachine.setState(ProvisionState.PROVISION_ACTIVE);
        mBundleState = BundleState.PROCESSING;
        ProvisionResult finalStatus = ProvisionResult.INTERNAL_ERROR;
        File profileUpdateDir = getProfileUpdateDir();
        boolean zipExtracted = true;
        try
        {
            WifiNetworkHelper dbManager = WifiNetworkHelper.getInstance(sContext);
            dbManager.logDbFileState(sContext);
            
            // The update directory is emptied, the bundle is packed into a zip, then extracted
            // into it before the staged Config reads its profile file.
            if (ProvisionUtil.isNonEmptyProfilePresent(sContext)) {
            //Extract profiles into Profiles_update directory
                new iPassFile(profileUpdateDir.getAbsolutePath()).delete();

                if (!ProvisionUtil.createProfileZip(sContext)) {
                    Log.e(TAG, "Bundle profile not found");
                    return;
                }

                zipExtracted = ProvisionUtil.extractProfileZip(sContext);

                if (zipExtracted) {
                    Config updateInstance = Config.getUpdateInstance(sContext);
                    Config installed = Config.getInstance(sContext);
                    String lastBundleExtracted = appPrefs.getLastBundleExtracted();

                    updateInstance.loadProfileFile();
                    Log.i(TAG, String.format("installed: %s %s bundle: %s %s lastBundleExtracted: %s", installed.getProfileID(), installed.getProfileVersion(), updateInstance.getProfileID(), updateInstance.getProfileVersion(), lastBundleExtracted));

                    // The full reload runs only when the bundle's id-version differs from the last
                    // one applied. For example, with "P1-2.5" recorded and a bundle of P1 version
                    // 2.5, the existing data is reused and SUCCESS is broadcast with the bundle
                    // flag.
                    boolean reloadNewBundle = !lastBundleExtracted.equals(makeBundleInfo(updateInstance.getProfileID(), updateInstance.getProfileVersion()));

                    if (reloadNewBundle) {
                        Log.i(TAG, "Loading  complete config from bundle update");

                        updateInstance.loadConfig(true, false);
                        if (updateInstance.isValid()) {
                            if (!updateInstance.isValidPlatform()) {
                                finalStatus = ProvisionResult.INVALID_PROFILEID;
                            } else {
                                // Stages the bundle with every flag set and the resume request,
                                // but no status handler or callback; the swap itself runs later on
                                // the handler, so SUCCESS here means staging succeeded.
                                finalStatus = processDownloadedData(true, true, true, true, null, true, null);
                            }

                            if (finalStatus == ProvisionResult.SUCCESS) {
                                Log.i(TAG, "using data from bundle");
                                // Recorded only after successful staging, so a failed bundle is
                                // attempted again on the next call.
                                appPrefs.setLastBundleExtracted(makeBundleInfo(updateInstance.getProfileID(), updateInstance.getProfileVersion()));
                            }
                        } else {
                            Log.i(TAG, "invalid bundle profile");
                            return;
                        }
                    } else {
                    	finalStatus = ProvisionResult.SUCCESS;
                        Log.i(TAG, "using existing app data");

                        installed.loadConfig(false, false);
                        mProvisionStateMachine.setState(ProvisionState.IDLE);
                        sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, finalStatus, true);
                    }
                }
            }
            else {
                // Reached when no non-empty bundled profile is present; finalStatus stays
                // INTERNAL_ERROR and the bundle state ends FAILED.
                Log.e(TAG, "Failed to unzip");
            }
        }
        finally {
        	// Failures return the machine to IDLE and broadcast the result without the bundle
        	// flag; successes were already reported on their own path or by the swap.
        	if (finalStatus != ProvisionResult.SUCCESS)  {
                mProvisionStateMachine.setState(ProvisionState.IDLE);
                sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, finalStatus);            
            }

        	mBundleState  = (finalStatus == ProvisionResult.SUCCESS) ? BundleState.SUCEEDED : BundleState.FAILED;

        	if(mBundleState == BundleState.FAILED)
            	Log.e(TAG, "failed to load bundle");
		}
    	Log.i(TAG, "loadFromBundle returned: " + finalStatus.toString());
    }
 
    /**
     * While an update runs the answer is UPDATE_IN_PROGRESS; while provisioning it depends on the
     * next step, and offline it is NOT_POSSIBLE. In IDLE or UPDATE_PENDING the last broadcast
     * result is mapped, and results with no case, such as NONE or INCOMPATIBLE_USERNAME, give
     * NONE.
     */
    public ProvisionStatus getLastProvisionStatus()
    {
    	ProvisionStatus status = ProvisionStatus.NONE;
    	if (mProvisionStateMachine.getState() == ProvisionState.UPDATE_ACTIVE)
    	{
    		status = ProvisionStatus.STATUS_UPDATE_IN_PROGRESS;
    	}
    	else if (mProvisionStateMachine.getState() == ProvisionState.PROVISION_ACTIVE)
    	{
    		switch (mNextProvisionOperation)
    		{
    			case DOWNLOADED_RESOURCES: 
    			{
    				status = ProvisionStatus.STATUS_CONFIGURATION_IN_PROGRESS;
    				break;
    			}
    			case PROVISION_COMPLETED: 
    			{
    				status = ProvisionStatus.STATUS_PROVISION_SUCCESSFUL;
    				break;
    			}
    			default:
    			{
    				status = ProvisionStatus.STATUS_PROVISION_IN_PROGRESS;  
    			}
    		}
    	}
    	else if (mProvisionStateMachine.getState() == ProvisionState.OFFLINE)
    	{
    		status = ProvisionStatus.STATUS_NOT_POSSIBLE;
    	}
    	else {
    		switch (mProvisionResult)
    		{
    			case SUCCESS:
    			{       				
    				status = ProvisionStatus.STATUS_PROVISION_SUCCESSFUL;
    				break;
    			}
    			case ACTIVATION_ERROR:
    			{
    				status = ProvisionStatus.STATUS_ACTIVATION_ERROR;
    				break;
    			}
    			case FAILED:
    			{
    				status = ProvisionStatus.STATUS_PROVISION_FAILED;
    				break;
    			}
    			case INTERNAL_ERROR:
    			{
    				status = ProvisionStatus.STATUS_INTERNAL_ERROR;
    				break;
    			}
    			case INVALID_PIN:
    			{
    				status = ProvisionStatus.STATUS_INVALID_PIN;
    				break;
    			} 
    			case INVALID_PROFILEID:
    			{
    				status = ProvisionStatus.STATUS_INVALID_PROFILE;
    				break;
    			}
    			case INVALID_PROFILE_MODE:
    			{
    				status = ProvisionStatus.STATUS_INVALID_PROFILE_MODE;
    				break;
    			}
    			case SERVER_ERROR:
    			{
    				status = ProvisionStatus.STATUS_SERVER_ERROR;
    				break;
    			}
    			case NO_INTERNET_CONNECTION:  // Same as the offline check above
    			{
    				status = ProvisionStatus.STATUS_NOT_POSSIBLE;
    				break;
    			}
    			case INCOMPATIBLE_DOMAIN:
    			{
    				status = ProvisionStatus.STATUS_INCOMPATIBLE_DOMAIN;
    				break;
    			}
    			case INCOMPATIBLE_PREFIX:
    			{
    				status = ProvisionStatus.STATUS_INCOMPATIBLE_PREFIX;
    				break;
    			}
    			case PROFILE_UP_TO_DATE:
    			{
    				status = ProvisionStatus.STATUS_NO_UPDATES;
    				break;
    			}
    		}
    	}
    	
    	return status;

    }

    /**
     * Only sets the interrupt flag; the download loop checks it after each resource, so the
     * resource in flight normally finishes before the thread stops.
     */
    public void abortDownloadIfInProgress() {

        if(mDownloadThread != null && mDownloadThread.isAlive() ) {
            Log.i(TAG, "abortDownloadIfInProgress: download is in progress aborting download");
            mDownloadThread.interrupt();
        }
        else {
            Log.i(TAG, "abortDownloadIfInProgress: download is not in progress not doing anything");
        }
    }
    
    /**
     * Runs on the download thread. On success the staged config gets its custom files, is loaded
     * and validated, then staged with the flags from the update XML as a non-bundle run.
     * DOWNLOAD_FAILED while offline becomes NO_INTERNET_CONNECTION, other failures INTERNAL_ERROR,
     * and both send a NOT_ACTIVATED confirmation.
     */
    @Override
    public void onDownloadStatusNotify(DownloadResult result)
    {
        Log.i(TAG, "Download Status: " + result.toString());
        ProvisionResult status = ProvisionResult.INTERNAL_ERROR;

        switch(result) {
        case DOWNLOAD_SUCCESSFUL:
            Config tempConfig = Config.getUpdateInstance(sContext);
        	updateCustomConfig(tempConfig);
            tempConfig.loadConfig(true, true);
            // An invalid staged config leaves the result at INTERNAL_ERROR without collecting
            // logs.
            if (!tempConfig.isValid()) {
                Log.e(TAG, "invalid configuration found!!");
            } else if (!tempConfig.isValidPlatform()){
                status = ProvisionResult.INVALID_PROFILEID;
                collectLogs("INVALID_PROFILE_ID");
            } else {
                status = processDownloadedData(mUpdateXml.hasDirectory(), mUpdateXml.hasPolicy(), mUpdateXml.hasProfile(), false, null, true, null);
            }
            break;
        case DOWNLOAD_FAILED:
            if (mProvisionStateMachine.getState() == ProvisionState.OFFLINE)
                status = ProvisionResult.NO_INTERNET_CONNECTION;
            // fall through
        default:
            Log.e(TAG, "Failed to download");
            collectLogs("FAIL");
            sendActivationConfirmation(mProfileId, DEFAULT_VERSION, mPin, mEmail, NOT_ACTIVATED);
            break;
        }

        // Success queues the activation event rather than running it, and stores wizard
        // entitlements only for first activations; the result event comes from the swap, not from
        // here. Failure returns to UPDATE_PENDING when a persistent update is pending and
        // broadcasts the result.
        if (status == ProvisionResult.SUCCESS) {
        	Log.i(TAG, "provisioned successfully");
        	setActivatedState(false, false);
        	
        	if (!mIsUpdating && mEntitlementResponseStream != null){
                //store entitlements
                try {
                    EntitlementsXML entXml = new EntitlementsXML();
                    entXml.readXML(mEntitlementResponseStream);
                    if (entXml.getEntitlements().size() > 0) {
                          EntitlementEngine.getInstance(sContext).storeEntitlementData(entXml.getEntitlements());
                          EntitlementEngine.getInstance(sContext).applyEntitlement();
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
                mEntitlementResponseStream = null;
            }
        	
        	mProvisionStateMachine.setState(ProvisionState.IDLE);
        } else {
            mProvisionStateMachine.setState(mProvisionStateMachine.isPersistentUpdatePending() ? 
            		                        ProvisionState.UPDATE_PENDING : 
            		                        ProvisionState.IDLE);
            sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, status);
        }
    }
    
    /**
     * Runs only when the update carries a profile; any exception is logged so the download result
     * still proceeds.
     */
    private void updateCustomConfig(Config instance) {
        try {
            if (mUpdateXml.hasProfile()) {
                File  customDir = getCustomDirFromUpdate();
                extractCustomConfigFiles(instance, customDir.getPath());
                syncBundledCustomConfigs(instance);            
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: ", e.getMessage());
        }
    }
    
    /**
     * For the OmConfig and PartnerConfig stores: when the update has a custom directory, bundled
     * files it lacks are deleted; when it has none, the bundled directory itself is deleted.
     * Bundled paths come from the current Config, custom paths from the staged one.
     */
    private void syncBundledCustomConfigs(Config instance) {
        Config.EnumSubStore[] configDirs = { Config.EnumSubStore.OmConfig, Config.EnumSubStore.PartnerConfig };
        for (int i = 0; i < configDirs.length; i++) {
            Config.EnumSubStore config = configDirs[i];
            String bundledConfig = Config.getInstance(sContext).makeConfigPath
                           (Config.EnumLocation.Bundle, config, "");
            File bundledConfigDir = new iPassFile(bundledConfig);
            String customConfig = instance.makeConfigPath(Config.EnumLocation.Custom, config, "");
            File customConfigDir = new iPassFile(customConfig);
            if (customConfigDir.exists()) {
                removeMissingFiles(bundledConfigDir, customConfigDir);
                Log.i(TAG, "Synchronize files src=", customConfigDir, ", Dest=", bundledConfigDir);
            } else if (bundledConfigDir.exists()) {
                bundledConfigDir.delete();
                Log.i(TAG, "Deleting " + bundledConfigDir);
            }
        }
    }
    
    /**
     * Deletes every entry of fromFolder with no same-named entry in pattern. For example,
     * fromFolder {a, b} and pattern {a} deletes b; a fromFolder that cannot be listed yields null
     * and nothing is deleted.
     */
    private void removeMissingFiles(File fromFolder, final File pattern) {
        String[] list = fromFolder.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return !(new File(pattern, name)).exists();
            }
        });
        
        if (list != null) {
            for (String filename : list) {
                File file = new File(fromFolder, filename);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }
    
    /**
     * Each archive unpacks into a sibling folder named after it, e.g. <path>/omconfig.zip into
     * <path>/omconfig. Missing archives are skipped, and partner-file migration runs only after
     * the omconfig archive is unpacked.
     */
    private void extractCustomConfigFiles(Config config, String path) 
    {
        Map<String, String> sourceDestLocations = new HashMap<String, String>();
        String omConfigZip = path + File.separator + "omconfig.zip";            
        String partnerConfigZip = path + File.separator + "partnerconfig.zip";
        sourceDestLocations.put(partnerConfigZip, path + File.separator + "partnerconfig");
        sourceDestLocations.put(omConfigZip, path + File.separator + "omconfig");
        
        String[] filesToExtract = { omConfigZip, partnerConfigZip };
        
        for (int i = 0; i < filesToExtract.length; i++) {
            String zipFileName = filesToExtract[i];
            iPassFile zipFile = new iPassFile(zipFileName);
            if (zipFile.exists()) {
                ZipUtil.unzip(zipFileName, sourceDestLocations.get(zipFileName));
                if (zipFileName.equals(omConfigZip)) {
                    OMConfigMigrator.migratePartnerFiles(config, Config.EnumLocation.Custom, mProvisionMangerCallback);
                }              
            }
        }
    }
    
    /**
     * FHIS2 is extracted before FHIS; an exception in the first skips the second and is only
     * logged.
     */
    private static void extractFhisDBs(Context context, Config config) {
    	try {
    		//Extract the FHIS databases
    		extractFHIS2DB(context, config);
    		extractFHISDB(sContext, config);
    	} catch (Exception e) {
    		Log.e(TAG, e.getMessage());
    	}
    }
    
	/**
	 * Holds the helper's lock and closes its database before the file is replaced. The first
	 * location holding fhis21.sqlite.zip wins, checked in profile then bundle order. The archive
	 * is copied into the app databases directory, the old database deleted, the copy unpacked and
	 * then removed. A failed copy is logged and the unzip still runs. When no archive exists, the
	 * database stays closed and unchanged.
	 */
	public static void extractFHIS2DB(Context context, Config config) 
	{
		synchronized(FHIS2DBHelper.mSyncObj) {
			FHIS2DBHelper.getInstance(sContext).close();

			ArrayList<String> fhis21Paths = new ArrayList<String>();
			fhis21Paths.add(config.makeConfigPath(Config.EnumLocation.Profile, Config.EnumSubStore.None, ""));
			fhis21Paths.add(config.makeConfigPath(Config.EnumLocation.Bundle, Config.EnumSubStore.OmClientConfig, ""));

			for (String fhis21Filepath : fhis21Paths) 
			{
				File fhis21ZipFile = new iPassFile(fhis21Filepath + "fhis21.sqlite.zip");
				if (!fhis21ZipFile.exists())
					continue;

				Log.i(TAG, "FHIS2 file ", fhis21ZipFile, " exists");

				// Specify output location on the device internal storage
				String fileLoc = context.getApplicationInfo().dataDir + "/databases/";
				iPassFile destFile = new iPassFile(fileLoc + "fhis21.sqlite.zip");

				if (destFile.exists()) 
					destFile.delete();

				try {
					destFile.copyFile(fhis21ZipFile);
				} catch (Exception e) {
					Log.e(TAG, "Exception", e.getMessage());
				}

				File fhis2Db = new File(fileLoc, "fhis21.sqlite");
				if (fhis2Db.exists()) {
					fhis2Db.delete();
				}

				ZipUtil.unzip(destFile.toString(), fileLoc);

				if (destFile.exists()) {
					destFile.delete();
				} 
				Log.d(TAG, "Done loadFHIS2DBConfig()");
				break;
			}
		}
	}
	
	/**
	 * Same replacement as the FHIS2 case, for fhis.sqlite.zip, searching the custom, profile and
	 * bundle stores in that order.
	 */
	private static void extractFHISDB(Context context, Config config) {
		
		synchronized(FHISDBHelper.mSyncObj) {
			
			FHISDBHelper.getInstance(sContext).close();

			ArrayList<String> fhisPaths = new ArrayList<String>();
			fhisPaths.add(config.makeConfigPath(Config.EnumLocation.Custom, Config.EnumSubStore.None, ""));
			fhisPaths.add(config.makeConfigPath(Config.EnumLocation.Profile, Config.EnumSubStore.None, ""));
			fhisPaths.add(config.makeConfigPath(Config.EnumLocation.Bundle, Config.EnumSubStore.OmClientConfig, ""));

			for (String fhisFilepath : fhisPaths) {
				File fhis = new iPassFile(fhisFilepath + "fhis.sqlite.zip");
				if (!fhis.exists())
					continue;

				Log.i(TAG, fhis, " exists");

				// Specify output location on the device internal storage
				String fileLoc = context.getApplicationInfo().dataDir + "/databases/";
				iPassFile destFile = new iPassFile(fileLoc + "fhis.sqlite.zip");

				if (destFile.exists()) {
					destFile.delete();
				}

				try {
					destFile.copyFile(fhis);
				} catch (Exception e) {
					Log.e(TAG, "Exception", e.getMessage());
				}

				File fhisDb = new File(fileLoc, "fhis.sqlite");
				if (fhisDb.exists()) {
					fhisDb.delete();
				}

				ZipUtil.unzip(destFile.toString(), fileLoc);
				
				if (destFile.exists()) {
					destFile.delete();
				}
								
				Log.d(TAG, "Done loadFHISDBConfig()");

				break;
			}
		}
	}
    
    /**
     * Logs whether the current config is valid and the network record count, labelled before or
     * after the upgrade.
     */
    private void logNetworkRecordStat(boolean before) {
        int count = WifiNetworkHelper.getInstance(sContext).getRecordCount();
        Config config = Config.getInstance(sContext);
        boolean valid = config.isValid();

        Log.i(TAG, new StringBuilder().append("Valid config ")
        					  		  .append(before ? "before" : "after")
        					  		  .append(" upgrade: ")
        					  		  .append(Boolean.toString(valid))
        					  		  .append(", record count = ")
        					  		  .toString(),
        					  		  count);
    }
    
    /**
     * Stages downloaded or bundled data and posts the swap. DOWNLOADED_RESOURCES is broadcast
     * first, then inside one network-DB transaction: the caller config is applied to the staged
     * instance, records and the optional blacklist are loaded, certificates registered,
     * notifications and FHIS archives extracted. A SUCCESS result means the swap was queued, not
     * that it ran.
     */
    public ProvisionResult processDownloadedData(boolean updateDirectory, 
    		                                     boolean updateBlackListDirectory, 
    		                                     boolean renameBlacklistFile, 
    		                                     boolean isBundle, 
    		                                     Handler statusHandler, 
    		                                     boolean doResume, 
    		                                     IProcessDownloadResourceResult resourceCallback) {
    	// Overwritten on every call; null, as from the bundle and download paths, turns sendStatus
    	// into a no-op.
    	mStatusHandler = statusHandler;
    	sendProvisionIntent(ProvisionOperationState.DOWNLOADED_RESOURCES, ProvisionResult.SUCCESS);
        WifiNetworkHelper dbManager = WifiNetworkHelper.getInstance(sContext);
        ProvisionResult status = ProvisionResult.SUCCESS;
        Config tempConfig;
        try {
            tempConfig = Config.getUpdateInstance(sContext);
            UserPref userPref = UserPref.getInstance(sContext);

            logNetworkRecordStat(true);

            dbManager.beginTransaction();

            // Set by doProvision and cleared by checkForUpdate, so only API provisioning applies a
            // config here and switches the activation method to API.
            if (mConfig != null) {
            	mActivationMethod = ActivationConfirmRecord.ActivationMethod.API; 
                status = mConfig.apply(tempConfig, userPref);
            }

            // Early returns still pass through the finally block, which ends the transaction
            // without marking it successful; the callback is told once here.
            if (status != ProvisionResult.SUCCESS) {
                Log.e(TAG, "Failed to apply the configuration");
                if(resourceCallback != null){
                    resourceCallback.onDownloadFail();
                }
                return status;
            }

            Log.i(TAG, "Loading directory data");
            if (!dbManager.loadRecords()) {
                status = ProvisionResult.INTERNAL_ERROR;
                if (resourceCallback != null){
                    resourceCallback.onDownloadFail();
                }
                return status;
            }
            // A blacklist load failure only drops the blacklist swap; it does not fail the run.
            if (updateBlackListDirectory && 
            	!ManualLoginNetworkHelper.loadBlacklistNetworkRecords(sContext)) {
                Log.w(TAG, "Failed to load black list records");
                updateBlackListDirectory = false;
            }

            // Load any certs
            File customDir = getCustomDirFromUpdate();
            CertificateManager certMgr = new CertificateManager(sContext);
            certMgr.registerCertDirForInstall(customDir);
            extractCompressedConfigFiles(tempConfig);
            
        	//Extract and merge DB's
            extractFhisDBs(sContext, tempConfig);
            // The swap is queued on the handler, so it runs after this method returns even when
            // called on the handler thread.
            mProvisionHandler.swapDbConfig(updateDirectory, updateBlackListDirectory, isBundle, doResume, resourceCallback);
        } finally {
            // Only the success path marks the transaction successful and returns the machine to
            // IDLE; this happens before the queued swap runs.
            if (status == ProvisionResult.SUCCESS) {
            	Log.i(TAG, "Successfully loaded directory data");
            	mProvisionStateMachine.setState(ProvisionState.IDLE);
                dbManager.setTransactionSuccessful();
            }

            dbManager.endTransaction();
            logNetworkRecordStat(false);
        }

        if (resourceCallback != null && status != ProvisionResult.SUCCESS) {
            resourceCallback.onDownloadFail();
        }

        return status;
    }

    /**
     * Unpacks GlobalNotifications.zip from the staged profile store into that same directory, if
     * present.
     */
    private void extractCompressedConfigFiles(Config tempConfig) {
        // Unzip the compressed notifications file into the profile store
	  	String configPath = tempConfig.makeConfigPath(Config.EnumLocation.Profile, 
	  			                                      Config.EnumSubStore.None, "");			  	
	  	String zipFile = configPath + "GlobalNotifications.zip";
	  	if (new File(zipFile).exists()) {
	  		Log.i(TAG, "Unzipping " + zipFile);
	  		ZipUtil.unzip(zipFile, configPath);
	  	}
	  }
    
    /**
     * Returns the text from the first opening tag through the end of the first closing tag, e.g.
     * "x<UpdateResponse>a</UpdateResponse>y" gives "<UpdateResponse>a</UpdateResponse>". Null or
     * empty input, or a missing tag, throws IllegalStateException.
     */
    private String getUpdateResources(String input)
    throws IllegalStateException 
    {
        String match = "";
        
        if (!StringUtil.isNullOrEmpty(input)) 
        {
            int start = input.indexOf("<UpdateResponse>");
            int end = input.indexOf("</UpdateResponse>");

            if (start != -1 && end != -1) 
            {
				match = input.substring(start, end + "</UpdateResponse>".length());
			}
            else
            {
            	throw new IllegalStateException("resource data corrupt");
            }
            if (StringUtil.isNullOrEmpty(match)) 
            {
            	throw new IllegalStateException("no resource found");
            }
        }
        else {
        	throw new IllegalStateException("resources cannot be empty");
        }
        return match;
    }

    /**
     * Failures while collecting logs are only logged.
     */
    private void collectLogs(String status) {
        //activation logs are not collected during updates
        try{
           if(!mIsUpdating) {
        	  Log.collectLog(status);
           }
        }catch(Exception ex){
           Log.e(TAG, ex.getMessage());
        }
    }
    
    /**
     * Updates are allowed only at activated state 2; any other state returns NONE before anything
     * changes. The caller config is then cleared, and the state machine decides whether a request
     * is sent, merged into a running update, deferred until reconnect or refused.
     */
    private ProvisionStatus checkForUpdate(boolean notifyUser)
    {
            synchronized (this) {
                ProvisionStatus status = ProvisionStatus.NONE;
                int deviceActivated = ApplicationPrefs.getInstance(sContext).getAppActivatedState();

                if (deviceActivated != 2) {
                Log.v(TAG, "Updates not allowed in default mode");
                return status;
            }
            
            mConfig    = null;

            Log.i(TAG, "checkForUpdate: entering with state: " + mProvisionStateMachine.getState());
            
            switch (mProvisionStateMachine.getState())
            {
                case IDLE:
                case UPDATE_PENDING:
                {
                    mRestart = false;
                    mIsUpdating = true;

                    // From IDLE the persistent flag becomes notifyUser; from UPDATE_PENDING it
                    // stays set once set. For example, a pending persistent update followed by
                    // doUpdateImmediate keeps it true.
                    mProvisionStateMachine.setPersistentUpdatePending(mProvisionStateMachine.getState() == ProvisionState.IDLE ?
                            notifyUser :
                            mProvisionStateMachine.isPersistentUpdatePending() || notifyUser);

                    Config currentConfig = Config.getInstance(sContext);
                    ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(sContext);

                    OMHttpClientHelper client = new OMHttpClientHelper(Constants.USER_AGENT);
                    client.getHttpClient().clearCookies();

                    String cv = sContext.getString(R.string.ipass_configuration_version);

                    String url = "";
                    // The update URL comes from the CNC update job, profile or directory type; any
                    // other job leaves it empty and the call returns NOT_POSSIBLE, with the
                    // persistent flag already updated.
                    ICncJob job = mCncUpdate.getUpdateJob();
                    if (job instanceof ProfileUpdateJob) {
                        url = ((ProfileUpdateJob) job).getUpdateUrl(sContext);
                    } else if (job instanceof DirectoryUpdateJob) {
                        url = ((DirectoryUpdateJob) job).getUpdateUrl(sContext);
                    }

                    if (!StringUtil.isNullOrEmpty(url)) {
                        // Config.getUpdateUrl builds the base from the job URL and client ID, then
                        // acceptszip=true and the configuration version are appended.
                        url = currentConfig.getUpdateUrl(url, appPrefs.getClientID(), mProvisionMangerCallback) + "&acceptszip=true" + "&cv=" + cv;

	                    Log.i(TAG, "sendHttpRequest to download profile");
	                    mProvisionStateMachine.setState(ProvisionState.UPDATE_ACTIVE);
	                    client.sendHttpRequest(url, 0, null);

	                    mNextProvisionOperation = ProvisionOperationState.JOB_REQUEST_SUCCESS;
	                    status = ProvisionStatus.STATUS_UPDATE_IN_PROGRESS;
                    } else {
                        status = ProvisionStatus.STATUS_NOT_POSSIBLE;
                    }
                    break;
                }
                
                // An activation in progress reports UPDATE_IN_PROGRESS without recording this
                // request.
                case PROVISION_ACTIVE:
                {
                	status = ProvisionStatus.STATUS_UPDATE_IN_PROGRESS;
                	break;
                }
                
                // Merges notifyUser into the pending flag so a failure of the running update still
                // leaves the request to be retried.
                case UPDATE_ACTIVE:
                {
                    Log.i(TAG, "An update is already in progress");
                    mProvisionStateMachine.setPersistentUpdatePending(mProvisionStateMachine.isPersistentUpdatePending() || notifyUser);
                    status = ProvisionStatus.STATUS_UPDATE_IN_PROGRESS;
                    break;
                }
                
                // Offline, a non-persistent check is refused; a persistent one is recorded so
                // reconnecting moves the machine to UPDATE_PENDING.
                case OFFLINE:
                {
                	if (!notifyUser)
                	{
                		status = ProvisionStatus.STATUS_NOT_POSSIBLE;
                	}
                	else
                	{
            		    mProvisionStateMachine.setPersistentUpdatePending(true); 
            		    
            		    if (mProvisionStateMachine.getState() == ProvisionState.IDLE)
            		    	mProvisionStateMachine.setState(ProvisionState.UPDATE_PENDING);
	                    status = ProvisionStatus.STATUS_UPDATE_IN_PROGRESS;
                	}
                	break;
                }
                
                default:
                {
                	status = ProvisionStatus.STATUS_NOT_POSSIBLE;
                	break;
                }
            }

            return status;
        }
    }
    
    /**
     * At most one download thread runs; a request made while one is alive is dropped and the
     * running thread keeps using mUpdateXml.
     */
    private void downloadJobResources() 
    {
        synchronized (this) {
            if (mDownloadThread == null || !mDownloadThread.isAlive()) {
                mDownloadThread = new iPassThread(downloadResourcesRunnable, "OM.ProvisionMgr.downloadThread");
                mDownloadThread.start();
            }
        }
    }
    
    /**
     * Under the static lock: Profile_update is emptied, then, unless a compressed Profile resource
     * is listed, seeded with a copy of the installed Profile so unchanged files remain. Each
     * resource is downloaded into it and a compressed profile is extracted in place. Every exit
     * but interruption ends in onDownloadStatusNotify.
     */
    private Runnable downloadResourcesRunnable = new Runnable() {
        @Override
        public void run() {
        
            synchronized (resourceDownloaderSyncLock) {
                DownloadResult status = DownloadResult.DOWNLOAD_SUCCESSFUL;
                File subDirectory = sContext.getDir("Profile_update", Context.MODE_PRIVATE);
                iPassFile profUpdateDir = new iPassFile(subDirectory.toString());
                boolean compressionEnabled = false;
                
                for (ResourceXml resource: mUpdateXml.getResourceList()) {
                    if (resource.getName().equals("Profile") && resource.isCompressed()) {
                        compressionEnabled = true;
                        break;
                    }
                }
                
                try {
                    Log.i(TAG, "Cleaning Profile_update directory");
                    
                    profUpdateDir.delete();
                    profUpdateDir.mkdirs();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    onDownloadStatusNotify(DownloadResult.DOWNLOAD_INTERNAL_ERROR);
                    return;
                }
    
                if (compressionEnabled) {
                    Log.i(TAG, "Update contains profile");
                } else {
                    Log.i(TAG, "Update does not contain profile, copying Profile" +
                               " to Profile_update");
                    subDirectory = sContext.getDir("Profile", Context.MODE_PRIVATE);
                    iPassFile profileDir = new iPassFile(subDirectory.toString());
    
                    try {
                        profUpdateDir.copyDir(profileDir);
                    } catch (Exception e) {
                        status = DownloadResult.DOWNLOAD_INTERNAL_ERROR;
                        onDownloadStatusNotify(status);
                        Log.e(TAG, e.getMessage());
                        return;
                    }
                }
                
                try {
                    for (ResourceXml resource: mUpdateXml.getResourceList()) {
                        if (!resource.downloadToInternalMemory(sContext, "Profile_update")) {
                            Log.e(TAG, String.format("download failed %s", resource.getUrl()));
                            status = DownloadResult.DOWNLOAD_FAILED;
                            break;
                        } else if (resource.getName().equals("Profile") &&
                                   resource.isCompressed()) {
                            if (!ZipUtil.extractZipFile(sContext, "Profile_update", 
                                    resource.getFilename(), "Profile_update")) {
                                Log.e(TAG, "Error while extracting the zip file");
                                status = DownloadResult.DOWNLOAD_FAILED;
                                break;
                            }
                        }
                        // Checked once per resource; an interrupt discards the entitlement stream
                        // and resets the step and result, and no result is broadcast.
                        if (Thread.interrupted()) {
                            throw new InterruptedException();
                        }
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "download interrupted");
                    mEntitlementResponseStream = null;
                    resetProvisionState();
                    return;
                }
                onDownloadStatusNotify(status);
            }     
        }
    };
    
    /**
     * With an intent, an alarm launches it delayMillis after now, e.g. 100 ms after a
     * deactivation; then the process exits with System.exit. Without an intent the process just
     * exits, and a null context returns without exiting.
     */
    public void doRestart(Intent intentToLaunch, long delayMillis)
    {
    	try 
    	{	
    		if( ProvisionManager.sContext == null)
    		{
                Log.i(TAG, "doRestart:Was not able to restart application, Context null");
                return;
    		}
    		
            Log.i(TAG, "doing Restart");
            
            if (ProvisionManager.sContext != null) 
            {
                if (intentToLaunch != null) 
                {
    			    PendingIntent mPendingIntent = PendingIntent.getActivity(sContext, 0, intentToLaunch, PendingIntent.FLAG_IMMUTABLE);
    			    AlarmManager mgr = (AlarmManager)ProvisionManager.sContext.getSystemService(Context.ALARM_SERVICE);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + delayMillis, mPendingIntent);
                }

                System.exit(0);
            }

    	} catch (Exception e) 
    	{
    		Log.e(TAG, "Was not able to restart application");
    	}
    }

    /**
     * Records the step and result read by getLastProvisionStatus, then broadcasts them with the
     * current Config's force-auto-connect flag and no bundle flag.
     */
    public void sendProvisionIntent(ProvisionOperationState nextOperation, ProvisionResult result)
    {
        mNextProvisionOperation = nextOperation;
        mProvisionResult = result;
        boolean forceAutoConnect = Config.getInstance(sContext).hasForceAutoConnectDir();
        
        OMProvisionEvent event = new OMProvisionEvent(nextOperation, result, forceAutoConnect, false);
        EventCenter.getInstance().broadcast(event);
    }
    
    /**
     * Same as the two-argument form but passes the bundle flag into the event.
     */
    public void sendProvisionIntent(ProvisionOperationState nextOperation, ProvisionResult result, boolean isBundle)
    {
        mNextProvisionOperation = nextOperation;
        mProvisionResult = result;
        boolean forceAutoConnect = Config.getInstance(sContext).hasForceAutoConnectDir();
        
        OMProvisionEvent event = new OMProvisionEvent(nextOperation, result, forceAutoConnect, isBundle);
        EventCenter.getInstance().broadcast(event);
    }

    /**
     * Neither argument is sent; the handler gets only an empty message with a fixed what code.
     */
    public void sendStatus(ProvisionOperationState nextOperation, ProvisionResult result)
    {
        if (mStatusHandler != null)
        {
            mStatusHandler.sendEmptyMessage(6);
        }
    }
    
    /**
     * Static but reads sContext, so an instance must have been constructed first.
     */
    public static File getProfileUpdateDir() {
        return sContext.getDir("Profile_update", Context.MODE_PRIVATE);
    }
    
    public File getProfileDir() {
        return sContext.getDir("Profile", Context.MODE_PRIVATE);
    }
    
    /**
     * Points at <Profile_update>/Custom, where updated custom configs and certificates are
     * expected.
     */
    private File getCustomDirFromUpdate() {
        String subDir = getProfileUpdateDir().getAbsolutePath();
        
        File rddir = new File(subDir.concat("/").concat("Custom"));
        return rddir;
    }
    
    public void setProvisionManagerCallback(ICoreCallback callback ) {
       mProvisionMangerCallback = callback;
    }
    
    /**
     * The getters below return null until this runs for the first time; SwapDbConfig calls it
     * after every swap attempt.
     */
    public void loadSMCManagerData() {
    	mSMCPreferenceProfileManager = new SMCPreferenceProfileManager(sContext);
    	mSMCCredentialManager=new SMCCredentialManager(sContext);
    }
    
	public SMCCredentialManager getSMCCredentialManager() {
		return mSMCCredentialManager;
	}
	 
	public SMCPreferenceProfileManager getSMCPreferenceProfileManager() {
		return mSMCPreferenceProfileManager;
	}
	
	public void setDeviceDeactivateCallBack(IDeviceDeactivateCallback callback) {
        mDeviceDeactivateCallback = callback;
    }
	
    /**
     * Delegates to the handler, which applies the activated-state check before queuing.
     */
    public void deactivate(boolean clearAll) {
        mProvisionHandler.deactivate(clearAll);
    }
    
    public void deactivate(boolean showNotifyAppDeactivated, boolean restartOnDeactivate, Intent intentToLaunch) {
        mProvisionHandler.deactivate(showNotifyAppDeactivated, restartOnDeactivate, intentToLaunch);
    }
    
    /**
     * Looks up the "device-activate" CNC job; null means callers fall back to ServiceConfig URLs.
     */
    private ActivationJob lookForActivationJob(){
    	
		ICncLookUp lookUpResult = 
			CncMediator.getInstance(sContext).performJobLookUp("device-activate", false);
		return lookUpResult.getLookUpJob() != null ? 
				(ActivationJob) lookUpResult.getLookUpJob() : null;
    }
    
    /**
     * An empty or null profile ID gives an empty body, after an error log. URLEncoder encodes
     * spaces as + and & as %26, so "A B" with ".V0" and PIN "1&2" gives
     * profileid=A+B.V0&pin=1%262.
     */
    private static String getPostData(String profileID, String suffix, String pin) {
        StringBuffer postData = new StringBuffer();
        
        if (StringUtil.isNullOrEmpty(profileID)) {
            Log.e(TAG, "profile ID is empty!!");
        } else {
            String urlEncodedProfileID = URLEncoder.encode(profileID.trim() + suffix);
            String urlEncodedPIN = URLEncoder.encode(pin);
            postData.append("profileid=" + urlEncodedProfileID);
            postData.append("&pin=" + urlEncodedPIN);   
        }
      
        return postData.toString();
    }

    /**
     * Broadcasts activation success with the current mode; for auto-assigned credentials it also
     * broadcasts an ACA success event carrying the secured device ID, profile ID and company ID.
     * Exceptions are logged, never thrown.
     */
    private void onActivationSuccess(boolean isBundle) {
        try {
            Log.i(TAG, "onActivationSuccess");

            OMActivationEvent event = new OMActivationEvent(mActivationMode, true, isBundle);
            EventCenter.getInstance().broadcast(event);

            // Handle auto assigned credential scenarios
            if (UserPref.getInstance(sContext).getCredType() == EnumCredentialType.AUTO_ASSIGNED) {
                // Create payload
                AcaMigrationDiagPayload acaDiagData = new AcaMigrationDiagPayload();
                acaDiagData.mRequestParams.setGuid(DeviceInfo.getSecuredDeviceId(sContext));
                final Config config = Config.getInstance(sContext);

                acaDiagData.mRequestParams.setProfileid(config.getProfileID());
                acaDiagData.mRequestParams.setCustomerid(config.getCompanyID());

                // create ACA Event
                OMAcaStateChangeEvent event2 = new OMAcaStateChangeEvent(OMAcaStateChangeEvent.AcaStateType.aca_success,
                                                                         acaDiagData, EnumCredentialType.AUTO_ASSIGNED);
                // broadcast event 
                EventCenter.getInstance().broadcast(event2);
            }
        } catch (Exception e) {
            Log.e(TAG, "onActivationEvent failed to send event " + e);
        }
    }
    
    /**
     * Logs failures, but broadcasts an activation-failed event only when the activated state was 0
     * or 1, so failed updates of an activated app raise no event. Any bundle load since startup
     * marks the event as a bundle failure.
     */
    private void onProvisionFailed() {
    	try {
    	    Log.i(TAG, "onProvisionFailed");
            collectLogs("FAIL");

    	    boolean isBundle = false;
    	    
    	    if (getBundleState() != BundleState.NONE)
    	    	isBundle = true;

            int oldState = ApplicationPrefs.getInstance(sContext).getAppActivatedState();
            boolean appWasDormant = (oldState == 0 || oldState == 1);
            
    	    if(appWasDormant) {
    		    OMActivationEvent event = new OMActivationEvent(mActivationMode, false, isBundle);
    		    EventCenter.getInstance().broadcast(event);
    	    }
    	} catch (Exception e) {
    	    Log.e(TAG, "onActivationEvent failed to send event " + e);
    	}
    }
    
    /**
     * Handles a 200 reply for the expected step. Authorization builds the download URL, copies the
     * reply's session cookie and resends on the same client; a resource-list reply starts the
     * download; any other step returns to IDLE and re-broadcasts the stored step and result.
     */
    private void operationStateTransition(OMHttpClient client, ProvisionOperationState operation) {
    	if (mNextProvisionOperation == operation)
    	{
	        String resources = client.getResponseData();
	        switch(operation)
	        {
	            case REQUEST_AUTHORIZED:
	            {		
	                String cv = sContext.getString(R.string.ipass_configuration_version);
	                Config currentConfig = Config.getInstance(sContext);
	                ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(sContext);
	                String url;

	                // Updates use the CNC update job's URL; first activations use the activation
	                // update URL.
	                if (mIsUpdating) {
                        String updateUrl = "";
                        ICncJob job = mCncUpdate.getUpdateJob();
                        if (job instanceof DirectoryUpdateJob) { 
                            updateUrl = ((DirectoryUpdateJob) job).getUpdateUrl(sContext);
                        } else if (job instanceof ProfileUpdateJob){
                            updateUrl = ((ProfileUpdateJob) job).getUpdateUrl(sContext);
                        }

                        url = currentConfig.getUpdateUrl(updateUrl, appPrefs.getClientID(), mProvisionMangerCallback) + "&acceptszip=true" + "&cv=" + cv;

                    } else {
                        // For example, client ID c1, profile P and test false give
                        // "<base>?id=c1&profileid=P.V0&test=false&acceptszip=true&cv=<cv>".
                        ActivationJob job = lookForActivationJob();
                        if(job!=null)
                            url = job.getActivationUpdateUrl() + "?id=" + URLEncoder.encode(appPrefs.getClientID()) + "&profileid="
                               + URLEncoder.encode(mProfileId + ".V0") + "&test=" + (mIsTest ? "true" : "false") + "&acceptszip=true" + "&cv=" + cv;
                        else
                           url = ServiceConfig.getInstance(sContext).getActivationUpdateUrl() + "?id=" + URLEncoder.encode(appPrefs.getClientID()) + "&profileid="
                              + URLEncoder.encode(mProfileId + ".V0") + "&test=" + (mIsTest ? "true" : "false") + "&acceptszip=true"
                              + "&cv=" + cv;
	                }
	                
	                // Any failure while syncing or setting the cookie aborts the run as
	                // INVALID_PIN.
	                try {
	                    // Sync the cookie manager and set the cookie for the request
	                    CookieSyncManager.createInstance(sContext).sync();
	                    CookieManager cookieManager = CookieManager.getInstance();
	                    cookieManager.setCookie(url, client.getResponseHeader("Set-Cookie"));
	                } catch (Exception e) {
	                	Log.e(TAG, "Exception occured :" + e.getMessage());
	                	mProvisionStateMachine.setState(ProvisionState.IDLE);
	                    sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, ProvisionResult.INVALID_PIN);
	                    break;
	                }

	                Log.i(TAG, "sendHttpRequest to download profile");
	                
	                client.setHeader(X_OM_ACA_KEY, X_OM_ACA_KEY_VAL);
	                
	                client.sendHttpRequest(url, 0, null);
	                
	                // Set after the request goes out; the next 200 reply is then parsed as a
	                // resource list.
	                setNextOperationState(ProvisionOperationState.JOB_REQUEST_SUCCESS);
	                break;
	            }
	            
	            // When no resources are available, isUpdateResourceAvailable has already chosen
	            // the state and reply.
	            case JOB_REQUEST_SUCCESS:
	            {
	                if (isUpdateResourceAvailable(resources))
	                {
	                	Log.i(TAG, "Resources found");
	                	downloadJobResources();
	                }
	                break;
	            }
	    	    default:
	    	    {
	                Log.e(TAG, String.format("unknown detailed state  ", operation.toString()));
	                mProvisionStateMachine.setState(ProvisionState.IDLE);
	                sendProvisionIntent(mNextProvisionOperation, mProvisionResult);
	            	break;  
	            }
	        }
    	}
    	else
    	{
    		Log.e(TAG, "State mismatch! Discarding state: " + operation.toString());
    	}
    }
    
    private void setNextOperationState(ProvisionOperationState state) {
        mNextProvisionOperation = state;
    }
    
    /**
     * Parses the reply into mUpdateXml, which the download thread and onDownloadStatusNotify read.
     * An invalid reply with a persistent update pending fails as FAILED and keeps UPDATE_PENDING;
     * otherwise it falls through to the resource count.
     */
    private boolean isUpdateResourceAvailable(String info) {
        mUpdateXml = new UpdateResponseXml("", info); 
        
        // Invalid response data fails a persistent update
        if (!mUpdateXml.isValid())
        {
            Log.e(TAG, "DOWNLOAD_FAILED");
            
            // Do not reset the update state for persistent updates
            if (mProvisionStateMachine.isPersistentUpdatePending())
            {   
                mProvisionStateMachine.setState(ProvisionState.UPDATE_PENDING);
                sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, ProvisionResult.FAILED);
                return false;
            }
        }
        
        // No resources in the response
        if (mUpdateXml.getResourceList().size() == 0)
        {
        	appPrefs.setLastUpdate(System.currentTimeMillis());
            mProvisionStateMachine.setState(ProvisionState.IDLE);
            ProvisionOperationState operation;
            ProvisionResult result;
            if (mIsUpdating)
            {
                Log.i(TAG, "PROFILE_UP_TO_DATE");
                operation = ProvisionOperationState.PROVISION_COMPLETED;
                result = ProvisionResult.PROFILE_UP_TO_DATE;
            }
            else if (mIsAuthRequest)
            {   
                Log.i(TAG, "INVALID_MODE");
                operation = ProvisionOperationState.PROVISION_COMPLETED;
                result = ProvisionResult.INVALID_PROFILE_MODE;
            }
            else
            {
                Log.i(TAG, "NO_RESOURCES");
                activate(mProfileId, mPin == null ? "" : mPin, true);
                return false;
            }
            sendProvisionIntent(operation, result);
            return false;
        }

        return true;
    }
    
    /**
     * Skipped for updates. The NAI is the plain user name unless both user name and domain are
     * set, in which case it is formatted from the auth format, prefix and domain. Coordinates are
     * those cached by the location receiver, empty when none arrived.
     */
    private void sendActivationConfirmation(String profileId, String profileVer, String pin, String email, String status)
    {
        // Activation confirmation is not sent for updates
        if(!mIsUpdating){
            final String bundleClass = sContext.getString(R.string.target_class);
            final String appId = sContext.getString(R.string.entity_name);
            final String version = sContext.getString(R.string.ipass_internal_version_number);
            final String guid = DeviceInfo.getSecuredDeviceId(sContext);
            final String companyId = Config.getInstance(sContext).getCompanyID();
            String nai = "";

            String authFormat = Config.getInstance(sContext).getAccounts().getAuthFormat();
            UserPref userpref = UserPref.getInstance(sContext);
            NaiString naiString = new NaiString();
            naiString.setAuthFormat(authFormat);
            naiString.setUserName(userpref.getUserName());
            naiString.setCustomerPrefix(userpref.getPrefix());

            nai = userpref.getUserName();

            if(!StringUtil.isNullOrEmpty(userpref.getDomain()) && !StringUtil.isNullOrEmpty(nai)){
                naiString.setDomain(userpref.getDomain());
                nai = naiString.naiString(Config.getInstance(sContext));
            }

            ActivationConfirmRecord record = new ActivationConfirmRecord();
            record.setAttribute("bundleClass", bundleClass);
            record.setAttribute("name", appId);
            record.setAttribute("platform", PLATFORM_ANDROID);
            record.setAttribute("version", version);
            record.setAttribute("profileId", profileId);
            record.setAttribute("profileVersion", profileVer);
            record.setAttribute("pin", pin);
            record.setAttribute("companyId", companyId);
            record.setAttribute("email", email);
            record.setAttribute("guid", guid);
            record.setAttribute("nai", nai);
            record.setAttribute("status", status);
            record.setAttribute("lat", mLatitude);
            record.setAttribute("lng", mLongitude);


            // Send the activation confirmation
            record.sendActivationConfirmRecord(sContext, mActivationMethod);
        }
    }
    
    /**
     * Writes the wizard data and clears the field, so it is written at most once per wizard run.
     */
    private void saveReceivedData() {
        ActivationDataWriter writer = new ActivationDataWriter(sContext);
        writer.save(mWebActivationXml);
        mWebActivationXml = null;
    }

}

package com.fendatro.smartconnect;

import android.content.Context;

import com.fendatro.smartconnect.autoconnect.ConnectionManager;
import com.fendatro.smartconnect.autoconnect.SmcConnectionManager;
import com.sollevel.analytics.ClientTracker;
import com.sollevel.analytics.CoreTrackerService;
import com.sollevel.cnc.CncMediator;
import com.sollevel.cnc.serviceconfig.ServiceConfig;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.log.LogHelper;
import com.sollevel.permissions.ISMCPermissionRequestCallback;
import com.sollevel.permissions.RuntimePermissionHelper;
import com.sollevel.update.ClientInitializer;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.AppParams;
import com.sollevel.util.BatteryUtil;
import com.sollevel.util.Log;
import com.sollevel.visibility.AppVisibilityHelper;

/**
 * Entry point of the SmartConnect SDK. initialize() must run first; every call that needs the
 * SDK throws SMCException until it has.
 */
public final class SolleVel {

    private static final String TAG = "SMC.SolleVel";
    private static Context appContext = null;
    private static UsageTracker usageTracker = new UsageTracker();

    private SolleVel() {
    }

    /**
     * Opens the SDK logs, hands the static helpers the context, stores the SDK key, hands the core
     * its callback, starts the analytics tracker, the connection manager, the service config (which
     * takes the service-config jobs) and the command-and-control mediator (its hello) and loads the
     * profile bundled with the app on a worker thread.
     */
    public static synchronized void initialize(String key, Context context) throws SMCException {
        if (context == null)
            throw new SMCException("Invalid context");
        if (appContext != null)
            return;
        appContext = context.getApplicationContext();
        Log.createInstance(appContext, false);
        AppParams.setcontext(appContext);
        EventCenter.getInstance().initialize(appContext);
        AppVisibilityHelper.init(appContext);
        BatteryUtil.init();
        Log.i(TAG, "initialize");
        ApplicationPrefs.getInstance(appContext).setSDKKey(key);
        CoreTrackerService.getInstance().initialize(appContext, new ClientTracker(appContext, false));
        CoreCallbackImpl coreCallback = new CoreCallbackImpl(appContext);
        final ProvisionManager provisionManager = ProvisionManager.getInstance(appContext, coreCallback);
        ClientInitializer.getInstance(appContext, coreCallback);
        SmcConnectionManager.getInstance(appContext);
        ServiceConfig.getInstance(appContext);
        CncMediator.getInstance(appContext).initialize(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                provisionManager.loadFromBundle();
            }
        }, "SMC.loadFromBundle").start();
    }

    public static Context getApplicationContext() throws SMCException {
        if (appContext == null)
            throw new SMCException("SDK is not initialized");
        return appContext;
    }

    public static ConnectionManager getConnectionManager() throws SMCException {
        return SmcConnectionManager.getInstance(getApplicationContext());
    }

    public static PreferenceProfileManager getSMCPreferenceProfileManager() throws SMCException {
        return ProvisionManager.getInstance(getApplicationContext()).getSMCPreferenceProfileManager();
    }

    public static UsageTracker getUsageTracker() {
        return usageTracker;
    }

    /**
     * Activated means the activation completed (state 2); a suspended SDK (state 3) is not.
     */
    public static boolean isActivated() throws SMCException {
        return ApplicationPrefs.getInstance(getApplicationContext()).getAppActivatedState() == 2;
    }

    public static boolean isSuspended() throws SMCException {
        return ApplicationPrefs.getInstance(getApplicationContext()).isSuspended();
    }

    /**
     * Saves the current activation state, moves to the suspended state (3) and stops the
     * connection components. A second call while suspended does nothing.
     */
    public static synchronized void suspend() throws SMCException {
        Context context = getApplicationContext();
        ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(context);
        if (appPrefs.isSuspended())
            return;
        Log.i(TAG, "suspend");
        appPrefs.savePreSuspensionState();
        appPrefs.setActivatedState(3);
        SmcConnectionManager.getInstance(context).onSuspendState();
        try {
            ClientInitializer.getInstance().onSuspendState();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public static void resume() throws SMCException {
        getApplicationContext();
        resume(true);
    }

    /**
     * Restores the state saved by suspend() and restarts the connection components. With scan
     * set, a network scan is requested at once. Does nothing unless the SDK is suspended.
     */
    public static synchronized void resume(boolean scan) {
        if (appContext == null)
            return;
        ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(appContext);
        if (!appPrefs.isSuspended())
            return;
        Log.i(TAG, "resume");
        appPrefs.restorePreSuspensionState();
        SmcConnectionManager connectionManager = SmcConnectionManager.getInstance(appContext);
        connectionManager.onResumeState();
        try {
            ClientInitializer.getInstance().onResumeState();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        if (scan)
            connectionManager.startScanForNetworks();
    }

    /**
     * Broadcasts the end of provisioning with its result to the SDK's components.
     */
    public static void sendProvisionCompleted(boolean success) {
        if (appContext == null)
            return;
        ProvisionManager.getInstance(appContext).sendProvisionIntent(
                ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED,
                success ? ProvisionManager.ProvisionResult.SUCCESS : ProvisionManager.ProvisionResult.FAILED);
    }

    public static void setPermissionCallback(ISMCPermissionRequestCallback callback) throws SMCException {
        RuntimePermissionHelper.getInstance(getApplicationContext()).setPermissionRequestCallback(callback);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
            throws SMCException {
        RuntimePermissionHelper.getInstance(getApplicationContext())
                .onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Zips the logs into Logs.zip in the app's external files directory.
     */
    public static void extractLogs() throws SMCException {
        LogHelper.extractLogs(getApplicationContext(), new LogExtractionListener() {
            @Override
            public void onLogExtracted(boolean extractionResult, String filePath) {
                Log.i(TAG, "log extraction: ", extractionResult, " ", filePath);
            }
        });
    }
}

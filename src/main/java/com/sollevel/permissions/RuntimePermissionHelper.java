/*
 * Checks and requests Android runtime permissions, mainly location, through one process-wide
 * instance. Requests go out through the registered ISMCPermissionRequestCallback: askPermission
 * first records each requested permission with its response callback in a shared list, then hands
 * a RuntimePermissionData and this helper to that callback. Responses come back through
 * onPermissionResponse, either directly or via onRequestPermissionsResult, and are matched to list
 * entries by permission name. The list is guarded by mSyncLock, while location requests also hold
 * the instance lock, which is always taken before mSyncLock.
 */
package com.sollevel.permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.sollevel.osplugin.location.LocationHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A helper class that checks runtime permissions, asks for missing ones through the registered
 * ISMCPermissionRequestCallback and dispatches the responses to the registered callbacks.
 */
public class RuntimePermissionHelper implements ISMCPermissionResponseCallback {

    public static final int REQUEST_CODE_ACTIVATION = 150;

    public static final int REQUEST_CODE_NETWORK = 200;

    public static final int REQUEST_CODE = 100;

    /**
     * Request kinds accepted by checkPermissions; any other value makes it return false.
     */
    public static final int ACTIVATION = 1;

    public static final int NETWORK = 2;

    public static final int LOG = 3;

    /**
     * Created by the first getInstance call, so the context passed then is the one every
     * permission check uses.
     */
    private static RuntimePermissionHelper mInstance;

    // sync lock to protect mPermissionsCallbacks used by multiple threads.
    private final static Object mSyncLock = new Object();

    private Context mContext;

    private List<PermissionWrapper> mPermissionsCallbacks = new ArrayList<>();

    /**
     * Receiver of outgoing requests; while it is null, askPermission still records callbacks but
     * nothing is asked.
     */
    private ISMCPermissionRequestCallback mRequestCallback;

    /**
     * Set only after setPermissionRequestCallback has triggered a location request, so that
     * automatic request happens at most once per instance.
     */
    private boolean mIsFirstRequestDone = false;

    private RuntimePermissionHelper(Context context) {
        mContext = context;
    }

    private void askLocationPermission() {
        // Default response: once fine location is granted, location updates start through
        // LocationHelper; denials and other permissions are ignored.
        askLocationPermission(new PermissionResponseCallback() {
            @Override
            public void onPermissionResponse(String permission, int result) {
                if(permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) && result == PackageManager.PERMISSION_GRANTED) {
                    LocationHelper locHelper = LocationHelper.getInstance(mContext);
                    locHelper.register(true, false);
                }
            }
        });
    }

    private void askLocationPermission(PermissionResponseCallback callback) {
        int sdkVersion = Build.VERSION.SDK_INT;
        // The check and the request run under the instance lock, and askPermission takes mSyncLock
        // inside it, so this lock order must be kept.
        synchronized (this) {
            // NOTE: for Q and above, foreground and background location are requested separately
            if(ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if(sdkVersion >= Build.VERSION_CODES.Q) {
                    String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
                    askPermission(permissions, callback, REQUEST_CODE);
                } else {
                    String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
                    askPermission(permissions, callback, REQUEST_CODE);
                }
            } else {
                // With fine location already granted, Q and later ask for background location as a
                // separate request. Before Q nothing more is asked, matching
                // hasBackgroundLocationPermission, which there falls back to the fine location
                // check.
                if(sdkVersion >= Build.VERSION_CODES.Q && !hasBackgroundLocationPermission()) {
                    String[] permissions = {Manifest.permission.ACCESS_BACKGROUND_LOCATION};
                    askPermission(permissions, callback, REQUEST_CODE);
                }
            }
        }
    }

    public static RuntimePermissionHelper getInstance(Context context) {
        // Not synchronized; the context of the first call is stored and later contexts are
        // ignored.
        if(mInstance == null) {
            mInstance = new RuntimePermissionHelper(context);
        }
        return mInstance;
    }

    public boolean hasLocationPermission() {
        return (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    public boolean hasTelephonyPermission() {
        return (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
    }

    public boolean hasStoragePermission() {
        return (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    public boolean hasBackgroundLocationPermission() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
        }

        return hasLocationPermission();
    }

    public void setPermissionRequestCallback(ISMCPermissionRequestCallback callback) {
        mRequestCallback = callback;
        // Only a non-null callback set before the first automatic request acts here. It asks for
        // fine location if that is missing, or starts LocationHelper if it is granted. The flag is
        // set only in the asking branch, so while the permission stays granted, each new callback
        // registers LocationHelper again.
        if(callback != null && !mIsFirstRequestDone) {
            if(!hasLocationPermission()) {
                askLocationPermission();
                mIsFirstRequestDone = true;
            } else {
                LocationHelper locHelper = LocationHelper.getInstance(mContext);
                locHelper.register(true, false);
            }
        }
    }

    public void removeRequestCallback() {
        mRequestCallback = null;
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only REQUEST_CODE (100), which every askPermission call here uses, is forwarded; results
        // for other codes are dropped. Permission i is paired with grant result i.
        if(requestCode == REQUEST_CODE) {
            for(int i = 0; i < grantResults.length; ++i) {
                // notify the registered callbacks of permission response
                onPermissionResponse(permissions[i], grantResults[i]);
            }
        }
    }

    public boolean checkPermissions(int request, int requestCode) {
        boolean ret;

        switch(request) {
            case ACTIVATION:
                 ret = true;
                 break;
            case NETWORK:
                // NETWORK needs fine location. When it is missing, the request is started and
                // false is returned at once, because the answer arrives later through
                // onPermissionResponse.
                ret = hasLocationPermission();
                if(!ret) {
                    askLocationPermission();
                }
                break;
            case LOG:
                ret = true;
                break;
            default:
                ret = false;
                break;
        }

        return ret;
    }

    public void registerResponseCallback(String permission, PermissionResponseCallback callback) {
        synchronized (mSyncLock) {
            // Callbacks registered here stay until their permission is reported granted; denials
            // are passed on but the callbacks stay listed.
            mPermissionsCallbacks.add(new PermissionWrapper(permission, callback));
        }
    }

    /**
     * Implementation of ISMCPermissionResponseCallback, invokes the PermissionResponseCallbacks registered
     * for the given permission. A callback is removed once its permission is granted, or, when it came
     * with a request from askPermission, once that request gets a response.
     */
    @Override
    public void onPermissionResponse(String permission, int result) {
        synchronized (mSyncLock) {
            Iterator<PermissionWrapper> iter = mPermissionsCallbacks.iterator();
            while(iter.hasNext()) {
                PermissionWrapper wrapper = iter.next();
                if(wrapper.mPermission != null && wrapper.mResponseCallback != null) {
                    // Names are compared ignoring case, and every matching wrapper is notified.
                    // The callbacks run while mSyncLock is held, on the thread delivering the
                    // response.
                    if(wrapper.mPermission.equalsIgnoreCase(permission)) {
                        wrapper.mResponseCallback.onPermissionResponse(permission, result);
                        if(result == PackageManager.PERMISSION_GRANTED || wrapper.mForRequest) {
                            iter.remove();
                        }
                    }
                }
            }
        }
    }

    private void askPermission(String[] permissions, PermissionResponseCallback callback, int requestCode) {
        // add permissions and corresponding callbacks to permission list
        PermissionWrapper wrapper;

        synchronized (mSyncLock) {
            // wrapper permission and callback into wrapper, and add it into callback list
            for (String p : permissions) {
                // With a null callback nothing is recorded, but the request is still sent.
                if (callback != null) {
                    wrapper = new PermissionWrapper(p, callback);
                    wrapper.mForRequest = true;
                    mPermissionsCallbacks.add(wrapper);
                }
            }
        }

        // the callback list is cleaned up as the requested permissions get their responses
        RuntimePermissionData req = new RuntimePermissionData();
        req.setRequestCode(requestCode);
        req.setPermissions(permissions);
        req.setResponseCallback(callback);

        // ask for other runtime permission
        if(mRequestCallback != null) {
            // Passing this lets the receiver deliver each result to onPermissionResponse.
            mRequestCallback.onPermissionRequest(req, this);
        }
    }

    private static class PermissionWrapper {
        private String mPermission;

        private PermissionResponseCallback mResponseCallback;

        // set by askPermission: the wrapper lives only until its request gets a response
        private boolean mForRequest;

        PermissionWrapper(String permission, PermissionResponseCallback callback) {
            mPermission = permission;
            mResponseCallback = callback;
        }
    }
}

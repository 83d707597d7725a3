/*
 * Acts as the process-wide entry point for location requests, choosing at first use between the
 * Play-services service and the platform one. Connect, register and unregister work is routed onto
 * one background HandlerThread, so those calls run in the order they were queued. register either
 * rebroadcasts the stored location when it is at most two minutes old, or queues a new
 * subscription. Without location permission it instead waits for the permission-grant callback.
 * The setters and getLastLocation reach the chosen service directly on the caller's thread.
 */
package com.sollevel.osplugin.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationSettingsResult;
import com.sollevel.accumulator.DataAccumulator;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.constants.EnumLocationPriority;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.permissions.PermissionResponseCallback;
import com.sollevel.permissions.RuntimePermissionHelper;
import com.sollevel.util.Log;
import com.sollevel.util.Util;

public class LocationHelper {

    /**
     * Started once in the static initializer. Its Looper backs mLocationHandler, so the thread is
     * running before any instance is built.
     */
    private static HandlerThread mLocationHandlerThread;
    private final static String TAG = "OM.LocationHelper";

    private Context mContext;
    private BaseLocationService mLocationService;
    private LocationPermissionCallback mLocationPermissionCallback;
    private static LocationHelper sLocationHelper;

    /**
     * Maximum age in milliseconds, 120000, of a stored location that register may resend instead
     * of asking for a new one.
     */
    private static final int TWO_MINUTES = 2 * 60 * 1000;
    private static final int HMSG_CONNECT = 1;
    private static final int HMSG_REGISTER = 2;
    private static final int HMSG_UNREGISTER = 3;

    private LocationHelper(Context context) {
        mContext = context;

        // The mLocationHandler initializer has already run when this body executes, so a connect
        // can be queued here. Only the Play-services branch queues one.
        if (isGooglePlayServicesAvailable(context)) {
            mLocationService = new GooglePlayLocationService(context);
            // schedule connection
            mLocationHandler.sendEmptyMessage(HMSG_CONNECT);
        } else {
            mLocationService = new LegacyLocationService(context);
        }
    }

    static {
        mLocationHandlerThread = new HandlerThread("OM.Location_handler");
        try {
            mLocationHandlerThread.start();
        } catch (Exception ex) {
            Log.e(TAG, "Exception: ", ex.getMessage());
        }
    }

    /**
     * Lazily creates the single instance. The context passed on the first call is kept, and
     * contexts from later calls are ignored.
     */
    public static LocationHelper getInstance(Context context) {
        if (sLocationHelper == null) {
            sLocationHelper = new LocationHelper(context);
        }
        return sLocationHelper;
    }

    /**
     * Any status other than SUCCESS counts as unavailable and selects the platform service.
     */
    private boolean isGooglePlayServicesAvailable(Context context) {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            Log.i(TAG, "play services not available");
            return false;
        }
        return true;
    }

    /**
     * Replaces the whole "locationInfo" entry, the same way the platform service does, for the
     * path that resends stored values.
     */
    private void populateAccumulator(String latitude, String longitude, String locationSource) {
        OMAccumulator locationAcc = new OMAccumulator("locationInfo");
        OMLeafAccumulator leafLatitude = new OMLeafAccumulator("latitude", latitude);
        locationAcc.addLeafAccumulator(leafLatitude);
        OMLeafAccumulator leafLongitude = new OMLeafAccumulator("longitude", longitude);
        locationAcc.addLeafAccumulator(leafLongitude);
        OMLeafAccumulator leafLocationSource = new OMLeafAccumulator("locationSource", locationSource);
        locationAcc.addLeafAccumulator(leafLocationSource);
        DataAccumulator.getInstance().replaceAccumulator("locationInfo", locationAcc);
    }

    public Location getLastLocation() {
        try {
            // Exceptions from the service are logged and reported as a null location, the same
            // result as having no location at all.
            return mLocationService.getLastLocation();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return null;
    }

    /***
     * Registers for location updates, or re-broadcasts the last known location if it is recent enough
     */
    public void register(boolean replyWhenFound, boolean refreshLocation) {
        boolean isPermission = RuntimePermissionHelper.getInstance(mContext).hasLocationPermission();
        if (isPermission) {
            long locationReceivedTime = mLocationService.getLocationRetrievalTime();
            // Age is measured against wall-clock time. With a reading stamped 90000 ms ago and
            // refreshLocation false, the stored values are resent. At 130000 ms, or whenever
            // refreshLocation is true, a new registration is queued.
            long locationAge = System.currentTimeMillis() - locationReceivedTime;
            if (locationAge > TWO_MINUTES || refreshLocation) {
                // replyWhenFound travels boxed in msg.obj and is handed to registerUpdates on the
                // handler thread.
                Message msg = Message.obtain(mLocationHandler, HMSG_REGISTER, replyWhenFound);
                mLocationHandler.sendMessage(msg);
            } else {
                String latitude = mLocationService.mLatitude;
                String longitude = mLocationService.mLongitude;
                String provider = mLocationService.mProvider;
                float accuracy = mLocationService.mAccuracy;
                long nanoseconds = mLocationService.mElapsedRealTime;
                double altitude = mLocationService.mAltitude;
                float bearing = mLocationService.mBearing;
                float speed = mLocationService.mSpeed;

                // This path rebuilds the accumulator and broadcasts the stored values itself. It
                // uses the original retrieval time rather than the current one, so listeners see
                // the real age of the reading.
                populateAccumulator(latitude, longitude, provider);
                Log.i(1, TAG, String.format("Sending last known location : Lat:%s, Long:%s, Provider:%s",
                        Util.addEncDelimiter(latitude), Util.addEncDelimiter(longitude), provider));
                EventCenter.getInstance().broadcast(new OMLocationEvent(latitude, longitude, provider,
                        locationReceivedTime, accuracy, nanoseconds, altitude, bearing, speed));
            }
        } else {
            // Without permission no request is made. A callback is registered, once, so that
            // the grant of the permission starts the registration.
            if (mLocationPermissionCallback == null) {
                mLocationPermissionCallback = new LocationPermissionCallback();
                RuntimePermissionHelper.getInstance(mContext).registerResponseCallback(
                        Manifest.permission.ACCESS_FINE_LOCATION, mLocationPermissionCallback);
            }
        }
    }

    public void requestLocationEnable(final ResultCallback<? super LocationSettingsResult> resultCallback) {
        mLocationService.requestLocationEnableDialog(resultCallback);
    }

    /**
     * This and the following setters go straight to the service on the caller's thread, not
     * through the handler queue.
     */
    public void setFastestInterval(long interval) {
        mLocationService.setFastestInterval(interval);
    }

    public void setInterval(long interval) {
        mLocationService.setInterval(interval);
    }

    public void setPriority(EnumLocationPriority priority) {
        // The enum is translated to the Play-services priority constant before reaching the
        // service. Values other than the two accuracy levels become PRIORITY_NO_POWER.
        int priorityVal = LocationUtil.getLocationPriority(priority);
        mLocationService.setPriority(priorityVal);
    }

    public void setSmallestDisplacement(float displacement) {
        mLocationService.setSmallDisplacement(displacement);
    }

    public void unregister() {
        Log.i(TAG, "unregister");
        // Queued rather than run directly, so it executes after any register message already
        // waiting on the handler thread.
        mLocationHandler.sendEmptyMessage(HMSG_UNREGISTER);
    }

    /**
     * Reacts only to a grant of ACCESS_FINE_LOCATION. A denial or any other permission leaves the
     * helper unregistered.
     */
    private class LocationPermissionCallback implements PermissionResponseCallback {

        @Override
        public void onPermissionResponse(final String permission, final int result) {
            if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) &&
                    (result == PackageManager.PERMISSION_GRANTED)) {
                // Re-enters register with a reply requested and no forced refresh, so a recent
                // enough stored location is resent instead of subscribing.
                register(true, false);
            }
        }
    }

    /**
     * Runs connect, register and unregister requests one at a time on the location thread. A
     * connect queued by the constructor is therefore handled before any later register, and a
     * failure in one request is logged without stopping the queue.
     */
    private Handler mLocationHandler = new Handler(mLocationHandlerThread.getLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HMSG_CONNECT:
                    try {
                        mLocationService.connect();
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage());
                    }
                    break;
                case HMSG_REGISTER:
                    Log.i(TAG, "register");
                    try {
                        // The cast expects the Boolean put there by register. Anything else lands
                        // in the catch and is only logged.
                        boolean sendReply = (Boolean) msg.obj;
                        mLocationService.registerUpdates(sendReply);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                    break;
                case HMSG_UNREGISTER:
                    Log.i(TAG, "unregister");
                    try {
                        mLocationService.unregisterUpdates();
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                    break;
                default:
                    Log.e(TAG, "received:", msg.what);
            }
        }
    };
}

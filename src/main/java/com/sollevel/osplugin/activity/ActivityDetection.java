/*
 * Singleton that starts and stops Google Play activity-recognition updates and turns each
 * delivered recognition result into an app event. startDetection builds and connects a
 * GoogleApiClient; only when onConnected fires does it register a PendingIntent aimed at the
 * nested service, at the configured interval. The service runs once per delivered intent, copies
 * the most probable activity and every probable activity into OMDetectedActivity objects, and
 * broadcasts them through EventCenter. stopDetection removes the updates if still connected and
 * disconnects, while the started flag keeps start and stop from running twice in a row.
 */
package com.sollevel.osplugin.activity;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.sollevel.R;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMActivityUpdateEvent;
import com.sollevel.util.Log;
import com.sollevel.util.OMDetectedActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityDetection implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener
{
    private final static String TAG = "OM.ActivityDetection";

    /**
     * Created by the first getInstance call; the context given then is kept for the instance's
     * whole life and contexts passed later are ignored.
     */
    private static ActivityDetection mInstance = null;

    /**
     * Static and replaced by a new client on every successful startDetection; it is null until the
     * first start, which isConnected absorbs through its catch.
     */
    private static GoogleApiClient mGoogleApiClient;
    private final Context mContext;

    private PendingIntent mActivityDetectionIntent;
    /**
     * Milliseconds: the resource value is taken as seconds and multiplied by 1000, so a resource
     * of 30 gives 30000.
     */
    private final int mActivityDetectionInterval;
    /**
     * True from a successful startDetection until a successful stopDetection; guards both methods.
     */
    private boolean mActivityDetectionStarted;
    
    private ActivityDetection(Context context) {
    	mContext 			= context;
    	mActivityDetectionInterval = context.getResources().getInteger(R.integer.activity_detection_interval) * 1000;
    	
   }

    public static ActivityDetection getInstance(Context context)
    {
	if (mInstance == null)
	    mInstance = new ActivityDetection(context);

	return mInstance;
    }

    private boolean isConnected() {
    	
    	// Any failure, including a client that was never built, counts as not connected.
    	try {
    		return mGoogleApiClient.isConnected();
    	} catch (Exception e) {
    		Log.e(TAG, e.getMessage());
    	}
    	
    	return false;
    }
    
    @Override
    public void onConnected(Bundle bundle) {
    	Log.i(TAG, "Connected!!");
    	
    	try {
	        if (!isConnected())
	        	return;

	        Intent intent = new Intent(mContext, ActivityDetectionService.class);
	        
	        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on repeated
	        // connects; the reference is kept so stopDetection can remove exactly these updates.
	        mActivityDetectionIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(mGoogleApiClient, mActivityDetectionInterval, mActivityDetectionIntent);
    	} catch(Exception e) {
    		Log.e(TAG, e.getMessage());
    	}
    }

    @Override
    public void onConnectionSuspended(int cause) { }

    @Override
    public void onConnectionFailed(ConnectionResult result) { }

    public synchronized boolean startDetection()
    {
    		// detection runs only once the app is activated (state 2)
    		if (mActivityDetectionStarted || ApplicationPrefs.getInstance(mContext).getAppActivatedState() != 2)
    			return false;
    		
    		// Returns true once connect is requested, before the connection exists; the actual
    		// update registration happens later in onConnected.
    		try {
	    		mGoogleApiClient = new GoogleApiClient.Builder(mContext)
	                .addConnectionCallbacks(this)
	                .addOnConnectionFailedListener(this)
	                .addApi(ActivityRecognition.API)
	                .build();
	            
	            mGoogleApiClient.connect();
	            
	            Log.i(TAG, "Starting ActivityDetection!");
	            
	            mActivityDetectionStarted = true;
	           
	            return true;
    		} catch (Exception e) {
    			Log.e(TAG, e.getMessage());
    		}
    		
    		return false;
    }

    public synchronized boolean stopDetection()
    {
        if (!mActivityDetectionStarted)
        	return false;
        
        try {
        
        	// The intent exists only if onConnected ran, so a start that never connected is just
        	// disconnected here.
        	if (isConnected() && mActivityDetectionIntent != null)
        		ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(mGoogleApiClient,	mActivityDetectionIntent);
    	
	        mGoogleApiClient.disconnect();
	        
	        Log.i(TAG, "Stopping ActivityDetection");
	        
	        mActivityDetectionStarted = false;
	
	        return true;
        
        } catch (Exception e) {
        	Log.e(TAG, e.getMessage());
        }
        
        return false;
    }

    /**
     * Must be declared as a service for the PendingIntent to reach it; IntentService runs
     * onHandleIntent on a worker thread, one intent at a time.
     */
    public static class ActivityDetectionService extends IntentService {

    	private final static String TAG = "OM.ActivityDetectionService";
    	
		public ActivityDetectionService() {
			super(TAG);
		}

		@Override
		protected void onHandleIntent(Intent intent) {
			try {
		    
		        // Intents carrying no recognition result are ignored without broadcasting.
		        if (!ActivityRecognitionResult.hasResult(intent))
		        	return;
    			
		        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
    
		        DetectedActivity activity = result.getMostProbableActivity();
		        List<DetectedActivity> probable = result.getProbableActivities();
		        Log.i(TAG, "" + result.toString());
		        
		        OMDetectedActivity omDetectedActivity = new OMDetectedActivity(activity.getType(), activity.getConfidence());
		        List<OMDetectedActivity> omProlable = new ArrayList<OMDetectedActivity>();
		        
		        for (int i = 0; i < probable.size(); i++) {
		        	DetectedActivity probableActivity = probable.get(i);
		        	omProlable.add(new OMDetectedActivity(probableActivity.getType(), probableActivity.getConfidence()));
		        }
		        
		        // Broadcast recognized activity to rest of app/process
		        OMActivityUpdateEvent activityUpdateEvent = new OMActivityUpdateEvent(
		        		omDetectedActivity, 
		        		omProlable, 
		        		result.getTime(), 
		        		System.currentTimeMillis() - (SystemClock.elapsedRealtime() - result.getElapsedRealtimeMillis()));
		        
		        // The event built above carries the wall-clock time of the result, estimated as
		        // now minus how long ago it was produced by elapsed realtime: now 1,000,000 ms,
		        // elapsed 50,000, result elapsed 48,000 gives 998,000.
		        EventCenter.getInstance().broadcast(activityUpdateEvent);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}			
		}

    }
}

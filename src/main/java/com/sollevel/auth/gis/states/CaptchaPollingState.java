package com.sollevel.auth.gis.states;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.events.CaptchaFailureEvt;
import com.sollevel.auth.gis.payload.CaptchaPollPayload;
import com.sollevel.http.OMHttpClient;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.net.http.AsyncHttpHandler;
import com.sollevel.net.http.HttpFactory;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.Constants;
import com.sollevel.util.StringUtil;

import java.net.HttpURLConnection;

/**
 * Base class for captcha polling. States which poll GIS
 * to get a response to a captcha should handle post results
 * by extending this base class.
 * 
 * Users of this class should override processHttpResponse 
 * method to parse http response for their specific captcha implementation.
 * 
 */
public abstract class CaptchaPollingState extends GISState
{
	private int mCaptchaPollCount;  // Counts http polling attempts.
	
	/**
	 * Max time we wait for captcha completion
	 */
	protected static final int DEFAULT_MAX_CAPTCHA_TIMEOUT = 60;
	/**
	 * Cleared by reset on every entry, so periodic AmIOn stays off unless a subclass sets this
	 * after onEnter.
	 */
	protected boolean mPeriodicAmIOn = false;
	protected int mCurrentRedirectCount = 0;
	private AmIOnEntry mAmIOnEntry;
	private long mStartTime;
	/**
	 * Number of periodic AmIOn checks made since entry.
	 */
	private int mTotalAttempts = 0;
	
	/**
     * Instantiates this class with a String defining its name
     */    
    public CaptchaPollingState(String name, StateMachine stateMachine)
    {        
        super(name, stateMachine);
    }
    
    /**
     * A helper method that waits a few seconds and then polls the given URL.
     * 
     * @param pollURL url to poll
     */
    private void delayAndPoll(final String pollURL)
    {
    	handleDelay(DEFAULT_POLL_TIME_SECS);    		
		performPolling(pollURL);				
    }
    
    private void notifyAuthSuccessEvt(final int sqmCode){
    	Log.i(TAG, "Auth success with ", sqmCode);
    	super.addAuthenticationResult(sqmCode, "1");
    	StateMachineEvent evt = new AuthSuccessEvt(null, sqmCode, null);
    	evt.setAccumulator(super.mAccumulator);
    	super.postEvent(evt);
    }
    
    /**
     * Blocks for DEFAULT_POLL_TIME_SECS, then fetches the AmIOn URL. Any outcome other than a
     * matching body goes back to captcha polling.
     */
    private void performAmIOn(final String pollURL)
    {
    	Log.i(TAG, "Checking AmIOn");
		handleDelay(DEFAULT_POLL_TIME_SECS);
		HttpFactory httpFactory = new HttpFactory();
        OMHttpClient httpClient = httpFactory.getApacheInstance(mAmIOnEntry.getUserAgent());        
        httpClient.sendHttpRequest(mAmIOnEntry.getUrl(), 0, null, new AsyncHttpHandler() {
            @Override
            public void onError(HttpResponse response) {
            	Log.i(TAG, "Periodic amIOn has not provided proper results. Continuing polling");
            	delayAndPoll(pollURL);
            }
            
            @Override
            public void onSuccess(HttpResponse response) {
            	// An empty expected string or an empty body cannot confirm access, so polling
            	// resumes instead of reporting success.
            	if(StringUtil.isNullOrEmpty(mAmIOnEntry.getResponse()) || StringUtil.isNullOrEmpty(response.getResponseBody())) {
            		Log.i(TAG, "Periodic amIOn has not provided proper results. Continuing polling");
            	    delayAndPoll(pollURL);
					return;
            	}
			   if (response.getResponseBody().contains(mAmIOnEntry.getResponse())) {
            	   Log.i(TAG, "Periodic AmIOn successful! Aborting auth");
        	       // Reported as 920004 after the 9-series conversion.
        	       notifyAuthSuccessEvt(get9SeriesErrorCode(20004));
			   } else {
			       Log.i(TAG, "Periodic amIOn has not provided proper results. Continuing polling");
			       delayAndPoll(pollURL);
			   }
            }            
        });
    }
	
	/**
	 * Handles captcha polling to check if a captcha is completed by the user
	 * 
	 * @param pollURL url to poll
	 */
	private void performPolling(final String pollURL)
	{        
        // No request is sent and the poll count is not incremented; captcha fails with 17303.
        if(StringUtil.isNullOrEmpty(pollURL))
        {  
            /*
             * Polling can happen only when we have a valid pollURL.
             * If pollURL is not provided, we cannot continue
             * polling so we fail captcha processing.
             */
            Log.e(TAG, "Error!!! No captcha polling url");
            notifyCaptchaFailure(17303);
            return;
        }
        
        Log.i(TAG, "Captcha polling url: ", pollURL);
        
        /* Update Redirect count */
        OMAccumulator accumulator = this.getAccumulator();
        // Overwritten only when the accumulator already holds a non-empty GISRedirectCount.
        if (accumulator != null && !StringUtil.isNullOrEmpty(accumulator.getValue("GISRedirectCount")))
        { 
            super.updateValue("GISRedirectCount", String.valueOf(mCurrentRedirectCount)); 
        }
              
        HttpFactory httpFactory = new HttpFactory();
        OMHttpClient httpClient = httpFactory.getApacheInstance(Constants.USER_AGENT);
        httpClient.sendHttpRequest(pollURL, 0, null, new AsyncHttpHandler() {
            @Override
            public void onError(HttpResponse response) {
				int resCode = response.getResponseCode();
				Log.e(TAG, String.format("Captcha polling error: URL=%s HttpStatusCode=%d", pollURL, resCode));
				addErrorTrace(String.valueOf(resCode), response.getThrowable().getMessage());

				// A response code of -4 is reported as 23420; every other transport error is
				// reported as 17402.
				if (resCode == -4) {
					notifyCaptchaFailure(23420);
				} else {
					notifyCaptchaFailure(17402);
				}
            }

            @Override
            public void onSuccess(HttpResponse response) {
				int resCode = response.getResponseCode();
				Log.i(TAG, "HTTP code returned(captcha polling): ", resCode);
				// Only 200 and 302 reach the subclass. Codes 400 to 600 inclusive fail with 17510;
				// anything else, such as 1xx or other 3xx, fails with 17001.
				if (resCode == HttpURLConnection.HTTP_OK || resCode == HttpURLConnection.HTTP_MOVED_TEMP)
				{
					processHttpResponse(response);
				}
				else
				{
					Log.e(TAG, String.format("GIS failure: HTTP code = %d", resCode));
					addErrorTrace(String.valueOf(response.getResponseCode()), response.getResponseBody());
					if (resCode >= 400 && resCode <= 600)
					{
						notifyCaptchaFailure(17510);
					}
					else
					{
						notifyCaptchaFailure(17001);
					}
				}
            }            
        });
        
        // Counts requests handed to the client, whatever their outcome.
        ++mCaptchaPollCount;
    	Log.i(TAG, String.format("Captcha polling URL=%s PollCount=%d", pollURL, mCaptchaPollCount));
	}
	
	/**
	 * Runs on every entry. mStartTime is the reference point for the per-minute AmIOn timer.
	 */
	private void reset() {
		mCaptchaPollCount = 0;
		mCurrentRedirectCount = 0;
		mPeriodicAmIOn = false;
		mTotalAttempts = 0;
		mStartTime = System.currentTimeMillis();
	}
	
	private boolean shouldPerformPeriodicAmIOn() {
		// Whole minutes since entry, rounded down, must exceed the number of AmIOn checks already
		// made, so at most one check runs per elapsed minute. For example, at 2 min 30 s with
		// mTotalAttempts = 1 a check runs; the next one waits until 3 minutes have passed.
		boolean timerHasElapsed = (int)((System.currentTimeMillis() - mStartTime)/60000L) > mTotalAttempts;
		return ((mAmIOnEntry != null) && mPeriodicAmIOn && timerHasElapsed);
	}
	
	/**
	 * Subclasses call this to issue the next poll. It chooses between an AmIOn check and a plain
	 * poll.
	 */
	protected void continuePolling(String pollURL) {
		if(shouldPerformPeriodicAmIOn()) {
			// Counted before the request goes out, so a continuePolling call in the same minute
			// falls through to a plain poll.
			mTotalAttempts++;
			performAmIOn(pollURL);
		} else {
			performPolling(pollURL);
		}
	}
    
    /**
     * Returns the number of captcha polling attempts thus far
     */
    protected final int getCaptchaPollCount()
    {
        return mCaptchaPollCount;
    }
    
    protected void notifyCaptchaFailure(int failureReason)
    {
    	super.addAuthenticationResult(failureReason, "0");
        CaptchaFailureEvt evt = new CaptchaFailureEvt(failureReason);
        evt.setAccumulator(super.mAccumulator);
        super.postEvent(evt);
    }
    
    /**
     * Override onEnter so we can start polling the captcha url
     * taken from the payload.
     */
    @Override
    public void onEnter()
    {
        super.onEnter();
        reset();
        // The payload must be a CaptchaPollPayload; any other type throws ClassCastException.
        CaptchaPollPayload pollPayload = (CaptchaPollPayload)super.getPayload();
        // May be null, in which case periodic AmIOn never runs.
        mAmIOnEntry = pollPayload.getAmIOnEntry();
        startPolling(pollPayload);
    }

    /**
     * Called only for HTTP 200 or 302. Implementations must either call continuePolling or post an
     * outcome, or the state stalls.
     */
    protected abstract void processHttpResponse(HttpResponse response);
	
	/**
	 * Resets CaptchaPollCounter
	 */
	public void resetCaptchaPollCounter() {
		// Resets only the poll count; the AmIOn timer and attempt count are untouched.
		mCaptchaPollCount = 0;
	}

    /**
     * Starts polling for captcha completion by the user.
     */
    protected void startPolling(CaptchaPollPayload pollPayload)
    {
        // get polling url from payload.
    	continuePolling(pollPayload.getPollURL());
    }
    
}

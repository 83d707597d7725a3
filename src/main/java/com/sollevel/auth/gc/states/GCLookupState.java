/*
 * GIS lookup state that adds retries for HTTP 503 errors and follows 302 redirects. A single
 * counter, mRetries, is reset on each entry and shared by two paths. handle503Retry retries the
 * given URL. processFinalResponse retries mProxyUrl when the login URL contains "Error 503". Each
 * retry waits with handleDelay(4) and then resumes the lookup. Once MAX_RETRIES is reached, the
 * first path fails the lookup with 26011, while the second falls through to the base
 * final-response handling.
 */
package com.sollevel.auth.gc.states;

import com.sollevel.auth.gis.states.LookupState;
import com.sollevel.auth.gis.util.GISMessage;
import com.sollevel.auth.gis.util.GisUtil;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.StringUtil;

import java.net.HttpURLConnection;

/**
 * State which performs GIS lookup
 */
public class GCLookupState extends LookupState {

    protected int mRetries = 0;

    /**
     * Create an instance of the lookup state
     *
     * @param sm
     */
    public GCLookupState(StateMachine sm) {
        super("GCLookupState", sm);
    }

    public GCLookupState(String name, StateMachine sm) {
        super(name, sm);
    }

    @Override
    protected boolean canHandle503Errors() {
        return true;
    }

    @Override
    protected void handle503Retry(HttpResponse response, String url) {
        // Example: if mRetries is MAX_RETRIES - 1, one more retry runs and raises it to
        // MAX_RETRIES, and the next 503 then fails the lookup.
        if (mRetries < MAX_RETRIES) {
            mRetries++;
            Log.i(TAG, CLASS_NAME, String.format("Attempt %d, URL : %s", mRetries, url));
            handleDelay(4);
            continueLookup(url);
        } else {
            Log.i(TAG, CLASS_NAME, "Max retry attempts exceeded");
            handleLookupFailed(response, 26011);
        }
    }

    @Override
    protected void handleNoGisTags(HttpResponse response) {
        if (response.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {

            // The redirect is counted before the Location header is checked, so a 302 with no
            // usable location still counts.
            mCurrentRedirectCount++;

            GisUtil gis = new GisUtil(TAG);
            String redirectURL = gis.getRedirectURL(response, mLastURL);
            if (StringUtil.isNullOrEmpty(redirectURL)) {
                Log.logDiagInfoEx(TAG, "Error: 302 Location header not found");
                notifyLookupFailure(17302);

                return;
            }

            super.continueLookup(redirectURL);
        }
        else {
            super.handleNoGisTags(response);
        }
    }

    @Override
    public void onEnter() {
        // Reset before super.onEnter, so each new lookup gets the full retry budget.
        mRetries = 0;
        super.onEnter();
    }

    @Override
    protected void processFinalResponse(GISMessage gisMessage, HttpResponse response) {
        String loginURL = gisMessage.getLoginURL();
        Log.i(TAG, CLASS_NAME, "loginURL = ", loginURL);

        if (loginURL != null) {
            // This is a substring match on the login URL text, not a check of the HTTP status.
            boolean error503 = loginURL.contains("Error 503");

            // A 503 error in the final response is retried while retries remain
            if (error503) {
                if (mRetries < MAX_RETRIES) {
                    mRetries++;
                    handleDelay(4);
                    continueLookup(mProxyUrl);
                    return;
                }
                else {
                    // Only logged here; control falls through to the base handling with the same
                    // message.
                    Log.e(TAG, "Max 503 attempts exceeded");
                }
            }
        }

        super.processFinalResponse(gisMessage, response);
    }

    @Override
    protected boolean responseContains503(HttpResponse response) {
        boolean contains503 = false;

		// A null body counts as no 503. Otherwise this is a plain substring search of the body
		// text.
		if ((response.getResponseBody() != null) && (response.getResponseBody().contains("Error 503"))) {
		    contains503 = true;
		}

		return contains503;
	}

}

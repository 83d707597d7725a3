/*
 * Probes internet reachability by fetching a URL and sorting the answer into one of four statuses.
 * A public testConnection overload picks the URL, rotating through the configured entry list or
 * falling back to one app-wide URL when the list is empty, and the inner helper sends an
 * asynchronous GET, over the transport network's socket factory when one exists. The response
 * handler writes the outer mStatus field and passes it to the registered callback. A non-UNKNOWN
 * override replaces every computed result, and the start time of each test feeds
 * timeElapsedSinceLastTest.
 */
package com.sollevel.conn.amion;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Network;
import android.os.Build;

import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.data.Config;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.net.http.AsyncHttpCallback;
import com.sollevel.net.http.HttpFactory;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.AppParams;
import com.sollevel.util.Constants;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import javax.net.SocketFactory;

/**
 * TestAmIOn tests the AmIOn url
 */
public class TestAmIOn
{

    private static final String TAG = "SMC.TestAmIOn";

    /**
     * WALLED_GARDEN is chosen when a 200 response lacks the expected text, or when the response
     * code is positive but not 200.
     */
    public enum INTERNET_STATUS
    {
        UNKNOWN,
        CONNECTED,
        DISCONNECTED,
        WALLED_GARDEN;
    }

    /**
     * While not UNKNOWN, every response, success or failure, sets mStatus to this value instead of
     * the computed one.
     */
    private INTERNET_STATUS mOverrideStatus = INTERNET_STATUS.UNKNOWN;

    /**
     * Last result written by the response handler and sent to the callback; setStatus can also
     * change it between tests.
     */
    private INTERNET_STATUS mStatus = INTERNET_STATUS.UNKNOWN;
    private IAmIOnCallback mAmIOnCallback;
    /**
     * Counts the tests that picked a list entry and is never reset; taken modulo the list size, so
     * rotation keeps going if the list length changes.
     */
    private int mIndex = 0;
    /**
     * Start time in milliseconds of the latest test, set before the request is sent; 0 until the
     * first test.
     */
    private long mLastTestTS = 0;
    /**
     * Decides whether onSuccess expects the selected entry's response or the app-wide one. Once
     * the list is found empty it is set to false, and set back to true when an entry is selected.
     */
    private boolean mIsUrlInProfile = true;
    /**
     * Entry picked by the latest list-based test; onSuccess reads its expected response text while
     * mIsUrlInProfile is true.
     */
    private AmIOnEntry mAmIOnEntry;

    public INTERNET_STATUS getOverride()
    {
        return mOverrideStatus;
    }

    public INTERNET_STATUS getStatus()
    {
        return mStatus;
    }

    public void registerCallback(IAmIOnCallback aCallback)
    {
        mAmIOnCallback = aCallback;
    }

    public void setOverride(INTERNET_STATUS aStatus)
    {
        mOverrideStatus = aStatus;
    }

    public void setStatus(INTERNET_STATUS aStatus)
    {
        mStatus = aStatus;
    }

    public void testConnection(Context context, int aRequestId)
    {
        // Default timeout of 20, used for both connect and read timeouts of the client.
        testConnection(context, aRequestId, 20);
    }

    public void testConnection(Context context, int aRequestId, int timeout)
    {
        // Redirects are not followed unless a strong-connection test is asked for.
        testConnection(context, aRequestId, timeout, false);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private SocketFactory getSocketFactory(Context context)
    {
        // With no transport network this returns null, and the null goes to the HTTP client
        // builder as is.
        Network network = NetworkTransportHelper.getInstance(context).getTransportNetwork();
        if (network != null)
        {
            return network.getSocketFactory();
        }

        return null;
    }

    /**
     * Initiates the amion test. Selects the URL from the available ones in the list
     * in round-robin fashion.
     */
    public void testConnection(Context aContext, int aRequestId,int timeout,boolean isStrongConnection)
    {
        // Recorded when the request starts, not when its response arrives.
        mLastTestTS = System.currentTimeMillis();

        String url;
        ArrayList<AmIOnEntry> amIOnList = Config.getInstance(aContext).getAmIOnList();
        if (amIOnList.size() > 0)
        {
            // With three entries, successive calls use indexes 0, 1, 2, 0, 1, ...
            mAmIOnEntry = amIOnList.get(mIndex++ % amIOnList.size());
            mIsUrlInProfile = true;
            url = mAmIOnEntry.getUrl();
        }
        else
        {
            // The fallback URL pairs with the app-wide expected response that onSuccess reads when
            // this flag is false.
            mIsUrlInProfile = false;
            url = Config.getInstance(aContext).getAmIOnUrl();
        }

        testConnection(aContext, url, Constants.USER_AGENT, aRequestId, timeout, isStrongConnection);
    }

    /**
     * Sends the amion request over the transport network, if one is set.
     */
    private void testConnection(Context context, String url, String useragent, int aRequestId, int timeout,boolean isStrongConnection)
    {

        SocketFactory socketFactory = getSocketFactory(context);
        // A new helper is made per request but holds no state; its handlers read mAmIOnEntry and
        // mIsUrlInProfile when the response arrives, so they see the latest selection.
        new OMHttpClientHelper().sendHttpRequest(aRequestId, url, useragent, socketFactory, timeout,isStrongConnection);
    }

    /**
     * Unregisters the callback.
     */
    public void unregistercallback()
    {
        // Responses arriving after this still update mStatus but report to nobody.
        mAmIOnCallback = null;
    }

    private class OMHttpClientHelper implements AsyncHttpCallback
    {
        private OMHttpClientHelper()
        {
        }

        private void reportCallback(int aRequestId)
        {
            // report back the amion status to the callback.
            if (mAmIOnCallback != null)
            {
                mAmIOnCallback.onTestAmIOnCallback(mStatus, aRequestId);
            }
        }

        private void sendHttpRequest(int aRequestId, String url, String useragent,
                                     SocketFactory socketFactory, int timeout,boolean isStrongConnection)
        {
            // Redirects are followed only for a strong-connection test, the same timeout applies
            // to connect and read, and the client reports back through onResponse on this helper.
            HttpFactory.getIpassHttpClientBuilder()
                    .setFollowRedirects(isStrongConnection)
                    .setSocketFactory(socketFactory)
                    .setConnectionTimeout(timeout)
                    .setReadTimeout(timeout)
                    .createUnsafeIpassHttpClient()
                    .getAsync(aRequestId, url, useragent, this);
        }

        @Override
        public void onResponse(HttpResponse response)
        {
            // Any response not marked successful goes to onFailure, which yields DISCONNECTED
            // unless overridden.
            if (response.isSuccess())
            {
                onSuccess(response);
            }
            else
            {
                onFailure(response);
            }
        }


        private void onFailure(HttpResponse response)
        {
            if (mOverrideStatus != INTERNET_STATUS.UNKNOWN)
            {
                Log.w(TAG, "TEST_MODE: override with "+String.valueOf(mOverrideStatus));
                mStatus = mOverrideStatus;
            }
            else
            {
                mStatus = INTERNET_STATUS.DISCONNECTED;
            }

            reportCallback(response.getRequestId());

        }

        private void onSuccess(HttpResponse response)
        {
            int requestId = response.getRequestId();
            int responseCode = response.getResponseCode();
            String body = response.getResponseBody();
            if (mOverrideStatus != INTERNET_STATUS.UNKNOWN)
            {
                Log.w(TAG, "TEST_MODE: override with "+String.valueOf(mOverrideStatus));
                mStatus = mOverrideStatus;
            }
            else if (responseCode == HttpURLConnection.HTTP_OK)
            {

                // The expected text comes from the same source as the URL, so a body containing it
                // means CONNECTED and any other 200 body means WALLED_GARDEN.
                String amionresponse = mIsUrlInProfile?mAmIOnEntry.getResponse(): AppParams.getAmIOnResponse();
                if ((body != null) && (body.contains(amionresponse)))
                {
                    mStatus = INTERNET_STATUS.CONNECTED;
                }
                else
                {
                    mStatus = INTERNET_STATUS.WALLED_GARDEN;
                }
            }
            else if (responseCode <= 0)
            {
                // A successful response carrying a code of zero or below counts as no
                // connectivity.
                mStatus = INTERNET_STATUS.DISCONNECTED;
            }
            else
            {
                // Any other positive code, such as 302 or 404, counts as a walled garden.
                mStatus = INTERNET_STATUS.WALLED_GARDEN;
            }

            reportCallback(requestId);
        }
    }

    /**
     * Interface for any class which wants to talk to TestAmIOn
     */
    public interface IAmIOnCallback
    {
        /**
         * Result from TestAmIOn
         *
         * @param aStatus the internet status found by the test
         * @param aRequestId the id of the request that was tested
         */
        public void onTestAmIOnCallback(INTERNET_STATUS aStatus, int aRequestId);
    }

    /**
     * Returns no of seconds elapsed since the last test
     */
    public long timeElapsedSinceLastTest()
    {
        // Whole seconds, truncated: 2500 ms gives 2; before any test mLastTestTS is 0, so this
        // returns seconds since the epoch.
        return (System.currentTimeMillis() - mLastTestTS) / 1000;
    }
}

/*
 * Fetches a dialer ID over HTTP and passes it to an IDialerIdMgr. The constructor sets up the
 * client with a key header and content type. getDialerId stores the manager, then sends the
 * request. The client reports back through httpInterfaceCallback, which reads the status and body
 * from the same client. A body is kept only if isValidDialerId accepts it; on any failure the
 * manager's state goes back to INIT.
 */
package com.sollevel.data;

import com.sollevel.data.ApplicationPrefs.EnumClientIdState;
import com.sollevel.http.HttpCallBack;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http.UserRequest;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.net.HttpURLConnection;

public class DialerIdRetriever implements HttpCallBack
{
    static final private String TAG = "DialerIdRetriever";
    final private String KeyName = "X-OM-ACA-Key";
    final private String KeyValue;

    OMHttpClient mHttpClient = null;
    IDialerIdMgr mMgr;

    public DialerIdRetriever(String server, String content, String keyValue)
    {
        KeyValue = keyValue;
        // Passes this object as the callback, so responses arrive in httpInterfaceCallback.
        mHttpClient = new OMHttpClient(this, server, true);
        // Every request from this client carries the key header.
        mHttpClient.setHeader(KeyName, KeyValue);
        mHttpClient.setContentType(content);
    }

    /**
     * Rejects null or empty input and any character outside letters, digits, '_' and '^'. "ab_9^"
     * passes; "ab-9" fails at '-'.
     */
    static boolean isValidDialerId(String dialerId)
    {
        boolean result = true;
        if (StringUtil.isNullOrEmpty(dialerId))
        {
            result = false;
        }
        else
        {
            for (int i=0; i<dialerId.length(); i++)
            {
                char ch = dialerId.charAt(i);
                //only allow alphanumeric char, '_' and '^'
                if ("_^abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(ch) < 0)
                {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    public void getDialerId(String url, int taskId, IDialerIdMgr mgr)
    {
        // Must be set before the response arrives, since the callback calls mMgr. A later call
        // replaces the manager for any request still pending.
        mMgr = mgr;
        mHttpClient.sendHttpRequest(url, taskId, null);
    }

    @Override
    public void httpInterfaceCallback(UserRequest request)
    {
        synchronized (this)
        {
            int responseCode = mHttpClient.getStatusCode();
            Log.i(TAG, "received response code: " + responseCode);
            // A non-200 status resets to INIT whatever the current state. A 200 body is used only
            // while the manager is still RETRIEVING_CLIENT_ID and is otherwise ignored.
            if (responseCode != HttpURLConnection.HTTP_OK)
            {
                mMgr.setState(EnumClientIdState.INIT); // unable to get the client ID
            }
            else if (mMgr.getState()== EnumClientIdState.RETRIEVING_CLIENT_ID)
            {
                String dialerId = mHttpClient.getResponseData();
                if (isValidDialerId(dialerId))
                {
                    mMgr.handleReceivedDialerId(dialerId);
                }
                else
                {
                    // The rejected value is logged, and the state returns to INIT so retrieval can
                    // start again.
                    Log.e(TAG, "invalid dialerid: ", dialerId);
                    mMgr.setState(EnumClientIdState.INIT); // unable to get a valid client ID
                }
            }
        }
    }

    public interface IDialerIdMgr
    {
        public void handleReceivedDialerId(String dialerId);
        public void setState(EnumClientIdState newState);
        public EnumClientIdState getState();
        public String getDialerId();
    }
}

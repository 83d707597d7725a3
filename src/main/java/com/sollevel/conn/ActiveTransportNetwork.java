package com.sollevel.conn;

import android.net.Network;

import com.sollevel.http.IPassURLEncoder;
import com.sollevel.jsonlog.connection.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

/**
 * ActiveTransportNetwork wrapper class
 */

public class ActiveTransportNetwork
{
    private static String TAG = "OM." + ActiveTransportNetwork.class.getSimpleName();

    private Network mNetwork;

    /**
     * Package-private; instances are created only by code in com.sollevel.conn.
     */
    ActiveTransportNetwork(Network network)
    {
        mNetwork = network;
    }

    /**
     * returns Network as accessor to platform
     * @return Network
     */
    public Network getNetwork()
    {
        return mNetwork;
    }

    /**
     * get the URLConnection object for the requestUrl
     *
     * @param requestUrl: the task's request Url string
     * @return URLConnection url connection object for requestUrl
     */
    public URLConnection getURLConnection(String requestUrl)
    {
        // Returns null when there is no network or when opening the connection throws IOException.
        URLConnection conn = null;
        if (mNetwork != null)
        {
            String trimmedUrl = null;
            try
            {
                trimmedUrl = requestUrl.trim();
                Log.i(TAG, "requestUrl:", requestUrl);
                // Used only as a syntax check. If the string is rejected, the trimmed URL is
                // passed through IPassURLEncoder before it is parsed as a URL.
                new URI(requestUrl);
            }
            catch (URISyntaxException e)
            {
                Log.i(TAG, "requestUrl:" + e.getMessage());
                trimmedUrl = new IPassURLEncoder().encodeUrl(trimmedUrl);
                Log.i(TAG, "encoded requestUrl:", trimmedUrl);
            }

            try
            {
                URL url = new URL(trimmedUrl);
                // Opening through mNetwork binds this connection to that network rather than the
                // process default.
                conn = mNetwork.openConnection(url);
            }
            catch (IOException e)
            {
                Log.e(TAG, "IOException:", e.getMessage());
            }
        } 
        else
        {
            Log.e(TAG, "No active network available");
        }
        return conn;
    }
}

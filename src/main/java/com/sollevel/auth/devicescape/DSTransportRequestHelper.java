package com.sollevel.auth.devicescape;

import android.content.Context;
import android.net.Network;

import com.sollevel.conn.ActiveTransportNetwork;
import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.constants.EnumTransportNetwork;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMTransportAvailableEvent;
import com.sollevel.events.OMTransportLostEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.receiver.OMEventReceiver;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Helper to request network transport for DS login operation. Also
 * maintains the status of the transport network request.
 * <p>
 * When a transport is set it performs a transport network request to Wi-Fi and
 * tracks availability and loss of the resulting network.
 * 
 * */
public class DSTransportRequestHelper
{
    private static final String TAG = "OM.DS.DSTransportRequestHelper";
    
    private Context mContext;
    
    // reference to the transport helper - which performs the actual transport request
    private NetworkTransportHelper mTransportHelper;

    /**
     * Cleared at the start of each setTransport, set only by the first availability event after
     * that, and cleared by any loss event.
     */
    private boolean mIsTransportAvailable;

    private TransportAvailableReceiver mTransportAvailableReceiver;
    private TransportLossReceiver mTransportLossReceiver;

    // object that we wait on for transport availability
    private CountDownLatch mTransportAvailableSignal;
    
    // store the valid network transport reference
    private Network mTransportNetwork = null;

    public DSTransportRequestHelper(Context context)
    {
        mContext = context;
    }

    /**
     * Creates new receiver instances on every call, so each setTransport subscribes afresh;
     * resetTransport must run to unsubscribe them.
     */
    private void registerTransportReceivers()
    {
        mTransportAvailableReceiver = new TransportAvailableReceiver();
        mTransportLossReceiver = new TransportLossReceiver();

        EventCenter.getInstance().subscribe(OMTransportAvailableEvent.class, mTransportAvailableReceiver);
        EventCenter.getInstance().subscribe(OMTransportLostEvent.class, mTransportLossReceiver);
    }

    /**
     * The latch starts at a count of 1, so only the first countDown releases waiters and later
     * calls do nothing. If no latch exists yet, the exception is logged, not thrown.
     */
    private void setTransportAvailableSignal()
    {
        try
        {
            Log.d(TAG, "Setting Transport Available Signal");
            mTransportAvailableSignal.countDown();
        }
        catch (Exception e)
        {
            Log.e(TAG, e);
        }
    }

    private void unregisterTransportReceivers()
    {
        EventCenter.getInstance().unsubscribe(mTransportAvailableReceiver);
        EventCenter.getInstance().unsubscribe(mTransportLossReceiver);

        mTransportAvailableReceiver = null;
        mTransportLossReceiver = null;
    }

    /**
     * Returns either when the latch is released or when the timeout ends. The caller reads
     * mIsTransportAvailable for the outcome, not this method.
     */
    private void waitForResult(long timeout)
    {
        try
        {
            Log.d(TAG, "Waiting for mTransportAvailableSignal Result...");
            mTransportAvailableSignal.await(timeout, TimeUnit.MILLISECONDS);
            Log.d(TAG, "Waiting for mTransportAvailableSignal Result Done");
        }
        catch (InterruptedException e)
        {
            Log.e(TAG, e);
        }
        catch (Exception e)
        {
            Log.e(TAG, e);
        }
    }

    protected final NetworkTransportHelper getNetworkTransportHelper()
    {
        return NetworkTransportHelper.getInstance(mContext);
    }

    /**
     * Waits for transport availability
     * @return True if transport is available, FALSE otherwise
     */
    public boolean getTransportAvailability()
    {
        // Blocks for at most 5000 ms (5 s). It returns false if no availability event set the flag
        // before then.
        waitForResult(5000);
        return mIsTransportAvailable;
    }

    /**
     * Get valid transport network reference
     * @return Returns the transport Network reference
     */
    public Network getTransportNetwork()
    {
        return mTransportNetwork;
    }
    
    /**
     * Resets / clean up the objects created to request transport
     */
    public void resetTransport()
    {
        // Only unsubscribes the receivers; mTransportNetwork and mIsTransportAvailable keep their
        // last values.
        unregisterTransportReceivers();
    }
    
    /**
     * Try to set transport for network operation. Registers for transport events and
     * requests a Wi-Fi network transport. If the transport is already available, the
     * availability signal is set right away.
     */
    public NetworkTransportHelper.NetworkTransportStatusCode setTransport()
    {
        NetworkTransportHelper.NetworkTransportStatusCode transportStatus = NetworkTransportHelper.NetworkTransportStatusCode.NOT_REQUESTED;
        // Cleared before subscribing so a true left over from an earlier request doesn't make
        // TransportAvailableReceiver ignore the next event.
        mIsTransportAvailable = false;

        // register for transport related event notifications
        registerTransportReceivers();

        // get the network transport helper
        mTransportHelper = getNetworkTransportHelper();

        // With no helper, no latch is created and the status stays NOT_REQUESTED.
        if (mTransportHelper != null)
        {
            // store a reference to the mTransportAvailableSignal - so that the caller
            // can wait until the network transport is available
            mTransportAvailableSignal = new CountDownLatch(1);

            // The new latch and the cleared network are in place before requestNetwork, so an
            // event fired during the request applies to this request.
            mTransportNetwork = null;

            // ask the transport helper to request a network transport 
            transportStatus = mTransportHelper.requestNetwork(EnumTransportNetwork.TRANSPORT_NETWORK_WIFI);
        }
        
        // On AVAILABLE only the latch is released; mIsTransportAvailable and mTransportNetwork are
        // set only by TransportAvailableReceiver.
        if (transportStatus == NetworkTransportHelper.NetworkTransportStatusCode.AVAILABLE)
        {
            // network is already available - so we can open the connection now
            setTransportAvailableSignal();
        }
        else
        {
            // this doesn't actually set the network to WiFi.
            // it just throws a Log.i entry to indicate that a transport request was made to Wi-fi
            Log.i(TAG, "Requested network transport to Wi-Fi");
        }

        return transportStatus;
    }
    
    /**
     * Accepts only the first availability event after setTransport; it stores that network and
     * releases the waiter.
     */
    private class TransportAvailableReceiver extends OMEventReceiver<OMTransportAvailableEvent>
    {
        @Override
        public void onEvent(OMTransportAvailableEvent event)
        {
            if (event == null)
                return;

            // Later availability events are ignored until a loss event clears the flag, so the
            // first network reported is kept.
            if (mIsTransportAvailable)
                return;

            ActiveTransportNetwork activeTransportNetwork = event.getTransportNetwork();

            if (activeTransportNetwork != null)
            {
                // a new transport network is available - so store the reference
                Network network = activeTransportNetwork.getNetwork();

                Log.i(TAG, "onAvailable:", network);

                mIsTransportAvailable = true;

                mTransportNetwork = network;

                // indicate to the waiting process that the transport is available
                setTransportAvailableSignal();
            }
            else
            {
                Log.e(TAG, "invalid active transport");
            }
        }
    }

    /**
     * Any loss event clears the availability flag, even one without a network, and the lost
     * network is not compared with the stored one. The latch is not re-armed.
     */
    private class TransportLossReceiver extends OMEventReceiver<OMTransportLostEvent>
    {
        @Override
        public void onEvent(OMTransportLostEvent event)
        {
            if (event == null)
                return;

            mIsTransportAvailable = false;

            ActiveTransportNetwork activeTransportNetwork = event.getTransportNetwork();

            if (activeTransportNetwork != null)
            {
                Network network = activeTransportNetwork.getNetwork();

                Log.i(TAG, "onLost:", network);

                mTransportNetwork = null;
            }
        }
    }
}

/*
 * Checks whether a freshly joined Wi-Fi network already reaches the internet or sits behind a
 * login page. On entry it records the DHCP details into the machine's accumulator and
 * disassociates if none are available. On Lollipop and later it requests the Wi-Fi transport and,
 * unless that is already available, waits for a transport-available event before starting. The
 * check fetches the first configured URL. A 200 response containing the expected text, an empty
 * body, or an unexpected status leads to disassociation. A 200 response with other content, or a
 * 301 or 302 redirect, posts a StartLoginEvent. On exit it stamps an end time and drops the
 * transport subscription.
 */
package com.sollevel.themis.probe.states;

import android.net.Network;
import android.os.Build;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.conn.ActiveTransportNetwork;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.conn.payload.AmIOnResult;
import com.sollevel.conn.wlan.OMDhcpInfo;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.WifiStateMachine;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumTransportNetwork;
import com.sollevel.data.Config;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMTransportAvailableEvent;
import com.sollevel.http.HttpCallBack;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http.UserRequest;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.themis.probe.events.DisassociateEvent;
import com.sollevel.themis.probe.events.StartLoginEvent;
import com.sollevel.themis.probe.payload.ProbePayload;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.net.HttpURLConnection;
import java.util.List;

public class AmIOnState extends AbstractState implements HttpCallBack
{
    public static final String CLASSNAME = "AmIOnState: ";

    /**
     * Set in startAmIOn from the first configured entry and read again when the response arrives,
     * to compare the body and build the login result.
     */
    private AmIOnEntry mAmIOnEntry;

    private OMHttpClient mHttpClient;
    private OMAccumulator mAmIonTraceAccumulator;

    private TransportAvailableReceiver mTransportAvailableReceiver;
    /**
     * Reset to false on each entry and set after the check starts from a transport event, so
     * repeated transport events start the check only once.
     */
    private boolean mIsTransportAvailable;
    private NetworkTransportHelper mTransportHelper;

    public AmIOnState(StateMachine sm)
    {
        super(CLASSNAME, sm);
    }

    /**
     * Posts the disassociate event with the flag false and the state's accumulator, so the trace
     * gathered here goes with it.
     */
    private void disassociate()
    {
        ProbePayload payload = (ProbePayload)super.getPayload();
        // False means the probe is not reported as done.
        DisassociateEvent event = new DisassociateEvent(payload.getProbingNetwork(), payload.getAuthMethod(), false);
        event.setAccumulator(super.getAccumulator());
        super.postEvent(event);
    }

    /**
     * Returns false only when the Wi-Fi machine has no DHCP info. The individual DHCP fields are
     * stored as they come, even when null. The client IP is written twice, at the top level and as
     * NIC inside the DHCPInfo group.
     */
    private boolean isRecordDHCPInfo()
    {
        //record DHCP information
        ConnectionManagerSM cmSM = ConnectionManagerSM.getInstance(mAppContext);
        WifiStateMachine wsSM = cmSM.getWifiSM();

        String clientIpAddress = wsSM.getIpAddress();
        OMDhcpInfo omDhcpInfo = wsSM.getDhcpInfo();
        if (omDhcpInfo == null)
            return false;

        String dns1 = omDhcpInfo.getDns1();
        String dns2 = omDhcpInfo.getDns2();
        String dhcp = omDhcpInfo.getServerAddress();
        String gateway = omDhcpInfo.getGateway();

        OMAccumulator acc = super.getAccumulator();
        acc.addLeafAccumulator(new OMLeafAccumulator("clientIPAddress", clientIpAddress));
        acc.addLeafAccumulator(new OMLeafAccumulator("dhcpAcquiredMillis", Long.toString(System.currentTimeMillis())));
        OMAccumulator dhcpInfoAcc = new OMAccumulator("DHCPInfo");
        dhcpInfoAcc.addLeafAccumulator(new OMLeafAccumulator("NIC", clientIpAddress));
        dhcpInfoAcc.addLeafAccumulator(new OMLeafAccumulator("DNS1", dns1));
        dhcpInfoAcc.addLeafAccumulator(new OMLeafAccumulator("DNS2", dns2));
        dhcpInfoAcc.addLeafAccumulator(new OMLeafAccumulator("DHCP", dhcp));
        dhcpInfoAcc.addLeafAccumulator(new OMLeafAccumulator("Gateway", gateway));
        acc.addAccumulator(dhcpInfoAcc);
        return true;
    }

    private void postLoginEvent(WiFiNetwork probingNetwork, EnumAuthenticationMethod authenticatorType, HttpResponse rsp,
                                AmIOnEntry entry)
    {
        // The result pairs the configured URL and expected response with the actual response, so
        // the login step gets both the probe target and what came back.
        AmIOnResult result = new AmIOnResult(entry.getUrl(), entry.getResponse(), rsp);
        StartLoginEvent event = new StartLoginEvent(probingNetwork, authenticatorType, rsp, result);
        event.setAccumulator(super.getAccumulator());
        super.postEvent(event);
    }

    private void processResponse(UserRequest userRequest)
    {
        // Runs from httpInterfaceCallback. The status code is read first so the trace record and
        // the switch below use the same value.
        int responseCode = mHttpClient.getStatusCode();

        ProbePayload payload = (ProbePayload)super.getPayload();
        long recEndTime = System.currentTimeMillis();

        // The proxy and manual-redirect values recorded here are fixed at false and true rather
        // than taken from the request.
        recordAmIOnEnd(userRequest.getRequestUrl(), mHttpClient.getUserAgent(), mHttpClient.getResponseData(),
                responseCode, false, true, recEndTime, mAmIonTraceAccumulator);

        WiFiNetwork probingNetwork = payload.getProbingNetwork();

        switch (responseCode)
        {
            case HttpURLConnection.HTTP_OK:
                String responseBody = mHttpClient.getResponseData();
                if (!StringUtil.isNullOrEmpty(responseBody))
                {
                    // Expected text found anywhere in the body as a substring counts as being
                    // online. A 200 with any other body is treated as a login page.
                    if (responseBody.contains(mAmIOnEntry.getResponse()))
                    {
                        Log.i(TAG, CLASS_NAME, "Connected to internet");
                        disassociate();
                    } else
                    {
                        postLoginEvent(probingNetwork, payload.getAuthMethod(), mHttpClient.getHttpResponse(userRequest), mAmIOnEntry);
                    }
                } else
                {
                    disassociate();
                }
                break;
            // Both redirect codes are treated as a captive redirect and passed to the login state
            // with the raw HTTP response.
            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
                postLoginEvent(probingNetwork, payload.getAuthMethod(), mHttpClient.getHttpResponse(userRequest), mAmIOnEntry);
                break;
            // Any other status, including 4xx and 5xx, ends the probe by disassociating.
            default:
                disassociate();
                break;
        }


    }

    private void recordAMIonStart(OMAccumulator amIonStartTraceAccumulator, long traceStartTime)
    {
        amIonStartTraceAccumulator.addLeafAccumulator(
                new OMLeafAccumulator("traceStartMillis", String.valueOf(traceStartTime)));
    }

    private void recordAmIOnEnd(String requestUrl, String userAgent, String responseData, int statusCode,
                                boolean isProxyUsed, boolean isManualRedirect, long endTime, OMAccumulator acc)
    {
        // A null trace accumulator records nothing and attaches nothing to the state.
        if (acc != null)
        {
            acc.addLeafAccumulator(new OMLeafAccumulator("URL", requestUrl));
            acc.addLeafAccumulator(new OMLeafAccumulator("UserAgent", userAgent));
            acc.addLeafAccumulator(new OMLeafAccumulator("ResponseData", responseData));
            acc.addLeafAccumulator(new OMLeafAccumulator("StatusCode", String.valueOf(statusCode)));
            acc.addLeafAccumulator(new OMLeafAccumulator("ProxyUsed", String.valueOf(isProxyUsed)));
            acc.addLeafAccumulator(new OMLeafAccumulator("manualRedirect", String.valueOf(isManualRedirect)));
            acc.addLeafAccumulator(new OMLeafAccumulator("traceEndMillis", String.valueOf(endTime)));
            super.addAccumulator(acc);
        }
    }

    private void registerTransportReceivers()
    {
        mTransportAvailableReceiver = new TransportAvailableReceiver();
        EventCenter.getInstance().subscribe(OMTransportAvailableEvent.class, mTransportAvailableReceiver);
    }

    private void startAmIOn()
    {
        // This start time is recorded before the entry list is checked, so it is present even when
        // the list is empty and no request is sent.
        super.getAccumulator().addLeafAccumulator(new OMLeafAccumulator("AmIOnStartMillis",
                Long.toString(System.currentTimeMillis())));

        //recording for AmI On trace timing
        long recordAmIonStartTime = System.currentTimeMillis();
        mAmIonTraceAccumulator = new OMAccumulator("AmIOnTrace");
        recordAMIonStart(mAmIonTraceAccumulator, recordAmIonStartTime);

        // Only the first entry is used. An empty list disassociates right away without any HTTP
        // request.
        List<AmIOnEntry> list = Config.getInstance(mAppContext).getAmIOnList();

        if (list.size() > 0)
        {
            mAmIOnEntry = list.get(0);
        } else
        {
            disassociate();
            return;
        }

        //create http client and call back for http event
        mHttpClient = new OMHttpClient(this, mAmIOnEntry.getUserAgent());
        // HTML redirects are allowed on the client used for this single request, whose response
        // comes back through httpInterfaceCallback.
        mHttpClient.setAllowHtmlRedirect(true);
        UserRequest userRequest = new UserRequest(1, mAmIOnEntry.getUrl(), 0, "", 0, false);
        mHttpClient.sendHttpRequest(userRequest);

    }

    /**
     * Paired with registerTransportReceivers in onEnter under the same SDK check, and called from
     * onExit.
     */
    private void unregisterTransportReceivers()
    {
        EventCenter.getInstance().unsubscribe(mTransportAvailableReceiver);
        mTransportAvailableReceiver = null;
    }

    @Override public void httpInterfaceCallback(UserRequest userRequest)
    {
        processResponse(userRequest);
    }

    @Override public void onEnter()
    {
        super.onEnter();

        // Before Lollipop the check starts straight after the DHCP info is recorded. Without DHCP
        // info the state disassociates.
        if (isRecordDHCPInfo())
        {
            if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.LOLLIPOP)
            {
                mIsTransportAvailable = false;
                // The receiver is registered before the transport is requested, so an availability
                // event raised by that request can still start the check.
                registerTransportReceivers();
                mTransportHelper = NetworkTransportHelper.getInstance(mAppContext);
                // With no helper the method returns without starting or disassociating, and only a
                // later transport event can start the check.
                if (mTransportHelper == null)
                    return;

                NetworkTransportHelper.NetworkTransportStatusCode status = mTransportHelper.requestNetwork(
                        EnumTransportNetwork.TRANSPORT_NETWORK_WIFI);
                // An AVAILABLE status falls through to start the check at once. Any other status
                // leaves the start to TransportAvailableReceiver.
                if (status != NetworkTransportHelper.NetworkTransportStatusCode.AVAILABLE)
                {
                    Log.i(TAG, CLASS_NAME, "Request network transport to Wi-Fi");
                    return;
                }
            }
            startAmIOn();
        } else
        {
            disassociate();
        }

    }

    @Override public void onExit()
    {
        super.onExit();
        // The end time is stamped on every exit, whichever response path led out of the state.
        super.getAccumulator().addLeafAccumulator(new OMLeafAccumulator("AmIOnEndMillis",
                Long.toString(System.currentTimeMillis())));

        if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.LOLLIPOP)
        {
            unregisterTransportReceivers();
        }
    }

    /**
     * Starts the online check on the first transport-available event that carries a non-null
     * network after entry. An event with no active network is logged and ignored.
     */
    private class TransportAvailableReceiver extends OMEventReceiver<OMTransportAvailableEvent>
    {
        @Override public void onEvent(OMTransportAvailableEvent omTransportAvailableEvent)
        {
            if (omTransportAvailableEvent != null && !mIsTransportAvailable)
            {
                ActiveTransportNetwork activeNetwork = omTransportAvailableEvent.getTransportNetwork();
                if (activeNetwork != null)
                {
                    Network network = activeNetwork.getNetwork();
                    Log.i(TAG, CLASS_NAME, "onAvailable: ", network);
                    startAmIOn();
                    mIsTransportAvailable = true;
                } else
                {
                    Log.e(TAG, CLASS_NAME, "invalid active transport");
                }
            }
        }
    }
}

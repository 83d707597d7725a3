/*
 * Runs the lookup step of a GIS login. On entry it resets the redirect count, the last URL and the
 * proxy URL, then either parses an HTTP response already carried in the LookupPayload or sends a
 * request to the payload's start URL. Responses with status 200 or 302 are parsed for a GIS
 * message, which leads to an AuthenticateEvt, a follow-up request to a proxy URL, or a
 * LookupFailedEvt with a numeric code. Responses without GIS tags are followed through 302
 * Location headers or meta-refresh pages for up to six hops. They can also be matched against
 * already-logged-in text, which posts an AuthSuccessEvt. 503 handling is disabled here; a subclass
 * turns it on by overriding canHandle503Errors, responseContains503 and handle503Retry, and all
 * paths share the URL, proxy, TLS and redirect-count fields.
 */
package com.sollevel.auth.gis.states;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.events.AuthenticateEvt;
import com.sollevel.auth.gis.events.LookupFailedEvt;
import com.sollevel.auth.gis.payload.LookupPayload;
import com.sollevel.auth.gis.util.GISMessage;
import com.sollevel.auth.gis.util.GisUtil;
import com.sollevel.data.Config;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.net.http.AsyncHttpHandler;
import com.sollevel.net.http.HttpFactory;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.Constants;
import com.sollevel.util.StringUtil;
import com.sollevel.util.Util;

import java.net.HttpURLConnection;

/**
 * Class to send the initial request to the AP device.
 */
public class LookupState extends GISState
{
    /**
     * Set by processProxyResponse to the URL the proxy message pointed at. getRetryUrl compares
     * each response's URL with it to decide whether the proxy is the server to retry.
     */
    protected String mProxyUrl;

    /**
     * Written by continueLookup before each request is sent, so it names the URL of the latest
     * request. It is the base for resolving Location and meta-refresh URLs, and the fallback when
     * a proxy message carries no next URL.
     */
    protected String mLastURL;  
     
    /**
     * Static, so the value is shared by every instance; getRetryUrl lowers it to 2 when the retry
     * target is the originating server.
     */
    protected static int MAX_RETRIES = 5 ;

    /* Current redirect count */
    protected int mCurrentRedirectCount;
    
    /*Contains the originating server*/
    private String mOriginatingServer;
    
    /**
     * Taken from the payload in startLookup and handed to every HTTP client this state creates,
     * and onward in the AuthenticateEvt.
     */
    private String[] mTlsProtocols;

    public LookupState(StateMachine parent)
    {
        // Delegates with the default log tag.
        this("LookupState: ", parent);
        
    }
     
    public LookupState(String tag, StateMachine parent)
    {
        super(tag, parent);
    }
    
    /**
     * This method will return the appropriate URL to be used for retry depending on 
     * whether proxy or portal server is contacted.
     * @param response
     */
    private String getRetryUrl(HttpResponse response){
        String tmpUrl = null;
        // Chooses the retry target in this order: the proxy URL when the response came from it,
        // then the last requested URL, then the originating server. Because onEnter sets mProxyUrl
        // to "" rather than null, the first branch then rests on the URL comparison alone.
        if ((mProxyUrl != null) && (response.getURL().equals(mProxyUrl))){
            //Server contacted is the proxy server. Return the proxy url as the URL to retry.
            tmpUrl =  mProxyUrl;
        } else if( !StringUtil.isNullOrEmpty((mLastURL))) {
            // continueLookup always sets mLastURL before sending, so this branch applies to any
            // response produced by a request from this state.
            tmpUrl = mLastURL;
        } else {
            /* This will happen in case of startLookup */
            MAX_RETRIES = 2 ;
            // Reached when startLookup parsed a payload response without sending anything, leaving
            // mLastURL as "". mOriginatingServer then holds that response's URL.
            tmpUrl = mOriginatingServer ;
        }
        
        return tmpUrl;
    }
    
    private boolean handle503Error(HttpResponse response) {
        boolean retVal = false;

        // Both hooks must return true. With this class's defaults this is always false, so callers
        // fall through to their failure paths. A true return means the retry has been handed off
        // and the caller must not post a failure.
        if (canHandle503Errors() && responseContains503(response)) {
            String responseBody = response.getResponseBody();
            Log.i(TAG, CLASS_NAME, "Handling 503 error for response : ", responseBody);
            handle503Retry(response, getRetryUrl(response));
            retVal = true;
        } else {
            Log.i(TAG, CLASS_NAME, "Will not handle 503");
        }

        return retVal;
    }

    /**
     * Used for onSuccess statuses other than 200 and 302 that the 503 hooks did not take. For
     * example, a 404 records error trace "404" with the body and posts LookupFailedEvt(17402).
     */
    private void handleLookupFailed(HttpResponse response) {
        int responseCode = response.getResponseCode();
        Log.e(TAG, CLASS_NAME, String.format("GIS failure: HTTP code = %d", responseCode));
        /* Add the error trace to internal metrics */
        addErrorTrace(String.valueOf(response.getResponseCode()), response.getResponseBody());
        addGisResponseDataToLoginInfoAccumulator("lookup", response);
        notifyLookupFailure(17402);
    }

    private void handleLookupSuccess(HttpResponse response) {
        // Reached for 200 and 302 responses and for a response supplied in the payload; the
        // response data is recorded before parsing so it is kept whatever the outcome.
        addGisResponseDataToLoginInfoAccumulator("lookup", response);
        processHttpResponse(response);
    }

    private void handleNoGISTagFailure(HttpResponse response, int code) {
        // Code -4 maps to 23420 and any other code to 17402, the same mapping onError uses.
        int errorToPost = code == -4
                ? 23420 : 17402;
        Log.logDiagInfoEx(TAG, CLASS_NAME, String.format("unhandled Http status code: %d", code));
        /* Add the error trace to internal metrics */
        super.addErrorTrace(String.valueOf(code), response.getResponseBody());
        notifyLookupFailure(errorToPost);
    }
    
    private void processGISInfo(GISMessage message, HttpResponse response)
    {
        int errorToPost;
        /* Add the GIS message to the accumulator */
        super.addLeafAccumulator(new OMLeafAccumulator("GISMessage", message.toString()));
        int messageType = message.getMessageType();
        int responseCode = message.getResponseCode();
        Log.i(TAG, CLASS_NAME, String.format("message type:%s, responseCode %s", messageType, responseCode));
        // Only two message types are accepted; any other type posts 17001.
        switch (messageType)
        {
            // INITIAL_REDIRECT
            case 100:
                switch (responseCode)
                {
                    // The only outcome that moves on to authentication.
                    case 0:
                        processFinalResponse(message, response);
                        break;
                    case 105:
                        Log.logDiagInfoEx(TAG, CLASS_NAME, String.format("message type: INITIAL_REDIRECT, "
                                + "response code: %d", responseCode));
                        // For example, message type 100 with response code 105 posts
                        // LookupFailedEvt carrying GIS_SERVER_DISABLED.
                        errorToPost = GisAuthNotification.GIS_SERVER_DISABLED;
                        notifyLookupFailure(errorToPost);
                        break;
                    case 255:
                        Log.logDiagInfoEx(TAG, CLASS_NAME, String.format("message type: INITIAL_REDIRECT, "
                                + "response code: %d", responseCode));
                        errorToPost = 17255;
                        notifyLookupFailure(errorToPost);
                        break;
                    default:
                        Log.logDiagInfoEx(TAG, CLASS_NAME, String.format("unhandled GIS response code during INITIAL_REDIRECT: "
                                + "%d", responseCode));
                        errorToPost = 17001;
                        notifyLookupFailure(errorToPost);
                        break;
                }
                break;
            // PROXY_DETECTED
            case 110:
                switch (responseCode)
                {
                    case 200:
                        Log.logDiagInfoEx(TAG, CLASS_NAME, String.format("message type: PROXY_DETECTED, "
                                + "response code: %d", responseCode));
                        // Code 200 is the only proxy outcome that continues the lookup; 255 posts
                        // 17255 and anything else posts 17001.
                        processProxyResponse(message);
                        break;
                    case 255:
                        Log.logDiagInfoEx(TAG, CLASS_NAME, String.format("message type: PROXY_DETECTED, "
                                + "response code: %d", responseCode));
                        errorToPost = 17255;
                        notifyLookupFailure(errorToPost);
                        break;
                    default:
                        Log.logDiagInfoEx(TAG, CLASS_NAME, String.format("unhandled GIS response code "
                                + "for message PROXY_DETECTED: %d", responseCode));
                        errorToPost = 17001;
                        notifyLookupFailure(errorToPost);
                }
                break;
            default:
                Log.logDiagInfoEx(TAG, CLASS_NAME, String.format("unhandled message type: %s", messageType));
                errorToPost = 17001;
                notifyLookupFailure(errorToPost);
                break;
        }

    }

    private void processProxyResponse(GISMessage message)
    {
        /* Wait for the delay given in the message */
        super.handleDelay(message.getDelay());

        String postUrl = message.getNextURL();
        // Only the logged text is replaced here; postUrl itself is replaced just below.
        String tmp = StringUtil.isNullOrEmpty(postUrl) ? "empty next url" : postUrl;
        Log.logDiagInfoEx(TAG, CLASS_NAME, "processing next url from proxy: ", tmp);
        if (StringUtil.isNullOrEmpty(postUrl))
        {
            // With no next URL the same URL is requested again, and mProxyUrl then equals it, so
            // getRetryUrl will treat that server as the proxy.
            postUrl = mLastURL;
        }

        OMAccumulator prox = new OMAccumulator("AuthLoginURLTrace");
        prox.addLeafAccumulator(new OMLeafAccumulator("URL", 
                postUrl));
        
        super.addAccumulator(prox);

        // Stored before continueLookup so that a response from this URL is recognised in
        // getRetryUrl.
        mProxyUrl = postUrl;
        Log.i(TAG, String.format("Proxy URL = %s", postUrl));
        continueLookup(postUrl);
    }

    private void startLookup(LookupPayload payload) {
        HttpResponse httpResponse = payload.getHttpResonseData();
        mTlsProtocols = payload.getTLSProtocols();
        // A payload that already carries a response is parsed directly, and its URL replaces the
        // configured originating server set in onEnter. Otherwise the start URL becomes the
        // originating server and is requested.
        if (httpResponse != null) {
            mOriginatingServer = httpResponse.getURL();
            handleLookupSuccess(httpResponse);
        } else {
            mOriginatingServer = payload.getStartUrl();
            continueLookup(mOriginatingServer);
        }
    }

    /**
     * indicates whether a particular state can handle 503 errors or not. This is set to false by default.
     * @return true if the state can handle 503 errors
     */
    protected boolean canHandle503Errors() {
        // Default for this class; handle503Error reads it before checking the response.
        return false;
    }

    /**
     * sends an http request to the AP
     * A state that handles HTTP 503 errors needs to override the 503 handling methods.
     * 
     * @param url
     *            - the url to send the request to.
     */
    protected void continueLookup(String url)
    {
        Log.i(TAG, CLASS_NAME, String.format("lookup URL: %s", url));
        // The count is written before each request, so the accumulator shows how many hops led to
        // this URL.
        super.getAccumulator().updateLeafAccumulator(new OMLeafAccumulator("GISRedirectCount", String
                .valueOf(mCurrentRedirectCount)));
        super.addLeafAccumulator(new OMLeafAccumulator("LookupURL", url));
        // Set before the request goes out so that the callbacks, handleNoGisTags and getRetryUrl
        // resolve against the URL just requested.
        mLastURL = url;
        new HttpFactory().getApacheInstance(Constants.USER_AGENT, mTlsProtocols)
                .sendHttpRequest(url, 0, null, new AsyncHttpHandler()
        {
            @Override
            public void onError(HttpResponse response)
            {
                // Called when the request produced no usable HTTP response; the failure code is
                // chosen from the response code alone.
                int code = response.getResponseCode();
                Log.e(TAG, CLASS_NAME, String.format("Http error. Code = %d", code));
                 /* Add the GIS response data to an accumulator */
                 addGisResponseDataToLoginInfoAccumulator("lookup", response);
                 addErrorTrace(String.valueOf(code), response.getThrowable().getMessage());
                int errorToPost = 0;
                if (code != -4)
                {
                    errorToPost = 17402;
                }
                else
                {
                    errorToPost = 23420;
                }

                notifyLookupFailure(errorToPost);
            }

            @Override
            public void onSuccess(HttpResponse response)
            {
                int code = response.getResponseCode();
                // Only 200 and 302 are parsed for GIS tags; a 302 without a GIS body then reaches
                // handleNoGisTags, which follows its Location header. Any other status goes to the
                // 503 hooks and then to the 17402 failure.
                switch (code)
                {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                        handleLookupSuccess(response);
                        break;

                    default:
                        if(!handle503Error(response)) {
                            handleLookupFailed(response);
                        }
                }
            }
        });
    }
    
    /**
     * Handles 503 errors. Should be implemented by relevant states only 
     * @param response
     *            - HTTP response       
     * @param retryUrl
     *            - the url to retry.
     */
    protected void handle503Retry(HttpResponse response, String retryUrl) {
        // Default hook; with canHandle503Errors returning false, handle503Error never calls it
        // from this class.
        Log.e(TAG, "Should never come here. Something is wrong!!");
    }

    /**
     * called to report a failed HTTP response with the given error
     * @param response
     * @param errorToPost
     */
    protected void handleLookupFailed(HttpResponse response, int errorToPost)
    {
        // Same recording steps as the private overload, but the caller supplies the posted error
        // code.
        Log.e(TAG, CLASS_NAME, String.format("GIS failure: HTTP code = %d", response.getResponseCode()));
        /* Add the error trace to internal metrics */
        addErrorTrace(String.valueOf(response.getResponseCode()), response.getResponseBody());
 
        /* Add the GIS response data to an accumulator */
        addGisResponseDataToLoginInfoAccumulator("lookup", response);

        notifyLookupFailure(errorToPost);
    }

    /**
     * called to handle HTTP responses that carry no GIS tags
     * @param response
     */
    protected void handleNoGisTags(HttpResponse response)
    {
        // Stays null until a Location or meta-refresh URL is found; every branch that reaches
        // continueLookup has set it to a non-empty value.
        String redirectUrl = null;
        switch (response.getResponseCode())
        {

            case HttpURLConnection.HTTP_MOVED_TEMP:
                // Pre-increment: six redirect hops are followed and the seventh posts 17502. The
                // count is reset only in onEnter, and meta-refresh hops add to it as well.
                if (++mCurrentRedirectCount > 6)
                {
                    Log.logDiagInfoEx(TAG, CLASS_NAME, "GIS failure, redirect count exceeded!!!");
                    notifyLookupFailure(17502);
                    break;
                }
                else
                {
                    GisUtil gisUtil = new GisUtil(TAG);
                    redirectUrl = gisUtil.getRedirectURL(response, mLastURL);
                    // An empty or missing Location is offered to the 503 hooks first and otherwise
                    // posts 17302.
                    if (StringUtil.isNullOrEmpty(redirectUrl))
                    {
                        if (!handle503Error(response)) {
                            Log.logDiagInfoEx(TAG, CLASS_NAME, "Error: 302 Location header not found");
                            notifyLookupFailure(17302);
                        }
                        break;
                    }

                    Log.i(TAG, CLASS_NAME, "got redirect URL: " + redirectUrl);
                }

                continueLookup(redirectUrl);
                break;

            case HttpURLConnection.HTTP_OK:
                String strResponse = response.getResponseBody();
                // The payload's text is only checked when it is non-empty; with an empty value
                // every 200 page goes on to the meta-refresh search.
                String checkInText = ((LookupPayload) super.getPayload()).getAmIOnresponse();

                /* Check whether the response contains the text showing the user is already logged in */ 
                if (!StringUtil.isNullOrEmpty(checkInText)
                        && strResponse != null
                        && strResponse.contains(checkInText))
                {
                    Log.logDiagInfoEx(TAG, CLASS_NAME, "GIS already logged in");
                    // Posts success with this state's accumulator so the collected trace travels
                    // with the event.
                    StateMachineEvent okEvent = new AuthSuccessEvt(null, GisAuthNotification.GIS_ALREADY_LOGGED_IN, null);
                    okEvent.setAccumulator(mAccumulator);
                    super.postEvent(okEvent);
                    break;
                }
                else
                {
                    GisUtil gisUtil = new GisUtil(TAG);
                    // A meta-refresh target is resolved against the last requested URL, as 302
                    // Locations are.
                    redirectUrl = gisUtil.getMetaRefreshURL(strResponse, mLastURL);
                    if (StringUtil.isNullOrEmpty(redirectUrl))
                    {
                        String responseBody = response.getResponseBody();
                        // An empty page posts 17508 before the 503 hooks are consulted; a
                        // non-empty page without tags is offered to them and otherwise posts
                        // GIS_LOCATION_NOT_GIS_CAPABLE.
                        if (StringUtil.isNullOrEmpty(responseBody))
                        {
                            Log.logDiagInfoEx(TAG, CLASS_NAME, "Error: Empty page.");
                            notifyLookupFailure(17508);
                            break;
                        }
                         
                        if (!handle503Error(response)) {    
                            Log.logDiagInfoEx(TAG, CLASS_NAME, "Error: no gis tags found");
                            notifyLookupFailure(GisAuthNotification.GIS_LOCATION_NOT_GIS_CAPABLE);
                        }
                        break;
                    }

                    // Counted only once a meta-refresh URL was found, against the same counter as
                    // 302 hops. For example, after five 302s and one refresh the count is 6 and
                    // the request goes out; the next hop makes it 7 and posts 17502.
                    if (++mCurrentRedirectCount > 6)
                    {
                        Log.logDiagInfoEx(TAG, CLASS_NAME, "GIS failure, redirect count exceeded!!!");
                        notifyLookupFailure(17502);
                        break;
                    }

                    Log.i(TAG, CLASS_NAME, "got metarefresh URL: " + redirectUrl);

                }

                continueLookup(redirectUrl);
                break;

            case HttpURLConnection.HTTP_UNAVAILABLE:
                // A 503 without GIS tags is offered to the 503 hooks first; otherwise it fails
                // through handleNoGISTagFailure, which posts 17402.
                if (!handle503Error(response)) 
                    handleNoGISTagFailure(response, response.getResponseCode());
                break;

            default:
                // Any other status, for example 404, fails with the -4/other mapping in
                // handleNoGISTagFailure.
                handleNoGISTagFailure(response, response.getResponseCode());
                break;
        }
    }

    protected void notifyLookupFailure(int errorCode)
    {
        // Every failure path in this class ends here. The result is recorded with "0" and the
        // accumulator is attached to the LookupFailedEvt before posting.
        addAuthenticationResult(errorCode, "0");
        StateMachineEvent evt = new LookupFailedEvt(errorCode);
        evt.setAccumulator(mAccumulator);
        super.postEvent(evt);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        // Per-entry state is reset before startLookup, which may send a request that reads these
        // fields. The configured URL set just below is replaced by startLookup.
        mCurrentRedirectCount = 0;
        mLastURL = "";
        mOriginatingServer = Config.getInstance(mAppContext).getAmIOnUrl();
        mProxyUrl = "";
        startLookup((LookupPayload) getPayload());
    }

    protected void processFinalResponse(GISMessage message, HttpResponse response)
    {
        /* Add the login URL to the accumulator */
        super.addLeafAccumulator(new OMLeafAccumulator("loginUrl", 
                message.getLoginURL()));
        /* Add the location Id to the accumulator */
        super.addLeafAccumulator(new OMLeafAccumulator("locationId", 
                message.getAccessLocation()));
        /* Add the location description to the accumulator */
        super.addLeafAccumulator(new OMLeafAccumulator("locationDescription", 
                message.getLocationName()));
        // The payload supplies only the allowed-in-secure-login flag; the originating server and
        // TLS protocols come from fields set in startLookup.
        LookupPayload payload = (LookupPayload) getPayload();
        
        /* Post an AuthenticateEvt with the login details.*/
        StateMachineEvent evt = new AuthenticateEvt(mOriginatingServer,
                message.getLoginURL(), message.getAbortLoginURL(), mTlsProtocols,
                payload.getAllowedInSecureLogin());
        evt.setAccumulator(mAccumulator);
        super.postEvent(evt);
    }

    protected void processHttpResponse(HttpResponse response)
    {
        String result = response.getResponseBody();
        // The body is logged through Util.getLogFilteredString rather than as received.
        Log.i(TAG, CLASS_NAME, "AP/Gateway response: ", Util.getLogFilteredString(result, 1));
        // A null result means the body carried no GIS message; the response is then recorded as an
        // auth discovery and handled by status code in handleNoGisTags.
        GISMessage message = new GisUtil(TAG).getGISInfo(result);
        if (message != null)
        {
            Log.i(TAG, CLASS_NAME, String.format("Parsed info: %s", message.toString()));
            processGISInfo(message, response);
        }
        else
        {
            String url = response.getURL();
            addAuthDiscovery(url, result);
            handleNoGisTags(response);
        }
    }
    
    // Any state that can handle 503 errors from the AP needs to override this method.
    protected boolean responseContains503(HttpResponse response) {
        // Default for this class, so handle503Error declines every response here.
        return false;
    }
}

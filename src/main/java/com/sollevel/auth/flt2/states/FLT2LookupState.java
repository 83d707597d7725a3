/*
 * Handles the final lookup response for this flow by inspecting the login URL. An "Error 503" page
 * is retried after a delay up to the shared retry limit. A URL carrying a jsessionid posts a
 * captcha launch event with that id and the lookup payload's start URL. Anything else fails the
 * lookup with an error code.
 */
package com.sollevel.auth.flt2.states;

import com.sollevel.auth.flt2.events.CaptchaLaunchEvent;
import com.sollevel.auth.gc.states.GCLookupState;
import com.sollevel.auth.gis.payload.LookupPayload;
import com.sollevel.auth.gis.states.LookupState;
import com.sollevel.auth.gis.util.GISMessage;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

/**
 * Same GC logic with a few differences:
 * <ul>
 * <li>modified pattern matching to detect jsession-id</li>
 * <li>start URL is passed to CaptchaLaunchEvent</li>
 * </ul>
 *
 */
public class FLT2LookupState extends GCLookupState
{
    private static final String NAME = "FLT2LookupState: ";
    private static final String JSESSION_ID_IDENTIFIER = "jsessionid";

    public FLT2LookupState(StateMachine owner)
    {
        super(NAME, owner);
    }

    @Override
    public void onEnter()
    {
        // Cleared before the parent's entry logic runs, so every entry into this state starts with
        // the full retry budget.
        mRetries = 0;
        super.onEnter();
    }
    @Override
    protected void processFinalResponse(GISMessage gisMessage, HttpResponse response)
    {
        String loginURL = gisMessage.getLoginURL();
        Log.i(TAG, CLASS_NAME, "loginURL =", loginURL);

        if (!StringUtil.isNullOrEmpty(loginURL))
        {
            if(loginURL.contains("Error 503"))
            {
                if(mRetries < LookupState.MAX_RETRIES)
                {
                    mRetries++;
                    // Waits via handleDelay(4) and then re-runs the lookup through the same proxy
                    // URL; the check above allows at most MAX_RETRIES such retries per entry.
                    handleDelay(4);
                    continueLookup(mProxyUrl);
                }
                else
                {
                    Log.e(TAG, "Max 503 retries exceeded");
                    notifyLookupFailure(26011);
                }
            }
            else if (loginURL.contains(JSESSION_ID_IDENTIFIER))
            {
                String[] split = loginURL.split(";");
                if (split.length == 2)
                {
                    String jsessionId = split[1].substring(split[1].indexOf("=")+1,  split[1].length());
                    if (!StringUtil.isNullOrEmpty(jsessionId))
                    {
                        String startUrl = ((LookupPayload)getPayload()).getStartUrl();
                        StateMachineEvent event = new CaptchaLaunchEvent(jsessionId, startUrl);
                        event.setAccumulator(mAccumulator);
                        super.postEvent(event);
                    }
                    else
                    {
                        // An empty id, as from "login;jsessionid=", is handled like a 503 and
                        // retried until the limit.
                        if (mRetries < LookupState.MAX_RETRIES)
                        {
                            mRetries++;
                            handleDelay(4);
                            continueLookup(mProxyUrl);
                        }
                        else
                        {
                            notifyLookupFailure(26011);
                        }
                    }
                }
                else
                {
                    notifyLookupFailure(26011);
                }

            }
            else
            {
                notifyLookupFailure(26011);
            }
        }
        else
        {
            // A null or empty login URL gets its own error code, 17300, distinct from the 26011
            // used for every other failure here.
            notifyLookupFailure(17300);
        }
    }
}

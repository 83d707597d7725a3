/*
 * Specializes the FHIS2ActionActivity webview flow for PRP and reports to PRP1Authenticator only
 * by broadcasting that class's events on EventCenter. In lookup mode it tests the first page
 * against the supplied regexes instead of running the normal page processing. In login mode it
 * maps the connected or failed outcome to a status code and passes it to notifyActionsComplete.
 */
package com.sollevel.auth.prp;

import com.sollevel.auth.fhis2.FHIS2ActionActivity;
import com.sollevel.auth.fhis2.FHIS2Info;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.util.Log;

import java.util.regex.Pattern;

public class PRP1LoginActivity extends FHIS2ActionActivity
{
    @Override
    protected synchronized void broadcastStatusEvent(boolean isSuccess, int errorCode, FHIS2Info info)
    {
        try
        {
            PRP1Authenticator.WebviewStatusEvent evt =
                    new PRP1Authenticator.WebviewStatusEvent(isSuccess, errorCode, info);
            EventCenter.getInstance().broadcast(evt);
        }
        catch (Exception e)
        {
            // A broadcast failure is logged and not rethrown, so this status never reaches the
            // authenticator.
            Log.e(getTag(), e.getMessage());
        }
    }

    @Override
    protected String getTag()
    {
        return "SMC.PRP1LoginActivity";
    }

    @Override
    protected synchronized void onJSScriptsFinished()
    {
        Log.i(getTag(), "Action completion received from JS!");
        // CAPTCHA_DISPLAYED moves the authenticator from its login state into its display state,
        // which starts that state's timeout.
        moveTaskToFront();
        EventCenter.getInstance().broadcast(new PRP1Authenticator.WebviewDisplayEvent(
                PRP1Authenticator.CAPTCHA_DISPLAYED));
    }

    @Override
    protected synchronized void performConnectedActions()
    {
        int code;
        // mCurrentPage is null when the connection came up before any page was handled, which
        // gives 28052; otherwise the code is 28051.
        if (mCurrentPage == null)
        {
            Log.i(getTag(), "Connected before executing actions!");
            code = 28052;
        }
        else
        {
            Log.i(getTag(), String.format("Connection success with %s config",
                    mConfig.source.toString().toLowerCase()));
            code = 28051;
        }

        notifyActionsComplete(true, code, getInfo());
    }

    @Override
    protected synchronized void performFailedActions(int error)
    {
        Log.i(getTag(), "Received PRP failure");

        int code;
        // 27012, 27013 and 27014 pass through unchanged; any other error becomes 28001, so for
        // example 27020 is reported as 28001.
        switch (error)
        {
            case 27012:
                code = 27012;
                break;
            case 27013:
                code = 27013;
                break;
            case 27014:
                code = 27014;
                break;
            default:
                code = 28001;
                break;
        }

        notifyActionsComplete(false, code, getInfo());
    }

    @Override
    protected synchronized void processPage(String page)
    {
        // Only page 1 in lookup mode is diverted here; later pages, and every page in login mode,
        // go to the base handling.
        if (getCurrentPageNumber(page) == 1 && mAction.equals("lookup"))
            processLookup(page);
        else
            super.processPage(page);
    }

    private void processLookup(String page)
    {
        String regex = null;
        if (mRegexList != null && mRegexList.size() > 0)
        {
            for (String r : mRegexList)
            {
                try
                {
                    Pattern pattern = Pattern.compile(r);
                    // find() accepts a match anywhere in the page text, the first pattern in list
                    // order wins, and a pattern that fails to compile is logged and skipped.
                    if (pattern.matcher(page).find())
                    {
                        regex = r;
                        break;
                    }
                }
                catch (Exception e)
                {
                    Log.e(getTag(), e.getMessage());
                }
            }
        }

        // The event is broadcast even when nothing matched, with null, so the lookup state can
        // fall back to a wildcard config.
        EventCenter.getInstance().broadcast(new PRP1Authenticator.LookupResultEvent(regex));
    }
}

/*
 * Replays a stored FHISConfig on a web page: onCreate loads the initial URL, each finished load
 * calls retrieveHTML, and processPage gets the page source, works out its page number and runs the
 * first unexecuted Actions for that number. When no Actions remain, or the base class reports a
 * connected or failed state, a FHIS2ActionsCompleteEvent carrying a result code and getInfo() is
 * broadcast. Page numbering reads and writes mAllPages and mCurrentPage, which are shared with the
 * base class, under a lock on mAllPages.
 */
package com.sollevel.auth.fhis2;

import android.os.Bundle;

import com.sollevel.eventcenter.EventCenter;
import com.sollevel.util.Log;

import java.util.Map;

/**
 * An activity which automatically clicks elements based on a FHISConfig object
 *
 */
public class FHIS2ActionActivity extends BaseFHIS2Activity
{
    /**
     * Scans allActions in list order and returns the first entry for pageNum whose
     * isActionExecuted is false, or null when there is none; processPage treats null as the end of
     * the replay.
     */
    private FHISConfig.Actions getActionForPage(int pageNum)
    {
        FHISConfig.Actions action = null;
        for (FHISConfig.Actions a : mConfig.allActions)
        {
            if (a.pageNumber == pageNum && !a.isActionExecuted)
            {
                action = a;
                break;
            }
        }

        return action;
    }

    /**
     * Notify that the actions are complete
     * @param res Result of the actions
     */
    private void notifyActionsComplete(int res)
    {
        EventCenter.getInstance().broadcast(new FHIS2Authenticator.FHIS2ActionsCompleteEvent(res, getInfo()));
    }

    /**
     * Maps page source to a page number by comparing it with every stored page; if nothing
     * matches, the number is one past the current page. For example, if the current page is 2 and
     * the source matches no stored page, the result is 3 and a new HtmlPage 3 becomes current.
     * mCurrentPage changes only when a number that is not yet stored is added.
     */
    protected int getCurrentPageNumber(String pageSrc)
    {
        synchronized (mAllPages)
        {
            // With no current page yet, the first page processed is always numbered 1.
            int pageNum = 1;

            if (mCurrentPage != null)
            {
                pageNum = -1;
                for (Map.Entry<Integer,HtmlPage> curPageEntry : mAllPages.entrySet())
                {
                    if (areSimilar(pageSrc, curPageEntry.getValue().pageSource, null).areSimilar)
                    {
                        pageNum = curPageEntry.getKey();
                        break;
                    }
                }

                if (pageNum == -1)
                {
                    pageNum = mCurrentPage.pageNumber + 1;
                }
            }

            if (!mAllPages.containsKey(pageNum))
            {
                mCurrentPage = new HtmlPage(pageNum, pageSrc);
                mAllPages.put(pageNum, mCurrentPage);
            }

            return pageNum;
        }
    }

    @Override
    protected String getTag()
    {
        return "SMC.FHIS2ActionActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i(getTag(), "Loading initial page for the first time");
        loadPage(mInitialUrl);
    }

    @Override
    protected void onJSScriptsFinished()
    {
    }

    @Override
    protected void onPageFinishLoading()
    {
        retrieveHTML();
    }

    /**
     * Returns OPEN_ACCESS when the connection came before any page was processed; otherwise ID
     * configs report ID_LOGIN_SUCCESS and every other source reports SSID_LOGIN_SUCCESS.
     */
    @Override
    protected void performConnectedActions()
    {
        int res = FHIS2Authenticator.ID_LOGIN_SUCCESS;
        if (mCurrentPage == null)
        {
            Log.i(getTag(), "Connected before executing actions!");
            res = FHIS2Authenticator.OPEN_ACCESS;
        }
        else
        {
            Log.i(getTag(), String.format("Connection success with %s config", mConfig.source.toString().toLowerCase()));
            if (mConfig.source != FHISConfig.Source.ID)
            {
                res = FHIS2Authenticator.SSID_LOGIN_SUCCESS;
            }
        }

        notifyActionsComplete(res);
    }

    @Override
    protected void performFailedActions(int status)
    {
        notifyActionsComplete(status);
    }

    @Override
    protected void processPage(String pageSrc)
    {
        int pageNum = getCurrentPageNumber(pageSrc);

        FHISConfig.Actions actions = getActionForPage(pageNum);
        Log.i(getTag(), String.format("Action for page %d = %s", pageNum, (actions != null) ? actions.toString() : ""));

        if (actions != null)
        {
            executeActions(actions);
        }
        else
        {
            Log.i(getTag(), "No further actions left to be executed");
            // No actions are left for this page, so completion is reported with a code that
            // depends only on whether the config came from an ID source.
            notifyActionsComplete((mConfig.source == FHISConfig.Source.ID) ? FHIS2Authenticator.ID_ACTIONS_COMPLETE : FHIS2Authenticator.SSID_ACTIONS_COMPLETE);
        }
    }
}

/*
 * Explores an unknown login page by trial. Each loaded page is compared with the pages already
 * seen; for a new page, its interactable elements are turned into numbered action sets, which are
 * then run one at a time. Each reload or navigation is checked with testAmIOn, whose request ID
 * decides whether to keep probing, to report success or to retry before failing. When every set on
 * a child page has run, the counters are reset and the initial URL is loaded again. Once the
 * initial page is exhausted, AmIOn is polled a few more times before the probe fails. A separate
 * subscription to OMInternetValidatedEvent can end the probe early with OPEN_ACCESS.
 */
package com.sollevel.auth.fhis2;

import android.os.Bundle;

import com.sollevel.auth.fhis2.html.ActionSetCreator;
import com.sollevel.auth.fhis2.html.HtmlActionSet;
import com.sollevel.auth.fhis2.html.HtmlElement;
import com.sollevel.auth.fhis2.html.HtmlElementExtractor;
import com.sollevel.conn.amion.TestAmIOn;
import com.sollevel.constants.EnumTransportNetwork;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMInternetValidatedEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.Log;

import java.util.LinkedList;
import java.util.Map;

/**
 * An activity which can automatically click elements on a random webpage, and
 * do analytics to figure out whether a click was successful or not, and
 * eventually authenticate when connected.
 *
 */
public class FHIS2ProbeActivity extends BaseFHIS2Activity
{
    // Minimum time between two handled NET_VALIDATED broadcasts. This avoids
    // multiple handling of NET_VALIDATED broadcasts.
    private static final long NET_VALIDATED_MIN_TIME = 15 * 1000;

    // Amount of times we should reload the original page before failing probe
    private static final int MAX_INITIAL_PAGE_RETRIES = 2;

    // AmIOn request IDs
    private static final int PAGE_FINISHED_AMION = 1;
    /**
     * Request IDs passed to testAmIOn and routed back in onAmIOnComplete; each one selects a
     * different follow-up.
     */
    private static final int PROBE_FINISHED_RETRY_AMION = 2;
    private static final int EXTERNAL_VALIDATED_RECEIVED = 3;

    // Receive NET_VALIDATED broadcasts
    private class NetValidatedReceiver extends OMEventReceiver<OMInternetValidatedEvent>
    {
        /**
         * Only Wi-Fi events are handled, and only when more than 15 s have passed since the last
         * handled one. mLastNetValidatedTime starts at 0, so the first event always passes; the
         * time is stored before testAmIOn is called, so events that follow close behind are
         * dropped.
         */
        @Override
        public void onEvent(OMInternetValidatedEvent event)
        {
            if (event.getTransportType() == EnumTransportNetwork.TRANSPORT_NETWORK_WIFI &&
                (System.currentTimeMillis() - mLastNetValidatedTime) > NET_VALIDATED_MIN_TIME)
            {
                Log.i(getTag(), "Received NET_VALIDATED. Checking AmIOn");
                mLastNetValidatedTime = System.currentTimeMillis();
                testAmIOn(EXTERNAL_VALIDATED_RECEIVED);
            }
        }
    };

    private NetValidatedReceiver mNetValidatedReceiver;
    private long mLastNetValidatedTime = 0;
    private int mInitialPageRetries = 0;
    private int mProbeFinishedAmIOnRetries = 0;

    /**
     * Call AmIOn after a delay
     * @param reqId the request ID
     */
    private void checkAmIOnStatus(final int reqId)
    {
        // Waits DELAY_TWO_SECONDS before checking, so each AmIOn poll is spaced at least that far
        // from the action that caused it.
        delay(DELAY_TWO_SECONDS);
        testAmIOn(reqId);
    }

    /**
     * Create network callback
     */
    private void createNetworkCallback()
    {
        mNetValidatedReceiver = new NetValidatedReceiver();
        EventCenter.getInstance().subscribe(OMInternetValidatedEvent.class, mNetValidatedReceiver);
    }

    /**
     * Walks the current page's action sets in map order and starts the first one that still has
     * runs left, returning true; returns false once every set has reached timesToBeExecuted. When
     * a set starts its first run, the counters on all higher-numbered pages are cleared so that
     * their actions are tried again along this new path.
     */
    private boolean executeNextSetOfActions()
    {
        for (Map.Entry<Integer,HtmlActionSet> actionSetEntry : mCurrentPage.actionSets.entrySet())
        {
            HtmlActionSet actionSet = actionSetEntry.getValue();
            if (actionSet.timesExecuted < actionSet.timesToBeExecuted)
            {
                if (actionSet.timesExecuted == 0)
                {
                    resetAllActionsInChildPages();
                }
                actionSet.timesExecuted++;
                Log.i(getTag(), "Executing action set ", actionSetEntry.getKey(),
                      ", Total times executed = ", actionSet.timesExecuted,
                      ", Actions = ", actionSet.toString());
                executeProbeActions(actionSet.actionList);
                return true;
            }
        }

        return false;
    }

    /**
     * Increases actions to be executed for previous pages
     * @param pageNum the page which gave new actions
     * @param elemSize the number of new actions given by the page
     */
    private void incrementActionsInOldPages(int pageNum, int elemSize)
    {
        // Increase the number of times new actions have to be executed
        // on the old pages
        for (Map.Entry<Integer,HtmlPage> intersectingPageEntry : mAllPages.entrySet())
        {
            // Each action set on every lower-numbered page gets elemSize - 1 extra runs. For
            // example, if page 2 yields 3 sets, every set on page 1 gains 2 runs, so page 1 can be
            // passed through once for each of page 2's sets.
            if (intersectingPageEntry.getKey() < pageNum)
            {
                HtmlPage oldPage = intersectingPageEntry.getValue();
                for (HtmlActionSet actionSet : oldPage.actionSets.values())
                {
                    actionSet.timesToBeExecuted += elemSize - 1;
                }
            }
        }
    }

    /**
     * Reset the times executed to zero for all the actions on the child pages so
     * those actions can be executed again, after a new unique set of actions are found
     * by this activity.
     */
    private void resetAllActionsInChildPages()
    {
        for (Map.Entry<Integer,HtmlPage> curPageEntry : mAllPages.entrySet())
        {
            // Only pages numbered above the current page are reset; the current page's counters
            // and those of its ancestors stay as they are.
            if (curPageEntry.getKey() > mCurrentPage.pageNumber)
            {
                for (HtmlActionSet actionSet : curPageEntry.getValue().actionSets.values())
                {
                    actionSet.timesExecuted = 0;
                }
            }
        }
    }

    private void resetAndReloadOriginalPage()
    {
        // On a child page, only this page's counters are zeroed before the initial URL is
        // reloaded. On page 1, every set is exhausted, so the next step is the final round of
        // AmIOn polling.
        if (mCurrentPage.pageNumber != 1)
        {
            // We have moved to a child page or something is wrong.
            // Reset back to the original page and try again.
            for (HtmlActionSet actionSet : mCurrentPage.actionSets.values())
            {
                actionSet.timesExecuted = 0;
            }
            Log.i(getTag(), "All actions reset. Loading initial page");
            loadPage(mInitialUrl);
        }
        else
        {
            checkAmIOnStatus(PROBE_FINISHED_RETRY_AMION);
        }
    }

    /**
     * mInitialPageRetries is reset in onCreate, so an activity instance loads the initial URL at
     * most three times in a row before polling AmIOn.
     */
    private void retryInitialPage()
    {
        // Allows at most 2 reloads after the first load. After that AmIOn is polled before failing.
        if (mInitialPageRetries < MAX_INITIAL_PAGE_RETRIES)
        {
            mInitialPageRetries++;
            loadPage(mInitialUrl);
        }
        else
        {
            Log.i(getTag(), "Max initial retries exceeded. Failing probe");
            checkAmIOnStatus(PROBE_FINISHED_RETRY_AMION);
        }
    }

    /**
     * Called from both onAbortReceived and onDestroy; the null check and the reset to null make a
     * second call do nothing.
     */
    private void unregisterNetworkCallback()
    {
        if (mNetValidatedReceiver != null)
        {
            EventCenter.getInstance().unsubscribe(mNetValidatedReceiver);
        }
        mNetValidatedReceiver = null;
    }

    @Override
    protected String getTag()
    {
        return "SMC.FHIS2ProbeActivity";
    }

    @Override
    protected void onAbortReceived()
    {
        unregisterNetworkCallback();
        super.onAbortReceived();
    }

    @Override
    public void onAmIOnComplete(TestAmIOn.INTERNET_STATUS status, int reqId)
    {
        // An external validation result matters only when it shows CONNECTED; any other status is
        // ignored, and the probe goes on.
        if (reqId == EXTERNAL_VALIDATED_RECEIVED)
        {
            Log.i(getTag(), "NET_VALIDATED AmIOn status = ", status);
            if (status == TestAmIOn.INTERNET_STATUS.CONNECTED)
            {
                Log.i(getTag(), "Received NET_VALIDATED. Aborting probe");
                // Recorded actions are discarded because the connection was not caused by the
                // probe.
                mExecutedActions.clear();
                notifyActionsComplete(true /* success */, FHIS2Authenticator.OPEN_ACCESS, getInfo());
            }
        }
        else
        {
            Log.i(getTag(), "AmIOn complete. Status = ", status, " ID = ", reqId);

            // For the probe's own request IDs, CONNECTED always counts as success, whichever ID
            // asked.
            if (status == TestAmIOn.INTERNET_STATUS.CONNECTED)
            {
                performConnectedActions();
            }
            else if (reqId == PAGE_FINISHED_AMION)
            {
                retrieveHTML();
            }
            else if (reqId == PROBE_FINISHED_RETRY_AMION)
            {
                // The check is <= 2, so retries run while the counter is 0, 1 and 2: three more
                // polls after the first, four in all, before the probe fails with -1.
                if (mProbeFinishedAmIOnRetries <= 2)
                {
                    mProbeFinishedAmIOnRetries++;
                    checkAmIOnStatus(PROBE_FINISHED_RETRY_AMION);
                }
                else
                {
                    Log.i(getTag(), "All actions executed. All AmIOn attempts failed. Probe unsuccessful");
                    performFailedActions(-1);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Initialize retry counts
        mInitialPageRetries = 0;
        mProbeFinishedAmIOnRetries = 0;
        createNetworkCallback();

        Log.i(getTag(), "Loading initial page for the first time");
        loadPage(mInitialUrl);
    }

    @Override
    protected void onDestroy()
    {
        unregisterNetworkCallback();
        super.onDestroy();
    }

    @Override
    protected void onJSScriptsFinished()
    {
    }

    @Override
    protected void onPageFinishLoading()
    {
        // The first page goes straight to HTML extraction. Later loads first check AmIOn, because
        // the last action may already have connected; if not, PAGE_FINISHED_AMION leads back to
        // retrieveHTML.
        if (mCurrentPage == null)
        {
            retrieveHTML();
        }
        else
        {
            checkAmIOnStatus(PAGE_FINISHED_AMION);
        }
    }

    @Override
    protected void performConnectedActions()
    {
        // OPEN_ACCESS means connectivity was found before any page was processed; once a page
        // exists, success is credited to the probe.
        int res = FHIS2Authenticator.OPEN_ACCESS;
        if (mCurrentPage != null)
        {
            res = FHIS2Authenticator.PROBE_SUCCESS;
        }

        notifyActionsComplete(true /* success */, res, getInfo());
    }

    @Override
    protected void performFailedActions(int status)
    {
        // -1 is this class's marker for an exhausted probe and becomes PROBE_FAILED; any other
        // status is passed through unchanged.
        int res = (status == -1) ? FHIS2Authenticator.PROBE_FAILED : status;
        notifyActionsComplete(false /* success */, res, getInfo());
    }

    @Override
    protected void processPage(String pageSrc)
    {
        synchronized (mAllPages)
        {
            long startTime = System.currentTimeMillis();

            // Similarity is judged against both the stored source and the page's interactable
            // elements, so a reload of the current page is detected first and the page-number
            // search below is skipped.
            boolean isSamePage = ((mCurrentPage != null) && areSimilar(pageSrc, mCurrentPage.pageSource, mCurrentPage.interactableElements).areSimilar);
            if (isSamePage)
            {
                // The activity state is checked before any shared state is changed, so a dead
                // activity does not start new actions.
                if (isActivityDead())
                {
                    return;
                }
                Log.i(getTag(), "Page reloaded");
                mExecutedActions.remove(Integer.valueOf(mCurrentPage.pageNumber));
                // The same page came back, so the last action had no visible effect; the next
                // action set is tried, and if none is left, control falls through to the reset at
                // the end.
                if (executeNextSetOfActions())
                {
                    return;
                }
            }
            else
            {
                int pageNum = 1;

                if (mCurrentPage != null)
                {
                    pageNum = -1;
                    for (Map.Entry<Integer,HtmlPage> curPageEntry : mAllPages.entrySet())
                    {
                        if (areSimilar(pageSrc, curPageEntry.getValue().pageSource, curPageEntry.getValue().interactableElements).areSimilar)
                        {
                            pageNum = curPageEntry.getKey();
                            break;
                        }
                    }

                    // The number after the current page is used and is bumped past numbers that
                    // are already taken. For example, with current page 2 and pages 1 to 3 stored,
                    // the new page becomes 4.
                    if (pageNum == -1)
                    {
                        pageNum = mCurrentPage.pageNumber + 1;
                        while (mAllPages.containsKey(pageNum))
                        {
                            pageNum++;
                        }
                        Log.i(getTag(), "New page found! Page number ", pageNum);
                    }
                }

                long endTime = System.currentTimeMillis();
                Log.d(getTag(), "processPage: Total time = " + (endTime-startTime));

                if (isActivityDead())
                {
                    return;
                }
                else if (!mAllPages.containsKey(pageNum))
                {
                    LinkedList<HtmlElement> interactableElements = new LinkedList<>(HtmlElementExtractor.getInteractableElements(pageSrc));
                    mCurrentPage = new HtmlPage(pageNum, pageSrc);
                    mCurrentPage.interactableElements.addAll(interactableElements);
                    mAllPages.put(pageNum, mCurrentPage);
                    LinkedList<HtmlActionSet> actionList = ActionSetCreator.createActionList(interactableElements);

                    // Each action set is stored under its list index 0..n-1, which sets the order
                    // in which executeNextSetOfActions tries them. Ancestor pages get their extra
                    // runs before any set here is executed.
                    if (actionList.size() > 0)
                    {
                        incrementActionsInOldPages(pageNum, actionList.size());
                        for (int i = 0; i < actionList.size(); i++)
                        {
                            mCurrentPage.actionSets.put(i, actionList.get(i));
                        }

                        if (executeNextSetOfActions())
                        {
                            return;
                        }
                    }
                    else if (pageNum == 1)
                    {
                        // An initial page with no actions is dropped and mCurrentPage is cleared,
                        // so the next load is numbered 1 again and is sent straight to
                        // retrieveHTML by onPageFinishLoading.
                        mCurrentPage = null;
                        mAllPages.remove(pageNum);

                        // A meta-refresh page will navigate by itself, so the probe waits for that
                        // load instead of retrying.
                        if (HtmlElementExtractor.hasMetaRefresh(pageSrc))
                        {
                            Log.i(getTag(), "meta-refresh URL is present! Waiting..");
                            return;
                        }
                        else
                        {
                            // No reason to continue as we can't find any elements
                            Log.i(getTag(), "Cannot find any elements to work with! Retrying..");
                            retryInitialPage();
                            return;
                        }
                    }
                    else
                    {
                        Log.i(getTag(), "Cannot find any actions on this page. Trying to reload original page");
                    }
                }
                else
                {
                    Log.i(getTag(), "Old page matched! Page = ", pageNum);

                    // A page seen before becomes current again and continues from its own
                    // execution counters.
                    mCurrentPage = mAllPages.get(pageNum);
                    if (executeNextSetOfActions())
                    {
                        return;
                    }
                }
            }

            // At this point, we should check if we are trying to deal with a child page
            // (not the initial page). If so, we should reload the initial page and try again.
            resetAndReloadOriginalPage();
        }
    }
}

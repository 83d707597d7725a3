/*
 * Collects app events for analytics through one shared instance. initialize stores the context and
 * tracker and then starts the thread; TrackerService.start then subscribes the receivers below to
 * the EventCenter. Each receiver only calls postEvent, which queues the event onto the handler
 * thread. There onEvent routes it by runtime type to a helper singleton that reports through the
 * ClientTracker. Events reach the helpers one at a time, in the order they were posted.
 */
package com.sollevel.analytics;

import android.content.Context;

import com.sollevel.aca.OMAcaStateChangeEvent;
import com.sollevel.analytics.util.AcaAnalyticsHelper;
import com.sollevel.analytics.util.ConnectionAnalyticsHelper;
import com.sollevel.analytics.util.ProfileChangeAnalyticHelper;
import com.sollevel.analytics.util.ThemisAnalyticsHelper;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMActivationEvent;
import com.sollevel.events.OMAppOptOutEvent;
import com.sollevel.events.OMClientIDReceivedEvent;
import com.sollevel.events.OMConnectionAnalyticsBaseEvent;
import com.sollevel.events.OMConnectionCaptchaEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMPreConnectEvent;
import com.sollevel.events.OMPreferredNetworksEvent;
import com.sollevel.events.OMProfileChangeEvent;
import com.sollevel.events.OMReplaceProfileEvent;
import com.sollevel.events.OMThemisFalsePositiveResponseEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.events.OMUpdateNetworkEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.Log;

public class CoreTrackerService extends TrackerService
{
    private static final int DISPATCH_INTERVAL = 60;
    private static CoreTrackerService mInstance = null;
    private ClientTracker mClientTracker;
    private Context mContext;
    
    private CoreTrackerService()
    {
        super("CoreTrackerService");
    }
    
    public static CoreTrackerService getInstance()
    {
        if(mInstance == null)
        {
            mInstance = new CoreTrackerService();
        }
        return mInstance;
    }

    /**
     * The fields are set before the start call because start subscribes the receivers, and onEvent
     * reads these fields on the worker thread. A second call replaces both fields. The thread
     * start is then skipped because the thread is alive, but registerReceivers is still called
     * again.
     */
    public void initialize(Context context,ClientTracker tracker)
    {

        mContext = context;
        mClientTracker = tracker;  
        super.start();
    }

    /**
     * Runs on the handler thread. The first branch whose type matches wins, and an event that
     * matches no branch is dropped.
     */
    @Override
    protected void onEvent(OMEvent event)
    {
        if(event == null)
        {
            return;
        }
        try
        {
            // Preferred-network events go to the same connection helper as connection analytics
            // events.
            if (event instanceof OMConnectionAnalyticsBaseEvent || event instanceof OMPreferredNetworksEvent)
                ConnectionAnalyticsHelper.getInstance(mContext,mClientTracker).handleEvent(event);
            else if (event instanceof OMProfileChangeEvent)
                ProfileChangeAnalyticHelper.getInstance(mContext,mClientTracker).handleEvent(event);
            else if(event instanceof OMAppOptOutEvent)
            {
                // Opt-out events are not handled by the core tracker
                return;
            }
            else if(event instanceof OMClientIDReceivedEvent)
            {
                // Client ID events are handled by the profile change helper
                ProfileChangeAnalyticHelper.getInstance(mContext,mClientTracker).handleEvent(event);
            }
            else if(event instanceof OMThemisFindAPResponseEvent ||
                    event instanceof OMThemisFalsePositiveResponseEvent ||
                    event instanceof OMThemisProbeEvent)
            {
                // All three Themis event types go to one helper.
                ThemisAnalyticsHelper.getInstance(mContext, mClientTracker).handleEvent(event);
            }
            else if(event instanceof OMAcaStateChangeEvent)
                AcaAnalyticsHelper.getInstance(mClientTracker).handleEvent(event);
        }
        catch(Exception ex)
        {
            // Any exception from a helper stops here, so it does not leave handleMessage and end
            // the handler thread's looper.
            Log.e(TAG, "Failed to send Analytics Tracker data ", ex.getMessage());
        }
    }
    
    /**
     * Each receiver below only hands its event to postEvent, so the work runs on the handler
     * thread and not inside the EventCenter callback.
     */
    private class ActivationEventReceiver extends OMEventReceiver<OMActivationEvent>
    {
        @Override
        public void onEvent(OMActivationEvent event)
        {
            CoreTrackerService.this.postEvent(event);
        }
    }

    /**
     * Opt-out events are queued and then discarded by onEvent.
     */
    private class AppOptOutReceiver extends OMEventReceiver<OMAppOptOutEvent>
    {
        @Override
        public void onEvent(OMAppOptOutEvent event)
        {
            CoreTrackerService.this.postEvent(event);
        }
    }
    
    private class UpdateNetworkEventReceiver extends OMEventReceiver<OMUpdateNetworkEvent>
    {
        @Override
        public void onEvent(OMUpdateNetworkEvent event)
        {
            CoreTrackerService.this.postEvent(event);
        }
    }
    
    private class ReplaceProfileEventReceiver extends OMEventReceiver<OMReplaceProfileEvent>
    {
        @Override
        public void onEvent(OMReplaceProfileEvent event)
        {
            CoreTrackerService.this.postEvent(event);
        }
    }
    
    /**
     * The body is empty, so captcha events are subscribed to but never queued.
     */
    private class ConnectionCaptchaReceiver extends OMEventReceiver<OMConnectionCaptchaEvent>
    {
        @Override
        public void onEvent(OMConnectionCaptchaEvent event)
        {
        }
    }
    
    private class PreConnectReceiver extends OMEventReceiver<OMPreConnectEvent>
    {
        @Override
        public void onEvent(OMPreConnectEvent event)
        {
            CoreTrackerService.this.postEvent(event);
        }
    }
    
    private class PrefNetworksReceiver extends OMEventReceiver<OMPreferredNetworksEvent>
    {
        @Override
        public void onEvent(OMPreferredNetworksEvent event)
        {
            CoreTrackerService.this.postEvent(event);
        }
    }
    
    private class ClientIdReceiver extends OMEventReceiver<OMClientIDReceivedEvent>
    {
        @Override
        public void onEvent(OMClientIDReceivedEvent event)
        {
            CoreTrackerService.this.postEvent(event);
        }
    }
    
    private class ACAStateChangeReceiver extends OMEventReceiver<OMAcaStateChangeEvent>
    {
        @Override
        public void onEvent(OMAcaStateChangeEvent event)
        {
            CoreTrackerService.this.postEvent(event);
        }
    }

    private class ThemisFindAPResponseEventReceiver extends OMEventReceiver<OMThemisFindAPResponseEvent>
    {
        @Override
        public void onEvent(OMThemisFindAPResponseEvent event)
        {
            CoreTrackerService.this.postEvent(event);
        }
    }

    private class ThemisFalsePositiveResponseEventReceiver extends OMEventReceiver<OMThemisFalsePositiveResponseEvent>
    {
        @Override
        public void onEvent(OMThemisFalsePositiveResponseEvent event)
        {
            CoreTrackerService.this.postEvent(event);
        }
    }

    private class ThemisProbeDoneReceiver extends OMEventReceiver<OMThemisProbeEvent>
    {
        @Override
        public void onEvent(OMThemisProbeEvent event)
        {
            CoreTrackerService.this.postEvent(event);
        }
    }

    /**
     * Called by TrackerService.start after the handler exists, so every delivered event can be
     * posted. Each call creates new receiver objects and subscribes them.
     */
    @Override
    protected void registerReceivers()
    {
        EventCenter.getInstance().subscribe(OMActivationEvent.class, new ActivationEventReceiver());
        EventCenter.getInstance().subscribe(OMAppOptOutEvent.class, new AppOptOutReceiver());
        EventCenter.getInstance().subscribe(OMConnectionCaptchaEvent.class, new ConnectionCaptchaReceiver());
        EventCenter.getInstance().subscribe(OMPreConnectEvent.class, new PreConnectReceiver());
        EventCenter.getInstance().subscribe(OMPreferredNetworksEvent.class, new PrefNetworksReceiver());
        EventCenter.getInstance().subscribe(OMUpdateNetworkEvent.class, new UpdateNetworkEventReceiver());
        EventCenter.getInstance().subscribe(OMReplaceProfileEvent.class, new ReplaceProfileEventReceiver());
        EventCenter.getInstance().subscribe(OMClientIDReceivedEvent.class, new ClientIdReceiver());
        EventCenter.getInstance().subscribe(OMAcaStateChangeEvent.class, new ACAStateChangeReceiver());
        EventCenter.getInstance().subscribe(OMThemisFindAPResponseEvent.class, new ThemisFindAPResponseEventReceiver());
        EventCenter.getInstance().subscribe(OMThemisFalsePositiveResponseEvent.class, new ThemisFalsePositiveResponseEventReceiver());
        EventCenter.getInstance().subscribe(OMThemisProbeEvent.class, new ThemisProbeDoneReceiver());

    }
}

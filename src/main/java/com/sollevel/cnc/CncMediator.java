/*
 * Runs the CNC hello exchange and the lookups that depend on it. Connectivity events, the periodic
 * scheduler, provisioning callbacks and job lookups all post events to a private state machine.
 * That machine moves Idle → Eligibility → RequestStart → ResponseProcess and back to Idle. A hello
 * response is parsed and kept in memory, the next poll time is stored, and the message is
 * acknowledged; only after that acknowledgement succeeds are its jobs handed to the sequencer and
 * pending lookup commands answered. Completed-job acknowledgements wait in a queue and are sent
 * together, either right away when no hello is running or at the start of the next hello.
 * initialize() must run first, because it sets the first-launch gate and registers the
 * connectivity and provision listeners.
 */
package com.sollevel.cnc;

import android.content.Context;
import android.net.Network;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.sollevel.cnc.job.CncJobFactory;
import com.sollevel.cnc.job.ICncJob;
import com.sollevel.cnc.parser.CncResponseParser;
import com.sollevel.cnc.parser.ICncResponseParser;
import com.sollevel.cnc.pref.CncJobPref;
import com.sollevel.cnc.pref.CncPref;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.constants.CncEnumeration;
import com.sollevel.constants.EnumTransportNetwork;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.eventcenter.EventManager;
import com.sollevel.eventcenter.FirstLaunchActionsCompleted;
import com.sollevel.eventcenter.OMEventListener;
import com.sollevel.events.OMCncJobEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.jsonlog.cnc.Log;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.net.transport.INetworkTransportCallback;
import com.sollevel.net.transport.NetworkTransport;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.receiver.ProvisionReceiver;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.OMPayload;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.StringUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Coordinates between other cnc classes and perform look up and hello requests as required.
 */
public class CncMediator implements ICncJobCompletionCallback, ICncMediator {
    private static final String TAG = "SMC.CncMediator";

    /**
     * Created lazily by getInstance and kept for the life of the process; it holds the Context
     * passed on the first call.
     */
    private static ICncMediator mInstance;
    private Context mContext;
    /**
     * Holds CONNECTED progress events. The eligibility state removes one each time it starts a
     * hello, and handleHelloRequestFailure retries only while one is still waiting here.
     */
    private BlockingQueue<OMConnectionProgressEvent> mHelloRequestQueue = new LinkedBlockingQueue<>();
    /**
     * Collects acknowledgements from onJobCompletion and from the sequencer's already-completed
     * list. processJobAckQueue drains the whole queue into a single JSON array per request.
     */
    private BlockingQueue<CncJobHandler.CncJobAck> mJobAckQueue = new LinkedBlockingQueue<>();
    /**
     * Holds lookup commands that arrive while a hello is in progress. They are drained after the
     * message ack (matched against the jobs), on hello or ack failure (each gets
     * job_not_available), or by the eligibility state, which starts a forced hello for one of
     * them.
     */
    private BlockingQueue<String> mForceLookUpCommandQueue = new LinkedBlockingQueue<>();
    /**
     * Holds the latest successfully parsed hello response and stays null until one arrives. The
     * ack step, the job-ack flush and the lookup matching all read it, so the response a flush
     * uses is whichever one was stored last.
     */
    private AtomicReference<ICncResponseParser.ICncHelloResponse> mCurrentCncHelloResponse;
    private ConnectivityEventListener mConnectivityEventListener;
    private CncResponseParser mCncResponseParser;
    private CncInteractor mCncInteractor;
    private CncSequencer mCncSequencer;
    private CncLogUploadHandler mCncLogUploadHandler;
    private MediatorStateMachine mStateMachine;
    /**
     * Multiplier from seconds to milliseconds for the poll interval. For example, a nextPoll of
     * 900 gives 900 × 1000 = 900000 ms.
     */
    private final long A_SEC = 1000;

    /**
     * Created at most once by setCanSayHello, guarded by the null check, so repeated initialize
     * calls during first launch attach only one listener.
     */
    private OMEventListener<FirstLaunchActionsCompleted> mListener;

    /* Cleared until the first launch completes when the initialization is from the App */
    private boolean mCanSayHello = true;

    /***
     * For provision.
     */
    private ProvisionCallbackHandler mProvisionCbHandler = new ProvisionCallbackHandler();

    /**
     * Prevents object instantiation.
     */
    private CncMediator(Context context) {
        // The state machine starts inside its own constructor, so events can be posted as soon as
        // this constructor returns.
        mCurrentCncHelloResponse = new AtomicReference<>();
        mContext = context;
        mCncInteractor = new CncInteractor(mContext);
        mStateMachine = new MediatorStateMachine(mContext, TAG);
        mCncResponseParser = new CncResponseParser();
        // The sequencer receives this mediator as its completion callback, so finished jobs come
        // back through onJobCompletion.
        mCncSequencer = new CncSequencer(context, this);
        mCncLogUploadHandler = new CncLogUploadHandler(context);
    }

    private boolean canSayHello() {
        return mCanSayHello;
    }

    /**
     * For any activation state other than 2 or 3, posts a hello start with an empty command
     * straight to the state machine. This skips the eligibility poll-time check, and the hello is
     * not forced because the command is empty.
     */
    private void checkAndDoHelloForUnActivated() {
        int activateState = ApplicationPrefs.getInstance(mContext).getAppActivatedState();
        if (activateState != 2
                && activateState != 3
                && canSayHello()) {
            Log.i(TAG, "UnActivated client. Need to do force Hello");
            sendHelloRequestStartEvent("");
        }
    }

    /**
     * Chooses the online test by activation state: states 1, 2 and 3 ask ConnectionManagerSM,
     * while any other state needs Wi-Fi or MDS connected directly. When offline, it returns
     * isLooking=false with no job, so the caller gets no later event.
     */
    private LookUpResponse checkOnlineAndSayHello(String lookUpCommand) {
        int activateState = ApplicationPrefs.getInstance(mContext).getAppActivatedState();
        boolean isOnline = false;
        if (activateState == 2
                || activateState == 3
                || activateState == 1) {
            isOnline = ConnectionManagerSM.getInstance(mContext).isOnline();
        } else {
            isOnline = WifiUtil.getsInstance(mContext).isConnected() || MdsUtil.isMdsConnected(mContext);
        }
        if (isOnline) {
            return sayHello(lookUpCommand);
        }
        Log.i(TAG, "Cannot initiate hello as internet is not available");
        return new LookUpResponse(false, null);
    }

    /**
     * The factory may return null for a job response; handleJobs skips those.
     */
    private ICncJob createJob(ICncResponseParser.ICncJobResponse jobResponse) {
        return CncJobFactory.getJob(jobResponse);
    }

    /* Singleton method */
    public static synchronized ICncMediator getInstance(Context ctx) {
        // Synchronized so that two first callers cannot build two instances; the context from any
        // later call is ignored.
        if (mInstance == null) {
            mInstance = new CncMediator(ctx);
        }
        return mInstance;
    }

    private void handleHelloResponse(ICncResponseParser.ICncHelloResponse cncHelloResponse) {
        // Converts the poll interval to an absolute time. For example, nextPoll 600 at now=1000000
        // ms gives a delay of 600000 and a next time of 1600000. These values are stored and the
        // scheduler is armed only in states 2 or 3, so in other states the eligibility check keeps
        // using the previously stored time.
        long nextCncPollValue = cncHelloResponse.getNextPoll() * A_SEC;
        long nextCncPollTimeInMs = System.currentTimeMillis() + nextCncPollValue;

        //only set hello scheduler if client is active or inactive.
        int activateState = ApplicationPrefs.getInstance(mContext).getAppActivatedState();
        if (activateState == 2
                || activateState == 3) {
            CncPref.getInstance(mContext).setNextCncHelloPollValue(nextCncPollValue);
            CncPref.getInstance(mContext).setNextCncHelloPollTimeInMs(nextCncPollTimeInMs);
            setHelloScheduler(nextCncPollValue, nextCncPollTimeInMs);
        }

        /* save the cncToken from the hello response only when none is stored yet */
        if (StringUtil.isNullOrEmpty(CncPref.getInstance(mContext).getCncToken())){
            setCncTokenFromHelloResponse(cncHelloResponse.getCncToken());
        }

    }

    /**
     * Drops jobs the factory could not build. The sequencer is called once per response that has
     * at least one job, even if every entry was dropped. This runs only after the server has
     * accepted the message ack.
     */
    private void handleJobs(ICncResponseParser.ICncHelloResponse cncHelloResponse) {
        ArrayList<ICncJob> jobList = new ArrayList<>();
        if (cncHelloResponse.getJobs().length > 0) {
            ICncResponseParser.ICncJobResponse[] jobResponseList = cncHelloResponse.getJobs();
            for (ICncResponseParser.ICncJobResponse jobResponse : jobResponseList) {
                ICncJob job = createJob(jobResponse);
                if (job != null) {
                    jobList.add(job);
                }
            }
            mCncSequencer.handleJobs(jobList);
        }
    }

    /**
     * Answers the command that triggered this hello first, then every command queued meanwhile. A
     * command whose job is in the response gets no event here, because its job has already gone to
     * the sequencer; an unmatched one gets job_not_available. An empty own command, as from a
     * periodic hello, is skipped.
     */
    private void handleLookUpCommand(ICncResponseParser.ICncHelloResponse cncHelloResponse, String lookUpCommand) {
        if (!StringUtil.isNullOrEmpty(lookUpCommand) && !isMatchFound(lookUpCommand, cncHelloResponse)) {
            //send job not available event.
            sendJobNotAvailableEvent(lookUpCommand);
        }
        //consume all queued up force lookup requests
        while (!mForceLookUpCommandQueue.isEmpty()) {
            try {
                String command = mForceLookUpCommandQueue.take();
                if (!isMatchFound(command, cncHelloResponse)) {
                    //send job not available event.
                    sendJobNotAvailableEvent(command);
                }
            } catch (InterruptedException e) {
                // An interrupted take is logged and the loop goes on while the queue is non-empty.
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Dispatches by request id. The hello case comes from the process state's onEnter, the
     * message-ack case from handleAckResponse, and the job-ack case from initiateJobAck.
     */
    private void handleSuccessResponse(int requestId, HttpResponse response, String lookUpCommand) {
        switch (requestId) {
            case CncInteractor.HELLO_REQUEST_ID:
                Log.i(TAG, "Hello response", response.getResponseBody());
                ICncResponseParser.ICncHelloResponse cncHelloResponse = mCncResponseParser.parseHelloResponse(response.getResponseBody());
                if (cncHelloResponse != null) {
                    // The message id is also saved in preferences so that job acks can fall back
                    // to it when no response is held in memory.
                    CncJobPref.getInstance(mContext).setMessageId(cncHelloResponse.getMessageId());
                    mCurrentCncHelloResponse.set(cncHelloResponse);
                    handleHelloResponse(cncHelloResponse);
                }
                break;

            case CncInteractor.ACK_MESSAGE_REQUEST_ID:
                Log.i(TAG, "Message Acknowledgement response", response.getResponseBody());
                ICncResponseParser.ICncMessageAckResponse ackResponse = mCncResponseParser.parseMessageAckResponse(response.getResponseBody());
                //handle jobs
                if (ackResponse != null && ackResponse.getStatus().equals("success")) {
                    ICncResponseParser.ICncHelloResponse currentHelloResponse = mCurrentCncHelloResponse.get();
                    if (currentHelloResponse != null) {
                        //queue up jobs
                        if (currentHelloResponse.getJobs().length > 0) {
                            handleJobs(currentHelloResponse);
                        }
                        //Handle lookUp
                        handleLookUpCommand(currentHelloResponse, lookUpCommand);
                    }
                } else {
                    mStateMachine.mResponseProcessState.handleAckFailure();
                }
                break;

            case CncInteractor.ACK_JOB_REQUEST_ID:
                Log.i(TAG, "Job Acknowledgement response", response.getResponseBody());
                ICncResponseParser.ICncJobAckResponse jobAckResponse = mCncResponseParser.parseJobAckResponse(response.getResponseBody());
                if (jobAckResponse != null && jobAckResponse.getStatus().equals("success")) {
                    // Each acknowledged id is removed from the sequencer's current list; an id
                    // that is not there is skipped silently.
                    if (jobAckResponse.getJobId().length > 0) {
                        //Remove the jobId from current job list.
                        for (String id : jobAckResponse.getJobId()) {
                            if (mCncSequencer.removeJobFromCurrentJobList(id)) {
                                Log.i(TAG, "Removed job with id=", id);
                            }
                        }
                    }
                }
                break;

            default:
                //No default action
                break;
        }
    }

    /**
     * Any state other than idle counts as in progress, including the eligibility state.
     */
    private boolean helloInProgress() {
        return !(mStateMachine.getCurrentState() == mStateMachine.mIdleState);
    }

    /**
     * Goes through the eligibility state, which compares the stored next poll time, unlike
     * sendHelloRequestStartEvent, which starts a hello directly.
     */
    private void initiateHello() {
        if (canSayHello()) {
            //send eligibility event
            sendHelloEligibilityEvent();
        } else {
            Log.i(TAG, "canSayHello = false");
        }

    }

    /**
     * Sends the job-type acknowledgement. On HTTP 200 the reply goes to handleSuccessResponse with
     * an empty lookup, so only the job-id removal runs. Any other code goes to uploadLogs, which
     * uploads only for 400–511. A null response does nothing.
     */
    private void initiateJobAck(String cncToken, String messageId, JsonArray jobAckJsonArray) {
        HttpResponse response = mCncInteractor.sendAckMessage(cncToken, messageId,
                jobAckJsonArray, CncEnumeration.EnumCncAcknowledgementType.job, false);
        if (response != null) {
            if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                handleSuccessResponse(response.getRequestId(), response, "");
            } else {
                uploadLogs(response);
            }
        }
    }

    /**
     * Returns true as soon as any job's command equals the lookup command or maps to it through
     * isUserInitiatedUpdate. A response with no jobs always gives false.
     */
    private boolean isMatchFound(String lookUpCommand, ICncResponseParser.ICncHelloResponse cncHelloResponse) {
        for (ICncResponseParser.ICncJobResponse job : cncHelloResponse.getJobs()) {
            if (job.getCommand().equals(lookUpCommand) || isUserInitiatedUpdate(lookUpCommand, job.getCommand())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps user-initiated lookups to the job commands they are satisfied by. For example,
     * "user-initiated-update" matches a "profile-update" or "directory-update" job, and
     * "user-initiated-entitlement-update" matches "entitlement-update". Any other lookup gives
     * false.
     */
    private boolean isUserInitiatedUpdate(String lookUpCommand, String jobCommand) {
        switch (lookUpCommand) {
            case "user-initiated-update":
                return (jobCommand.equals("profile-update") || jobCommand.equals("directory-update"));
            case "user-initiated-entitlement-update":
                return (jobCommand.equals("entitlement-update"));
        }
        return false;
    }

    private void onConnectionEvent(OMConnectionProgressEvent omConnectionProgressEvent) {
        if (omConnectionProgressEvent != null) {
            switch (omConnectionProgressEvent.getStatus()) {
                case CONNECTED:
                    // Queued before the eligibility event is posted, so the eligibility state can
                    // find and remove it when it starts the hello.
                    mHelloRequestQueue.add(omConnectionProgressEvent);
                    initiateHello();
                    break;
                default:
                    //No default action
                    break;
            }
        }
    }

    /**
     * Checks the sequencer's current job list first, and a job found there is returned with
     * isLooking=false. Only when nothing is found and forceHello is set does it go to the online
     * check and hello.
     */
    private LookUpResponse performLookupAndSayHello(String lookupCommand, boolean forceHello) {
        ICncJob lookUpJob = mCncSequencer.performLookUp(lookupCommand);
        if (lookUpJob != null) {
            return new LookUpResponse(false, lookUpJob);
        } else {
            if (forceHello) {
                //we need to say hello
                return checkOnlineAndSayHello(lookupCommand);
            } else {
                Log.i(TAG, "job not found in the current job list.Need to say force hello");
                return new LookUpResponse(false, null);
            }
        }
    }

    /**
     * Synchronized with onJobCompletion's block on the same monitor. Each ack is serialized with
     * Gson and parsed back into a JsonObject so that all queued acks travel in one request.
     */
    private synchronized void processJobAckQueue() {
        JsonArray jobAckArray = new JsonArray();
        try {
            while (!mJobAckQueue.isEmpty()) {
                String jobAck = new Gson().toJson(mJobAckQueue.take());
                jobAckArray.add(new JsonParser().parse(jobAck).getAsJsonObject());
            }
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage());
        }

        if (jobAckArray.size() > 0) {
            ICncResponseParser.ICncHelloResponse cncHelloResponse = mCurrentCncHelloResponse.get();
            if (cncHelloResponse != null) {
                //we can use the saved cncToken.
                initiateJobAck(cncHelloResponse.getCncToken(), cncHelloResponse.getMessageId(), jobAckArray);
            } else {
                //fall back to the stored cnc token & last message id
                String cncToken = CncPref.getInstance(mContext).getCncToken();
                if (StringUtil.isNullOrEmpty(cncToken)) {
                    cncToken = CncJobPref.getInstance(mContext).getLastSavedCncToken();
                }
                initiateJobAck(cncToken, CncJobPref.getInstance(mContext)
                        .getLastMessageId(), jobAckArray);
            }
        }
    }

    /**
     * If a hello is already running, the command is queued and answered when that hello's ack
     * returns or fails. Otherwise a forced hello starts directly, bypassing eligibility. Both
     * paths report isLooking=true; when the gate is closed it reports false.
     */
    private LookUpResponse sayHello(String lookupCommand) {
        if (canSayHello()) {
            Log.i(TAG, "Initiating force look up hello for command", lookupCommand);
            if (helloInProgress()) {
                Log.i(TAG, "Hello is already in progress state.Adding to the queue.");
                mForceLookUpCommandQueue.add(lookupCommand);
                return new LookUpResponse(true, null);
            } else {
                Log.i(TAG, "force hello request started");
                sendHelloRequestStartEvent(lookupCommand);
                return new LookUpResponse(true, null);
            }
        } else {
            return new LookUpResponse(false, null);
        }
    }

    private void sendHelloEligibilityEvent() {
        HelloRequestEligibilityStateEvent stateEvent = new HelloRequestEligibilityStateEvent();
        mStateMachine.postEvent(stateEvent);
    }

    private void sendHelloRequestDoneEvent() {
        HelloRequestDoneStateEvent stateEvent = new HelloRequestDoneStateEvent();
        mStateMachine.postEvent(stateEvent);
    }

    private void sendHelloRequestProcessEvent(int requestId, HttpResponse response, String lookUpCommand) {
        HelloRequestProcessStateEvent stateEvent = new HelloRequestProcessStateEvent(requestId, response, lookUpCommand);
        mStateMachine.postEvent(stateEvent);
    }

    /**
     * The payload carries the lookup command. An empty command makes the start state send a
     * non-forced hello, and a non-empty one makes it forced.
     */
    private void sendHelloRequestStartEvent(String lookUpCommand) {
        HelloRequestStartStateEvent stateEvent = new HelloRequestStartStateEvent(lookUpCommand);
        mStateMachine.postEvent(stateEvent);
    }

    private void sendHelloRetryEvent() {
        HelloRequestRetryStateEvent stateEvent = new HelloRequestRetryStateEvent();
        mStateMachine.postEvent(stateEvent);
    }

    /**
     * Broadcast with a null job and the unmatched command, so listeners can tell which lookup
     * failed.
     */
    private void sendJobNotAvailableEvent(String lookUpCommand) {
        OMCncJobEvent omCncJobEvent = new OMCncJobEvent(null, OMCncJobEvent.EnumCncEventType.job_not_available, lookUpCommand);
        EventCenter.getInstance().broadcast(omCncJobEvent);
    }

    /**
     * The parameter is the sdk flag from initialize, and when it is true the gate is left as is.
     * For app initialization during first launch, the gate closes until
     * FirstLaunchActionsCompleted arrives; the listener then reopens it and starts a non-forced
     * hello without the eligibility check.
     */
    private void setCanSayHello(boolean isInitialize) {
        if (!isInitialize) {
            if (ApplicationPrefs.getInstance(mContext).isFirstLaunch()) {
                mCanSayHello = false;
                Log.i(TAG, "First Launch not Completed. canSayHello = false");
                if (mListener == null) {
                    mListener = new OMEventListener<FirstLaunchActionsCompleted>(FirstLaunchActionsCompleted.class) {
                        @Override
                        public void onEvent(FirstLaunchActionsCompleted event) {
                            Log.i(TAG, "First Launch Completed. canSayHello = true");
                            mCanSayHello = true;
                            //Initiate Cnc flow post first launch.
                            sendHelloRequestStartEvent("");
                        }
                    };
                    EventManager.getInstance().attachListener(mListener);
                }
            } else {
                Log.i(TAG, "Initialization is from App. canSayHello = true");
            }
        } else {
            Log.i(TAG, "Initialization is from sdk. canSayHello = true");
        }
    }

    private void setCncTokenFromHelloResponse(String cncToken) {
        CncPref.getInstance(mContext).setCncToken(cncToken);
    }

    /**
     * Passes both the relative delay and the absolute next poll time to CncHelloScheduler.
     */
    private void setHelloScheduler(long delay, long nextPollTimeInMs) {
        CncHelloScheduler.setHelloScheduler(delay, nextPollTimeInMs, mContext);
    }

    /**
     * Uploads only for response codes 400 through 511 inclusive; for example, 503 uploads while
     * 200 or 302 does not. The state label is "active" for 2, "inactive" for 3 and "unactive" for
     * anything else.
     */
    private void uploadLogs(HttpResponse response) {
        if (response.getResponseCode() >= 400 &&
                response.getResponseCode() <= 511) {
            Log.i(TAG, "uploading logs as cnc request has failed");
            String responseBody = response.getResponseBody();
            int clientState = ApplicationPrefs.getInstance(mContext).getAppActivatedState();
            String state = "unactive";
            if (clientState == 2) {
                state = "active";
            } else if (clientState == 3) {
                state = "inactive";
            }
            mCncLogUploadHandler.uploadLogs("REQUEST_FAILED",
                    responseBody, state, String.valueOf(response.getResponseCode()));
        }
    }

    /**
     * Runs the periodic hello only over Wi-Fi, or over MDS when it is not roaming. It posts the
     * start event directly, so the stored poll time is not checked again.
     */
    void handleHelloScheduler() {
        if (WifiUtil.getsInstance(mContext).isConnected() ||
                (MdsUtil.isMdsConnected(mContext) && !MdsUtil.isMdsRoaming(mContext))) {
            if (canSayHello()) {
                Log.i(TAG, "Periodic Hello is triggered. canSayHello = true");
                sendHelloRequestStartEvent("");
            } else {
                Log.i(TAG, "canSayHello = false.");
            }
        }
    }

    /*********
     * Methods defined in interface start here
     *****************/
    @Override
    public void initialize(boolean sdk) {
        // The gate is set before checkAndDoHelloForUnActivated so that its canSayHello check sees
        // the first-launch result. The connectivity listener is subscribed only once, but the
        // provision handler's register runs on every call.
        setCanSayHello(sdk);
        checkAndDoHelloForUnActivated();
        if (mConnectivityEventListener == null) {
            mConnectivityEventListener = new ConnectivityEventListener();
            EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, mConnectivityEventListener);
        }
        /* provision callback is registered here */
        mProvisionCbHandler.register();
    }

    @Override
    public void onJobCompletion(ArrayList<CncJobHandler.CncJobAck> results) {
        // An empty list is ignored. While a hello runs, acks stay queued, and the next start
        // state's checkForPendingAck flushes the whole queue together with the sequencer's
        // completed list.
        synchronized (this) {
            if (results.size() > 0) {
                //Add the results to JobAckQueue
                mJobAckQueue.addAll(results);
                if (!helloInProgress()) {
                    //process job ack queue
                    processJobAckQueue();
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public LookUpResponse performJobLookUp(String lookupCommand, boolean forceHello) {
        // A null or empty command returns isLooking=false at once. "update-on-sw-upgrade" goes to
        // sayHello without an online check. Both user-initiated commands always do an online check
        // and hello, ignoring the local job list. Every other command tries the local list first.
        if (StringUtil.isNullOrEmpty(lookupCommand)) {
            //unable to proceed
            Log.i(TAG, "Look up command is empty");
            return new LookUpResponse(false, null);
        } else {
            Log.i(TAG, "Performing job look up for:", lookupCommand);
            switch (lookupCommand) {
                case "update-on-sw-upgrade":
                    return sayHello(lookupCommand);
                case "user-initiated-update":
                case "user-initiated-entitlement-update":
                    return checkOnlineAndSayHello(lookupCommand);
                default:
                    return performLookupAndSayHello(lookupCommand, forceHello);
            }
        }

    }

    /*******
     * Methods defined in interface end here
     **************/

    private class ProvisionCallbackHandler implements ProvisionReceiver.Callback {
        ProvisionReceiver mReceiver = new ProvisionReceiver();

        private void register() {
            mReceiver.register(this);
        }

        @Override
        public void onProvisionCallback(OMProvisionEvent omProvisionEvent) {
            // Acts only on a successful, completed provision that did not happen at start-up, and
            // only when the activation state is 2. The hello then goes through eligibility, so it
            // runs only past the poll time or when lookups are queued.
            ProvisionManager.ProvisionOperationState omProvisionOperationState = omProvisionEvent.getOperationState();
            ProvisionManager.ProvisionResult omProvisionResult = omProvisionEvent.getResult();
            if (omProvisionOperationState ==
                    ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED &&
                    omProvisionResult == ProvisionManager.ProvisionResult.SUCCESS) {
                //post provision callback, trigger hello
                if (!omProvisionEvent.isStartUp()) {
                    //For provision not triggered at start up, check if client is in active state , then do hello.
                    int activatedState = ApplicationPrefs.getInstance(mContext).getAppActivatedState();
                    if (activatedState == 2) {
                        Log.i(TAG, "Activation Completed. Need to do hello.");
                        initiateHello();
                    }
                }
            }
        }

    }

    /**
     * Timer task for connection request. Launched when unable to process request for a given time.
     */
    private class NetworkRequestTimerTask extends TimerTask {
        /**
         * Stays true until run() fires, and startTimer checks it so that a pending timeout is not
         * restarted.
         */
        private boolean mIsTimerQueued = true;

        public boolean isTimerQueued() {
            return mIsTimerQueued;
        }

        @Override
        public void run() {
            // Runs on the Timer's thread after NETWORK_REQUEST_TIMEOUT. It releases the requested
            // transport and treats the hello as failed, which ends in a retry or a return to idle.
            Log.i(TAG, "Network Request Timed Out");
            /* Connection request expired. Release network transport */
            NetworkTransport.getInstance(mContext).releaseNetwork();
            mStateMachine.mRequestStartState.handleHelloRequestFailure();
            mIsTimerQueued = false;
        }
    }


    /************************
     * State classes start here
     **********************/
    class BaseHelloRequestState extends AbstractState {
        BaseHelloRequestState(String name, StateMachine stateMachine) {
            super(name, stateMachine);
        }
    }

    /**
     * The initial state; helloInProgress compares the current state against this instance.
     */
    class IdleState extends BaseHelloRequestState {
        IdleState(StateMachine stateMachine) {
            super(IdleState.class.getName(), stateMachine);
        }

    }

    /**
     * Hello event start state object.
     */
    @SuppressWarnings("unused")
    private class HelloRequestStartPayload extends OMPayload {
        private String mLookUpCommand;

        private HelloRequestStartPayload(String lookUpCommand) {
            mLookUpCommand = lookUpCommand;
        }

        private String getLookUpCommand() {
            return mLookUpCommand;
        }
    }

    private class HelloRequestStartState extends BaseHelloRequestState implements INetworkTransportCallback {
        /**
         * 5 × 1000 = 5000 ms to wait for a requested cellular transport before giving up.
         */
        private static final long NETWORK_REQUEST_TIMEOUT = 5 * 1000; /* 5 seconds */
        private NetworkRequestTimerTask mNetworkRequestTimerTask;
        private Timer mNetworkRequestTimer;
        /**
         * Guards the timer fields shared by startTimer and resetTimer; the timeout itself runs on
         * the Timer's own thread.
         */
        private final Object mTimerLock = new Object();
        private boolean mIsForcedHello;
        /**
         * Kept from the last onEnter that carried a start payload; it is used by the failure path
         * and passed on to the process state.
         */
        private String mLookUpCommand;

        HelloRequestStartState(StateMachine stateMachine) {
            super(HelloRequestStartState.class.getName(), stateMachine);
        }

        /**
         * Adds the sequencer's already-completed acks to those queued by onJobCompletion and
         * flushes them all before the hello goes out.
         */
        private void checkForPendingAck() {
            if (mCncSequencer.getAlreadyCompletedJobList().size() > 0) {
                //Add the results to JobAckQueue
                mJobAckQueue.addAll(mCncSequencer.getAlreadyCompletedJobList());
                //process Ack queue
                processJobAckQueue();
            }
        }

        /**
         * Every queued lookup, and this hello's own command, gets job_not_available. A retry
         * through the eligibility state happens only when a connection event is still queued and
         * this hello had no command of its own; otherwise the Done event returns the machine to
         * idle.
         */
        private void handleHelloRequestFailure() {
            boolean sentJobNotAvailableEvent = false;
            if (!mForceLookUpCommandQueue.isEmpty()) {
                //consume all queue up force lookup command and send job not available event.
                while (!mForceLookUpCommandQueue.isEmpty()) {
                    try {
                        String command = mForceLookUpCommandQueue.take();
                        sendJobNotAvailableEvent(command);
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }
            if (!StringUtil.isNullOrEmpty(mLookUpCommand)) {
                //Send job not available event.
                sendJobNotAvailableEvent(mLookUpCommand);
                sentJobNotAvailableEvent = true;
            }

            //start next hello request from hello request queue if there is no lookup command
            if (!mHelloRequestQueue.isEmpty() && !sentJobNotAvailableEvent) {
                sendHelloRetryEvent();
            } else {
                // post Done event to transition to idle state
                sendHelloRequestDoneEvent();
            }
        }

        /**
         * Only a hello request answered with HTTP 200 moves on to the process state. Anything else
         * runs the failure path first and then the log upload.
         */
        private void handleRequestResponse(int requestId, HttpResponse response) {
            if (requestId == CncInteractor.HELLO_REQUEST_ID
                    && response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                sendHelloRequestProcessEvent(requestId, response, mLookUpCommand);
            } else {
                Log.i(TAG, "Failed to get http response. Http error code:", response.getResponseCode());
                handleHelloRequestFailure();
                uploadLogs(response);
            }
        }

        /**
         * Returns false below API 21, so onEnter sends over the default network. At API 21 and
         * above it also returns false when no transport was obtained or requested, so onEnter
         * sends the hello itself.
         */
        private boolean requestNetworkTransport() {
            // Transport is only requested on API 21 and above.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return false;
            }

            // Asks for cellular with this state as the callback. AVAILABLE with a network sends at
            // once and returns true. REQUESTED arms the timeout and waits for OnNetworkAvailable.
            // AVAILABLE without a network, or any other status, returns false so that onEnter
            // sends over the default route.
            NetworkTransportHelper.NetworkTransportStatusCode status = NetworkTransport.getInstance(mContext).
                    requestNetwork(EnumTransportNetwork.TRANSPORT_NETWORK_CELLULAR, HelloRequestStartState.this);
            if (status == NetworkTransportHelper.NetworkTransportStatusCode.AVAILABLE) { // Mobile data is available go ahead and send request
                if (NetworkTransport.getInstance(mContext).getTransportNetwork() != null) {
                    Log.i(TAG, "Transport Available. Sending request through mobile data");
                    sendHelloMessage(mIsForcedHello);
                    return true;
                }
            } else if (status == NetworkTransportHelper.NetworkTransportStatusCode.REQUESTED) {
                Log.i(TAG, "Requesting transport through mobile data");
                startTimer();
                return true;
            }
            return false;
        }

        /**
         * The gate is checked again at send time. A closed gate or a null response posts Done,
         * returning the machine to idle without any lookup events.
         */
        private void sendHelloMessage(boolean isForcedHello) {
            if (canSayHello()) {
                HttpResponse response = mCncInteractor.sendHelloMessage(isForcedHello);
                if (response != null) {
                    handleRequestResponse(response.getRequestId(), response);
                } else {
                    Log.i(TAG, "Hello response is null.");
                    sendHelloRequestDoneEvent();
                }
            } else {
                sendHelloRequestDoneEvent();
            }
        }

        /**
         * Returns early while a scheduled task has not yet fired; otherwise the old timer is
         * cancelled and a fresh one-shot timer is scheduled.
         */
        private void startTimer() {
            if (mNetworkRequestTimerTask != null && mNetworkRequestTimerTask.isTimerQueued()) {
                return;
            }
            resetTimer();
            synchronized (mTimerLock) {
                Log.i(TAG, "Timer Started");
                mNetworkRequestTimer = new Timer();
                mNetworkRequestTimerTask = new NetworkRequestTimerTask();
                mNetworkRequestTimer.schedule(mNetworkRequestTimerTask, NETWORK_REQUEST_TIMEOUT);
            }
        }

        /**
         * Cancels the timeout first so that it cannot fire a failure after the hello has been
         * sent, then flushes acks and sends the hello on the new network.
         */
        @Override
        public void OnNetworkAvailable(Network network) {
            resetTimer();
            checkForPendingAck();
            sendHelloMessage(mIsForcedHello);
        }

        @Override
        public void onEnter() {
            super.onEnter();
            // Reset on every entry so that a forced flag from an earlier run does not carry over
            // into a periodic hello.
            mIsForcedHello = false;

            /* A non-empty look up command makes this a forced hello */
            OMPayload payload = super.getPayload();
            if (payload != null && payload instanceof HelloRequestStartPayload) {
                HelloRequestStartPayload startPayload = (HelloRequestStartPayload) payload;
                mLookUpCommand = startPayload.getLookUpCommand();
                if (!StringUtil.isNullOrEmpty(mLookUpCommand)) {
                    mIsForcedHello = true;
                }
            }

            boolean isNetworkTransportRequested = false;
            ConnectionManagerSM connectionManagerSM = ConnectionManagerSM.getInstance(mContext);
            // A cellular transport is requested only when MDS is connected and associated; in
            // every other case the hello goes out directly below.
            if (connectionManagerSM.isMdsConnected() && connectionManagerSM.isAssociated()) {
                isNetworkTransportRequested = requestNetworkTransport();
            }

            if (!isNetworkTransportRequested) {
                //Mds transport not requested. Go ahead and send the request
                checkForPendingAck();
                sendHelloMessage(mIsForcedHello);
            }
        }

        @Override
        public void onExit() {
            super.onExit();
            Log.i(TAG, HelloRequestStartState.class.getName() + ".onExit");
        }

        /**
         * Cancelling and purging drops the pending task, and nulling the task field lets the next
         * startTimer schedule again.
         */
        void resetTimer() {
            synchronized (mTimerLock) {
                if (mNetworkRequestTimer != null) {
                    Log.i(TAG, "Resetting timer");
                    mNetworkRequestTimerTask = null;
                    mNetworkRequestTimer.cancel();
                    mNetworkRequestTimer.purge();
                    mNetworkRequestTimer = null;
                }
            }
        }
    }

    /**
     * Holds the variables resulted from a successful request.
     */
    @SuppressWarnings("unused")
    private class HelloRequestProcessPayload extends OMPayload {
        private int mRequestId;
        private HttpResponse mResponse;
        private String mLookUpCommand;

        private HelloRequestProcessPayload(int requestId, HttpResponse response, String lookUpCommand) {
            mRequestId = requestId;
            mResponse = response;
            mLookUpCommand = lookUpCommand;
        }

        private String getLookUpCommand() {
            return mLookUpCommand;
        }

        private int getRequestId() {
            return mRequestId;
        }

        private HttpResponse getResponse() {
            return mResponse;
        }
    }
    private class HelloRequestProcessState extends BaseHelloRequestState {
        private String mLookUpCommand;

        HelloRequestProcessState(StateMachine stateMachine) {
            super(HelloRequestProcessState.class.getName(), stateMachine);
        }

        /**
         * Resolves this hello's own command and every queued lookup as job_not_available, since no
         * jobs from this response will be acted on.
         */
        private void handleAckFailure() {
            if (!StringUtil.isNullOrEmpty(mLookUpCommand)) {
                sendJobNotAvailableEvent(mLookUpCommand);
            }

            while (!mForceLookUpCommandQueue.isEmpty()) {
                try {
                    String command = mForceLookUpCommandQueue.take();
                    sendJobNotAvailableEvent(command);
                } catch (InterruptedException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }

        /**
         * Only a message ack answered with HTTP 200 reaches the success path. In every case Done
         * is posted afterwards, so the process state always ends in idle.
         */
        private void handleAckResponse(int requestId, HttpResponse response) {
            if (requestId == CncInteractor.ACK_MESSAGE_REQUEST_ID
                    && response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                handleSuccessResponse(requestId, response, mLookUpCommand);
            } else {
                Log.i(TAG, "Failed to get http response. Http error code:", response.getResponseCode());
                handleAckFailure();
                uploadLogs(response);
            }
            //post hello request done event to return to idle state.
            sendHelloRequestDoneEvent();
        }

        @Override
        public void onEnter() {
            super.onEnter();
            Log.i(TAG, HelloRequestProcessState.class.getName() + ".onEnter");
            OMPayload payload = super.getPayload();
            if (payload != null && payload instanceof HelloRequestProcessPayload) {
                HelloRequestProcessPayload processPayload = (HelloRequestProcessPayload) payload;
                mLookUpCommand = processPayload.getLookUpCommand();
                // A forced hello, one with a non-empty lookup command, asks the ack request to
                // include logs.
                boolean sendLogs = !StringUtil.isNullOrEmpty(mLookUpCommand);
                // Parses and stores the hello response first, so that the ack below uses its token
                // and message id.
                handleSuccessResponse(processPayload.getRequestId(), processPayload.getResponse(), processPayload.getLookUpCommand());

                ICncResponseParser.ICncHelloResponse cncHelloResponse = mCurrentCncHelloResponse.get();
                if (cncHelloResponse != null) {
                    HttpResponse response = mCncInteractor.sendAckMessage(cncHelloResponse.getCncToken(),
                            cncHelloResponse.getMessageId(), null, CncEnumeration.EnumCncAcknowledgementType.message, sendLogs);
                    if (response != null) {
                        handleAckResponse(response.getRequestId(), response);
                    } else {
                        sendHelloRequestDoneEvent();
                    }
                } else {
                    // When no parsed response is held, there is nothing to acknowledge, so the
                    // machine goes straight back to idle.
                    sendHelloRequestDoneEvent();
                }
            }

        }

        @Override
        public void onExit() {
            super.onExit();
            Log.i(TAG, HelloRequestProcessState.class.getName() + ".onExit");
        }
    }

    /**
     * Returned as the machine's final state.
     */
    class ExitState extends BaseHelloRequestState {
        ExitState(StateMachine stateMachine) {
            super(ExitState.class.getName(), stateMachine);
        }

    }
    /************************
     * State classes end here
     **********************/

    /***********************
     * Hello Eligibility State events start here
     *********************/
    private class HelloRequestEligibilityStateEvent extends StateMachineEvent {

        HelloRequestEligibilityStateEvent() {
            super(HelloRequestEligibilityStateEvent.class.getName());
        }
    }
    private class HelloRequestEligibilityState extends BaseHelloRequestState {

        HelloRequestEligibilityState(StateMachine stateMachine) {
            super(HelloRequestEligibilityState.class.getName(), stateMachine);
        }

        @Override
        public void onEnter() {
            super.onEnter();
            Log.i(TAG, HelloRequestEligibilityState.class.getName() + ".onEnter");
            // Three outcomes. Past the stored poll time, a non-forced hello starts and one queued
            // connection event is removed; for example, with a stored time of 1600000 and now at
            // 1700000 the hello goes ahead. Before that time, a queued lookup starts a forced
            // hello. Otherwise Done returns the machine to idle.
            if (System.currentTimeMillis() > CncPref.getInstance(mContext).getNextCncHelloPollTimeInMs()) {
                sendHelloRequestStartEvent("");
                if (!mHelloRequestQueue.isEmpty()) {
                    mHelloRequestQueue.remove();
                }
            } else if (!mForceLookUpCommandQueue.isEmpty()) {
                Log.i(TAG, "Force look up queue is not empty. Need to start hello request");
                try {
                    String command = mForceLookUpCommandQueue.take();
                    sendHelloRequestStartEvent(command);
                } catch (InterruptedException e) {
                    Log.e(TAG, e.getMessage());
                }
            } else {
                Log.i(TAG, "Not eligible to say hello as current time is less than next cnc poll time");
                sendHelloRequestDoneEvent();
            }
        }

        @Override
        public void onExit() {
            super.onExit();
            Log.i(TAG, HelloRequestEligibilityState.class.getName() + ".onExit");
        }
    }
    /***********************
     * Hello Eligibility State events end here
     *********************/

    /**************************************
     * Hello request start event objects start here
     **********************************/
    private class HelloRequestStartStateEvent extends StateMachineEvent {

        HelloRequestStartStateEvent(String lookUpCommand) {
            super(HelloRequestStartStateEvent.class.getName());
            // The lookup command rides on the event as its payload, and the start state reads it
            // in onEnter.
            this.mPayload = new HelloRequestStartPayload(lookUpCommand);
        }
    }

    /**************************************
     * Hello request start event objects end here
     **********************************/
    /**************************************
     * Hello request process event objects start here
     **********************************/
    private class HelloRequestProcessStateEvent extends StateMachineEvent {
        HelloRequestProcessStateEvent(int requestId, HttpResponse response, String lookupCommand) {
            super(HelloRequestProcessStateEvent.class.getName());
            // Carries the successful hello response and its command into the process state.
            this.mPayload = new HelloRequestProcessPayload(requestId, response, lookupCommand);
        }
    }
    /**************************************
     * Hello request process event objects end here
     **********************************/

    /***********************************
     * Hello request done event objects start here
     ********************************/
    private class HelloRequestDoneStateEvent extends StateMachineEvent {

        HelloRequestDoneStateEvent() {
            super(HelloRequestDoneStateEvent.class.getName());
        }
    }
    /***********************************
     * Hello request done event objects end here
     ********************************/

    /***********************************
     * Hello request retry event objects start here
     *********************************/
    private class HelloRequestRetryStateEvent extends StateMachineEvent {

        HelloRequestRetryStateEvent() {
            super(HelloRequestRetryStateEvent.class.getName());
        }
    }
    /***********************************
     * Hello request retry event objects end here
     ********************************/

    private class MediatorStateMachine extends StateMachine {
        /**
         * One instance of each state; createStates fills these in and the transition table
         * references them.
         */
        private IdleState mIdleState;
        private HelloRequestEligibilityState mEligibilityState;
        private HelloRequestStartState mRequestStartState;
        private HelloRequestProcessState mResponseProcessState;
        private ExitState mExitState;

        MediatorStateMachine(Context context, String tag) {
            super(context, MediatorStateMachine.class.getName(), tag);
            super.start();
        }

        @Override
        protected void createStates() {
            mIdleState = new IdleState(this);
            mEligibilityState = new HelloRequestEligibilityState(this);
            mRequestStartState = new HelloRequestStartState(this);
            mResponseProcessState = new HelloRequestProcessState(this);
            mExitState = new ExitState(this);
        }

        @Override
        public AbstractState getFinalState() {
            return mExitState;
        }

        @Override
        public AbstractState getInitialState() {
            return mIdleState;
        }

        @Override
        public String getOwnerName() {
            return null;
        }

        @Override
        protected void initializeTransitionTable() {
            // An eligibility event moves only out of Idle. A start event moves out of Idle or
            // Eligibility. A process event moves only out of RequestStart, and a retry goes from
            // RequestStart back to Eligibility. Done leads from Eligibility, RequestStart and
            // ResponseProcess back to Idle.
            addTransition(HelloRequestEligibilityStateEvent.class, mIdleState, mEligibilityState);
            addTransition(HelloRequestStartStateEvent.class, mIdleState, mRequestStartState);
            addTransition(HelloRequestDoneStateEvent.class, mEligibilityState, mIdleState);
            addTransition(HelloRequestStartStateEvent.class, mEligibilityState, mRequestStartState);
            addTransition(HelloRequestProcessStateEvent.class, mRequestStartState, mResponseProcessState);
            addTransition(HelloRequestRetryStateEvent.class, mRequestStartState, mEligibilityState);
            addTransition(HelloRequestDoneStateEvent.class, mRequestStartState, mIdleState);
            addTransition(HelloRequestDoneStateEvent.class, mResponseProcessState, mIdleState);

        }

        /**********************************************
         * Methods that are executed on a state machine event starts here.
         **********************************************/
        private boolean onHelloEligibilityEvent() {
            return true;
        }

        private boolean onHelloRequestDoneEvent() {
            return true;
        }

        private boolean onHelloRequestProcessStart() {
            return true;
        }

        private boolean onHelloRequestStart() {
            return true;
        }

        private boolean onHelloRetryEvent() {
            return true;
        }

        /********************************************
         * Methods that are executed on a state machine event end here.
         ********************************************/
        @Override
        protected boolean onEvent(StateMachineEvent event) {
            // Matches the exact runtime class; any event not among the five known classes returns
            // false.
            Class stateMachineEventClass = event.getClass();
            if (stateMachineEventClass.equals(HelloRequestEligibilityStateEvent.class)) {
                return onHelloEligibilityEvent();

            } else if (stateMachineEventClass.equals(HelloRequestStartStateEvent.class)) {
                return onHelloRequestStart();

            } else if (stateMachineEventClass.equals(HelloRequestProcessStateEvent.class)) {
                return onHelloRequestProcessStart();

            } else if (stateMachineEventClass.equals(HelloRequestDoneStateEvent.class)) {
                return onHelloRequestDoneEvent();

            } else if (stateMachineEventClass.equals(HelloRequestRetryStateEvent.class)) {
                return onHelloRetryEvent();
            }
            return false;
        }

    }

    /**
     * Receives connection progress events from EventCenter and forwards the non-null ones to
     * onConnectionEvent.
     */
    private class ConnectivityEventListener extends OMEventReceiver<OMConnectionProgressEvent> {

        @Override
        public void onEvent(OMConnectionProgressEvent omConnectionProgressEvent) {
            if (omConnectionProgressEvent != null) {
                onConnectionEvent(omConnectionProgressEvent);
            }
        }
    }

    /**
     * A lookup result with three outcomes. A non-null job means the command was found in the
     * current job list. isLooking=true means a hello was started or the command was queued, and
     * the answer will come later as jobs or a job_not_available event. False with no job means no
     * lookup is under way.
     */
    private class LookUpResponse implements ICncLookUp {
        private boolean mIsLooking;
        private ICncJob mJob;

        private LookUpResponse(boolean isLooking, ICncJob lookUpJob) {
            mIsLooking = isLooking;
            mJob = lookUpJob;
        }

        @Override
        public ICncJob getLookUpJob() {
            return mJob;
        }

        @Override
        public boolean isLooking() {
            return mIsLooking;
        }
    }

}

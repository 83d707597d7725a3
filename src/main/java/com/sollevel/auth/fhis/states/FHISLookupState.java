/*
 * Drives the lookup step of captive-portal login. Starting from the authenticator's lookup URL, it
 * fetches pages, follows 302 redirects and meta-refresh tags until a 200 page without a refresh
 * arrives, and then matches that page against the database record for the SSID to choose how to
 * log in. Each hop calls continueLookup again from inside the HTTP callback; mLastURL holds the
 * current URL, and one hop counter serves both kinds of hop. A matched regex leads to an
 * AuthenticateEvt or to the web view activity, anything else launches the web view to submit the
 * first form, and every failure goes out as a LookupFailedEvt. While the state is active, two
 * event-bus listeners turn web view results into TestAmIOnReqEvt and record web view
 * request/response text.
 */
package com.sollevel.auth.fhis.states;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.fhis.FHISWebViewActivity;
import com.sollevel.auth.fhis.data.BaseFHISData;
import com.sollevel.auth.fhis.data.FHISDBHelper;
import com.sollevel.auth.fhis.data.FhisData;
import com.sollevel.auth.fhis.events.AuthenticateEvt;
import com.sollevel.auth.fhis.events.LookupFailedEvt;
import com.sollevel.auth.fhis.events.TestAmIOnReqEvt;
import com.sollevel.auth.fhis.payload.LookupPayload;
import com.sollevel.auth.fhis.util.FHISUtil;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMFhisWebViewReqRespEvent;
import com.sollevel.events.OMFhisWebViewStatusEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.net.http.AsyncHttpHandler;
import com.sollevel.net.http.HttpFactory;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.Constants;
import com.sollevel.util.StringUtil;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * In this state, we follow the lookup URL to the captive page and match it
 * against the FHIS database to decide how to log in.
 * 
 */
public class FHISLookupState extends FHISState
{
	private Context mContext;

	/**
	 * URL being fetched now. It is also the base for resolving relative redirect and refresh
	 * targets, and it is the page handed to the web view as its entry URL. It becomes null when a
	 * meta-refresh target cannot be resolved.
	 */
	private String mLastURL;
	private int mCurrentRedirectCount;
	private String mSsid;
	private String mBssid;
	/**
	 * Accumulator obtained from the authenticator. ssid, bssid, fhisconfig, probeURL,
	 * captivePageSource, the regex results and the actions queue are added here, and it is
	 * attached to the events this state posts.
	 */
	private OMAccumulator mFhisAccumulator;
	/**
	 * Database record for the current SSID, or null when none exists. mSsidMatchedInDatabase
	 * mirrors that null check so processFhisLogin can branch on it.
	 */
	private BaseFHISData mFhisData;
	private boolean mSsidMatchedInDatabase;
	
	private OMFhisWebViewStatusEventListener mOMFhisWebViewStatusEventListener;
	private OMFhisWebViewReqRespEventListener mOMFhisWebViewReqRespEventListener;
	/**
	 * Created by the first web view request/response event after each entry and reset to null in
	 * onEnter, so each lookup gets its own queue.
	 */
	private OMAccumulator mFhisActionsQueueAccumulator;
	private int mFhisActionsQueueIndex;
	/**
	 * Key prefix for queue entries: the prefix is followed by a counter that starts at 1, giving
	 * fhisActionsQueueIndex1, fhisActionsQueueIndex2 and so on.
	 */
	private String FHIS_ACTIONS_QUEUE_INDEX = "fhisActionsQueueIndex";
	
	/**
	 * Passed to the web view when a js action is launched with a non-empty action id.
	 */
	private static final int DEFAULT_ERROR_CODE = -1;

	public FHISLookupState (Context context, StateMachine sm)
	{
		super("FHISLookupState: ", sm);
		
		mSsidMatchedInDatabase = false;
		// Listeners are created once per state object and reused on each entry, so subscribe and
		// unsubscribe always refer to the same instances.
		mOMFhisWebViewStatusEventListener = new OMFhisWebViewStatusEventListener();
		mOMFhisWebViewReqRespEventListener = new OMFhisWebViewReqRespEventListener();
		mContext = context;
	}

	@Override
	public void onEnter ()
	{
		super.onEnter();
		// Restarts on every entry; redirects and meta refreshes report a failure once this passes six.
		mCurrentRedirectCount = 0;
		mLastURL = super.getLookUpUrl();
		mFhisAccumulator = super.getFhisAccumulator();
		mFhisActionsQueueAccumulator = null;

		if (getPayload() instanceof LookupPayload)
		{
			LookupPayload payload = (LookupPayload) getPayload();
			mSsid = payload.getSsid();
			mBssid = payload.getBssid();
		}
		
		// Looks up the database record by SSID. A hit also stores the record's raw data under
		// fhisconfig so that it travels with later events.
		FhisData fhisData = FHISDBHelper.getInstance(mAppContext).getFhisData(mSsid);
		mFhisData = fhisData;
		mSsidMatchedInDatabase = false;
		if (fhisData != null)
		{
			mSsidMatchedInDatabase = true;
			mFhisAccumulator.addLeafAccumulator(new OMLeafAccumulator("fhisconfig", fhisData.getRawData()));
		}
		
		// The web view listeners are subscribed after the first request is issued; they receive
		// events from the activity that processFhisLogin may launch.
		startFHISv1Lookup((LookupPayload) getPayload());
		
		EventCenter.getInstance().subscribe(OMFhisWebViewStatusEvent.class, mOMFhisWebViewStatusEventListener);
		EventCenter.getInstance().subscribe(OMFhisWebViewReqRespEvent.class, mOMFhisWebViewReqRespEventListener);
	}

	@Override
	public void onExit ()
	{
		super.onExit();
		// Unsubscribing here stops web view events from reaching this state once it is left;
		// onTimeout does the same before it reports failure.
		EventCenter.getInstance().unsubscribe(mOMFhisWebViewStatusEventListener);
		EventCenter.getInstance().unsubscribe(mOMFhisWebViewReqRespEventListener);
	}

	@Override
	public void onTimeout ()
	{
		super.onTimeout();
		Log.i(TAG, CLASS_NAME, "Timeout during lookup state");
		EventCenter.getInstance().unsubscribe(mOMFhisWebViewStatusEventListener);
		EventCenter.getInstance().unsubscribe(mOMFhisWebViewReqRespEventListener);
		// Reports 22010 through the same path as the HTTP failures, so the result entries are
		// written and a LookupFailedEvt is posted.
		notifyLookupFailure(22010);
	}

	private void startFHISv1Lookup (LookupPayload payload)
	{
		// A null payload means no lookup can start: failure 17001 is reported and no request is
		// sent.
		if (payload == null)
		{
			Log.e(TAG, CLASS_NAME, "No sniff URL configured");
			notifyLookupFailure(17001);
		}
		else
		{
			Log.i(TAG, CLASS_NAME, "startLookup: ssid = ", mSsid, " , bssid = ",
					mBssid);

			// ssid and bssid are recorded before the first request, so they are present even if
			// the lookup fails.
			mFhisAccumulator.addLeafAccumulator(new OMLeafAccumulator("ssid",
					mSsid));
			mFhisAccumulator.addLeafAccumulator(new OMLeafAccumulator("bssid",
					mBssid));

			continueLookup(mLastURL);			
		}
	}

	private void continueLookup (String url)
	{
		Log.i(TAG, CLASS_NAME, "continueLookup url = ", url);

		// Requests url and handles the response in the callback. Every follow-up hop calls
		// continueLookup again from inside that callback, so the chain advances one request at a
		// time.
		new HttpFactory().getApacheInstance(Constants.USER_AGENT).sendHttpRequest(url, 0, null,
				new AsyncHttpHandler()
				{			
					@Override
					public void onSuccess (HttpResponse resp)
					{
						int statusCode = resp.getResponseCode();
						Log.d(TAG, CLASS_NAME, "statusCode=", statusCode);

						// Only 200 and 302 continue the lookup. Any other status, including other
						// 3xx codes, records an ErrorTrace and fails with 17402.
						switch (statusCode)
						{
							case HttpURLConnection.HTTP_OK:
								String unCompressPageSource = getPageSource(resp);
								if (unCompressPageSource != null)
								{
									String metaRefreshUrl = getMetaRefreshUrl(unCompressPageSource);
									// No meta refresh means the captive page itself has been
									// reached: its URL and source are stored, login handling
									// starts, and the break ends the chain.
									if (metaRefreshUrl == null)
									{
										Log.i(TAG, CLASS_NAME, "captive page url :  ", url);
										mFhisAccumulator.addLeafAccumulator(new OMLeafAccumulator("probeURL", url));
										
										Log.d(TAG, CLASS_NAME, "captive page source :  ", unCompressPageSource);
										mFhisAccumulator.addLeafAccumulator(new OMLeafAccumulator("captivePageSource", unCompressPageSource));
										
										processFhisLogin(unCompressPageSource);
										break;
									}
									else
									{
										// Sets mLastURL to the resolved refresh target, then falls
										// through to the hop counting below.
										processMetaRefresh(metaRefreshUrl);									
									}
								}
								else
								{
									Log.e(TAG, CLASS_NAME, "no captive page source exists");
									notifyLookupFailure(22002);
									return;
								}
								
								// Meta refreshes count against the same limit as 302 redirects.
								// Starting from zero, the seventh hop of either kind makes the
								// count 7 and fails with 17502.
								mCurrentRedirectCount++;
								if (mCurrentRedirectCount > 6)
								{
									Log.i(TAG, CLASS_NAME, "FHIS failure, redirect count exceeded!!!");
									notifyLookupFailure(17502);
									return;
								}
								// mLastURL is null here only when getAbsoluteUrl could not resolve
								// the refresh target.
								if (mLastURL == null)
								{
									Log.e(TAG, CLASS_NAME, "Error: meta refresh URL could not be resolved");
									notifyLookupFailure(17302);
									return;
								}
								continueLookup(mLastURL);
								break;
								
							case HttpURLConnection.HTTP_MOVED_TEMP:
								// Stop following redirects once a failure has been reported
								if (processRedirect(resp))
								{
									continueLookup(mLastURL);
								}
								break;
								
							default:
								Log.e(TAG, CLASS_NAME, "FHIS failure: HTTP code = ",
										Integer.valueOf(statusCode));

								// The response body becomes the ErrorTrace detail, recorded before
								// the failure event is posted.
								addErrorTrace(String.valueOf(resp.getResponseCode()), resp.getResponseBody());

								notifyLookupFailure(17402);
								break;
						}
					}

					@Override
					public void onError (HttpResponse resp)
					{
						int statusCode = resp.getResponseCode();

						Log.e(TAG, CLASS_NAME, "Http error. statusCode=", Integer.valueOf(statusCode));
						// Expects every error response to carry a throwable, whose message becomes
						// the ErrorTrace detail.
						addErrorTrace(String.valueOf(statusCode), resp.getThrowable().getMessage());
						
						// -4 marks a request timeout
						if (statusCode != -4)
							notifyLookupFailure(17402);
						else
							notifyLookupFailure(23420);
					}

				});
	}

	/*
	 * If the http response page is a meta refresh page, we have to
	 * parse the content to get the URL we should redirect to.
	 */
	public String getMetaRefreshUrl(String content)
	{
		// Returns the URL from the first meta element, in document order, that yields one; null
		// content or no such element gives null. For example, a charset meta followed by a refresh
		// meta returns the refresh meta's URL, because getUrl gives null for the charset one.
		if (content != null)
		{
			ArrayList<String> metaList = getMetaElements(content);
			for (String metaElement : metaList)
			{
				String url = getUrl(metaElement);
				if (url != null)
				{
					return url;
				}
			}
		}
		return null;	
	}

	ArrayList<String> getMetaElements(String content)
	{
		ArrayList<String> metaList = new ArrayList<String>();

		// Searching a lowercased copy lets <META and <meta both match, while elements are cut from
		// the original content so the URL keeps its case.
		String contentLowerCase = content.toLowerCase();

		int metaIndex = 0;
		while (true)
		{
			metaIndex = contentLowerCase.indexOf("<meta", metaIndex);
			if (metaIndex == -1)
			{
				break;
			}

			// Each element runs from <meta to the next >; a <meta with no later > is skipped.
			int endIndex = contentLowerCase.indexOf(">", metaIndex);
			if (endIndex != -1)
			{
				String  element = content.substring(metaIndex, endIndex + 1);
				Log.i(TAG, CLASS_NAME, "element: " + element);
				
				metaList.add(element);
			}

			// Moving one position past the match keeps the next search from finding the same
			// <meta, so the loop ends once none remain.
			metaIndex++;
		}
		return metaList;
	}

	public String getUrl(String metaStr)
	{
		String url = null;
		int urlIndex = -1;

		String metaStrLowerCase = metaStr.toLowerCase();
		// A meta element counts only if it contains http-equiv, refresh and content somewhere in
		// it, checked without regard to case.
		if (metaStrLowerCase.contains("http-equiv") && metaStrLowerCase.contains("refresh") && 
			metaStrLowerCase.contains("content"))
		{
			urlIndex = metaStrLowerCase.indexOf("url=");
			if (urlIndex != -1)
			{
				// The URL ends at the first double quote after url=, or at > when there is none.
				// For example, content="0; url=/login" gives /login, where the +4 skips the url=
				// text.
				int endIndex = metaStrLowerCase.indexOf("\"", urlIndex);
				if (endIndex == -1)
				{
					endIndex = metaStrLowerCase.indexOf(">", urlIndex);
				}

				if (endIndex != -1)
				{
					url = metaStr.substring(urlIndex + 4, endIndex);
				}
			}
		}
		
		return url;
	}

	private void processMetaRefresh (String metaRefreshUrl)
	{
		Log.i(TAG, CLASS_NAME, "Found MetaRefresh URL:", metaRefreshUrl);

		// A relative target is resolved against the page that held the refresh. If resolution
		// fails, mLastURL becomes null, and continueLookup then reports 17302.
		mLastURL = getAbsoluteUrl(metaRefreshUrl);
	}

	/*
	 * Returns false if a lookup failure has been reported.
	 */
	private boolean processRedirect (HttpResponse resp)
	{
		// The hop is counted before the response is examined, so the seventh hop fails even when
		// it carries a target.
		mCurrentRedirectCount++;
		if (mCurrentRedirectCount > 6)
		{
			Log.i(TAG, CLASS_NAME, "FHIS failure, redirect count exceeded!!!");

			notifyLookupFailure(17502);
			return false;
		}
	
		FHISUtil util = new FHISUtil();
		// FHISUtil extracts the target from the response; a null or empty result fails with 17302.
		String redirectURL = util.getHeaderORMetaRefreshURL(resp);
		if (StringUtil.isNullOrEmpty(redirectURL))
		{
			Log.i(TAG, CLASS_NAME, "Error: 302 Location header not found");
			notifyLookupFailure(17302);
			return false;
		}

		Log.i(TAG, CLASS_NAME, "Found redirect URL:", redirectURL);

		String absoluteURL = getAbsoluteUrl(redirectURL);
		if (absoluteURL == null)
		{
			Log.e(TAG, CLASS_NAME, "Error: redirect URL could not be resolved");
			notifyLookupFailure(17302);
			return false;
		}

		// mLastURL is replaced only on success; each failure path leaves the previous URL in
		// place.
		mLastURL = absoluteURL;
		return true;
	}

	/*
	 * If http response content contains a redirect URL that is not absolute, we
	 * must create an absolute URL for the redirect.
	 */
	private String getAbsoluteUrl (String urlStr)
	{
		try
		{
			// Resolves urlStr against mLastURL using java.net.URI rules. An absolute target comes
			// back as it is, and a relative one such as c.html on the base path /a/b.html becomes
			// /a/c.html on the same host. Any exception, including one from a null mLastURL,
			// yields null.
			URI baseURI = new URI(mLastURL);
			String absoluteURL = baseURI.resolve(urlStr).toString();
			Log.i(TAG, CLASS_NAME, "mLastURL: " + absoluteURL);
			return absoluteURL;
		}
		catch (URISyntaxException e)
		{
			Log.e(TAG, CLASS_NAME, "URISyntaxException in getAbsoluteUrl:", e.getMessage());
		}
		catch (Exception e)
		{
			Log.e(TAG, CLASS_NAME, "Exception in getAbsoluteUrl:", e.getMessage());
		}

		return null;
	}

	/*
	 * Create a failure event and send it.
	 */
	private void notifyLookupFailure (int code)
	{
		// Result entries go into the state and main accumulators before the LookupFailedEvt is
		// posted; the event itself carries the FHIS accumulator.
		addAuthenticationResult(code, "0");
		StateMachineEvent evt = new LookupFailedEvt(code);
		evt.setAccumulator(mFhisAccumulator);
		super.postEvent(evt);
	}

	private String getPageSource(HttpResponse resp)
	{
		return (resp != null) ? resp.getResponseBody() : null;
	}

	private String getPageUrl(HttpResponse resp)
	{
		return (resp != null) ? resp.getTargetUri() : "";
	}

	private void processFhisLogin (String pageSource)
	{
		Log.d(TAG, CLASS_NAME, "get to the landing page, processFhisLogin");

		int errorCode = DEFAULT_ERROR_CODE;
		
		// There are three outcomes. A regex match picks the action from the database record;
		// otherwise the web view submits the first form, with 22201 when there is no match and
		// 22101 when there is no record.
		if (mSsidMatchedInDatabase)
		{
			FHISUtil util = new FHISUtil();			
			FHISUtil.RegexActionPair pair = util.getRegexActionMatch((FhisData)mFhisData, pageSource);
			if (pair != null)
			{
				String regex = pair.getRegex();
				String regexActionId = pair.getActionId();
				
				mFhisAccumulator.addLeafAccumulator(new OMLeafAccumulator("regexMatch", Boolean.toString(true)));
				mFhisAccumulator.addLeafAccumulator(new OMLeafAccumulator("regex", regex));
				Log.i(TAG, CLASS_NAME, regex, "matches regex in fhisdatabase, blobId is ", regexActionId);
				
				Log.i(TAG, CLASS_NAME, String.format("FHISData : %s", mFhisData.toString()));
				// The matched action id selects the action whose type decides the route: js opens
				// the web view with the regex and the record, http posts an AuthenticateEvt, and
				// any other type is only logged and posts nothing.
				String actionType = ((FhisData)mFhisData).getFhisAction(regexActionId).getActionType();

				if (actionType.equalsIgnoreCase("js"))
				{
					if (StringUtil.isNullOrEmpty(regexActionId))
					{
						// An empty action id still launches the web view, but passes 22301 instead
						// of -1.
						errorCode = 22301;  // Sub error for no FHIS actions.
					}
					
					launchFHISv1Activity (false /*no first form submission*/, regex, regexActionId, errorCode);
				}
				else if (actionType.equalsIgnoreCase("http"))
				{
					StateMachineEvent evt = new AuthenticateEvt(regexActionId, mFhisData);
					evt.setAccumulator(mFhisAccumulator);
					super.postEvent(evt);	
				}
				else
				{
					Log.e(TAG, CLASS_NAME, String.format("Invalid actionType = %s", actionType));
				}
				
				// Returning for every matched regex means the first-form fallback below runs only
				// when there is no match.
				return;
			}
			
			Log.i(TAG, CLASS_NAME, "regex not found, submit the first form");
			errorCode = 22201;
		}
		else
		{
			Log.i(TAG, CLASS_NAME, mSsid, " does not exist in fhis database, submit the first form");
			errorCode = 22101;  // No FHIS configs to match this SSID, pass first form RegEx match error.
		}

		launchFHISv1Activity (true /*Submit first form*/, null, null, errorCode);
	}
	
	private void launchFHISv1Activity (boolean submitFirstForm, String regex, String regexActionId, int errorCode)
	{
		Log.d(TAG, CLASS_NAME, "launch FHISWebViewActivity");
		Intent launchFHISWebViewActivityIntent = new Intent(mContext, FHISWebViewActivity.class);
		Bundle extras = new Bundle();
		extras.putString("lastUrl", mLastURL); // entry page url
		extras.putString("ssid", mSsid);
		extras.putBoolean("submitFirstForm", submitFirstForm);
		extras.putInt("errorCode", errorCode);
		
		// Regex, action id and the serialized record are added only on the js route; the
		// first-form route sends just the URL, SSID, flag and error code.
		if (submitFirstForm != true)
		{
			extras.putString("regex", regex);
			extras.putString("regexActionId", regexActionId);
			extras.putSerializable("jsFhisData", (FhisData)mFhisData);
		}
		
		launchFHISWebViewActivityIntent.putExtras(extras);
		// Android requires NEW_TASK to start an activity from a non-Activity context; CLEAR_TOP
		// reuses a running instance of the activity in its task and finishes the activities above
		// it.
		launchFHISWebViewActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mContext.startActivity(launchFHISWebViewActivityIntent);
	}

	private void postTestAmIOnReqEvt (int errorCode)
	{
		// Hands the web view's error code to the state machine as a TestAmIOnReqEvt that carries
		// the FHIS accumulator.
		StateMachineEvent e = new TestAmIOnReqEvt(errorCode);
		e.setAccumulator(mFhisAccumulator);
		super.postEvent(e);		
	}
	
	private class OMFhisWebViewStatusEventListener extends OMEventReceiver<OMFhisWebViewStatusEvent>
	{
		@Override
		public void onEvent (OMFhisWebViewStatusEvent event)
		{
			Log.i(TAG, CLASS_NAME, "receive OMFhisWebViewStatusEvent");

			int errorCode = event.getErrorCode();
			postTestAmIOnReqEvt (errorCode);
		}
	}
	
	private class OMFhisWebViewReqRespEventListener extends OMEventReceiver<OMFhisWebViewReqRespEvent>
	{
		@Override
		public void onEvent (OMFhisWebViewReqRespEvent event)
		{
			Log.i(TAG, CLASS_NAME, "receive OMFhisWebViewReqRespEvent");
			
			String jsReqRespStr = event.getReqResp();
			// On the first event after entry, the queue is created and attached to the FHIS
			// accumulator, and numbering restarts at 1.
			if (mFhisActionsQueueAccumulator == null)
			{
				mFhisActionsQueueAccumulator = new OMAccumulator("fhisActionsQueue");
				mFhisActionsQueueIndex = 1;
				mFhisAccumulator.addAccumulator(mFhisActionsQueueAccumulator);
			}

			updateFhisActionsQueueAccumulator (jsReqRespStr);
		}
	}
	
	private void updateFhisActionsQueueAccumulator (String value)
	{
		// Each call adds one entry and advances the counter, so the keys follow arrival order.
		mFhisActionsQueueAccumulator.addLeafAccumulator(new OMLeafAccumulator(FHIS_ACTIONS_QUEUE_INDEX+mFhisActionsQueueIndex, value));
		mFhisActionsQueueIndex++;
	}
}

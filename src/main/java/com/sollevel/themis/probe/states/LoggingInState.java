/*
 * Drives the login step of a probe. On entry it takes a fresh session id, builds a probe NAI
 * string, records authentication details under an Authentication child of the shared accumulator
 * and starts a login with the authenticator for the payload's method. The DS, GIS and FHIS2
 * callbacks judge success from the response code and hand off to a background thread. On success,
 * that thread checks Internet reachability against the first configured am-i-on entry and records
 * a failure code in the accumulator. Outcomes end by posting a disassociate event, with done false
 * when setup fails, the probe was aborted or an exception occurs.
 */
package com.sollevel.themis.probe.states;

import com.sollevel.accumulator.AbstractAccumulator;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.BaseLoginInfo;
import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.IAuthenticator;
import com.sollevel.auth.devicescape.DSAuthNotification;
import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.auth.fhis.FhisLoginInfo;
import com.sollevel.auth.fhis.data.FHIS2DBHelper;
import com.sollevel.auth.fhis.data.FhisLoginData;
import com.sollevel.auth.fhis2.FHIS2AuthNotification;
import com.sollevel.auth.fhis2.FHIS2LoginData;
import com.sollevel.auth.fhis2.FHISConfig;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.gis.GisLoginInfo;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.conn.payload.AmIOnResult;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.data.Config;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.http.HttpCallBack;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http.UserRequest;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.themis.ThemisUtil;
import com.sollevel.themis.probe.ThemisProbeSM;
import com.sollevel.themis.probe.events.DisassociateEvent;
import com.sollevel.themis.probe.payload.ProbeLoginPayload;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.iPassThread;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LoggingInState extends AuthenticationState implements HttpCallBack
{
	public final static String CLASSNAME = "LoggingInState: ";
	/**
	 * Set on each entry and reused by disassociate, so the event carries the same id that was
	 * recorded in the accumulator and NAI string.
	 */
	private String mSessionId = "";
	/**
	 * Typed reference to the owner, read by the background finish thread to check for an abort.
	 */
	private ThemisProbeSM mStateMachine;
	/**
	 * Holds the first am-i-on entry while the post-auth check runs and is overwritten on each
	 * check.
	 */
	private AmIOnEntry mAmIOnEntry;

	public LoggingInState(ThemisProbeSM owner)
	{
		super(CLASSNAME, owner);
		mStateMachine = owner;
	}

	@Override
	public void onEnter()
	{
		super.onEnter();
		ProbeLoginPayload payload = (ProbeLoginPayload) super.getPayload();
		WiFiNetwork currentRoute = payload.getProbingNetwork();
		// start authentication using the appropriate authenticator.
		EnumAuthenticationMethod authMethod = payload.getAuthMethod();
		HttpResponse amIOnResponse = payload.getAmIOnResponse();

		// Taken before the authenticator lookup so that the NAI string and the accumulator both
		// use the new id.
		mSessionId = ThemisUtil.getIncrementedSessionId(mAppContext);
		// NAI string will have "ROAMING/" prefix
		String naiString = String.format("ROAMING/%s/probe@roaming.example", mSessionId);

		IAuthenticator auth = AuthenticatorFactory.getAuthenticator(authMethod, mAppContext);
		BaseLoginInfo baseLoginInfo = null;
		// A null authenticator skips login and ends the probe as not done.
		if (auth != null)
		{
			OMAccumulator accum = super.getAccumulator();
			// Must run before login so the authenticator already holds its accumulator when it
			// reports back.
			setupAuthenticationAccumulator(accum, authMethod, naiString, mSessionId, auth);

			ArrayList<AmIOnEntry> amIOnList = Config.getInstance(mAppContext).getAmIOnList();
			AmIOnResult amIOnResult = payload.getAmIOnResult();
			switch (authMethod)
			{
				case FHIS:
					// Any exception while building the login data or starting the login ends the
					// probe as not done, instead of leaving the state waiting for a callback.
					try
					{
						FhisLoginData fhisLoginData = new FhisLoginData();
						fhisLoginData.setSsid(currentRoute.getSSID());
						fhisLoginData.setBssid(currentRoute.getBSSID());
						baseLoginInfo = new FhisLoginInfo(fhisLoginData, amIOnList);
						auth.login(baseLoginInfo);

						Log.i(TAG, CLASS_NAME,
								String.format("initiated themis probe login for network=%s with method: %s",
											  currentRoute.getSSID(), authMethod));
					}
					catch (Exception e)
					{
						Log.e(TAG, CLASS_NAME, e.getMessage());
						//There isn't much you can do here...
						disassociate(false);
					}
					break;
				case FHIS2:
					FHIS2LoginData data = new FHIS2LoginData(currentRoute.getSSID());
					List<FHISConfig> configs = new LinkedList<FHISConfig>();
					// Configs come from the network record's blob ids when any are listed. With no
					// ids and no wildcard, or with no auth config at all, curation fallback is set
					// instead. With the wildcard on, configs are looked up by SSID. With no
					// record, the code neither adds configs nor sets the fallback.
					IpassNwRecord rec = currentRoute.mNwRec;
					if (rec != null)
					{
						IpassNwRecord.FHIS2AuthConfig fhisConstraint = rec.getFHIS2AuthConfig();
						if (fhisConstraint != null)
						{
							if (fhisConstraint.getBlobIds().size() > 0)
							{
								configs = FHIS2DBHelper.getInstance(mAppContext)
										.createConfigByID(fhisConstraint.getBlobIds());
								data.configs.addAll(configs);
							} else if (!fhisConstraint.useWildcard())
							{
								data.curationFallback = true;
							} else
							{
								configs = FHIS2DBHelper.getInstance(mAppContext).createConfigBySSID(currentRoute.getSSID());
								data.configs.addAll(configs);
							}
						} else
						{
							data.curationFallback = true;
						}
					}

					auth.login(data);
					Log.i(TAG, String.format("Initiated probe for network = %s with authMethod = %s", currentRoute.getSSID(), authMethod));
					break;
				case DS:
					baseLoginInfo = new BaseLoginInfo(amIOnResponse, amIOnList);
					auth.setAuthRetryEnabled(false);
					auth.login(baseLoginInfo);

					Log.i(TAG, CLASS_NAME,
							String.format("initiated themis probe login for network=%s with method: %s",
										  currentRoute.getSSID(), authMethod));
					break;
				case GIS:
					// sending in a temp password should work for lightweight probe
					GisLoginInfo loginInfo = new GisLoginInfo(currentRoute.getSSID(), payload.getAmIOnResponse(),
															  amIOnResult.getConfigResponse(), naiString,
															  "dummypwd", amIOnList);
					auth.setUserCreds(naiString, "dummypwd", false);
					auth.setAuthRetryEnabled(false);
					// pass in a dummy gis login info
					auth.login(loginInfo);

					Log.i(TAG, CLASS_NAME,
							String.format("initiated themis probe login for network=%s with method: %s",
										  currentRoute.getSSID(), authMethod));
					break;
				// Any method other than FHIS, FHIS2, DS and GIS ends the probe as not done without
				// a login.
				default:
					// Some unexpected error.
					Log.i(TAG, CLASS_NAME,
							String.format("Will not initiate login for %s.. Disassociating",
										  authMethod));
					disassociate(false);
					break;
			}
		}
		else
		{
			Log.e(TAG, "Invalid authenticator for authMethod = ", authMethod);
			//There isn't much you can do here...
			disassociate(false);
		}
	}

	@Override
	public void onExit()
	{
		super.onExit();
	}

	@Override
	protected void onDSAuthNotification(DSAuthNotification aNotification)
	{
		String logStatement;
		// A null notification is only logged and returns, so no disassociate event is posted from
		// here.
		if (aNotification == null)
		{
			Log.e(TAG, CLASS_NAME, "received null Devicescape auth notification during login");
			return;
		}

		int response = aNotification.getResponseCode();
		logStatement = String.format("received Devicescape code=%d", response);

		Log.i(TAG, CLASS_NAME, logStatement);

		// DS success is decided by isDSLoginSuccess; for example, code 52 counts as success and 54
		// as failure.
		asyncFinishProbe(response, isDSLoginSuccess(response));

	}

	/**
	 * 
	 * @return true, if login is a Success. False, for failure cases.
	 */
	private boolean isDSLoginSuccess(int response)
	{
		switch (response)
		{
			case 50:
			case 51:
			case 52:
			case 53:
				return true;
			default:
				return false;
		}
	}

	@Override
	protected void onGisAuthNotification(GisAuthNotification auth)
	{
		if (auth != null)
		{
			Log.i(TAG, CLASS_NAME, String.format("GIS Auth result : StatusCode - %s", auth.getResponseCode()));
		}

		int responseCode = auth.getResponseCode();
		asyncFinishProbe(responseCode, (GisAuthNotification.GIS_CONNECTION_SUCCESS == responseCode));
	}

	@Override
	protected void onCaptchaNotification(CaptchaNotification captcha)
	{
	}

	/**
	 * Unlike the other callbacks, posts a done disassociate at once on the callback thread, with
	 * no response-code test and no reachability check, whether or not the notification is null.
	 */
	@Override
	protected void onFHISAuthNotification(FHISAuthNotification notification)
	{
		if (notification != null)
		{
			Log.i(TAG, CLASS_NAME, String.format("FHIS Auth result : StatusCode - %s", notification.getResponseCode()));
		}
		disassociate(true);
	}

	@Override
	protected void onFHIS2AuthNotification(FHIS2AuthNotification notification)
	{
		boolean success;
		// Only codes 27050, 27051, 27052 and 27056 count as success; any other code, for example
		// 27053, is a failure.
		switch (notification.getResponseCode())
		{
			case 27050:
			case 27051:
			case 27052:
			case 27056:
				success = true;
				break;
			default:
				success = false;
		}
		asyncFinishProbe(notification.getResponseCode(), success);
	}

	/**
	 * Required by HttpCallBack for the am-i-on client; the check reads the status and body
	 * straight after sendHttpRequest instead.
	 */
	@Override
	public void httpInterfaceCallback(UserRequest request)
	{
		// do nothing here
	}

	/**
	 * Maps each handled method to the directory id stored in the accumulator; an unknown method is
	 * logged and yields an empty string.
	 */
	private String getThemisDirectoryIdUponAuth(EnumAuthenticationMethod authMethod)
	{
		String directoryId = "";
		switch (authMethod)
		{
			case GIS:
				directoryId = "-108";
				break;
			case FHIS:
				directoryId = "-111";
				break;
			case DS:
				directoryId = "-109";
				break;
			case FHIS2:
				directoryId = "FH.2";
				break;
			default:
				Log.i(TAG, CLASS_NAME, "Unknown auth method : ", authMethod);
		}
		return directoryId;
	}

	/**
	 * Reads the network and the method from the current payload at call time, so it expects this
	 * state's payload to be a ProbeLoginPayload; done is passed on in the event, with false
	 * marking a probe that did not complete.
	 */
	private void disassociate(boolean done)
	{
		ProbeLoginPayload payload = (ProbeLoginPayload) super.getPayload();
		WiFiNetwork currentRoute = payload.getProbingNetwork();

		DisassociateEvent disEvent = new DisassociateEvent(currentRoute,
														   payload.getAuthMethod(), mSessionId,
														   done);
		disEvent.setAccumulator(super.getAccumulator());
		super.postEvent(disEvent);
	}

	/**
	 * Setup authentication-specific accumulator for entry into themis log.
	 */
	private void setupAuthenticationAccumulator(OMAccumulator accum, EnumAuthenticationMethod authMethod,
												String naiString, String sessionId, IAuthenticator auth)
	{
		// Reuses an existing Authentication child when there is one, so each login adds one method
		// child beneath it.
		OMAccumulator parentAccum = accum.getAccumulator("Authentication");
		if (parentAccum == null)
		{
			parentAccum = new OMAccumulator("Authentication");
		}

		OMAccumulator authAccum = new OMAccumulator(authMethod.toString());
		parentAccum.addAccumulator(authAccum);
		accum.addAccumulator(parentAccum);
		authAccum.addLeafAccumulator(new OMLeafAccumulator("loginStartTimeMillis",
														   Long.toString(System.currentTimeMillis())));
		authAccum.addLeafAccumulator(new OMLeafAccumulator("NAIString", naiString));
		String directoryId = getThemisDirectoryIdUponAuth(authMethod);
		authAccum.addLeafAccumulator(new OMLeafAccumulator("directoryId", directoryId));
		authAccum.addLeafAccumulator(new OMLeafAccumulator("sessionId", sessionId));
		authAccum.addLeafAccumulator(new OMLeafAccumulator("accessProcedure", NetworkUtil.getAccessProcedure(authMethod)));

		authAccum.addLeafAccumulator(new OMLeafAccumulator("authMethod", authMethod.toString()));
		// Handing authAccum to the authenticator puts its results in the same tree that
		// updateConnectionStatusInAuth later walks.
		auth.setAccumulator(authAccum);
	}

	/**
	 * Runs on a new thread because the am-i-on check reads the HTTP status right after sending the
	 * request. A failed login skips the check but is still reported as done unless the probe was
	 * aborted; only an abort or an exception gives false.
	 */
	private void asyncFinishProbe(final int connStatusCode, final boolean isLoginSuccess)
	{
		iPassThread t = new iPassThread(new Runnable() {

			@Override
			public void run()
			{
				try
				{
					if (isLoginSuccess)
					{
						attemptPostAuthSuccessAmIOn(connStatusCode);
					}

					// Abort is checked after the am-i-on check, so an abort raised during the
					// request still yields not done.
					if (mStateMachine != null
							&& mStateMachine.isThemisProbeAborted())
					{
						Log.i(TAG, CLASS_NAME, "probe is aborted");
						disassociate(false);
					}
					else
					{
						Log.i(TAG, CLASS_NAME, "probe is not aborted");
						disassociate(true);
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, CLASS_NAME, e.getMessage());
					disassociate(false);
				}
			}
		});
		t.start();
	}

	/**
	 * Attempt to verify if we really are connected and we can get to the Internet.
	 */
	private void attemptPostAuthSuccessAmIOn(int authStatusCode)
	{
		boolean amIOnPassed = false;

		ArrayList<AmIOnEntry> list = Config.getInstance(mAppContext).getAmIOnList();
		if (list.size() > 0)
		{
			mAmIOnEntry = list.get(0);
		}
		else
		{
			Log.i(TAG, CLASS_NAME, "post auth success am-i-on failed");
			updateConnectionStatusInAuth(super.getAccumulator(),
										 25001);
			return;
		}

		//Make a request and see if there is a response
		Log.i(TAG, CLASS_NAME, "starting post-auth am-i-on check");
		OMHttpClient omHttpClient = new OMHttpClient(this, mAmIOnEntry.getUserAgent());
		omHttpClient.setAllowHtmlRedirect(true);
		omHttpClient.sendHttpRequest(mAmIOnEntry.getUrl(),
									 0, "", true, 20);
		if (omHttpClient.getStatusCode() == HttpURLConnection.HTTP_OK)
		{
			String responseBody = omHttpClient.getResponseData();
			if (!StringUtil.isNullOrEmpty(responseBody))
			{
				if (responseBody.contains(mAmIOnEntry.getResponse()))
				{
					amIOnPassed = true;
					Log.i(TAG, CLASS_NAME, "post auth success am-i-on check succeeded");
				}
			}
		}

		if (!amIOnPassed)
		{
			Log.i(TAG, CLASS_NAME, "post auth success am-i-on failed");
			updateConnectionStatusInAuth(super.getAccumulator(),
										 25001);
		}
	}

	/**
	 * Get the Authentication accumulator & update the connectionStatusCode.
	 */
	private void updateConnectionStatusInAuth(OMAccumulator accum, int statusCode)
	{
		OMAccumulator authAccum = accum.getAccumulator("Authentication");
		if (authAccum != null)
		{
			List<AbstractAccumulator> list = authAccum.getList();
			OMAccumulator currentAccum;
			for (int i = 0; i < list.size(); i++)
			{
				currentAccum = (OMAccumulator) list.get(i);
				if (currentAccum != null)
				{
					currentAccum.updateValue("connectionStatusCode", String.valueOf(statusCode));
				}
			}
		}
	}
}

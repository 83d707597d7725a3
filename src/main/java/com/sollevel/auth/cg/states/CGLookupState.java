/*
 * Handles the lookup reply. If it parses as a CGMessage with message type 200 and response code
 * 201 and has a pre-login URL, a captcha launch event is posted. Other messages fail the lookup,
 * and replies with no CG info go to the base lookup handling.
 */
package com.sollevel.auth.cg.states;

import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.cg.events.CGCaptchaLaunchEvt;
import com.sollevel.auth.gis.states.LookupState;
import com.sollevel.auth.gis.util.CGMessage;
import com.sollevel.auth.gis.util.GisUtil;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.StringUtil;
import com.sollevel.util.Util;

public class CGLookupState extends LookupState {

	public CGLookupState(StateMachine owner) {
		super("CGLookupState", owner);
	}	

	protected void processCGMessage(CGMessage message) {
		Log.i(TAG, String.format("Parsed info: %s", message.toString()));
		// The message and its captcha URL are recorded before validation, so failed lookups still
		// leave them in the accumulator.
		super.addLeafAccumulator(new OMLeafAccumulator("GISMessage", message.toString()));
		super.addLeafAccumulator(new OMLeafAccumulator("CaptchaURL", message.getPreLoginUrl())); 

		int messageType = message.getMessageType();
		int responseCode = message.getResponseCode();
		
		switch (messageType) {
		case 200:
			switch (responseCode) {
			case 201:
				// The launch needs a URL to display; if it is null or empty, the lookup fails with
				// 17309.
				if (!StringUtil.isNullOrEmpty(message.getPreLoginUrl())) {
					StateMachineEvent event = new CGCaptchaLaunchEvt(message);
					event.setAccumulator(mAccumulator);
					super.postEvent(event);
				} else {
					notifyLookupFailure(17309);
				}
				break;
			// Any response code other than 201 under message type 200 fails with 20001, as does
			// any other message type.
			default:
				Log.e(TAG, "encountered unhandled messageType= ", messageType, " and responseCode=", responseCode);
				notifyLookupFailure(20001);
				break;
			}
			break;
		default:
			Log.e(TAG, "encountered unhandled messageType= ", messageType, " and responseCode=", responseCode);
			notifyLookupFailure(20001);
			break;
		}
	}

	@Override
	protected void processHttpResponse(HttpResponse httpResponse) {
		String html = httpResponse.getResponseBody();
		Log.i(TAG, "AP/Gateway response: ", Util.getLogFilteredString(html, 1));

		// The lookup response data is added to the accumulator before parsing, whichever branch
		// follows.
		addGisResponseDataToLoginInfoAccumulator("lookup", httpResponse);

		GisUtil gisUtil = new GisUtil(TAG);
		CGMessage message = gisUtil.getCGInfo(html);
		// A null result means the reply had no CG info, so the base LookupState decides how to
		// handle it.
		if(message != null)
			processCGMessage(message);
		else
			super.processHttpResponse(httpResponse);
	}
}

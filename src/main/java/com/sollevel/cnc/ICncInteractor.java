package com.sollevel.cnc;

import com.google.gson.JsonArray;
import com.sollevel.constants.CncEnumeration;
import com.sollevel.net.http.HttpResponse;

/**
 * ICncInteractor abstracts away mechanism to send messages to the CC Server.
 */
interface ICncInteractor {
	/**
	 * Both calls take a forceSend flag per message and return the server's HTTP response.
	 */
	public HttpResponse sendHelloMessage(boolean forceSend);

	public HttpResponse sendAckMessage(String cncToken,
			String messageId, JsonArray jobStatus, CncEnumeration.EnumCncAcknowledgementType ackType, boolean forceSend);

}

package com.sollevel.cnc;

import com.google.gson.JsonArray;
import com.sollevel.constants.CncEnumeration;
import com.sollevel.net.http.HttpResponse;

/**
 * ICncInteractor abstracts away mechanism to send messages to the CC Server.
 */
interface ICncInteractor {
	/**
	 * Both calls take an isEncrypted flag per message and return the server's HTTP response.
	 */
	public HttpResponse sendHelloMessage(boolean isEncrypted);

	public HttpResponse sendAckMessage(String jobId,
			String requestURL, JsonArray jsonArray, CncEnumeration.EnumCncAcknowledgementType type, boolean isEncrypted);

}

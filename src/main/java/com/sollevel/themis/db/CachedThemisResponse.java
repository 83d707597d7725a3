package com.sollevel.themis.db;

/**
 * A Themis response (JSON text) held in memory with the time, in epoch millis, at which it
 * expires.
 */
class CachedThemisResponse
{
	long expiryTime;
	String themisAPResponse;

	CachedThemisResponse(long expiryTime, String themisAPResponse)
	{
		this.expiryTime = expiryTime;
		this.themisAPResponse = themisAPResponse;
	}
}

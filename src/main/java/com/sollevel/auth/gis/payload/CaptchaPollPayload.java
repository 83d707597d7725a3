package com.sollevel.auth.gis.payload;

import com.sollevel.statemachine.OMPayload;
import com.sollevel.util.AmIOnEntry;

/**
 *   This payload holds the poll URL and AmIOn entry
 *   used when polling for the captcha.
 */
public class CaptchaPollPayload extends OMPayload
{
	/**
	 * Not set by the constructor; stays null until setAmIOnEntry is called.
	 */
	private AmIOnEntry mAmIOnEntry;
	/**
	 * Fixed at construction.
	 */
	private final String mPollURL;

	public CaptchaPollPayload(String pollURL)
	{
		mPollURL = pollURL;
	}

	public AmIOnEntry getAmIOnEntry()
	{
		return mAmIOnEntry;
	}

	public String getPollURL()
	{
		return mPollURL;
	}

	public void setAmIOnEntry(AmIOnEntry amIOnEntry)
	{
		mAmIOnEntry = amIOnEntry;
	}
}

/*
 * Defines the read-only views of parsed command responses and the three parse operations, so
 * callers depend on these interfaces rather than on the Gson-backed classes. Each parse method
 * returns one of these views.
 */
package com.sollevel.cnc.parser;

import java.util.HashMap;

public interface ICncResponseParser
{
	public interface ICncHelloResponse
	{
		String getCncToken();

		ICncJobResponse[] getJobs();

		String getMessageId();

		long getNextPoll();

		int getStatusCode();

		int getVersion();
	}

	public interface ICncJobAckResponse
	{
		String[] getJobId();

		String getMessageId();

		String getStatus();

		int getStatusCode();

		int getVersion();
	}

	public interface ICncMessageAckResponse
	{
		String getMessageId();

		String getStatus();

		int getStatusCode();

		int getVersion();
	}

	/**
	 * One job inside a hello response; getJobData gives the job's key-value pairs as strings.
	 */
	public interface ICncJobResponse
	{
		String getCommand();

		HashMap<String, String> getJobData();

		String getJobId();

		String getJobType();
	}

    public ICncHelloResponse parseHelloResponse(String helloResponse);
    
    public ICncJobAckResponse parseJobAckResponse(String jobAckResponse);
    
    public ICncMessageAckResponse parseMessageAckResponse(String messageAckResponse);
}

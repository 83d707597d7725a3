/*
 * Turns JSON text from the server into hello, job-ack and message-ack response objects with Gson.
 * Each parse method builds a fresh Gson, binds JSON names to fields through @SerializedName, logs
 * the result at debug level and returns it. A JsonSyntaxException is caught and logged, and the
 * method returns null, so callers must check for null. JSON fields with no matching member are
 * ignored, and members with no matching field keep Java defaults: null, or 0 for numbers.
 */
package com.sollevel.cnc.parser;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.jsonlog.cnc.Log;

import java.util.HashMap;

public class CncResponseParser implements ICncResponseParser
{
	private static final String TAG = "SMC.CncResponseParser";

	/**
	 * Gson also returns null for empty input, so a null result can mean either malformed or empty
	 * text; a hello without "nextPoll" yields a getNextPoll of 0.
	 */
	public CncHelloResponse parseHelloResponse(String helloResponse)
	{
		CncHelloResponse response = null;
		
		try 
		{
			Gson parser = new Gson();
			response = parser.fromJson(helloResponse, CncHelloResponse.class);
			Log.d(TAG, "Cnc parsed hello response:", response);
		}
		catch(JsonSyntaxException jse) 
		{
			// Only the exception message reaches the log, under no tag; the method then falls
			// through to return null.
			Log.e(jse.getMessage());
		}
		
		return response;
	}

	public CncJobAckResponse parseJobAckResponse(String jobAckResponse)
	{
		CncJobAckResponse response = null;
		
		try 
		{
			Gson parser = new Gson();
			response = parser.fromJson(jobAckResponse, CncJobAckResponse.class);
			Log.d(TAG, "Cnc parsed job ack response:", response);
		}
		catch(JsonSyntaxException jse) 
		{
			Log.e(jse.getMessage());
		}
		
		return response;
	}

	public CncMessageAckResponse parseMessageAckResponse(String messageAckResponse)
	{
		CncMessageAckResponse response = null;
		
		try 
		{
			Gson parser = new Gson();
			response = parser.fromJson(messageAckResponse, CncMessageAckResponse.class);
			Log.d(TAG, "Cnc parsed message ack response:", response);
		}
		catch(JsonSyntaxException jse) 
		{
			Log.e(jse.getMessage());
		}
		
		return response;
	}
	
	/**
	 * Built by Gson from a message acknowledgement; the private constructor leaves creation to
	 * reflection within this parser.
	 */
	public class CncMessageAckResponse implements ICncMessageAckResponse, NonObfuscateable
	{
		@SerializedName("messageId")
		private String messageId;
		
		@SerializedName("status")
		private String status;
		
		@SerializedName("statusCode")
		private int statusCode;

		@SerializedName("version")
		private int version;

		private CncMessageAckResponse()
		{
		}

		public String getMessageId()
		{
			return messageId;
		}

		public String getStatus()
		{
			return status;
		}

		public int getStatusCode()
		{
			return statusCode;
		}

		public int getVersion()
		{
			return version;
		}
	}

	/**
	 * The "jobIds" array is returned directly by getJobId, so it may be null when the key is
	 * absent and changes to it are seen by other holders.
	 */
	public class CncJobAckResponse implements ICncJobAckResponse, NonObfuscateable
	{
		@SerializedName("jobIds")
		private String[] jobIds;

		@SerializedName("messageId")
		private String messageId;
		
		@SerializedName("status")
		private String status;
		
		@SerializedName("statusCode")
		private int statusCode;

		@SerializedName("version")
		private int version;

		private CncJobAckResponse()
		{
		}

		public String[] getJobId()
		{
			return jobIds;
		}

		public String getMessageId()
		{
			return messageId;
		}

		public String getStatus()
		{
			return status;
		}

		public int getStatusCode()
		{
			return statusCode;
		}

		public int getVersion()
		{
			return version;
		}
	}

	/**
	 * getJobs returns the CncJob array typed as ICncJobResponse[], which relies on Java array
	 * covariance; storing a different ICncJobResponse type into it would throw
	 * ArrayStoreException.
	 */
	public class CncHelloResponse implements ICncHelloResponse, NonObfuscateable
	{
		@SerializedName("cncToken")
		private String cncToken;

		@SerializedName("jobs")
		private CncJob[] jobs;
		
		@SerializedName("messageId")
		private String messageId;
		
		@SerializedName("nextPoll")
		private long nextPoll;

		@SerializedName("statusCode")
		private int statusCode;
		
		@SerializedName("version")
		private int version;

		private CncHelloResponse()
		{
		}

		public String getCncToken()
		{
			return cncToken;
		}

		public ICncJobResponse[] getJobs()
		{
			return jobs;
		}

		public String getMessageId()
		{
			return messageId;
		}

		public long getNextPoll()
		{
			return nextPoll;
		}

		public int getStatusCode()
		{
			return statusCode;
		}

		public int getVersion()
		{
			return version;
		}
	}

	/**
	 * Package-private and filled only by Gson from each element of "jobs"; "data" becomes a
	 * HashMap of string keys and values that getJobData hands out as it is.
	 */
	class CncJob implements ICncJobResponse, NonObfuscateable
	{
		@SerializedName("command")
		private String command;

		@SerializedName("data")
		private HashMap<String, String> data;

		@SerializedName("id")
		private String id;

		@SerializedName("type")
		private String type;

		public String getCommand()
		{
			return command;
		}

		public HashMap<String, String> getJobData()
		{
			return data;
		}

		public String getJobId()
		{
			return id;
		}

		public String getJobType()
		{
			return type;
		}
	}
}

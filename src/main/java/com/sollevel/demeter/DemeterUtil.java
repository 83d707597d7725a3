/*
 * Static helpers that turn connection data into record fields. Most of them read string values
 * from an OMAccumulator tree. The root holds session-wide keys, and its "Authentication" child
 * holds a list of login entries. Where several entries carry a key, the last entry in the list
 * wins. A null root yields a default of 0, null or the current time instead of failing. The
 * remaining helpers map enum values to short codes or source labels.
 */
package com.sollevel.demeter;

import com.sollevel.accumulator.AbstractAccumulator;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumActivityType;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.themis.ThemisNetworksResponse;
import com.sollevel.util.Log;
import com.sollevel.util.NumberUtil;
import com.sollevel.util.StringUtil;

import java.util.List;

class DemeterUtil
{
	private static String mTag = "OM.DemeterUtil";

	/**
	 * Maps a score to an activity rank: 0 for 0..40, 1 for 41..70, 2 otherwise.
	 *
	 * @param score int
	 * @return int
	 */
	public static int getActivityRank(int score)
	{
		// Negative scores fall through to the else branch and rank 2, as do scores above 70. For
		// example, 40 gives 0, 41 gives 1 and -5 gives 2.
		if (score >= 0 && score <= 40)
		{
			return 0;
		}
		else if (score >= 41 && score <= 70)
		{
			return 1;
		}
		else
		{
			return 2;
		}

	}

	/**
	 * exact true reads AmIOnStartMillis, and false reads AmIOnEndMillis.
	 */
	public static long getAmIOnTime(OMAccumulator rootAccumulator, boolean exact)
	{
		return (rootAccumulator != null) ? NumberUtil.getLong(rootAccumulator.getValue(exact ?
																					   "AmIOnStartMillis" :
																					   "AmIOnEndMillis")) :
			   0;
	}

	public static String getAuthMethod(OMAccumulator rootAccumulator)
	{
		return (rootAccumulator != null) ? rootAccumulator.getValue("accessProcedure") : null;
	}

	static String getAuthType(String auth)
	{
		return getAuthTypeFromEnum(NetworkUtil.getAccessType(auth));
	}

	/**
	 * Any method without a case here maps to "Other".
	 */
	private static String getAuthTypeFromEnum(EnumAuthenticationMethod mType)
	{
		switch (mType)
		{
			case GIS:
				return "GI";

			case DS:
				return "DS.1";

			case FHIS:
				return "FH.1";

			case FHIS2:
				return "FH.2";

			case CG:
				return "CG.1";

			case PRP1:
				return "PRP.1";

			case GC:
				return "GC.1";

			case FLT1:
				return "FLT.1";

			case FLT2:
				return "FLT.2";

			case X8021:
				return "8021x";

			default:
				return "Other";

		}
	}

	public static String getBaseSessionId(OMAccumulator rootAccumulator)
	{
		return (rootAccumulator != null) ? rootAccumulator.getValue("baseSessionId") : null;
	}

	/**
	 * Starts from the current time and replaces it with the root's ConnectionEndTimeMillis when
	 * that is present. It then takes each Authentication entry's non-empty value in turn, so the
	 * last entry that has one wins. With no value anywhere, the result is the current time.
	 */
	public static long getConnectionEndTime(OMAccumulator rootAccumulator)
	{
		long timestamp = System.currentTimeMillis();

		if (rootAccumulator != null)
		{
			String endTimeStr = rootAccumulator.getValue("ConnectionEndTimeMillis");
			if (!StringUtil.isNullOrEmpty(endTimeStr))
			{
				timestamp = NumberUtil.getLong(endTimeStr);
			}
		}

		OMAccumulator authAccumulator = (rootAccumulator != null) ? rootAccumulator.getAccumulator("Authentication") : null;
		if (authAccumulator != null)
		{
			for (AbstractAccumulator abstractSubRoot : authAccumulator.getList())
			{
				// The cast assumes every Authentication entry is an OMAccumulator; any other
				// subtype throws ClassCastException.
				String endTimeStr = ((OMAccumulator) abstractSubRoot).getValue("ConnectionEndTimeMillis");
				if (!StringUtil.isNullOrEmpty(endTimeStr))
				{
					timestamp = NumberUtil.getLong(endTimeStr);
				}
			}
		}
		return timestamp;
	}

	/* Source is "probe" for user-probe networks that are not curation probes,
	 * otherwise it follows the connection mode.
	 */
	static String getConnectionSource(EnumConnectionMode connMode, WiFiNetwork net)
	{
		// The curation-probe check comes first, so such a network is labelled by connection mode
		// even when user probing is enabled.
		if (isCurationProbe(net))
			return getSourceFromConnectionMode(connMode);
		if (net.isUserProbeEnabled())
			return "probe";
		return getSourceFromConnectionMode(connMode);

	}

	public static long getConnectionStartTime(OMAccumulator rootAccumulator)
	{
		return (rootAccumulator != null) ? NumberUtil.getLong(rootAccumulator.getValue("ConnectionStartMillis")) :
			   0;
	}

	/**
	 * Returns the code from the last Authentication entry. It returns 0 when there is no root, no
	 * Authentication child or an empty list.
	 */
	public static int getConnectionStatusCode(OMAccumulator rootAccumulator)
	{
		int connStatusCode = 0;
		if (rootAccumulator != null)
		{
			OMAccumulator authRoot = rootAccumulator.getAccumulator("Authentication");
			if (authRoot != null)
			{
				List<AbstractAccumulator> loginAccLst = authRoot.getList();
				if (loginAccLst != null)
				{
					for (int i = 0; i < loginAccLst.size(); i++)
					{
						AbstractAccumulator loginAccumulator = loginAccLst.get(i);
						connStatusCode = NumberUtil.getInteger(((OMAccumulator) loginAccumulator).getValue("connectionStatusCode"));
					}
				}
			}
		}
		return connStatusCode;
	}

	/**
	 * Codes run from 0 for STILL to 6 for IN_VEHICLE; null or any other activity gives -1.
	 */
	public static int getDetectedActivity(EnumActivityType acti)
	{
		if (acti != null)
		{
			switch (acti)
			{
				case STILL:
					return 0;
				case TILTING:
					return 1;
				case ON_FOOT:
					return 2;
				case WALKING:
					return 3;
				case RUNNING:
					return 4;
				case ON_BICYCLE:
					return 5;
				case IN_VEHICLE:
					return 6;
			}
		}
		return -1;
	}

	public static long getDhcpAcquiredTime(OMAccumulator rootAccumulator)
	{
		return (rootAccumulator != null) ? NumberUtil.getLong(rootAccumulator.getValue("dhcpAcquiredMillis")) :
			   0;
	}

	/**
	 * Only the root is read here, unlike getConnectionEndTime, which also scans the Authentication
	 * entries.
	 */
	public static long getDisconnectEndTime(OMAccumulator rootAccumulator)
	{
		long timestamp = System.currentTimeMillis();
		if (rootAccumulator != null)
		{
			String endTimeStr = rootAccumulator.getValue("DisconnectEndTimeMillis");
			if (!StringUtil.isNullOrEmpty(endTimeStr))
			{
				timestamp = NumberUtil.getLong(endTimeStr);
			}
		}
		return timestamp;
	}

	/**
	 * Example: 2412.0 gives "F:2412.0:MHz". A null argument throws when it is unboxed for
	 * Double.toString.
	 */
	public static String getFrequency(Double frequencyMHz)
	{
		return "F:" + Double.toString(frequencyMHz) + ":MHz";
	}

	/**
	 * Works like getConnectionStatusCode but reads connectionStatus. The last entry's value is
	 * returned, or 0 when there is none.
	 */
	public static int getLoginResult(OMAccumulator rootAccumulator)
	{
		int loginStatus = 0;
		if (rootAccumulator != null)
		{
			OMAccumulator authRoot = rootAccumulator.getAccumulator("Authentication");
			if (authRoot != null)
			{
				List<AbstractAccumulator> loginAccLst = authRoot.getList();
				if (loginAccLst != null)
				{
					for (int i = 0; i < loginAccLst.size(); i++)
					{
						AbstractAccumulator loginAccumulator = loginAccLst.get(i);
						loginStatus = NumberUtil.getInteger(((OMAccumulator) loginAccumulator).getValue("connectionStatus"));
					}
				}
			}
		}
		return loginStatus;
	}

	public static String getSessionId(OMAccumulator rootAccumulator)
	{
		String sessionId = null;
		if (rootAccumulator != null)
		{
			sessionId = rootAccumulator.getValue("baseSessionId");
			OMAccumulator authentication = rootAccumulator.getAccumulator("Authentication");
			if (authentication != null)
			{
				// A missing or empty list keeps baseSessionId. The last entry's sessionId replaces
				// baseSessionId, which is also kept when that entry is not an OMAccumulator.
				List<AbstractAccumulator> authList = authentication.getList();
				AbstractAccumulator lastAuthentication = (authList != null && !authList.isEmpty()) ? authList.get(authList.size() - 1) : null;
				if (lastAuthentication != null && lastAuthentication instanceof OMAccumulator)
				{
					sessionId = ((OMAccumulator) lastAuthentication).getValue("sessionId");
				}
				else
				{
					Log.e(mTag, "invalid data inside AuthAccumulator");
				}
			}
		}
		return sessionId;
	}

	private static String getSourceFromConnectionMode(EnumConnectionMode connMode)
	{
		// Any mode other than AUTO_CONN and USER_CONN gives "os".
		switch (connMode)
		{
			case AUTO_CONN:
				return "auto";
			case USER_CONN:
				return "user";
			default:
				return "os";
		}

	}

	/**
	 * Returns true as soon as any response entry has an FHIS2 access type, a positive predicted
	 * success and mProbe equal to 1. A null response list gives false.
	 */
	private static boolean isCurationProbe(WiFiNetwork net)
	{
		if (net.getThemisNetworksResponse() != null)
		{
			for (ThemisNetworksResponse themis : net.getThemisNetworksResponse())
			{
				EnumAuthenticationMethod authType = NetworkUtil.getAccessType(themis.mType);
				if ((authType.equals(EnumAuthenticationMethod.FHIS2)) &&
					themis.mPredictedSuccess > 0 && themis.mProbe == 1)
					return true;
			}
		}
		return false;
	}
}

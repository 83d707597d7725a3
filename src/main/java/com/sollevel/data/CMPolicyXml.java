/*
 * Parses the CMPolicy XML into per-network CMPolicy objects keyed by network name, and passes
 * session-timeout settings to a WifiSessionLimit. processXml is called once per pull-parser event.
 * Start tags record the Condition operator and the Method and Parameter names. End tags create
 * policies and apply Parameter text. A Policy start tag clears the current policy, a Network.Name
 * end tag under an InList condition creates one, and later Method and Parameter events in the same
 * Policy write to it.
 */
package com.sollevel.data;

import android.content.Context;

import com.sollevel.cmpolicy.WifiSessionLimit;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CMPolicyXml extends XmlConfig
{
	public static final OMFilename FILENAME = new OMFilename("CMPolicy", "XML");
	// Constants
	private final String CMPOLICY 			= "CMPolicy";
	private final String EVENT 				= "Event";
	private final String POLICY 			= "Policy";
	private final String CRITERIA 			= "Criteria";
	private final String CONDITION 			= "Condition";
	private final String OPERATOR 			= "Operator";
	private final String NETWORK_NAME 		= "Network.Name";
	private final String ACTION_LIST 		= "ActionList";
	private final String METHOD 			= "Method";
	private final String NAME 				= "Name";
	private final String PARAMETER 			= "Parameter";
	
	/**
	 * Element paths matched with isCurrentPath; each lists the element names from CMPolicy down to
	 * the element it matches.
	 */
	private final String[] POLICY_PATH	     = {CMPOLICY, POLICY};
	private final String[] EVENT_PATH	     = {CMPOLICY, POLICY, EVENT};
	private final String[] CONDITION_PATH	 = {CMPOLICY, POLICY, CRITERIA, CONDITION};
	private final String[] NETWORK_NAME_PATH = {CMPOLICY, POLICY, CRITERIA, CONDITION, NETWORK_NAME}; 
	private final String[] METHOD_PATH 	     = {CMPOLICY, POLICY, ACTION_LIST, METHOD};
	private final String[] PARAMETER_PATH 	 = {CMPOLICY, POLICY, ACTION_LIST, METHOD, PARAMETER};
	
	/**
	 * Method and Parameter Name attribute values that processXml acts on, plus the InList operator
	 * value; any other name changes nothing.
	 */
	private final String SORT_TO_TOP				= "SortToTop";
	private final String DISABLE_OTHERS				= "DisableAllOtherConnections";
	private final String RENAME						= "Rename";
	private final String NETWORKNAME				= "NetworkName";
	private final String DISABLE_AUTO_CONNECT		= "DisableAutoConnect";
	private final String DO_NOT_SHOW				= "DoNotShow";
	private final String SHOW_AS_DISABLED			= "ShowAsDisabled";
	private final String IN_LIST					= "InList";
	private final String NETWORK_SCAN 				= "NetworkScan";
	private final String ANNOTATE					= "Annotate";
	private final String ANNOTATION					= "Annotation";
	private final String LIMIT_WIFI_SESSION			= "WarnSessionTimeout";
	private final String DISCONNECT_WIFI_SESSION	= "WarnDisconnectSessionTimeout";
	private final String TIMEOUT_TYPE				= "UserMessage";
	private final String SESSION_TIMEOUT			= "SessionTimeout";
	private final String WARNING_TIME				= "WarnBefore";
	
	/**
	 * Parser state carried between events: the latest Condition operator and the latest Method and
	 * Parameter names, plus copies of the session values last sent to mWiFiSession.
	 */
	private String mEvent 				= "";
	private String mOperator 			= "";
	private String mMethodName 			= "";
	private String mParameterName 		= "";
	private String mSessionTimeout;
	private String mWarnBefore;
	private String mWarningMessage;   
	private boolean mWarnToExtend;
	private boolean mWIFISessionLimited = false;
	
	
	/**
	 * mPolicy stays null until an InList Network.Name ends inside the current Policy element.
	 * mPolicies maps each network name to its policy, and a repeated name replaces the earlier
	 * entry.
	 */
	private CMPolicy mPolicy;
	private HashMap<String, CMPolicy> mPolicies = new HashMap<String, CMPolicy>();
	
	
	private Context mContext;
	private WifiSessionLimit mWiFiSession;
	
	/**
	 * Returns null when no policy was parsed for that name or reset has cleared the map.
	 */
	CMPolicy getCMPolicy(String ssid)
	{
		return mPolicies.get(ssid);
	}
	
	@Override
	protected boolean processXml(XmlPullParser xpp)
			throws IOException, XmlPullParserException
	{
		int type = xpp.getEventType();
		
		switch (type)
		{
			case XmlPullParser.START_TAG:
				// Each Policy element starts with no current policy.
				if (isCurrentPath(POLICY_PATH))
				{
					mPolicy = null;
				}
				else if (isCurrentPath(CONDITION_PATH))
				{
					mOperator = xpp.getAttributeValue(null, OPERATOR);
				}
				else if (isCurrentPath(METHOD_PATH))
				{
					mMethodName = xpp.getAttributeValue(null, NAME);
					
					// Network actions go to the policy created in the current Policy element.
					// Methods in a Policy element with no InList network name change no policy flags.
					if (mPolicy != null)
					{
						// Each recognized action only sets its flag to true, so repeating a Method
						// has no further effect.
						if (mMethodName.equals(SORT_TO_TOP))
						{
							mPolicy.setSortToTop(true);
						}
						else if (mMethodName.equals(DO_NOT_SHOW))
						{
							mPolicy.setDoNotShow(true);
						}
						else if (mMethodName.equals(DISABLE_AUTO_CONNECT))
						{
							mPolicy.setDisableAutoConnect(true);
						}
						else if (mMethodName.equals(SHOW_AS_DISABLED))
						{
							mPolicy.setShowAsDisabled(true);
						}
						else if (mMethodName.equals(DISABLE_OTHERS))
						{
							mPolicy.setDisableOthers(true);
						}
					}			
					// Session-limit methods apply whether or not a policy exists.
					// WarnSessionTimeout enables the timeout with mWarnToExtend true, and
					// WarnDisconnectSessionTimeout enables it with false. Any other name returns
					// here, which gives the same result as the break.
					if(mMethodName.equals(LIMIT_WIFI_SESSION)){
						mWIFISessionLimited = true;
						mWarnToExtend = true;
					}else if(mMethodName.equals(DISCONNECT_WIFI_SESSION)){
						mWIFISessionLimited = true;
						mWarnToExtend = false;
						
					}else{
						return true;
					}
					mWiFiSession.setTimeoutEnabled(true);
					mWiFiSession.setWarntimeout(mWarnToExtend);
				}		
				else if (isCurrentPath(PARAMETER_PATH))
				{
					mParameterName = xpp.getAttributeValue(null, NAME);
				}
				break;
				
			case XmlPullParser.END_TAG:
				if (isCurrentPath(EVENT_PATH))
				{
					mEvent = getText();
				}
				else if (isCurrentPath(NETWORK_NAME_PATH) &&
					     mOperator.equals(IN_LIST))
				{
					// mOperator still holds the enclosing Condition's Operator, so only InList
					// conditions create a policy. Example: Condition Operator=InList with
					// Network.Name Cafe, then Method SortToTop, yields entry Cafe with
					// getSortToTop true. A second Network.Name in the same Policy replaces
					// mPolicy, so later actions apply only to that network.
					mPolicy = new CMPolicy(getText());
					mPolicies.put(mPolicy.mNetworkName, mPolicy);
				}
				else if (isCurrentPath(PARAMETER_PATH))
				{
					String value = getText();
					
					// With a current policy, the text sets the rename or annotation only when both
					// the Method and Parameter names match. Without one, the Parameter name alone
					// picks which session value is forwarded, whatever the Method name.
					if (mPolicy != null)
					{	
						if (mMethodName.equals(RENAME) &&
							mParameterName.equals(NETWORKNAME))
						{
							mPolicy.setRenamedNetwork(value);
						
						}
						else if (mMethodName.equals(ANNOTATE) && 
							mParameterName.equals(ANNOTATION))
						{
							mPolicy.setAnnotation(value);
						}
					}
					else
					{
						if(mParameterName.equals(SESSION_TIMEOUT)){
							mSessionTimeout = value;
							mWiFiSession.setSessionTimeout(value);
						}else if(mParameterName.equals(WARNING_TIME)){
							mWarnBefore = value;
							mWiFiSession.setWarnbefore(value);
						}else if( mParameterName.equals(TIMEOUT_TYPE)){
							mWarningMessage = value;
							mWiFiSession.setWarningMessageId(value);
						}
					}
				}
				break;
				
			default:
		}
		
		return true;
	}
	
	
	/**
	 * Clears parsed policies and switches session timeouts off; timeout values already sent to
	 * mWiFiSession, and mPolicy, are left unchanged.
	 */
	public void reset(){
		if(mPolicies != null){
			mPolicies.clear();	
		}
		mWiFiSession.setTimeoutEnabled(false);
		mWiFiSession.setWarntimeout(false);
	}
	
	/**
	 * mWiFiSession must come back non-null, because processXml and reset call it without checks.
	 */
	public CMPolicyXml(Context context){
		mContext = context;
		mWiFiSession = WifiSessionLimit.getInstance(mContext);
	}
	
	/**
	 * Class to hold a policy
	 */
	public class CMPolicy
	{
		/**
		 * Settings for one network name. The flags start false and the parser only sets them to
		 * true, while the rename and annotation stay null unless a matching Parameter is parsed.
		 */
		private String mNetworkName 		= null;
		private boolean mSortToTop 			= false;
		private boolean mDisableAutoConnect = false;
		private boolean mDoNotShow 			= false;
		private boolean mShowAsDisabled 	= false;
		private boolean mDisableOthers;
		private String mRenamedNetwork 		= null;
		
		private String mAnnotation 			= null;
		
		public CMPolicy(String networkName)
		{
			mNetworkName = networkName;
		}
		
		// Getters
		public String getAnnotation()
		{
			return mAnnotation;
		}	
		
		public boolean getDisableAutoConnect()
		{
			return mDisableAutoConnect;
		}
		
		public boolean getDisableOthers()
		{
			return mDisableOthers;
		}
		
		public boolean getDoNoShow()
		{
			return mDoNotShow;
		}
		
		public String getNetworkName()
		{
			return mNetworkName;
		}
		
		public String getRenamedNetwork()
		{
			return mRenamedNetwork;
		}
		
		public boolean getShowAsDisabled()
		{
			return mShowAsDisabled;
		}	
			
		public boolean getSortToTop()
		{
			return mSortToTop;
		}
		
		// Setters
		
		public void setAnnotation(String annotation)
		{
			mAnnotation = annotation;
		}
		
		public void setDisableAutoConnect(boolean disableAutoConnect)
		{
			mDisableAutoConnect = disableAutoConnect;
		}
		
		public void setDisableOthers(boolean disableOthers)
		{
			mDisableOthers = disableOthers;
		}
		
		public void setDoNotShow(boolean doNotShow)
		{
			mDoNotShow = doNotShow;
		}
		
		
		public void setRenamedNetwork(String renamedNetwork)
		{
			mRenamedNetwork = renamedNetwork;
		}
		
		public void setShowAsDisabled(boolean showAsDisabled)
		{
			mShowAsDisabled = showAsDisabled;
		}	
		
		public void setSortToTop(boolean sortToTop)
		{
			mSortToTop = sortToTop;
		}	
	}
}

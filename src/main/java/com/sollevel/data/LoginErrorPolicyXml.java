package com.sollevel.data;

import com.sollevel.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the login error policy: one generic Retry block and per-network Retry blocks, each
 * reported through the callback as soon as its block closes.
 */
public class LoginErrorPolicyXml extends XmlConfig
{
	private final String TAG = "OM.LoginErrorPolicyXml";
	private ILoginErrorPolicyReceiver mCallback;

	private static final String      CMPOLICY              = "CMPolicy";
	private static final String      LOGIN_ERROR_POLICY    = "LoginErrorPolicy";
	private static final String      NETWORKS              = "Networks";
	private static final String      NETWORK               = "Network";
	private static final String      RETRY                 = "Retry";
	private static final String      ERROR                 = "Error";
	private static final String      TYPE                  = "type";
	private static final String      SSID                  = "ssid";
	private static final String      AM_I_ON               = "am-i-on";

	private final String[] LEP_RETRY_PATH		        = 
	{
		CMPOLICY, LOGIN_ERROR_POLICY, RETRY
	};
	
	private final String[] LEP_RETRY_ERROR_PATH		     = 
	{
		CMPOLICY, LOGIN_ERROR_POLICY, RETRY, ERROR
	};

	private final String[] LEP_NETWORKS_PATH		     = 
	{
		CMPOLICY, LOGIN_ERROR_POLICY, NETWORKS
	};

	private final String[] LEP_NETWORK_PATH			= 
	{
		CMPOLICY, LOGIN_ERROR_POLICY, NETWORKS, NETWORK
	};

	private final String[] LEP_NETWORK_RETRY_PATH		= 
	{
		CMPOLICY, LOGIN_ERROR_POLICY, NETWORKS, NETWORK, RETRY
	};

	private final String[] LEP_NETWORK_RETRY_ERROR_PATH	= 
	{
		CMPOLICY, LOGIN_ERROR_POLICY, NETWORKS, NETWORK, RETRY, ERROR
	};

	List<LoginError>       tempErrorsList                = null;
	LoginError             tempLoginErr                  = null;
	private String         mSsid;
	private String         mRetryType;

	public LoginErrorPolicyXml(ILoginErrorPolicyReceiver loginErrorPolicyReceiver) 
	{
		super();
		mCallback = loginErrorPolicyReceiver;
	}

	// 1 for the "am-i-on" retry type, 0 otherwise
	private int getType(String ts)
	{
		// The Retry element needs a type attribute, because getAttributeValue returns null when it
		// is absent.
		return (ts.equalsIgnoreCase(AM_I_ON)) ? 1 : 0;
	}
	
	@Override
	protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		int event = parser.getEventType();
		if (event == XmlPullParser.START_TAG) 
		{
			if (isCurrentPath(LEP_RETRY_PATH)) 
			{
                // Each Retry start tag begins a fresh list and LoginError, so codes from one Retry
                // block never carry into the next; the Error end tags depend on this having run
                // first.
                tempErrorsList = new ArrayList<LoginError>();
                tempLoginErr = new LoginError();

			    mRetryType = parser.getAttributeValue(null, TYPE);
			    tempLoginErr.type = getType(mRetryType);
			}

			else if (isCurrentPath(LEP_NETWORK_PATH))
			{
				// The ssid is held until the Network end tag, where it is passed along with the
				// errors from the nested Retry blocks.
				mSsid = parser.getAttributeValue(null, SSID);
				tempErrorsList = new ArrayList<LoginError>();
			}
			
			else if (isCurrentPath(LEP_NETWORK_RETRY_PATH)) 
			{
                tempLoginErr = new LoginError();

			    mRetryType = parser.getAttributeValue(null, TYPE);
	          tempLoginErr.type = getType(mRetryType);
			}
			
			else
			{
			    // We made no match. Skip it
			}

		}
		else if (event == XmlPullParser.END_TAG) 
		{
			if (isCurrentPath(LEP_RETRY_ERROR_PATH)) 
			{
				String txt = getText();
				if (!StringUtil.isNullOrEmpty(txt)) 
				{
					tempLoginErr.errors.add(Integer.parseInt(txt));
				}
			}
			
			else if (isCurrentPath(LEP_RETRY_PATH))
			{
			  // At the generic Retry end the list holds exactly one LoginError, the one built
			  // since its start tag.
			  tempErrorsList.add(tempLoginErr);

                // Call Back for Generic retry 
			  mCallback.onErrorsFound(tempErrorsList);
			}
			
			else if (isCurrentPath(LEP_NETWORK_PATH))
			{
			    // This is reported at the Network end rather than at its Retry end, so the ssid is
			    // known. It uses the list begun at the Network start tag, holding one LoginError
			    // per nested Retry.
			    
			    mCallback.onNetworkFound(mSsid, tempErrorsList);
			}
			
			else if (isCurrentPath(LEP_NETWORK_RETRY_PATH))
			{
			    tempErrorsList.add(tempLoginErr);
			}
			
			else if (isCurrentPath(LEP_NETWORK_RETRY_ERROR_PATH))
			{
				String txt = getText();
				if (!StringUtil.isNullOrEmpty(txt)) 
				{
					tempLoginErr.errors.add(Integer.parseInt(txt));
				}
			}
			
			else
			{
			    // We made no match. Skip it
			}
		}

		return true;
	}

	/**
	 * Both methods are called synchronously from processXml while parsing is still in progress.
	 */
	public interface ILoginErrorPolicyReceiver
	{
	  /**
	   * Called with the errors of the generic retry policy.
	   * 
	   * @param errors List of LoginError objects.
	   */  
	   public void onErrorsFound(List<LoginError> errors);
			
      /**
       * Called with the errors defined for a single network.
       *
       * @param ssid The SSID of the network.
       * @param errors List of LoginError objects.
       */	    
		public void onNetworkFound(String ssid, List<LoginError> errors);

	}
}

package com.sollevel.data;

import com.sollevel.util.StringUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Collects the activation response fields from an ActivationData document. Each field stays null
 * until its element is seen. A repeated element overwrites the earlier value, so the last
 * occurrence wins.
 */
public class WebActivationXml extends XmlConfig
{
    private String mProfileId;
    private String mCustomerId;
    private String mPin;
    private String mDialerId;
    private String mJobData;
    private String mUserName;
    private String mPassword;
    private String mDomain;
    private String mPrefix;
    private String mCredType;
    private String mActivationEmail;
    private String mSecret;
    private String mAcaAuthToken;
    private String mSessionIdentifierPrefix;
    private String mRealIdentity;
    private String mIpassIdentitiy;

    private String mDSResponseStatus;
    private String mDSResponseCode;
    private String mDSResponseMsg;

    private static final String ACTIVATIONDATA = "ActivationData";
    private static final String RESULT = "Result";
    private static final String PROFILE = "Profile";
    private static final String PROFILE_ID = "ProfileID";
    private static final String CUSTOMER_ID = "CustomerID";
    private static final String PIN = "Pin";
    private static final String CLIENTINFO = "ClientInfo";
    private static final String DIALERID = "DialerID";
    private static final String JOBDATA = "JobData";
    private static final String PRINCIPAL = "Principal";
    private static final String USERNAME = "Username";
    private static final String PASSWORD = "Password";
    private static final String DOMAIN = "Domain";
    private static final String PREFIX = "Prefix";
    private static final String CRED_TYPE = "CredType";
    private static final String ACTIVATION_EMAIL = "ActivationEmail";
    private static final String SECRET = "Secret";
    private static final String ACA_AUTH_TOKEN = "AuthToken";
    private static final String SESSION_IDENTIFIER_PREFIX = "SessionIdentifierPrefix";
    private static final String REAL_IDENTITY = "RealIdentity";
    private static final String IPASS_IDENTITY = "IpassIdentity";

    private static final String DSREG_RESPONSE = "dsRegisterResponse";
    private static final String DSREG_RESPONSE_STATUS = "status";
    private static final String DSREG_RESPONSE_ERR_CODE = "errCode";
    private static final String DSREG_RESPONSE_ERR_MESSAGE = "errMsg";

    /**
     * Each path must match the whole element stack exactly. These only capture elements nested
     * four deep under ActivationData/Result, and the same names at any other depth are ignored.
     */
    private final String[] PROFILE_ID_TEXT_PATH = { ACTIVATIONDATA, RESULT, PROFILE, PROFILE_ID };
    private final String[] CUSTOMER_ID_TEXT_PATH = { ACTIVATIONDATA, RESULT, PROFILE, CUSTOMER_ID };
    private final String[] PIN_TEXT_PATH = { ACTIVATIONDATA, RESULT, PROFILE, PIN };
    private final String[] DIALERID_TEXT_PATH = { ACTIVATIONDATA, RESULT, CLIENTINFO, DIALERID };
    private final String[] JOBDATA_TEXT_PATH = { ACTIVATIONDATA, RESULT, PROFILE, JOBDATA };
    private final String[] USERNAME_TEXT_PATH = { ACTIVATIONDATA, RESULT, PRINCIPAL, USERNAME };
    private final String[] PASSWORD_TEXT_PATH = { ACTIVATIONDATA, RESULT, PRINCIPAL, PASSWORD };
    private final String[] DOMAIN_TEXT_PATH = { ACTIVATIONDATA, RESULT, PRINCIPAL, DOMAIN };
    private final String[] PREFIX_TEXT_PATH = { ACTIVATIONDATA, RESULT, PRINCIPAL, PREFIX };
    private final String[] CRED_TYPE_TEXT_PATH = { ACTIVATIONDATA, RESULT, PRINCIPAL, CRED_TYPE };
    private final String[] ACTIVATION_EMAIL_PATH = { ACTIVATIONDATA, RESULT, PRINCIPAL, ACTIVATION_EMAIL };
    private final String[] SECRET_TEXT_PATH = { ACTIVATIONDATA, RESULT, PRINCIPAL, SECRET };
    private final String[] ACA_AUTH_TOKEN_TEXT_PATH = { ACTIVATIONDATA, RESULT, PRINCIPAL, ACA_AUTH_TOKEN };
    private final String[] SESSION_IDENTIFIER_PREFIX_PATH = { ACTIVATIONDATA, RESULT, PRINCIPAL, SESSION_IDENTIFIER_PREFIX };
    private final String[] REAL_IDENTITY_PATH = { ACTIVATIONDATA, RESULT, PRINCIPAL, REAL_IDENTITY };
    private final String[] IPASS_IDENTITY_PATH = { ACTIVATIONDATA, RESULT, PRINCIPAL, IPASS_IDENTITY };

    //Its considered a part of ActivationData/Result
    private final String[] DSREG_RESPONSE_STATUS_PATH = { ACTIVATIONDATA, RESULT, DSREG_RESPONSE, DSREG_RESPONSE_STATUS };
    /**
     * The dsRegisterResponse values sit under ActivationData/Result like the other fields, not at
     * the document root.
     */
    private final String[] DSREG_RESPONSE_CODE_PATH = { ACTIVATIONDATA, RESULT, DSREG_RESPONSE, DSREG_RESPONSE_ERR_CODE };
    private final String[] DSREG_RESPONSE_MESSAGE_PATH = { ACTIVATIONDATA, RESULT, DSREG_RESPONSE, DSREG_RESPONSE_ERR_MESSAGE };

    /**
     * Get the activation email field from the webActivation data.
     * @return ActivationEmail
     */
    public String getActivationEmail()
    {
        return mActivationEmail;
    }

    /**
     * Return the ACA authentication token
     * @return string
     */
    public String getAuthToken()
    {
        return mAcaAuthToken;
    }

    /**
     * Get the type of user credentials.
     * @return CredentialType string
     */
    public String getCredType()
    {
        return mCredType;
    }

    /**
     * Get the customer id field from the webActivation data.
     * @return customer ID
     */
    public String getCustomerId()
    {
        return mCustomerId;
    }

    /**
     * Returns the dsRegisterResponse status
     * @return Status String
     */
    public String getDSResponseStatus()
    {
        return mDSResponseStatus;
    }

    /**
     * Returns the dsRegisterResponse error code
     * @return the code as a string
     */
    public String getDSResponseCode()
    {
        return mDSResponseCode;
    }

    /**
     * Returns the dsRegisterResponse error message.
     * @return Message String
     */
    public String getDSResponseMsg()
    {
        return mDSResponseMsg;
    }

    /**
     * Get the dialer id field from the webActivation data.
     * @return Dialer ID
     */
    public String getDialerId()
    {
        return mDialerId;
    }

    /**
     * Get the domain field from the webActivation data.
     * @return domain
     */
    public String getDomain()
    {
        return mDomain;
    }

    /**
     * Get the ipass identity field from the webActivation data.
     * @return ipass identity string
     */
    public String getIpassIdentity()
    {
        return mIpassIdentitiy;
    }

    /**
     * Get the JobData field  from the webActivation data.
     * @return Job data
     */
    public String getJobData()
    {
        return mJobData;
    }

    /**
     * Get the Password field from the webActivation data.
     * @return password
     */
    public String getPassword()
    {
        // Null when no Principal/Password element was parsed. Otherwise it is never null, because
        // the parse step maps null text to an empty string.
        return mPassword;
    }

    /**
     * Get the pin field from the webActivation data.
     * @return pin
     */
    public String getPin()
    {
        return mPin;
    }

    /**
     * Get the prefix field from the webActivation data.
     * @return prefix
     */
    public String getPrefix()
    {
        return mPrefix;
    }

    /**
     * Get the profile ID field from the webActivation data.
     * @return profile ID
     */
    public String getProfileId()
    {
        return mProfileId;
    }

    /**
     * Return the real identity field from the webActivation data.
     * @return Real Identity string
     */
    public String getRealIdentity()
    {
        return mRealIdentity;
    }

    /**
     * Return the shared secret field from the webActivation data.
     * @return shared secret string
     */
    public String getSecret()
    {
        return mSecret;
    }

    /**
     * Return the session identity prefix field from the webActivation data.
     * @return prefix for identity token
     */
    public String getSessionIdentifierPrefix()
    {
        return mSessionIdentifierPrefix;
    }

    /**
     * Get the User name field from the webActivation data.
     * @return user name
     */
    public String getUsername()
    {
        return mUserName;
    }


    /**
     * Values are read on END_TAG because only then has the element's text been collected. The base
     * class still has the closing element on its path stack at this point.
     */
    @Override
    protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        switch (parser.getEventType())
        {
            // START_TAG and TEXT events need nothing here, because the base class records the path
            // and text itself.
            case XmlPullParser.END_TAG:
                // Every path ends in a distinct element name, so at most one branch matches per
                // end tag and the order of the branches does not matter.
                if (isCurrentPath(PROFILE_ID_TEXT_PATH))
                {
                    // An empty element such as <ProfileID/> yields "" rather than null, because
                    // the base class resets the text at each start tag.
                    mProfileId = getText();
                }
                else if (isCurrentPath(CUSTOMER_ID_TEXT_PATH))
                {
                    mCustomerId = getText();
                }
                else if (isCurrentPath(PIN_TEXT_PATH))
                {
                    mPin = getText();
                }
                else if (isCurrentPath(DIALERID_TEXT_PATH))
                {
                    mDialerId = getText();
                }
                else if (isCurrentPath(JOBDATA_TEXT_PATH))
                {
                    mJobData = getText();
                }
                else if (isCurrentPath(USERNAME_TEXT_PATH))
                {
                    mUserName = getText();
                }
                else if (isCurrentPath(PASSWORD_TEXT_PATH))
                {
                    // A password made of a single space is treated as an empty password; a missing one
                    // becomes an empty string.
                    String password = getText();
                    // Only an exact single space is cleared. Values such as two spaces or " x" are
                    // kept as sent.
                    if ((password != null) && (password.length() == 1) && password.contains(" "))
                        password = "";
                    mPassword = StringUtil.null2Empty(password);
                }
                else if (isCurrentPath(DOMAIN_TEXT_PATH))
                {
                    mDomain = getText();
                }
                else if (isCurrentPath(PREFIX_TEXT_PATH))
                {
                    mPrefix = getText();
                }
                else if (isCurrentPath(CRED_TYPE_TEXT_PATH))
                {
                    mCredType = getText();
                }
                else if (isCurrentPath(ACTIVATION_EMAIL_PATH))
                {
                    mActivationEmail = getText();
                }
                else if (isCurrentPath(SECRET_TEXT_PATH))
                {
                    mSecret = getText();
                }
                else if (isCurrentPath(ACA_AUTH_TOKEN_TEXT_PATH))
                {
                    mAcaAuthToken = getText();
                }
                else if (isCurrentPath(SESSION_IDENTIFIER_PREFIX_PATH))
                {
                    mSessionIdentifierPrefix = getText();
                }
                else if (isCurrentPath(REAL_IDENTITY_PATH))
                {
                    mRealIdentity = getText();
                }
                else if (isCurrentPath(IPASS_IDENTITY_PATH))
                {
                    mIpassIdentitiy = getText();
                }
                else if (isCurrentPath(DSREG_RESPONSE_CODE_PATH))
                {
                    mDSResponseCode = getText();
                }
                else if (isCurrentPath(DSREG_RESPONSE_MESSAGE_PATH))
                {
                    mDSResponseMsg = getText();
                }
                else if (isCurrentPath(DSREG_RESPONSE_STATUS_PATH))
                {
                    mDSResponseStatus = getText();
                }
                break;
        }
        // This always returns true, so the whole document is read to its end.
        return true;
    }
}

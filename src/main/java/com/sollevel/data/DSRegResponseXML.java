/*
 * Collects the status, errMsg and errCode children of a dsRegisterResponse document so callers can
 * read them after parsing. processXml runs for each parser event and acts only on closing tags.
 * Each matching element overwrites its field, so if an element repeats, the last one wins. Values
 * stay "" when an element is absent.
 */
package com.sollevel.data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DSRegResponseXML extends XmlConfig
{
	private final String DSREG_RESPONSE = "dsRegisterResponse";
	private final String DSREG_RESPONSE_STATUS = "status";
	private final String DSREG_RESPONSE_ERR_MESSAGE = "errMsg";
	private final String DSREG_RESPONSE_ERR_CODE = "errCode";

	private final String[] DSREG_RESPONSE_STATUS_PATH = { DSREG_RESPONSE, DSREG_RESPONSE_STATUS };
	private final String[] DSREG_RESPONSE_ERR_MESSAGE_PATH = { DSREG_RESPONSE, DSREG_RESPONSE_ERR_MESSAGE };
	private final String[] DSREG_RESPONSE_ERR_CODE_PATH = { DSREG_RESPONSE, DSREG_RESPONSE_ERR_CODE };
	
    /**
     * Start as empty strings, which the getters return for any element the response did not
     * contain.
     */
    private String mResponseStatus = "";
    private String mResponseErrMsg = "";
    private String mResponseErrCode = "";
    
	public DSRegResponseXML()
	{
	}
		
    @Override
    protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        switch (parser.getEventType())
        {
        	// Nothing is needed when an element opens, because each value is taken as its element
        	// closes.
        	case XmlPullParser.START_TAG:
        		break;
        	case XmlPullParser.END_TAG:
        		if (isCurrentPath(DSREG_RESPONSE_STATUS_PATH))
                {
        			mResponseStatus = getText();
                }
        		else if (isCurrentPath(DSREG_RESPONSE_ERR_MESSAGE_PATH))
                {
        			mResponseErrMsg = getText();
                }
        		else if (isCurrentPath(DSREG_RESPONSE_ERR_CODE_PATH))
                {
        			mResponseErrCode = getText();
                }
        		break;
        }
        // Always true, so the whole response is parsed.
        return true;
    }
    
    public String getResponseErrCode()
    {
    	return mResponseErrCode;
    }
    
    public String getResponseErrMsg()
    {
    	return mResponseErrMsg;
    }
    
    public String getResponseStatus()
    {
    	return mResponseStatus;
    }
}

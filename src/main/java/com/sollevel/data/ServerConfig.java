/*
 * Reads server endpoints and default IDs from a ServerConfig XML document into five string fields
 * that the getters return. Only closing tags are handled, each matched by a path that is the root
 * plus one child, so a value is that element's text. A repeated tag keeps its last value, and a
 * field stays null when its tag never appears.
 */
package com.sollevel.data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 *ServerConfig parsing
 */
public class ServerConfig extends XmlConfig {
    //strings and paths used in ServerConfig
    private final String SERVER_CONFIG = "ServerConfig";

    private final String DEFUALT_PROFILE_ID = "DefaultProfileID";
    private final String DEFAULT_COMPANY_ID = "DefaultCompanyID";
    private String CNC_HELLO_URL = "CncHelloURL";
    private String CNC_ACK_URL = "CncAckURL";
    private String LOG_SERVICE_URL = "LogServiceURL";

    private final String[] CNC_HELLO_URL_PATH = {SERVER_CONFIG,CNC_HELLO_URL};
    private final String[] CNC_ACK_URL_PATH = {SERVER_CONFIG,CNC_ACK_URL};
    private final String[] LOG_SERVICE_URL_PATH = {SERVER_CONFIG,LOG_SERVICE_URL};
    private final String[] DEFAULT_PROFILE_PATH = {SERVER_CONFIG, DEFUALT_PROFILE_ID};
    private final String[] DEFAULT_COMPANY_PATH = {SERVER_CONFIG, DEFAULT_COMPANY_ID};

    private String mCncAckURL;
    private String mCncHelloURL;
    private String mDefaultCompanyID;
    private String mDefaultProfileID;
    private String mLogServiceURL;

    public String getCncAckURL() {
        return mCncAckURL;
    }

    public String getCncHelloURL() {
        return mCncHelloURL;
    }

    public String getDefaultCompanyID() {
        return mDefaultCompanyID;
    }

    public String getDefaultProfileID() {
        return mDefaultProfileID;
    }

    public String getLogServiceURL() {
        return mLogServiceURL;
    }

    @Override
    protected boolean processXml(XmlPullParser parser) throws IOException {
        try {
            // Start tags, text and other events pass through the switch without effect; a value is
            // stored only once its closing tag arrives.
            switch (parser.getEventType()) {
                case XmlPullParser.END_TAG:
                    if (isCurrentPath(CNC_HELLO_URL_PATH)) {
                        mCncHelloURL = getText();
                    } else if (isCurrentPath(CNC_ACK_URL_PATH)) {
                        mCncAckURL = getText();
                    } else if (isCurrentPath(DEFAULT_PROFILE_PATH)) {
                        mDefaultProfileID = getText();
                    } else if (isCurrentPath(DEFAULT_COMPANY_PATH)) {
                        mDefaultCompanyID = getText();
                    } else if (isCurrentPath(LOG_SERVICE_URL_PATH)) {
                        mLogServiceURL = getText();
                    }
                    break;
            }
        } catch (XmlPullParserException e) {
            // An XmlPullParserException raised inside the switch is printed and not rethrown. The
            // field being set keeps its earlier value, and the method still returns true.
            e.printStackTrace();
        }
        return true;
    }
}

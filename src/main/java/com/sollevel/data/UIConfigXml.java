/*
 * Reads rebranding settings from UI config XML: the ReBrand element's id attribute and the text of
 * its TitleText, SplashScreenImage, NetworkAlertMsg and LogoImage children. Each value is stored
 * in a field that a getter returns. Values absent from the document keep their defaults, a
 * built-in title and empty strings for the rest, and a repeated element keeps its last text.
 */
package com.sollevel.data;

import com.sollevel.util.StringUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UIConfigXml extends XmlConfig
{
    public static final OMFilename FILENAME = new OMFilename("UIConfig", "XML");
    private static final String UICONFIG = "UIConfig";
    private static final String REBRAND = "ReBrand";
    private static final String TITLETEXT = "TitleText";
    private static final String SPLASHSCREENIMAGE = "SplashScreenImage";
    private static final String NETWORKALERTMESG = "NetworkAlertMsg";
    private static final String LOGOIMAGE = "LogoImage";

    private static final String[] REBRAND_PATH = { UICONFIG, REBRAND };
    private static final String[] TITLETEXT_PATH = { UICONFIG, REBRAND, TITLETEXT };
    private static final String[] SPLASHSCREENIMAGE_PATH = { UICONFIG, REBRAND, SPLASHSCREENIMAGE };
    private static final String[] NETWORKALERTMESG_PATH = { UICONFIG, REBRAND, NETWORKALERTMESG };
    private static final String[] LOGOIMAGE_PATH = { UICONFIG, REBRAND, LOGOIMAGE };

    private String mTitle = "Open Mobile";
    private String mSplashScreen = "";

    private String mNetworkAlertMessage = "";

    private String mLogoImage = "";

    /**
     * Set from the ReBrand id attribute; a ReBrand without an id stores null here.
     */
    private String mId = "";

    public String getLogoImage()
    {
        return mLogoImage;
    }

    /**
     * Returns the NetworkAlertMsg text, or an empty string if that element never appeared.
     */
    public String getNetworkAvailableMessage()
    {
        return mNetworkAlertMessage;
    }

    public String getSplashScreen()
    {
        return mSplashScreen;
    }

    public String getTitle()
    {
        return mTitle;
    }

    /**
     * Reports whether the ReBrand element supplied an id, tested with StringUtil.isNullOrEmpty;
     * the child texts are read whether or not it did.
     */
    boolean isRebranded()
    {
        return !StringUtil.isNullOrEmpty(mId);
    }

    protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException
    {
        switch (xpp.getEventType())
        {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(REBRAND_PATH))
                    mId = xpp.getAttributeValue(null, "id");

                break;

            case XmlPullParser.END_TAG:
                // Each child's text is taken at its end tag, and only children of UIConfig/ReBrand
                // match these paths.
                if (isCurrentPath(TITLETEXT_PATH))
                {
                    mTitle = getText();
                } else if (isCurrentPath(SPLASHSCREENIMAGE_PATH))
                {
                    mSplashScreen = getText();
                } else if (isCurrentPath(NETWORKALERTMESG_PATH))
                {
                    mNetworkAlertMessage = getText();
                }
                else if (isCurrentPath(LOGOIMAGE_PATH))
                {
                    mLogoImage = getText();
                }
        }

        return true;
    }
}

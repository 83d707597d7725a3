/*
 * Reads rate mappings from GlobalCMPolicy.xml in a given directory and reports each one to an
 * IRateMapXmlMgr callback. For every CMPolicy/RateMap/Rate element, the start tag sets the access
 * rate type from its selector attribute. The Prefix and Suffix end tags record their text, and the
 * Rate end tag passes the three values to the manager. Selector, prefix and suffix live in fields
 * shared across Rate elements.
 */
package com.sollevel.data;

import com.sollevel.util.Constants;
import com.sollevel.util.Constants.EnumAccessRateType;
import com.sollevel.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RateMapXml extends XmlConfig
{
    private final static String TAG = "OM.RateMapXml";
    /**
     * The name is appended directly to mPath, so the path must already end with a separator:
     * "cfg/" gives "cfg/GlobalCMPolicy.xml", while "cfg" gives "cfgGlobalCMPolicy.xml".
     */
    private static final String FILENAME = "GlobalCMPolicy.xml";
    // --------
    private final String RATEMAP = "RateMap";
    private final String RATE = "Rate";
    private final String PREFIX = "Prefix";
    private final String SUFFIX = "Suffix";
    private final String ATTR_SELECTOR = "selector";
    private final String CMPOLICY = "CMPolicy";

    private final String[] RATE_SELECTOR_RATE_PATH = new String[] { CMPOLICY, RATEMAP, RATE };
    private final String[] RATE_SELECTOR_PREFIX_PATH = new String[] { CMPOLICY, RATEMAP, RATE, PREFIX };
    private final String[] RATE_SELECTOR_SUFFIX_PATH = new String[] { CMPOLICY, RATEMAP, RATE, SUFFIX };
    // --------
   private String mPath = "";
    private IRateMapXmlMgr mRateMapMgr = null;
    private Constants.EnumAccessRateType mSelector = null;
    private String mPrefix;
    private String mSuffix;

    public RateMapXml(String path, IRateMapXmlMgr rateMapMgr)
    {
        super();
        mPrefix = "";
        mSuffix = "";
        mRateMapMgr = rateMapMgr;
        mPath = path;
    }

    /**
     * A missing file is skipped without a message. Any exception while opening or parsing is
     * logged as the file not existing, and the stream is closed either way.
     */
    public void load()
    {
        InputStream in = null;
        try {
            File file = new File(mPath + FILENAME);
            if (file.exists()) {
                in = new FileInputStream(file);
                readXML(in);
            }
        } catch (Exception e) {
            Log.w(TAG, String.format("%s does not exist", FILENAME));
        }
        finally {
            Config.close(in);
        }
    }

    protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        boolean retValue = true;
        int selectorEventType = parser.getEventType();

        switch (selectorEventType)
        {
            case XmlPullParser.START_TAG:
            {
                if(isCurrentPath(RATE_SELECTOR_RATE_PATH))
                {
                    // Let's process the selector first
                    String selectorString = parser.getAttributeValue(null, ATTR_SELECTOR);
                    // Only the exact uppercase codes are recognised; "t" or an absent attribute
                    // falls to the else branch.
                    if("T".equals(selectorString))
                    {
                        mSelector = EnumAccessRateType.Time;
                    }
                    else if("V".equals(selectorString))
                    {
                        mSelector = EnumAccessRateType.Volume;
                    }
                    else
                    {
                        // Returns without changing mSelector, so this Rate's end tag still
                        // reports, using the selector left from the previous Rate, or null for the
                        // first.
                        return retValue;
                    }
                }
                break;
            }

            case XmlPullParser.END_TAG:
            {
                if(isCurrentPath(RATE_SELECTOR_PREFIX_PATH))
                {
                    mPrefix = getText();
                }
                else if (isCurrentPath(RATE_SELECTOR_SUFFIX_PATH))
                {
                    mSuffix = getText();
                }
                else if (isCurrentPath(RATE_SELECTOR_RATE_PATH))
                {
                    // mPrefix and mSuffix are not reset after reporting, so a later Rate without
                    // its own Prefix or Suffix reports the earlier values.
                    mRateMapMgr.addRateMap(mSelector, mPrefix, mSuffix);
                }
                break;
            }
        }
        return retValue;
    }

    /**
     * Receives each completed Rate, once per Rate end tag, in document order.
     */
    public static interface IRateMapXmlMgr
    {
        public abstract void addRateMap(EnumAccessRateType selector, String prefix, String suffix);
    }
}

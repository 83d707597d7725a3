package com.sollevel.data;

import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Base class for pull-parsed configs. It tracks the current element path and the latest text, and
 * hands each parser event to processXml.
 */
public abstract class XmlConfig
{
    private ArrayList<String> mElementPath = new ArrayList<String>();
    private String mText;
    private final String TAG    = "OM.XmlConfig";
    /**
     * For readability, use the getBoolean() function to interpret the YES string.
     */
    private final String YES = "YES";

    private final String USE_DEFAULT = "UseDefault";

    protected abstract boolean processXml(XmlPullParser parser) throws IOException,XmlPullParserException;

    public XmlConfig()
    {

    }

    /**
     * getBoolean wraps the boolean interpretation of the current element text.
     * This is case insensitive but watch out for white spaces.
     * @return true on match of YES
     */
    public boolean getBoolean()
    {
        // Example: "yes" and "Yes" match, but " YES" does not.
        return getText().toUpperCase().equals(YES);
    }

    protected String getText()
    {
        return mText;
    }

    /**
     * isCurrentPath does a simple look at the current stack path of the element being processed.  The
     * path is just a string array of the current nodes in the XML path.  A null entry matches any node.
     * @param path the string array of the node names nesting the XML element being processed.
     * @return true on matching path.
     */
    public boolean isCurrentPath(String [] path)
    {
        // return false if sizes don't match
        if (path.length != mElementPath.size())
        {
            return false;
        }
        // Walks from the deepest element upward, so a wrong leaf name fails on the first compare.
        // Example: {"A", null} matches the stack [A, B], but not [A] or [A, B, C].
        for (int i = path.length-1; i >=0;i--)
        {
            if ((path[i] != null) && !mElementPath.get(i).equals(path[i]))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Same as above but case insensitive compare.
     * @param path the string array of the node names nesting the XML element being processed
     * @return true on matching path.
     */
    public boolean isCurrentPathIgnoresCase(String [] path)
    {
        // return false if sizes don't match
        if (path.length != mElementPath.size())
        {
            return false;
        }
        for (int i = path.length-1; i >=0;i--)
        {
            if ((path[i] != null) && !mElementPath.get(i).equalsIgnoreCase(path[i]))
            {
                return false;
            }
        }
        return true;
    }

    public boolean isValid()
    {
        return true;
    }

    public void readXML(InputStream stream) throws Exception
    {
        // just try and catch all that can be generated for XML parsers.
        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            // A null encoding lets the parser detect the encoding from the input.
            parser.setInput(stream, null);

            while (parser.getEventType() != XmlPullParser.END_DOCUMENT)
            {
                if (parser.getEventType() == XmlPullParser.START_TAG)
                {
                    // Reset at each start tag so that an empty element reads as "" rather than the
                    // previous element's text.
                    mText = "";
                    mElementPath.add(parser.getName());
                }

                if (parser.getEventType() == XmlPullParser.TEXT)
                {
                    // Only a text node of exactly "\n" is cleared, and indentation such as "\n  "
                    // is kept. After a child closes, the parent's END_TAG still sees the child's
                    // text unless more text follows.
                    mText = parser.getText();
                    if (mText.equals("\n"))
                    {
                        mText = "";
                    }
                }

                // if processing returns false, exit from parsing.
                if (!processXml(parser))
                {
                    // Stops without reading the rest of the document.
                    return;
                }

                // The element is popped only after processXml, so END_TAG handlers still see the
                // closing element on the path.
                if (parser.getEventType() == XmlPullParser.END_TAG)
                {
                    mElementPath.remove(mElementPath.size() - 1);
                }

                parser.next();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception in reading XML data from file.");
            Log.e(TAG, e.getLocalizedMessage());
            // Rethrown after logging so that callers still see the failure.
            throw e;
        }
    }

    /**
     * UseDefault is an optional attribute.  If not present, don't assume anything.
     * Note that this is only valid for START_TAGS so the verification should be done in processXML as just before the
     * END_TAG (read text now).
     * @param parser The parser is at location for the node to test
     * @return true if "UseDefault" set to YES.
     */
    public boolean useDefaultResourceValue(XmlPullParser parser)
    {
        String useDefaultSetting = parser.getAttributeValue(null,USE_DEFAULT);
        if (!StringUtil.isNullOrEmpty(useDefaultSetting))
        {
            // Example: "yes" gives true, while "NO" or any other value gives false.
            return useDefaultSetting.toUpperCase().equals(YES);
        }
        return false;
    }
}

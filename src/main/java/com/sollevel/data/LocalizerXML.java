package com.sollevel.data;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * class to read resources xml and save resource id - value mappings
 *
 */
public class LocalizerXML extends XmlConfig {
    private final String RESOURCES = "Resources";
    private final String RESOURCE = "Resource";
    private final String VALUE = "Value";
    private final String RESOURCE_ID = "ID";
    // The current xml path we're under
    private final String[] RESOURCE_PATH = { RESOURCES, RESOURCE };
    private final String[] RESOURCE_VALUE = { RESOURCES, RESOURCE,VALUE };
    Map<String,String> mResources;       // map for resource ID pairs
    private String mResourceId;          // current resource name or id
    private String mResourceValue;      // current resource string

    public LocalizerXML() {
        super();
        mResources = new HashMap<String,String>();
        mResourceId = "";
        mResourceValue = "";
    }

    private String getAttributeValue(XmlPullParser parser){
        // Uses no namespace. Per XmlPullParser, this gives null when the element has no ID
        // attribute.
        return parser.getAttributeValue(null, RESOURCE_ID);
    }

    public String  getResourceValue(String id)
    {
        return mResources.get(id);
    }
    /*
     * Retrieve the first resource value where the id contains a particular string
     */
    public String getResourceValueEx(String idTail)
    {
        // HashMap order is undefined, so when several ids match, any one of them may be returned.
        // Returns "" when none match, unlike getResourceValue, which gives null.
        for (Map.Entry ent:mResources.entrySet())
        {
           String key = ent.getKey().toString();
           if (key.contains(idTail))
               return ent.getValue().toString();
        }
        return "";
    }

    @Override
    protected boolean processXml(XmlPullParser xpp) throws IOException,
    XmlPullParserException {

        // look for the desired elements and react in a suitable way.
        // we need to catch the string value that comes after the specified tag
        switch (xpp.getEventType()) {
            case XmlPullParser.START_TAG:
            {
                if (isCurrentPath(RESOURCE_PATH)) {
                    mResourceId = getAttributeValue(xpp);
                    mResourceValue = "";
                }
                break;
            }
            case XmlPullParser.END_TAG:
            {
                // The Value text is captured first, so its own end tag stores it. The current id
                // and value pair is written again at every end tag.
                if (isCurrentPath(RESOURCE_VALUE))
                {
                    mResourceValue = getText();
                }
                mResources.put(mResourceId, mResourceValue);
                break;
            }
            default:
            {
                break;
            }
        }
        // continue processing the document
        return true;
    }
}

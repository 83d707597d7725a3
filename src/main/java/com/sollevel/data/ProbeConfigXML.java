/*
 * Pull-parser handler that turns the ExcludeModels section of a CMPolicy document into a list of
 * Manufacturer objects, each with its own Model list. The inherited parser passes processXml one
 * event at a time. Start tags create the current manufacturer, a fresh model list and each model.
 * End tags attach the finished list to the manufacturer, and then add the manufacturer to
 * mManufacturers. mManufacturer and mModels hold in-progress state between events, so Models must
 * close inside its Manufacturer for its models to be kept.
 */
package com.sollevel.data;

import com.sollevel.cmpolicy.ProbePolicy.Manufacturer;
import com.sollevel.cmpolicy.ProbePolicy.Manufacturer.Model;
import com.sollevel.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProbeConfigXML extends XmlConfig
{
    private static final String CMPOLICY = "CMPolicy";
    private static final String PROBE_CONFIG = "ProbeConfig";
    private static final String EXCLUDE_MODELS = "ExcludeModels";
    private static final String MANUFACTURERS = "Manufacturers";
    private static final String MANUFACTURER = "Manufacturer";
    private static final String MODELS = "Models";
    private static final String MODEL = "Model";

    private static final String NAME = "name";
    private static final String MIN_OS_VERSION = "minOSVersion";
    private static final String MAX_OS_VERSION = "maxOSVersion";
    private static final String EXCLUDE_ALL = "excludeAll";

    /**
     * These are full element paths from the root, so a Manufacturer or Model element found under
     * any other parent matches none of them and is ignored.
     */
    private static final String[] MANUFACTURER_PATH = new String[] { CMPOLICY, PROBE_CONFIG,
                                            EXCLUDE_MODELS, MANUFACTURERS, MANUFACTURER };
    private static final String[] MODELS_PATH = new String[] { CMPOLICY, PROBE_CONFIG,
                                            EXCLUDE_MODELS, MANUFACTURERS, MANUFACTURER, MODELS };
    private static final String[] MODEL_PATH = new String[] { CMPOLICY, PROBE_CONFIG,
                                            EXCLUDE_MODELS, MANUFACTURERS, MANUFACTURER, MODELS, MODEL };
    /**
     * Holds the manufacturer being built. It is set at its start tag and cleared once appended, so
     * it is null between manufacturers.
     */
    private Manufacturer mManufacturer;
    /**
     * Holds the model list for the current Models element. When Models closes, the list is handed
     * to mManufacturer and this field is set to null.
     */
    private List<Model> mModels;
    private List<Manufacturer> mManufacturers = new ArrayList<Manufacturer>();

    private String getAttributeValue(XmlPullParser parser, String name)
    {
        return parser.getAttributeValue(null, name);
    }

    /**
     * Returns the live list, not a copy, and it fills as parsing proceeds.
     */
    public List<Manufacturer> getManufacturers()
    {
        return mManufacturers;
    }

    protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        int eventType = parser.getEventType();
        switch (eventType) {
        case XmlPullParser.START_TAG:
            if (isCurrentPath(MANUFACTURER_PATH)) {
                String name = getAttributeValue(parser, NAME);
                String excludeAll = getAttributeValue(parser, EXCLUDE_ALL);
                boolean excluded = false;
                // A missing or empty excludeAll keeps false. Otherwise only "true" in any case
                // counts, so excludeAll="TRUE" excludes the manufacturer and "yes" does not.
                if(!StringUtil.isNullOrEmpty(excludeAll)) excluded = excludeAll.equalsIgnoreCase("true");
                mManufacturer = new Manufacturer(name, excluded);
            }
            else if (isCurrentPath(MODELS_PATH)) {
                mModels = new ArrayList<Model>();
            }
            else if (isCurrentPath(MODEL_PATH)) {
                Model model = new Model();
                model.setName(getAttributeValue(parser, NAME));
                String minOsVersion = getAttributeValue(parser, MIN_OS_VERSION);
                if ( !StringUtil.isNullOrEmpty(minOsVersion) ) {
                    // Integer.valueOf throws NumberFormatException on a non-numeric value such as
                    // "4.4". When the attribute is absent, setMinOsVersion is not called at all.
                    model.setMinOsVersion(Integer.valueOf(minOsVersion));
                }
                String maxOsVersion = getAttributeValue(parser, MAX_OS_VERSION);
                if ( !StringUtil.isNullOrEmpty(maxOsVersion) ) {
                    model.setMaxOsVersion(Integer.valueOf(maxOsVersion));
                }
                mModels.add(model);
            }
            break;
        case XmlPullParser.END_TAG:
            // A manufacturer is appended only here, so one whose end tag never arrives is not
            // returned.
            if (isCurrentPath(MANUFACTURER_PATH)) {
                if (mManufacturer != null) {
                    mManufacturers.add(mManufacturer);
                    mManufacturer = null;
                }
            }
            else if (isCurrentPath(MODELS_PATH)) {
                // If no manufacturer is open, the list stays in mModels rather than being attached
                // or discarded.
                if (mManufacturer != null) {
                    mManufacturer.addModels(mModels);
                    mModels = null;
                }
            }
            break;

        case XmlPullParser.END_DOCUMENT:
        default:
            break;
        }
        // Returns true for every event type.
        return true;
    }

    public String toString()
    {
        return mManufacturers.toString();
    }

}

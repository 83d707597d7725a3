package com.sollevel.data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The DirectoryXml class represents a network directory.
 * It stores information such as the directory id, version etc
 */
public class DirectoryXml extends XmlConfig
{
    private final String NETWORKDIRECTORY = "NetworkDirectory";
    private final String ID = "id";
    private final String VERSION = "version";
    private final String GEOREGION = "geoRegion";
    private final String DELIMITER = "delimiter";
    
    /**
     * Only the attributes of the NetworkDirectory root element are read.
     */
    private final String[] NETWORKDIRECTORY_PATH = { NETWORKDIRECTORY };

    /**
     * These stay null until processXml reads the root or the full constructor sets them.
     */
    private String mId;
    private String mVersion;
    private String mDelimiter;
    private String mGeoRegion;
    private String mFilename;

    /**
     * Constructor
     * @param filename the location of the directory XML file
     */
    public DirectoryXml(String filename)
    {
        mFilename = filename;
    }

    /**
     * Constructor
     */
    public DirectoryXml(String id, String filename, String version, String delimiter, String geoRegion)
    {
        mFilename = filename;
        mId = id;
        mVersion = version;
        mDelimiter = delimiter;
        mGeoRegion = geoRegion;
    }

    /**
     * Get the delimiter of the directory
     * @return the delimiter.
     */
    public String getDelimiter()
    {
        return mDelimiter;
    }

    /**
     * Get the filename from which the directory was created
     * @return the filename
     */
    public String getFileName()
    {
        return mFilename;
    }

    /**
     * Get the Geo region of the directory
     * @return the geoRegion
     */
    public String getGeoRegion()
    {
        return mGeoRegion;
    }

    /**
     * Get the id of the directory
     * @return the id of the directory as specified in the XML
     */
    public String getId()
    {
        return mId;
    }

    /**
     * Get the version of the directory
     * @return the version of the directory as specified in the XML
     */
    public String getVersion()
    {
        return mVersion;
    }

    /**
     * Check to see if the directory is valid
     * @return true if the id, version and filename are not null
     */
    @Override
    public boolean isValid()
    {
        // The delimiter and geoRegion are not needed for a directory to count as valid.
        return (mId != null) && (mVersion != null) && (mFilename != null);
    }

    @Override
    protected boolean processXml(XmlPullParser parser) throws IOException,
                    XmlPullParserException
    {
        switch (parser.getEventType())
        {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(NETWORKDIRECTORY_PATH))
                {
                    // An absent attribute comes back as null from XmlPullParser, so a file without
                    // id or version leaves isValid false.
                    mId = parser.getAttributeValue(null, ID);
                    mVersion = parser.getAttributeValue(null, VERSION);
                    mDelimiter = parser.getAttributeValue(null, DELIMITER);
                    mGeoRegion = parser.getAttributeValue(null, GEOREGION);
                    return false; // don't need to parse the entire file
                }
                break;

            case XmlPullParser.END_TAG:
                break;
        }
        return true;
    }
}

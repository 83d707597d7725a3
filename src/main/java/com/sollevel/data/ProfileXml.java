/*
 * Parses a Profile document into flat fields. The profile id comes from the root element's
 * attribute. Account, name, version, status, the replace flag and the target platform come from
 * child element text read through the inherited getText on end tags. Each field is matched by its
 * full path, so Profile/Version and Profile/TargetBundle/Version land in different fields.
 */
package com.sollevel.data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProfileXml extends XmlConfig
{
	/**
	 * Shared file name descriptor built from a base name and an extension.
	 */
	public static final OMFilename FILENAME = new OMFilename("Profile", "XML");

	private final String PROFILE = "Profile";
	private final String ID = "id";
	private final String ACCOUNTID = "AccountID";
	private final String NAME = "Name";
	private final String VERSION = "Version";
    private final String STATUS = "Status";
    private final String PLATFORM = "Platform";
    private final String TARGETBUNDLE = "TargetBundle";
    private final String REPLACEPROFILE = "ReplaceProfile";

	private final String[] PROFILE_PATH = { PROFILE };
	private final String[] ACCOUNTID_PATH = { PROFILE, ACCOUNTID };
	private final String[] NAME_PATH = { PROFILE, NAME };
	private final String[] VERSION_PATH = { PROFILE, VERSION };
    private final String[] STATUS_PATH = { PROFILE, STATUS };
    private final String[] REPLACEPROFILE_PATH = { PROFILE, REPLACEPROFILE };
    private final String[] PLATFORM_PATH = { PROFILE, TARGETBUNDLE, PLATFORM };
	private final String[] PLATFORM_VERSION = { PROFILE, TARGETBUNDLE, VERSION };
    /**
     * Stays true unless a ReplaceProfile element is present. In that case only "Yes", in any case,
     * keeps it true.
     */
    private boolean  mReplaceProfile = true; // default is to always replace
    /**
     * Default constructor
     */
	public ProfileXml() {}

	private String mAccountId;
	private String mPlatform;
	private String mPlatformVersion;
	private String mProfileId;
    private String mProfileName;
	private String mVersion;

    /**
     * Set only from the Status element, so it is false when the document has none.
     */
    private boolean mTestProfile;

    public String getAccountId() { return mAccountId; }
    public String getPlatform() { return mPlatform; }
    public String getPlatformVersion() { return mPlatformVersion; }
    public String getProfileId() { return mProfileId; }
    public String getProfileName() { return mProfileName; }
    public String getVersion() { return mVersion; }
    public boolean isReplaceProfileEnabled() { return mReplaceProfile; }
    public boolean isTestProfile() { return mTestProfile; }

	@Override
	protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException {
		int eventType = parser.getEventType();
		switch (eventType) {
		case XmlPullParser.START_TAG: {
			if (isCurrentPath(PROFILE_PATH)) {
				// The id is an attribute, so it is read on the start tag, where attributes are
				// available.
				mProfileId = parser.getAttributeValue(null, ID);
			}
			break;
		}

		case XmlPullParser.END_TAG: {
			if (isCurrentPath(ACCOUNTID_PATH)) {
				mAccountId = getText();
			} else if (isCurrentPath(NAME_PATH)) {
                mProfileName = getText();
			} else if (isCurrentPath(VERSION_PATH)) {
				mVersion = getText();
            } else if (isCurrentPath(STATUS_PATH)) {
               // The match ignores case, so "Test" and "TEST" both mark a test profile, and any
               // other status clears the flag.
               mTestProfile = getText().equalsIgnoreCase("test");
            } else if (isCurrentPath(PLATFORM_PATH)) {
				mPlatform = getText();
			} else if (isCurrentPath(PLATFORM_VERSION)) {
				mPlatformVersion = getText();
            } else if (isCurrentPath(REPLACEPROFILE_PATH)) {
                // "yes" or "YES" enable replacement; "No", "true" or any other text disables it.
                mReplaceProfile = getText().equalsIgnoreCase("Yes");
            }
			break;
		}

		case XmlPullParser.END_DOCUMENT:
		default:
			break;
		}
		// Returns true for every event.
		return true;
	}

}

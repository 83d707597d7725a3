package com.sollevel.data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the version information of a connection manager policy file: the id, delimiter and
 * version attributes of its CMPolicy root element, e.g.
 * {@code <CMPolicy id="cmpolicy" delimiter="_" version="12">}, and hands them to the store.
 */
public class PolicyStoreParser extends XmlConfig
{
	private static final String CMPOLICY  = "CMPolicy";
	private static final String ID        = "id";
	private static final String DELIMITER = "delimiter";
	private static final String VERSION   = "version";

	private final String[] CMPOLICY_PATH = {CMPOLICY};

	private final ICMPolicyStore mStore;
	private final String mFileName;

	/**
	 * Told the version information of a policy file.
	 */
	public interface ICMPolicyStore
	{
		void addStoreInfo(String file, String id, String delimiter, String version);
	}

	public PolicyStoreParser(ICMPolicyStore store, String fileName)
	{
		mStore = store;
		mFileName = fileName;
	}

	@Override
	protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		if (parser.getEventType() == XmlPullParser.START_TAG && isCurrentPath(CMPOLICY_PATH))
		{
			mStore.addStoreInfo(mFileName, parser.getAttributeValue(null, ID),
					parser.getAttributeValue(null, DELIMITER), parser.getAttributeValue(null, VERSION));
			// the rest of the file holds the policies, which their own parsers read
			return false;
		}
		return true;
	}
}

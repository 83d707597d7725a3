/*
 * Reads Contract.xml from a base directory and passes what it finds to the IContractXmlMgr given
 * at construction. load() opens the file and hands the stream to the inherited readXML, which
 * calls processXml for each parser event. On the root Contract start tag it builds a contract ID
 * from three attributes. On the closing RateSelector tag it maps the element text to a preferred
 * rate type. Nothing is stored here; each result goes straight to the manager.
 */
package com.sollevel.data;

import com.sollevel.util.Constants.EnumAccessRateType;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
 * ContractXml
 * Used to parse the Contract.xml file and hand its values to an IContractXmlMgr
 */
public class ContractXml extends XmlConfig
{
	private static final String TAG = "OM.ContractXml";
	private static final String FILENAME = "Contract.xml";
	private static final String CONTRACT = "Contract";
	private static final String RATESELECTOR = "RateSelector";
	private static final String ATTR_ID = "id";
	private static final String ATTR_VERSION = "version";
	private static final String ATTR_DELIMITER = "delimiter";
	
	/**
	 * Each path lists element names from the root down, as isCurrentPath expects, so CONTRACT_PATH
	 * matches only the root Contract element.
	 */
	private final static String[] CONTRACT_PATH = {CONTRACT};
	private final static String[] RATE_SELECTOR_PATH = { CONTRACT, RATESELECTOR };
	
	//receives the values parsed from Contract.xml
    public interface IContractXmlMgr
    {
        public void setContractId(String id);
        public void setPreferedRateSelectionType(EnumAccessRateType type);
    }

    private IContractXmlMgr mContractXmlMgr;
    
    /**
     * Used as a plain prefix with no separator added, so it must end with one: "/cfg/" gives
     * "/cfg/Contract.xml".
     */
    private String mPath = "";

    public ContractXml(String basePath, IContractXmlMgr mgr)
    {
        mContractXmlMgr = mgr;
        mPath = basePath;
    }

    /**
     * Load the Contract.xml configuration file from the passed in path. If
     * the file cannot be loaded, an error is logged.
     */
    public void load()
    {
        FileInputStream in = null;
        try
        {
            File f = new File(mPath + FILENAME);
            // A missing file is skipped quietly, and the manager gets no calls.
            if (f.exists())
            {
                in = new FileInputStream(f);
                readXML(in);
            }
        }
        catch (Exception e)
        {
            // Every failure, a parse error included, is logged with the same "does not exist"
            // text.
            Log.e(TAG, String.format("%s does not exist", FILENAME));
        }
        finally
        {
            // Runs whether or not the stream was opened, so in may still be null here.
            Config.close(in);
        }
    }

    @Override
    protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException
    {
    	String pref;
    	switch (parser.getEventType())
        {
            case XmlPullParser.START_TAG:
            	if (isCurrentPath(CONTRACT_PATH))
                {
                    String id = parser.getAttributeValue(null, ATTR_ID);

                    String delim = parser.getAttributeValue(null, ATTR_DELIMITER);

                    String version = parser.getAttributeValue(null, ATTR_VERSION);

                    // The ID is skipped only when all three attributes are null or empty.
                    // Otherwise nulls become "", so id "A", no delimiter and version "3" give
                    // "A3".
                    if (!(StringUtil.isNullOrEmpty(id) &&
                    	StringUtil.isNullOrEmpty(delim) &&
                    	StringUtil.isNullOrEmpty(version)))
                    {
                    	/** The contract ID is the id, delimiter and version joined together*/
                    	String contractId = (id == null ? "" : id) + (delim == null ? "" : delim) + (version == null ? "" : version);
                    	mContractXmlMgr.setContractId(contractId);
                    }
                }
            	break;

            case XmlPullParser.END_TAG:
            	if (isCurrentPath( RATE_SELECTOR_PATH )) 
            	{
            		pref = getText();
            		// The match is exact and case-sensitive, so "t" or any other text leaves the
            		// preference unchanged.
            		if( pref.compareTo("T")==0 ) mContractXmlMgr.setPreferedRateSelectionType(EnumAccessRateType.Time);
            		else if( pref.compareTo("V")==0 ) mContractXmlMgr.setPreferedRateSelectionType(EnumAccessRateType.Volume);
            	}
            	break;
        }
        // Always returns true, so parsing goes on to the end of the document.
        return true;
    }

}

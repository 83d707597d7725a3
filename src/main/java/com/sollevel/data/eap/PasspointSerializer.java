/*
 * Turns lists of NAI realm and RCOI strings into small XML documents and reads such documents back
 * into lists. Serializing writes one wrapper element with one child element per entry through
 * Android's XmlSerializer. Parsing feeds the string's bytes to an anonymous XmlConfig subclass,
 * whose processXml appends each matching element's text to one of two instance lists. Both getters
 * clear both lists and run the same parse, so the lists carry state between calls and each getter
 * hands back a copy rather than the field itself.
 */
package com.sollevel.data.eap;

import android.util.Xml;

import com.sollevel.data.XmlConfig;
import com.sollevel.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Serializes NAIRealm and RCOI lists to XML and parses them back.
 *
 * They are serialized in following way:
 ---------------------------------------------------------------
 * <NAIRealmList><NAIRealm>...</NAIRealm></NAIRealmList>
 * <RCOIList><RCOI>...</RCOI></RCOIList>
 ---------------------------------------------------------------
 */
public class PasspointSerializer
{
    private static String TAG = "PasspointSerializer";
    /**
     * Element nestings checked against the parser's current position: a NAIRealm counts only
     * directly inside NAIRealmList, and an RCOI only directly inside RCOIList.
     */
    private static final String[] NAIREALM_PATH = new String[]{"NAIRealmList", "NAIRealm"};
    private static final String[] RCOI_PATH = new String[]{"RCOIList", "RCOI"};

    private static final String NAIREALMLIST = "NAIRealmList";
    private static final String NAIREALM = "NAIRealm";
    private static final String RCOILIST = "RCOIList";
    private static final String RCOI = "RCOI";

    /**
     * Both lists are fields that are cleared before each parse, so a call returns only the
     * entries of the document it was given.
     */
    private final List<String> mNaiRealmList = new ArrayList<String>();
    private final List<String> mRCOIList = new ArrayList<String>();

    /**
     * Parsing: <NAIRealmList><NAIRealm>realm.example</NAIRealm></NAIRealmList>
     */
    private XmlConfig passpointXMLParser = new XmlConfig()
    {
        @Override
        protected boolean processXml(XmlPullParser parser) throws XmlPullParserException
        {
            // Only END_TAG events are handled, so an entry's text is taken when its closing tag
            // arrives; every other event falls through unchanged.
            switch(parser.getEventType())
            {
                case XmlPullParser.END_TAG:
                    if(parser.getName()==null) {
                        return true;
                    }

                    // One document may hold both lists, and a single pass collects both, whichever
                    // getter started it.
                    if(isCurrentPath(NAIREALM_PATH)) {
                        String naiRealm = getText();
                        mNaiRealmList.add(naiRealm);
                    } else if(isCurrentPath(RCOI_PATH)) {
                        String rcoi = getText();
                        mRCOIList.add(rcoi);
                    }
            }

            return true;
        }
    };

    /**
     * @param serializedXml
     * @return List of strings for NAIREALM of format <NAIRealmList><NAIRealm>realm.example</NAIRealm></NAIRealmList>
     */
    public List<String> getNAIRealmList(String serializedXml)
    {
        // A null input skips both clearing and parsing.
        if(serializedXml!=null) {
            mNaiRealmList.clear();
            mRCOIList.clear();
            try
            {
                // getBytes() uses the platform default charset, so non-ASCII text depends on that
                // charset matching the parser's decoding.
                InputStream is = new ByteArrayInputStream(serializedXml.getBytes());
                passpointXMLParser.readXML(is);
            }
            catch(Exception e)
            {
                // Entries added before a parse error stay in the list, so a malformed document
                // yields the entries read up to the failure, not an empty list.
                Log.e(TAG, "Exception:", e.getMessage());
            }
        }

        // Returns a copy of the field. A null input returns whatever the last parse
        // collected.
        return new ArrayList<String>(mNaiRealmList);
    }

    /**
     * Works the same way as getNAIRealmList but returns the RCOI entries; it also clears and
     * refills the NAI realm list.
     */
    public List<String> getRCOIList(String serializedXml)
    {
        if(serializedXml!=null) {
            mNaiRealmList.clear();
            mRCOIList.clear();
            try
            {
                InputStream is = new ByteArrayInputStream(serializedXml.getBytes());
                passpointXMLParser.readXML(is);
            }
            catch(Exception e)
            {
                Log.e(TAG, "Exception:", e.getMessage());
            }
        }

        return new ArrayList<String>(mRCOIList);
    }

    /**
     * A null or empty list gives null. For example ["a.example", "b.example"] gives a standalone
     * XML declaration followed by
     * <NAIRealmList><NAIRealm>a.example</NAIRealm><NAIRealm>b.example</NAIRealm></NAIRealmList>.
     */
    public String serializeNAIRealmList(List<String> realmList) {
        if (realmList == null || realmList.size() == 0) {
            String errorMsg = "realmList is null or empty";
            Log.e(TAG, errorMsg);
            return null;
        }

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument(null, true);
            serializer.startTag("", NAIREALMLIST);
            for (String realm : realmList) {
                serializer.startTag("", NAIREALM);
                // text() escapes markup characters, so an entry containing '<' or '&' can be
                // parsed back to the same string.
                serializer.text(realm);
                serializer.endTag("", NAIREALM);
            }
            serializer.endTag("", NAIREALMLIST);
            serializer.endDocument();
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e.getMessage());
            // On a serializer error the output written so far is returned instead of null, so the
            // caller can receive a truncated document.
            return  writer.toString();
        }
        return writer.toString();
    }

    /**
     * Same shape as serializeNAIRealmList, with RCOIList as the wrapper and one RCOI element per
     * entry.
     */
    public String serializeRCOIList(List<String> rcoiList) {
        if (rcoiList == null || rcoiList.size() == 0) {
            String errorMsg = "rcoiList is null or empty";
            Log.e(TAG, errorMsg);
            return null;
        }

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument(null, true);
            serializer.startTag("", RCOILIST);
            for (String rcoi : rcoiList) {
                serializer.startTag("", RCOI);
                serializer.text(rcoi);
                serializer.endTag("", RCOI);
            }
            serializer.endTag("", RCOILIST);
            serializer.endDocument();
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e.getMessage());
            return  writer.toString();
        }
        return writer.toString();
    }
}

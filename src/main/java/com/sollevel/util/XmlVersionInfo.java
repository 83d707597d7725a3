package com.sollevel.util;

/**
 * Id and version of an XML document; the version is a string of numbers split by a delimiter,
 * e.g. "1.2.3".
 */
public class XmlVersionInfo {

    private final String mId;
    private final String mDelimiter;
    private final String mVersion;

    public XmlVersionInfo(String id, String delimiter, String version) {
        mId = id;
        mDelimiter = delimiter;
        mVersion = version;
    }

    public String getId() {
        return mId;
    }

    public String getDelimiter() {
        return mDelimiter;
    }

    public String getVersion() {
        return mVersion;
    }

    /**
     * @return id, delimiter and version joined, e.g. "preauth_3"
     */
    public String getString() {
        return mId + mDelimiter + mVersion;
    }
}

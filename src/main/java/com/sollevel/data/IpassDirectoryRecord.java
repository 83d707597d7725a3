package com.sollevel.data;

import java.io.Serializable;

/**
 * IpassDirectoryRecord holds the values of a single
 * directory entry
 */
public class IpassDirectoryRecord implements Serializable {
    /**
	 * serialVersion ID
	 */
	private static final long serialVersionUID = -2823764235180295041L;

	private String mDirID;
    private String mDirFileName;
    private String mMedia;
    private String mAccount;
    private String mIcon;
    private boolean mUsidEnabled;
    private String  mAuthFormat;
    private boolean mForcedAutoConnect;
    /**
     * Because this class is Serializable, this field's type must also be Serializable. Otherwise
     * writing a record throws NotSerializableException.
     */
    private EngineXml.DirectoryACValues mDirAutoConnect;

    /**
     * constructor
     *
     * @param dirID directory ID
     * @param dirfileName filename
     * @param media String
     * @param account String
     * @param icon String
     * @param usidEnabled boolean
     * @param authFormat String
     * @param forcedAutoConnect boolean
     * @param directoryAutoConnectValues object
     */
    public IpassDirectoryRecord(String dirID, String dirfileName, String media, String account,
            String icon, boolean usidEnabled, String authFormat, boolean forcedAutoConnect,
            EngineXml.DirectoryACValues directoryAutoConnectValues)
    {
        // Values are stored as given, with no validation or null checks.
        mDirID = dirID;
        mDirFileName = dirfileName;
        mMedia = media;
        mAccount = account;
        mIcon = icon;
        mUsidEnabled = usidEnabled;
        mAuthFormat = authFormat;
        mForcedAutoConnect = forcedAutoConnect;
        mDirAutoConnect = directoryAutoConnectValues;
    }

    /**
     * getter routine
     * @return mAccount
     */
    public String getAccount() {
        return mAccount;
    }

    /**
     * getter routine
     * @return mAuthFormat
     */
    public String getAuthFormat() {
        return mAuthFormat;
    }

    /**
     * getter routine
     * @return mDirAutoConnect
     */
    public EngineXml.DirectoryACValues getDirAutoConnect() {
        return mDirAutoConnect;
    }

    /**
     * getter routine
     * @return mDirFileName
     */
    public String getDirFileName() {
        return mDirFileName;
    }

    /**
     * getter routine
     * @return mDirID
     */
    public String getDirectoryId() {
        return mDirID;
    }

    /**
     * getter routine
     * @return mForcedAutoConnect
     */
    public boolean getForcedAutoConnect() {
        // This flag has no setter, so it keeps the value passed to the constructor.
        return mForcedAutoConnect;
    }

    /**
     * getter routine
     * @return mIcon
     */
    public String getIcon() {
        return mIcon;
    }

    /**
     * getter routine
     * @return mMedia
     */
    public String getMedia() {
        return mMedia;
    }

    /**
     * getter routine
     * @return mUsidEnabled
     */
    public boolean isUsidEnabled() {
        return mUsidEnabled;
    }

    /**
     * setter method for mAccount
     * @param value to set
     */
    public void setAccount(String value) {
        mAccount = value;
    }

    /**
     * setter method for mAuthFormat
     * @param value to set
     */
    public void setAuthFormat(String value) {
        mAuthFormat = value;
    }

    /**
     * setter method for mDirAutoConnect
     * @param value to set
     */
    public void setDirAutoConnect(EngineXml.DirectoryACValues value) {
        mDirAutoConnect = value;
    }

    /**
     * setter method for mDirFileName
     * @param value to set
     */
    public void setDirFileName(String value) {
        mDirFileName = value;
    }

    /**
     * setter method for DirectoryId
     * @param value to set
     */
    public void setDirectoryId(String value) {
        mDirID = value;
    }

    /**
     * setter method for mIcon
     * @param value to set
     */
    public void setIcon(String value) {
        mIcon = value;
    }

    /**
     * setter method for mMedia
     * @param value to set
     */
    public void setMedia(String value) {
        mMedia = value;
    }

    /**
     * setter method for mUsidEnabled
     * @param value to set
     */
    public void setUsidEnabled(boolean value) {
        mUsidEnabled = value;
    }
}

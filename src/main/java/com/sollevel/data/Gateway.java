package com.sollevel.data;

import com.sollevel.util.StringUtil;

/**
 * This class represents gateway elements
 */
public class Gateway {
    private String mHostName;
    private String mISOCountryCode;
    private boolean mIsDefault;
    private String mDisplayText;
    private ResourceData mResource;

    /**
     *
     * @param hostname String
     * @param countrycode String
     * @param flag boolean
     */
    public Gateway(String hostname, String countrycode, boolean flag) {
        mHostName = hostname;
        mISOCountryCode = countrycode;
        mIsDefault = flag;
        // Created here, so mResource is never null and setResource only updates it.
        mResource = new ResourceData();
    }

    /**
     *
     * @return String
     */
    public String getDisplayText() {

        // The resource default is the fallback. The explicit display text is used only when
        // useDefault is false and the text is non-empty.
        String display = mResource.getDefaultValue();
        if (!mResource.useDefault()) {
            if(!StringUtil.isNullOrEmpty(mDisplayText))
                display = mDisplayText;
        }
        return display;
    }

    /**
     *
     * @return String
     */
    public String getHostName() {
        return mHostName;
    }

    /**
     *
     * @return String
     */
    public String getIsoCountryCodeString() {
        return mISOCountryCode;
    }

    /**
     *
     * @return ResourceData
     */
    ResourceData getResource() {
        // Returns the live object, so changes made by the caller affect getDisplayText.
        return mResource;
    }

    /**
     *
     * @return boolean
     */
    public boolean isDefault() {
        return mIsDefault;
    }

    /**
     *
     * @param text String
     */
    public void setDefaultDisplayText(String text) {
        // Sets the resource default, not mDisplayText.
        mResource.setDefaultValue(text);
    }

    /**
     *
     * @param text String
     */
    public void setDisplayText(String text) {
        mDisplayText = text;
    }

    /**
     *
     * @param id String
     * @param fileName String
     * @param usedefault boolean
     */
    public void setResource(String id, String fileName, boolean usedefault) {
        mResource.setResourceId(id);
        mResource.setResourceFileName(fileName);
        mResource.setUseDefault(usedefault);
    }
}

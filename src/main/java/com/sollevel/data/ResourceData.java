/*
 * A mutable holder for a resource lookup: the file name, the resource id, a fallback value and
 * whether that fallback should be used.
 */
package com.sollevel.data;

public class ResourceData
{
    /**
     * Package-private, so only classes in com.sollevel.data can create instances. All strings
     * start as "" and useDefault starts as false.
     */
    ResourceData()
    {
        mResourceFileName = "";
        mResourceId = "";
        mDefaultValue = "";
        mUseDefault = false;
    }

    private String mResourceFileName;
    private String mResourceId;
    private String mDefaultValue;
    private boolean mUseDefault;

    public String getDefaultValue()
    {
        return mDefaultValue;
    }

    public String getResourceFileName()
    {
        return mResourceFileName;
    }

    public String getResourceId()
    {
        return mResourceId;
    }

    public void setDefaultValue(String defaultValue)
    {
        mDefaultValue = defaultValue;
    }

    public void setResourceFileName(String resourceFileName)
    {
        mResourceFileName = resourceFileName;
    }

    public void setResourceId(String resourceId)
    {
        mResourceId = resourceId;
    }

    public void setUseDefault(boolean useDefault)
    {
        mUseDefault = useDefault;
    }

    public boolean useDefault()
    {
        return mUseDefault;
    }

}

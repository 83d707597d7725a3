/*
 * Holds one named value, either a string or any object, as a leaf of an OMAccumulator tree.
 */
package com.sollevel.accumulator;

public class OMLeafAccumulator extends AbstractAccumulator
{
    /**
     * Sentinel meaning that no object value was given. The String constructor leaves it in place,
     * and OMAccumulator then uses the string instead.
     */
    static final int DEFAULT_VALUE = -999999999;
    private String mName;
    private String mValue;
    private Object mObjectValue = DEFAULT_VALUE;

    public OMLeafAccumulator(String name, String value)
    {
        mName = name;
        mValue = value;
    }
    
    public OMLeafAccumulator(String name, Object value)
    {
        mName = name;
        mObjectValue = value;
    }

    /**
     * @see com.sollevel.accumulator.AbstractAccumulator#clone()
     */
    @Override
    public OMLeafAccumulator clone()
    {
        // The copy refers to the same object value instead of copying it.
        OMLeafAccumulator leafAccumulator = new OMLeafAccumulator(mName, mValue);
        leafAccumulator.mObjectValue = mObjectValue;
        return leafAccumulator;
    }
    
    /**
     * @see com.sollevel.accumulator.AbstractAccumulator#getName()
     */
    @Override
    public String getName()
    {
        return mName;
    }
    
    /**
     * @return the stored value
     */
    public String getValue()
    {
        return mValue;
    }
    
    public Object getObjectValue()
    {
        return mObjectValue;
    }

    @Override
    public String toString()
    {
        // A leaf's JSON comes from OMAccumulator reading getValue and getObjectValue, not from
        // this method.
        return "";
    }

}

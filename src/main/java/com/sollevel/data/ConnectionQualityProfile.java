/*
 * Holds a connection-quality profile: three lists and three sets of test parameters. The getters
 * return the lists themselves, so callers that add or remove items change the profile. The
 * test-parameter fields are protected, stay null until subclass or same-package code assigns them,
 * and are returned as they are.
 */
package com.sollevel.data;

import java.util.ArrayList;

public class ConnectionQualityProfile
{
    private ArrayList<Application> mApplicationList = new ArrayList<Application>();
    private ArrayList<Range> mRangeList = new ArrayList<Range>();
    private ArrayList<Param> mParamList = new ArrayList<Param>();
    
    protected ConnectionQualityTestParams mFullTestParams;
    protected ConnectionQualityTestParams mManualTestParams;
    protected ConnectionQualityTestParams mMiniTestParams;
    
    public ArrayList<Application> getApplicationList()
    {
        return mApplicationList;
    }
    
    public ConnectionQualityTestParams getFullTestParams()
    {
        return mFullTestParams;
    }
    
    public ConnectionQualityTestParams getManualTestParams()
    {
        return mManualTestParams;
    }
    
    public ConnectionQualityTestParams getMiniTestParams()
    {
        return mMiniTestParams;
    }
    
    public ArrayList<Param> getParamList()
    {
        return mParamList;
    }
    
    public ArrayList<Range> getRangeList()
    {
        return mRangeList;
    }
}

package com.sollevel.auth.fhis;

import com.sollevel.auth.BaseLoginInfo;
import com.sollevel.auth.fhis.data.FhisLoginData;
import com.sollevel.util.AmIOnEntry;

import java.util.ArrayList;

/**
 * FHIS login information: the network's FHIS login data and the AmIOn entries to test with.
 */
public class FhisLoginInfo extends BaseLoginInfo
{
    private final FhisLoginData mFhisLoginData;

    public FhisLoginInfo(FhisLoginData fhisLoginData, ArrayList<AmIOnEntry> amIOnList)
    {
        super(amIOnList);
        mFhisLoginData = fhisLoginData;
    }

    public FhisLoginData getFhisLoginData()
    {
        return mFhisLoginData;
    }
}

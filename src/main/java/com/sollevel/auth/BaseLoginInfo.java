/*
 * Pairs an HttpResponse with a list of AmIOnEntry items. Either one may be left null depending on
 * which constructor is used, and the getters return the stored references as given.
 */
package com.sollevel.auth;

import com.sollevel.net.http.HttpResponse;
import com.sollevel.util.AmIOnEntry;

import java.util.ArrayList;

public class BaseLoginInfo
{
    private ArrayList<AmIOnEntry> mAmIOnList;
    private HttpResponse mResponse;

    public BaseLoginInfo()
    {
        
    }

    public BaseLoginInfo(HttpResponse httpResponse, ArrayList<AmIOnEntry> entries)
    {
        mResponse = httpResponse;
        mAmIOnList = entries;
    }

    public BaseLoginInfo(ArrayList<AmIOnEntry> entries)
    {
        mAmIOnList = entries;
    }

    public ArrayList<AmIOnEntry> getAmIOnList()
    {
        return mAmIOnList;
    }

    public HttpResponse getResponse()
    {
        return mResponse;
    }
}

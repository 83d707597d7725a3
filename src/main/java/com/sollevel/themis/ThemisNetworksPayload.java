/*
 * Holds the state of one probe: query times, a location, a state value, lists of pending
 * access-point and cellular requests, and a nested holder for the requests and responses that
 * succeeded. Callers add work with appendToPendingList and record finished work with
 * appendToSucceededList. isAnyPending and the two hasSuccessful methods only test whether those
 * lists are empty. The getters return the live lists rather than copies, so any change a caller
 * makes shows up in the payload. clone copies the scalar fields, shares the pending lists, and
 * rebuilds the succeeded lists from clones of each element.
 */
package com.sollevel.themis;

import android.location.Location;

import com.sollevel.themis.cellular.ThemisCNRequest;
import com.sollevel.themis.cellular.ThemisCNResponse;
import com.sollevel.themis.consts.EnumKronosState;

import java.util.ArrayList;
import java.util.List;

/**
 * Data that represents a probe request
 * <p/>
 * Includes Themis AP/Cellular requests & responses.
 */

public class ThemisNetworksPayload
{
    /**
     * The time fields stay 0 until a setter runs, and nothing here fixes their units.
     */
    private long mDnsQueryTime = 0;
    private long mQueryStartTime = 0;
    private long mQueryEndTime = 0;
    private Location mLocation;
    private ArrayList<ThemisAPRequest> mPendingAPRequestList = new ArrayList<>();
    private ArrayList<ThemisCNRequest> mPendingCNRequestList = new ArrayList<>();
    /**
     * Starts as use and changes only through setKronosState.
     */
    private EnumKronosState mKronosState = EnumKronosState.use;

    /// nested class to hold succeeded requests and responses.
    private class SucceededList
    {
        private ArrayList<ThemisAPRequest> mAPRequestList = new ArrayList();
        private ArrayList<ThemisAPResponse> mResponseList = new ArrayList();
        private ArrayList<ThemisCNRequest> mCNRequestList = new ArrayList();
        private ArrayList<ThemisCNResponse> mCNResponseList = new ArrayList();
    }
    /**
     * Created in the constructor and never reassigned, so a clone can fill its own fresh instance.
     */
    private SucceededList mSucceededList;


    public ThemisNetworksPayload()
    {
        mSucceededList = new SucceededList();
    }

    /**
     * A null list is skipped. Items are appended as given, so duplicates are kept.
     */
    public void appendToPendingList(ArrayList<ThemisAPRequest> apRequestList,
                                    ArrayList<ThemisCNRequest> cnRequestList)
    {
        if (apRequestList != null) {
            mPendingAPRequestList.addAll(apRequestList);
        }
        if (cnRequestList != null) {
            mPendingCNRequestList.addAll(cnRequestList);
        }
    }

    /**
     * Unlike appendToPendingList, nothing here checks for null. A null argument makes addAll throw
     * NullPointerException, and any lists before it have already been appended.
     */
    public void appendToSucceededList(List<ThemisAPRequest> apRequestList,
                                      List<ThemisAPResponse> apResponseList,
                                      List<ThemisCNRequest> cnRequestList,
                                      List<ThemisCNResponse> cnResponseList)
    {
        mSucceededList.mAPRequestList.addAll(apRequestList);
        mSucceededList.mResponseList.addAll(apResponseList);
        mSucceededList.mCNRequestList.addAll(cnRequestList);
        mSucceededList.mCNResponseList.addAll(cnResponseList);
    }

    /**
     * Builds a new instance instead of calling super.clone, so the nested SucceededList belongs to
     * the copy.
     */
    @Override
    public ThemisNetworksPayload clone()
    {
        ThemisNetworksPayload payload = new ThemisNetworksPayload();
        payload.mDnsQueryTime = mDnsQueryTime;
        payload.mKronosState = mKronosState;
        payload.mLocation = mLocation;
        // The pending lists are assigned by reference. The copy and the original share them, so
        // adding to one shows in the other.
        payload.mPendingAPRequestList = mPendingAPRequestList;
        payload.mPendingCNRequestList = mPendingCNRequestList;
        payload.mQueryEndTime = mQueryEndTime;
        payload.mQueryStartTime = mQueryStartTime;

        // Access-point requests and responses are cloned with no null check. Each response is
        // cloned with its own source.
        for (ThemisAPRequest request: mSucceededList.mAPRequestList) {
            payload.mSucceededList.mAPRequestList.add(request.clone());
        }

        for (ThemisAPResponse response : mSucceededList.mResponseList) {
            payload.mSucceededList.mResponseList.add(response.clone(response.getSource()));
        }

        // Null cellular entries are dropped. ThemisCNRequest.clone returns a new
        // CellularNetworkInfo, so it is wrapped again in a new request.
        for (ThemisCNRequest cnRequest : mSucceededList.mCNRequestList) {
            if (cnRequest != null) {
                payload.mSucceededList.mCNRequestList.add(new ThemisCNRequest(cnRequest.clone()));
            }
        }

        for (ThemisCNResponse cnResponse: mSucceededList.mCNResponseList) {
            if (cnResponse != null) {
                payload.mSucceededList.mCNResponseList.add(cnResponse.clone(cnResponse.CellularNetwork));
            }
        }
        return payload;
    }

    public long getDnsQueryTime()
    {
        return mDnsQueryTime;
    }

    public EnumKronosState getKronosState()
    {
        return mKronosState;
    }

    public Location getLocation()
    {
        return mLocation;
    }

    /**
     * Returns the list itself. Edits by the caller change isAnyPending.
     */
    public ArrayList<ThemisAPRequest> getPendingAPRequestList()
    {
        return mPendingAPRequestList;
    }

    public String getPendingAPRequestListString()
    {
        return ThemisAPRequest.getLogString(mPendingAPRequestList);
    }

    public ArrayList<ThemisCNRequest> getPendingCNRequestList()
    {
        return mPendingCNRequestList;
    }

    public long getQueryEndTime()
    {
        return mQueryEndTime;
    }

    public long getQueryStartTime()
    {
        return mQueryStartTime;
    }

    public ArrayList<ThemisAPRequest> getSucceededAPRequestList()
    {
        return mSucceededList.mAPRequestList;
    }

    public ArrayList<ThemisAPResponse> getSucceededAPResponseList()
    {
        return mSucceededList.mResponseList;
    }

    public ArrayList<ThemisCNRequest> getSucceededCNRequestList()
    {
        return mSucceededList.mCNRequestList;
    }

    public ArrayList<ThemisCNResponse> getSucceededCNResponseList()
    {
        return mSucceededList.mCNResponseList;
    }

    public boolean hasSuccessfulCNResponses()
    {
        return (mSucceededList.mCNResponseList.size() > 0);
    }

    public boolean hasSuccessfulResponses()
    {
        return (mSucceededList.mResponseList.size() > 0);
    }

    /**
     * True when either pending list has at least one entry.
     */
    public boolean isAnyPending()
    {
        return ((mPendingAPRequestList.size() > 0) || (mPendingCNRequestList.size() > 0));
    }

    public void setDnsQueryTime(long dnsTime)
    {
        mDnsQueryTime = dnsTime;
    }

    public void setKronosState(EnumKronosState kronosState)
    {
        mKronosState = kronosState;
    }

    public void setLocation(Location location)
    {
        mLocation = location;
    }

    /**
     * Stores the given reference as it is. A null list would make isAnyPending and
     * getPendingAPRequestListString fail later.
     */
    public void setPendingAPRequestList(ArrayList<ThemisAPRequest> pendingList)
    {
        mPendingAPRequestList = pendingList;
    }

    public void setPendingCNRequestList(ArrayList<ThemisCNRequest> pendingList)
    {
        mPendingCNRequestList = pendingList;
    }

    public void setQueryEndTime(long endTime)
    {
        mQueryEndTime = endTime;
    }

    public void setQueryStartTime(long startTime)
    {
        mQueryStartTime = startTime;
    }

}

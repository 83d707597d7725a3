/*
 * Delivers the result of a Themis cellular network lookup as a request list, a response list and a
 * response code, all set in the constructor.
 */
package com.sollevel.events;

import com.sollevel.themis.cellular.ThemisCNRequest;
import com.sollevel.themis.cellular.ThemisCNResponse;

import java.util.ArrayList;

/**
 * Event carrying the response to a Themis cellular network lookup.
 */
public class OMThemisFindCNResponseEvent extends OMEvent {

    /**
     * The constructor overwrites these empty lists and the -1 code, so getters never return them.
     * A null list passed in stays null.
     */
    ArrayList<ThemisCNRequest> mCNsRequestList = new ArrayList<ThemisCNRequest>();
    ArrayList<ThemisCNResponse> mCNsResponseList = new ArrayList<ThemisCNResponse>();
    int mResponseCode = -1;

    public OMThemisFindCNResponseEvent(ArrayList<ThemisCNRequest> cnRequestList,
                                       ArrayList<ThemisCNResponse> cnResponseList,
                                       int responseCode) {
        mCNsRequestList = cnRequestList;
        mCNsResponseList = cnResponseList;
        mResponseCode = responseCode;
    }

    public ArrayList<ThemisCNResponse> getCNResponseList() {
        return mCNsResponseList;
    }

    public ArrayList<ThemisCNRequest> getRequestList() {
        return mCNsRequestList;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}

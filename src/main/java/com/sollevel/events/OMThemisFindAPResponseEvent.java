/*
 * Delivers the result of a Themis AP lookup: the request list, the response list, a response code
 * and four timings. The timings are public final fields. Only the start and end times have
 * getters, so the DNS and HTTP query times must be read from the fields directly.
 */
package com.sollevel.events;

import com.sollevel.themis.ThemisAPRequest;
import com.sollevel.themis.ThemisAPResponse;

import java.util.ArrayList;

/**
 * Event carrying the response to a Themis AP lookup.
 */
public class OMThemisFindAPResponseEvent extends OMEvent {

    /**
     * The constructor always replaces these empty lists and the -1 code. A null list argument
     * therefore reaches the getters as null.
     */
    ArrayList<ThemisAPRequest> mNetworkRequestList = new ArrayList<ThemisAPRequest>();
    ArrayList<ThemisAPResponse> mAPsResponseList = new ArrayList<ThemisAPResponse>();
    int mResponseCode = -1;
    // Start time
    public final long StartTime;
    // End time
    public final long EndTime;
    // DNS query time
    public final long DnsQueryTime;
    // Http query time
    public final long HttpQueryTime;


    /**
     * The four long timings come in the order dnsQueryTime, httpQueryTime, startTime, endTime,
     * which differs from the field declarations. All are longs, so a swap compiles without error.
     */
    public OMThemisFindAPResponseEvent(ArrayList<ThemisAPRequest> networkRequestList,
                                       ArrayList<ThemisAPResponse> apsResponseList,
                                       int responseCode,
                                       long dnsQueryTime,
                                       long httpQueryTime,
                                       long startTime,
                                       long endTime) {
        mNetworkRequestList = networkRequestList;
        mAPsResponseList = apsResponseList;
        mResponseCode = responseCode;
        DnsQueryTime = dnsQueryTime;
        HttpQueryTime = httpQueryTime;
        StartTime = startTime;
        EndTime = endTime;
    }

    public long getEndTime() {
        return EndTime;
    }

    public ArrayList<ThemisAPRequest> getNetworkRequestList() {
        return mNetworkRequestList;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public long getStartTime() {
        return StartTime;
    }

    /**
     * Returns the list passed in as apsResponseList.
     */
    public ArrayList<ThemisAPResponse> getScanListResponse() {
        return mAPsResponseList;
    }
}

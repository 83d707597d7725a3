/*
 * Immutable holder for one in-range hotspot: id, signal level, display name and access-type colour
 * code, each set once in the constructor and read through getters only.
 */
package com.weldezo.flow.in_range_hotspots;

public class HotspotItem {
    private Integer id;
    private Integer signal;
    private Integer accessType;
    private String name;

    /**
     * The int accessType is boxed into the Integer field, so objects built here never return null
     * from getAccessType.
     */
    public HotspotItem(Integer id, Integer signal, String name, int accessType){
        this.id = id;
        this.signal = signal;
        this.name = name;
        this.accessType = accessType;
        CONNECTION_STATE status = CONNECTION_STATE.NOT_CONNECTED;
    };

    /**
     * The colour code given to the constructor: 1 red, 2 orange, 3 accent.
     */
    public Integer getAccessType() {
        return accessType;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getSignal() {
        return signal;
    }
}

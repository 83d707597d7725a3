/*
 * Immutable value for one search result row: location name, location address, a walk duration that
 * the adapter shows as minutes, and a hotspot name. The constructor sets every field once, and the
 * getters only read them.
 */
package app.wifi.search;

public class HotspotResult {

    private String locationName;
    private String locationAddress;
    private Integer walkDuration;
    private String hotspotName;

    public HotspotResult(String locationName, String locationAddress, Integer walkDuration, String hotspotName) {
        this.locationName = locationName;
        this.locationAddress = locationAddress;
        this.walkDuration = walkDuration;
        this.hotspotName = hotspotName;
    }

    public String getHotspotName() {
        return hotspotName;
    }

    public String getLocationAddress() {
        return locationAddress;
    }

    public String getLocationName() {
        return locationName;
    }

    public Integer getLocationWalkDuration() {
        return walkDuration;
    }
}

// Stand-in for the AMap search SDK (stubs/amap), written from the app's calls.
package com.amap.api.services.core;

/**
 * Stand-in for the AMap search SDK's POI entry, with only the members the app calls. adName is
 * the district.
 */
public class PoiItem {
    private String title;
    private String adName;
    private LatLonPoint latLonPoint;

    public PoiItem(String title, String adName, LatLonPoint latLonPoint) {
        this.title = title;
        this.adName = adName;
        this.latLonPoint = latLonPoint;
    }

    public String getTitle() {
        return title;
    }

    public String getAdName() {
        return adName;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }
}

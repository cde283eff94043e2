// Stand-in for the AMap search SDK (stubs/amap), written from the app's calls.
package com.amap.api.services.core;

/**
 * Stand-in for the AMap search SDK's point (latitude, longitude), with only the members the app
 * calls.
 */
public class LatLonPoint {
    private double latitude;
    private double longitude;

    public LatLonPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}

// Stand-in for the AMap location SDK (stubs/amap), written from the app's calls.
package com.amap.api.location;

/**
 * Stand-in for the AMap location SDK's fix, with only the members the app calls. Error code 0 is
 * a fix; any other code carries no position.
 */
public class AMapLocation {
    private int errorCode;
    private double latitude;
    private double longitude;
    private String poiName = "";
    private String district = "";
    private String country = "";

    AMapLocation(int errorCode) {
        this.errorCode = errorCode;
    }

    AMapLocation(double latitude, double longitude, String poiName, String district, String country) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.poiName = poiName;
        this.district = district;
        this.country = country;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getPoiName() {
        return poiName;
    }

    public String getDistrict() {
        return district;
    }

    public String getCountry() {
        return country;
    }
}

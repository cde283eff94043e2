// Stand-in for the AMap search SDK (stubs/amap), written from the app's calls.
package com.amap.api.services.geocoder;

/**
 * Stand-in for the AMap search SDK's reverse-geocoded address, with only the members the app
 * calls.
 */
public class RegeocodeAddress {
    private String formatAddress;
    private String district;

    RegeocodeAddress(String formatAddress, String district) {
        this.formatAddress = formatAddress;
        this.district = district;
    }

    public String getFormatAddress() {
        return formatAddress;
    }

    public String getDistrict() {
        return district;
    }
}

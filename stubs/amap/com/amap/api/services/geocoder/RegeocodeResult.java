// Stand-in for the AMap search SDK (stubs/amap), written from the app's calls.
package com.amap.api.services.geocoder;

/**
 * Stand-in for the AMap search SDK's reverse-geocoding result: the query and its address.
 */
public class RegeocodeResult {
    private RegeocodeQuery query;
    private RegeocodeAddress address;

    RegeocodeResult(RegeocodeQuery query, RegeocodeAddress address) {
        this.query = query;
        this.address = address;
    }

    public RegeocodeAddress getRegeocodeAddress() {
        return address;
    }

    public RegeocodeQuery getRegeocodeQuery() {
        return query;
    }
}

// Stand-in for the AMap search SDK (stubs/amap), written from the app's calls.
package com.amap.api.services.geocoder;

/**
 * Stand-in for the AMap search SDK's geocoding result. The app only names the type (it does no
 * forward geocoding), so it has no members.
 */
public class GeocodeResult {
}

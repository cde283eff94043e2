// Stand-in for the AMap search SDK (stubs/amap), written from the app's calls.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.Place;

/**
 * Stand-in for the AMap search SDK's geocoder, with only the members the app calls. Reverse
 * geocoding answers from the place list offline: within the query radius the address is the
 * nearest place's district and name; farther out, but still in the list's city, it is that
 * place's district alone (the point is taken to lie in the district of the nearest listed
 * place); outside that city, or with an empty list, it is empty.
 * The result comes on the main looper with code 1000.
 */
public class GeocodeSearch {

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int code);

        void onGeocodeSearched(GeocodeResult result, int code);
    }

    private OnGeocodeSearchListener listener;
    private Handler handler = new Handler(Looper.getMainLooper());

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        LatLonPoint point = query.getPoint();
        Place place = Place.nearest(point.getLatitude(), point.getLongitude());
        RegeocodeAddress address;

        if (place == null)
            address = new RegeocodeAddress("", "");
        else if (place.distance(point.getLatitude(), point.getLongitude()) <= query.getRadius())
            address = new RegeocodeAddress(place.district + place.name, place.district);
        else
            address = new RegeocodeAddress(place.district, place.district);

        final RegeocodeResult result = new RegeocodeResult(query, address);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onRegeocodeSearched(result, 1000);
            }
        });
    }
}

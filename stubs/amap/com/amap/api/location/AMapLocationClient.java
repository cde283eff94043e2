// Stand-in for the AMap location SDK (stubs/amap), written from the app's calls.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.Place;

/**
 * Stand-in for the AMap location SDK's client, with only the members the app calls. Each
 * startLocation reports, on the main looper, Android's last known fix (GPS, then network, then
 * passive provider) with error code 0; in the city of the place list it is named after the nearest
 * place, with its district and the country 中国, elsewhere it has no names at all. Without
 * the location permission the code is 12, without any fix 13. After stopLocation or onDestroy a
 * pending report is dropped.
 */
public class AMapLocationClient {
    private Context context;
    private AMapLocationListener listener;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;

    public AMapLocationClient(Context context) {
        this.context = context;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
    }

    public void startLocation() {
        stopLocation();
        pending = new Runnable() {
            @Override
            public void run() {
                pending = null;
                if (listener != null)
                    listener.onLocationChanged(locate());
            }
        };
        handler.post(pending);
    }

    public void stopLocation() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private AMapLocation locate() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = null;
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
                fix = manager.getLastKnownLocation(provider);
                if (fix != null)
                    break;
            }
        } catch (SecurityException e) {
            return new AMapLocation(12);
        }
        if (fix == null)
            return new AMapLocation(13);

        Place place = Place.nearest(fix.getLatitude(), fix.getLongitude());
        if (place == null)
            return new AMapLocation(fix.getLatitude(), fix.getLongitude(), "", "", "");
        return new AMapLocation(fix.getLatitude(), fix.getLongitude(), place.name, place.district, "中国");
    }
}

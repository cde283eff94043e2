/*
 * Lets the user pick a place by panning a shared map and confirming the address under its center.
 * Setup hides the given map, attaches it into this layout's container, centers it and listens for
 * camera moves. A move that ends far enough from the last known coordinate starts an asynchronous
 * reverse geocode, and its callback builds a Location or null. That result sets the confirm
 * button, the info window and the shown name. Confirming hands the Location to the listener. The
 * map is made visible in onVisible and is unregistered and detached in onInVisible.
 */
package com.melreto.map.view.layout.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.melreto.map.R;
import com.melreto.map.data.Coord;
import com.melreto.map.data.Location;
import com.melreto.map.view.layout.Layout;
import com.melreto.map.view.other.MapLayout;

@SuppressLint("ViewConstructor")
public class MapLocation extends Layout implements GeocodeSearch.OnGeocodeSearchListener, AMap.OnCameraChangeListener {

    private MapLayout mMapLayout;
    private ImageButton mOkImageButton;
    /**
     * Reference point for the movement check. It starts as the map's coordinate after centering
     * and is replaced only when a search yields a Location, so after a failed search later moves
     * are still compared against the older point.
     */
    private Coord mCoord;

    private GeocodeSearch mGeocodeSearch;

    /**
     * Layout passed to remove() just before the listener is told of the chosen place.
     */
    private Layout mLayout;
    private LocationSearch.OnLocationListener mListener;

    private View mInfoWindowView;
    private TextView mNameTextView;
    private Location mLocation;

    public MapLocation(Context context, MapLayout mapLayout, Layout layout, LocationSearch.OnLocationListener listener) {
        super(context, R.layout.map_location);
        init(mapLayout, layout, listener);
    }

    /**
     * Does nothing until a Location exists. The passed layout is removed first, then the listener
     * gets false with the Location, then backPressed() closes this screen.
     */
    private void onOk() {
        if (mLocation != null) {
            remove(mLayout);
            mListener.onLocation(false, mLocation);
            backPressed();
        }
    }

    private void init(MapLayout mapLayout, Layout layout, LocationSearch.OnLocationListener listener) {
        mMapLayout = mapLayout;
        mLayout = layout;
        mListener = listener;

        mOkImageButton = findViewById(R.id.ok);

        mInfoWindowView = findViewById(R.id.info_window);
        mNameTextView = findViewById(R.id.name);

        View mapLayoutView = findViewById(R.id.map_layout);

        // The map stays invisible until onVisible shows it.
        mMapLayout.setVisibility(View.INVISIBLE);
        mMapLayout.attach((ViewGroup) mapLayoutView, 0);
        mMapLayout.center();
        mCoord = mMapLayout.coord();

        mGeocodeSearch = new GeocodeSearch(getContext());
        mGeocodeSearch.setOnGeocodeSearchListener(this);

        mOkImageButton.setEnabled(false);
        mOkImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onOk();
            }
        });
        mMapLayout.registerCameraChangeListener(this);
    }

    /**
     * A null location disables confirm and hides the info window, but leaves mCoord and the shown
     * name as they were.
     */
    private void regeocodeSearched(Location location) {
        mLocation = location;
        mOkImageButton.setEnabled(mLocation != null);
        mInfoWindowView.setVisibility(mLocation == null ? View.GONE : View.VISIBLE);
        if (mLocation != null) {
            mCoord = mLocation.coord;
            mNameTextView.setText(mLocation.name);
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // Example: with mCoord at latitude 30.0000, a target latitude of 30.00005 differs by only
        // 0.00005, so no search starts unless the longitude differs by more than 0.0001.
        LatLng latLng = cameraPosition.target;
        // Only search again when the map center has moved noticeably
        if (Math.abs(latLng.latitude - mCoord.latitude) > 0.0001 || Math.abs(latLng.longitude - mCoord.longitude) > 0.0001) {
            // The query uses the camera target, a search radius of 200 and the library's autonavi
            // coordinate type. The reply arrives later in onRegeocodeSearched.
            RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(latLng.latitude, latLng.longitude), 200, "autonavi");
            mGeocodeSearch.getFromLocationAsyn(query);
        }
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int code) {
        // Stays null unless every check passes: the success code, a non-null result, address and
        // formatted address, a non-empty formatted address and district, and a query point.
        Location location = null;
        // 1000 is the success code of the search service
        if (code == 1000) {
            if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
                RegeocodeAddress regeocodeAddress = regeocodeResult.getRegeocodeAddress();
                if (regeocodeAddress.getFormatAddress().length() > 0 && regeocodeAddress.getDistrict() != null && regeocodeAddress.getDistrict().length() > 0) {
                    if (regeocodeResult.getRegeocodeQuery() != null && regeocodeResult.getRegeocodeQuery().getPoint() != null) {
                        LatLonPoint p = regeocodeResult.getRegeocodeQuery().getPoint();
                        // The coordinate comes from the query point, not the current camera. It is
                        // cast to float and passed longitude first, then latitude.
                        location = new Location(regeocodeAddress.getFormatAddress(), regeocodeAddress.getDistrict(), new Coord((float) p.getLongitude(), (float) p.getLatitude()));
                    }
                }
            }
        }
        regeocodeSearched(location);
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }

    @Override
    protected void onVisible() {
        super.onVisible();
        mMapLayout.setVisibility(VISIBLE);
    }

    @Override
    protected void onInVisible() {
        super.onInVisible();
        // Unregisters before detaching, which undoes the registration made during setup.
        mMapLayout.unregisterCameraChangeListener(this);
        mMapLayout.detach();
    }
}

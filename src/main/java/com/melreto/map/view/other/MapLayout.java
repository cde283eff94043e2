/*
 * Wraps an AMap 2D MapView in a layout that adds zoom and locate buttons, a marker for the user's
 * position, and tracking for overlays that callers add. The constructor inflates the layout and
 * creates the map from the saved state. init then places the marker and camera at the last stored
 * fix, or at a fixed default. A locate request builds a single-shot location client, and its fix
 * comes back through onLocationChanged. A good fix updates the location, marker, camera and
 * preferences, and every fix fires the one-shot callback and destroys the client. The owning
 * screen must forward pause, resume, save and destroy calls, because the MapView needs them.
 */
package com.melreto.map.view.other;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.melreto.map.R;
import com.melreto.map.data.Coord;
import com.melreto.map.data.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MapLayout extends RelativeLayout implements
        LocationSource,
        AMapLocationListener {

    /**
     * Callback for one locate request. It is cleared after it fires, so each listener gets at most
     * one call, with false when the fix failed or was rejected.
     */
    public interface OnMyLocationListener {
        void onMyLocation(boolean succeed);
    }

    /**
     * Parent set by attach; null while detached.
     */
    private ViewGroup mViewGroup;
    private Context mContext;

    private MapView mMapView;
    private View mZoominView;
    private View mZoomoutView;
    private Loading mLoading;

    /**
     * Preferences file holding the last good fix, written by onLocateFinish and read by init.
     */
    private final String perferName = "loc_history";
    private AMap mAMap;
    /**
     * Last known location; coord() and center() read it.
     */
    private Location mLocation;
    /**
     * The single marker for the user's position. It is kept out of mMarkers, so clear() leaves it
     * on the map.
     */
    private Marker mLocationMarker;
    /**
     * Last camera position the map reported; the zoom buttons keep its target as the centre.
     */
    private CameraPosition mCameraPosition;
    /**
     * Non-null only while a fix is pending; deactivate destroys it and sets it back to null.
     */
    private AMapLocationClient mLocationClient;
    private OnMyLocationListener mOnMyLocationListener;
    /**
     * The map takes only one camera listener, which fans out to these in registration order.
     */
    private List<AMap.OnCameraChangeListener> mCameraChangeListeners = new ArrayList<>();

    private double mLocationAngle = 0;
    /**
     * Level the zoom buttons step from; the map starts at 16 and every camera change sets it.
     */
    private float mCurrentLevel = 16.0f;
    /**
     * Zoom bounds read once from the map in init and used to clamp the buttons' steps.
     */
    private float mMinZoomLevel;
    private float mMaxZoomLevel;
    
    /**
     * Overlays added through add(), so clear() removes exactly these.
     */
    private List<Polyline> mPolylines = new ArrayList<>();
    private List<Marker> mMarkers = new ArrayList<>();

    /**
     * savedInstanceState goes to MapView.onCreate, which must run before getMap and init use the
     * map.
     */
    public MapLayout(Context context, Bundle savedInstanceState) {
        super(context);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.map, this, true);

        mContext = context;
        mMapView = findViewById(R.id.map);
        mMapView.onCreate(savedInstanceState);
        if (mAMap == null) {
            mAMap = mMapView.getMap();
        }
        init();
    }

    private void init() {
        // Any stored entry means onLocateFinish has written locX and locY as floats, which the
        // casts below rely on.
        SharedPreferences perf = getContext().getSharedPreferences(perferName, Context.MODE_PRIVATE);
        Map<String,?> perferMap = perf.getAll();
        if (perferMap.size() > 0) {
            mLocation = new Location(
                    getResources().getString(R.string.my_location),
                    getResources().getString(R.string.city_shanghai),
                    new Coord(
                            (float)perferMap.get("locX"),
                            (float)perferMap.get("locY")));
        } else {
            // With nothing saved, the location starts at a fixed default coordinate, longitude
            // first as Coord expects.
            mLocation = new Location(
                    getResources().getString(R.string.my_location),
                    getResources().getString(R.string.city_shanghai),
                    new Coord(121.475190f, 31.228832f));
        }

        mZoominView = findViewById(R.id.zoomin);
        mZoomoutView = findViewById(R.id.zoomout);

        findViewById(R.id.locate).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {onLocate();}
        });
        mZoominView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {zoomin();}
        });
        mZoomoutView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {zoomout();}
        });

        // The layout's own buttons replace the map's zoom and my-location controls; only the scale
        // bar stays.
        UiSettings uiSettings = mAMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setScaleControlsEnabled(true);
        uiSettings.setMyLocationButtonEnabled(false);
        mMinZoomLevel = mAMap.getMinZoomLevel();
        mMaxZoomLevel = mAMap.getMaxZoomLevel();
        // Registering this object as the location source and then enabling my-location lets the
        // map call activate, which starts the first single-shot fix.
        mAMap.setLocationSource(this);
        mAMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {MapLayout.this.onCameraChange(cameraPosition);}
            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {MapLayout.this.onCameraChangeFinish(cameraPosition);}
        });
        mAMap.setMyLocationEnabled(true);
        // Coord holds longitude then latitude, while LatLng takes latitude first;
        // setLocationMarker swaps them back.
        setLocationMarker(mLocation.coord.longitude, mLocation.coord.latitude);

        // Tilt 30 and bearing 0 are the same in every camera this class builds; mCurrentLevel is
        // 16 at this point.
        mCameraPosition = new CameraPosition(
                new LatLng(mLocation.coord.latitude, mLocation.coord.longitude),
                mCurrentLevel, 30.0f, 0.0f);
        mAMap.moveCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition));
    }

    /**
     * Returns a new Coord, so callers can't change mLocation through it.
     */
    public Coord coord() {
        return new Coord(mLocation.coord.longitude, mLocation.coord.latitude);
    }

    public void setInfoWindowAdapter(AMap.InfoWindowAdapter adapter) {
        mAMap.setInfoWindowAdapter(adapter);
    }

    public void setOnMarkerClickListener(AMap.OnMarkerClickListener listener) {
        mAMap.setOnMarkerClickListener(listener);
    }

    /**
     * Moves this view to a new parent. A different parent first loses the view, and the same
     * parent is a no-op, so repeated calls don't add it twice.
     */
    public void attach(ViewGroup viewGroup) {
        if (mViewGroup != null && mViewGroup != viewGroup) {
            mViewGroup.removeView(this);
        }

        if (mViewGroup != viewGroup) {
            mViewGroup = viewGroup;
            mViewGroup.addView(this);
        }
    }

    /**
     * Same as attach(ViewGroup) but inserts at the given child index; the index has no effect when
     * the parent is unchanged.
     */
    public void attach(ViewGroup viewGroup, int index) {
        if (mViewGroup != null && mViewGroup != viewGroup) {
            mViewGroup.removeView(this);
        }

        if (mViewGroup != viewGroup) {
            mViewGroup = viewGroup;
            mViewGroup.addView(this, index);
        }
    }

    /**
     * Besides leaving the parent, this drops every tracked overlay, the info-window adapter and
     * the marker-click listener, so a later attach starts clean; the position marker stays.
     */
    public void detach() {
        if (mViewGroup != null) {
            mViewGroup.removeView(this);
            mViewGroup = null;
        }
        clear();
        mAMap.setInfoWindowAdapter(null);
        mAMap.setOnMarkerClickListener(null);
    }
    
    /**
     * Removes each overlay from the map before emptying the lists, which hold only what add()
     * returned.
     */
    public void clear() {
        int i;
        for (i = 0; i < mPolylines.size(); i++) {
            mPolylines.get(i).remove();
        }
        for (i = 0; i < mMarkers.size(); i++) {
            mMarkers.get(i).remove();
        }
        mPolylines.clear();
        mMarkers.clear();
    }

    /**
     * Destroying any running client first means activate always builds a fresh one, so a locate
     * already in progress restarts instead of being ignored.
     */
    public void locate() {
        deactivate();
        activate(null);
    }
    
    /**
     * A listener set here replaces any earlier one that had not fired yet.
     */
    public void locate(OnMyLocationListener listener) {
        mOnMyLocationListener = listener;
        locate();
    }

    /**
     * Always uses zoom 16 whatever the current zoom is; the resulting camera-finish event resets
     * mCurrentLevel.
     */
    public void center() {
        mAMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                new LatLng(mLocation.coord.latitude, mLocation.coord.longitude),
                16.0f, 30.0f, 0.0f)));
    }

    /**
     * The returned overlay is also tracked, so clear() and detach() remove it.
     */
    public Polyline add(PolylineOptions polylineOptions) {
        Polyline polyline = mAMap.addPolyline(polylineOptions);
        mPolylines.add(polyline);
        return polyline;
    }

    public Marker add(MarkerOptions markerOptions) {
        Marker marker = mAMap.addMarker(markerOptions);
        mMarkers.add(marker);
        return marker;
    }

    public void registerCameraChangeListener(AMap.OnCameraChangeListener cameraChangeListener) {
        mCameraChangeListeners.add(cameraChangeListener);
    }

    public void unregisterCameraChangeListener(AMap.OnCameraChangeListener cameraChangeListener) {
        mCameraChangeListeners.remove(cameraChangeListener);
    }

    public void moveCamera(CameraUpdate update) {
        mAMap.moveCamera(update);
    }

    public void animateCamera(CameraUpdate update) {
        mAMap.animateCamera(update);
    }

    /**
     * x is longitude and y is latitude, so moveCamera(10.0, 20.0, 15) targets LatLng(20.0, 10.0)
     * at zoom 15.
     */
    public void moveCamera(double x, double y, float zoom) {
        mAMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                new LatLng(y, x), zoom, 30.0f, 0.0f)));
    }

    /**
     * Animated counterpart with the same x/y order.
     */
    public void animateCamera(double x, double y, float zoom) {
        mAMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                new LatLng(y, x), zoom, 30.0f, 0.0f)));
    }

    public AMap getMap() {
        return mAMap;
    }

    /**
     * Stops the location client, so no fix callback comes in while paused; onResume restarts a
     * pending locate.
     */
    public void onPause() {
        // mLoading and mOnMyLocationListener stay set here, which is how onResume knows a locate
        // was pending.
        mMapView.onPause();
        deactivate();
    }

    public void onResume() {
        mMapView.onResume();
        // A locate that onPause stopped before its fix starts again.
        if (mLoading != null || mOnMyLocationListener != null)
            activate(null);
    }

    public void onSaveInstanceState(Bundle bundle) {
        mMapView.onSaveInstanceState(bundle);
    }

    public void onDestroy() {
        // The client is destroyed too, so no fix arrives after the map is gone.
        mMapView.onDestroy();
        deactivate();
    }

    /**
     * True if either coarse or fine location is granted to the "com.melreto.map" package.
     */
    public boolean locationPermission() {
        PackageManager pkgManager = getContext().getPackageManager();
        boolean bAccessCoarseLocatePermission;
        boolean bAccessFineLocatePermission;

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        }
        bAccessCoarseLocatePermission = pkgManager.checkPermission(
                Manifest.permission.ACCESS_COARSE_LOCATION, "com.melreto.map") == PackageManager.PERMISSION_GRANTED;
        bAccessFineLocatePermission = pkgManager.checkPermission(
                Manifest.permission.ACCESS_FINE_LOCATION, "com.melreto.map") == PackageManager.PERMISSION_GRANTED;

        return bAccessCoarseLocatePermission || bAccessFineLocatePermission;
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
        if (mLocationClient == null) {
            mLocationClient = new AMapLocationClient(mContext.getApplicationContext());
            AMapLocationClientOption locationOption = new AMapLocationClientOption();
            mLocationClient.setLocationListener(this);
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            locationOption.setOnceLocation(true);
            locationOption.setHttpTimeOut(5000);
            mLocationClient.setLocationOption(locationOption);
            mLocationClient.startLocation();
        }
    }

    @Override
    public void deactivate() {
        // stopLocation then onDestroy release the client; nulling it lets the next activate build
        // a new one.
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
            mLocationClient = null;
        }
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // A fix counts only with error code 0 and a country name containing the literal below.
        // Anything else, including a null location, takes the failure path.
        boolean succeed = false;
        if (amapLocation != null &&
                amapLocation.getErrorCode() == 0 &&
                amapLocation.getCountry().contains("中国")) {
            String name = amapLocation.getPoiName();
            // An empty POI name makes onLocateFinish report failure, yet the marker below still
            // moves to the fix, and no second failure call is made.
            onLocateFinish(name != null && name.length() > 0,
                    name, amapLocation.getDistrict(),
                    (float) amapLocation.getLongitude(), (float) amapLocation.getLatitude());
            mLocationMarker.setPosition(new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude()));
            succeed = true;
        }
        if (!succeed) {
            onLocateFinish(false, null, null, 0.0f, 0.0f);
        }
        // Every fix, good or bad, ends the single-shot client.
        deactivate();
    }

    /**
     * Locate-button handler. While a Loading is shown, a second tap is ignored; onLocateFinish
     * hides and clears it.
     */
    private void onLocate() {
        if (mLoading == null) {
            mLoading = new Loading(getContext());
            mLoading.show();
            locate();    
        }
    }

    /**
     * Creates the marker on first use, with a centred icon above other markers (z-index 1), and
     * afterwards only moves it. x is longitude, y is latitude.
     */
    private void setLocationMarker(float x, float y) {
        if (mLocationMarker == null) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_my_location));
            markerOptions.anchor(0.5f, 0.5f);
            markerOptions.position(new LatLng(y, x));
            mLocationMarker = mAMap.addMarker(markerOptions);
            mLocationMarker.setRotateAngle((float)mLocationAngle);
            mLocationMarker.setZIndex(1.0f);
        } else {
            mLocationMarker.setPosition(new LatLng(y, x));    
        }
    }

    /**
     * Steps from the last reported zoom. For example, 18.5 with a max of 19 becomes 19.5, is
     * clamped to 19, and the zoom-in button turns off; the centre stays at the last reported
     * target.
     */
    private void zoomin() {
        mCurrentLevel++;
        if (mCurrentLevel > mMaxZoomLevel) {
            mCurrentLevel = mMaxZoomLevel;
        }
        enableZoom();
        // This move fires a camera-finish event, which overwrites mCurrentLevel with the map's
        // actual zoom.
        mAMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                mCameraPosition.target, mCurrentLevel, 30.0f, 0.0f)));
    }

    /**
     * Mirror of zoomin, clamped at the minimum: 3.5 with a minimum of 3 becomes 3, and the
     * zoom-out button turns off.
     */
    private void zoomout() {
        mCurrentLevel--;
        if (mCurrentLevel < mMinZoomLevel) {
            mCurrentLevel = mMinZoomLevel;
        }
        enableZoom();
        mAMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                mCameraPosition.target, mCurrentLevel, 30.0f, 0.0f)));
    }

    /**
     * Each button is enabled only while another step in its direction is possible.
     */
    private void enableZoom() {
        mZoominView.setEnabled(mCurrentLevel < mMaxZoomLevel);
        mZoomoutView.setEnabled(mCurrentLevel > mMinZoomLevel);
    }

    /**
     * Forwards in-progress camera changes to the registered listeners in registration order.
     */
    private void onCameraChange(CameraPosition cameraPosition) {
        int i;
        for (i = 0; i < mCameraChangeListeners.size(); i++) {
            mCameraChangeListeners.get(i).onCameraChange(cameraPosition);
        }
    }

    /**
     * Stores the position so the zoom buttons keep the current centre and step from its zoom, and
     * sets both buttons from the actual zoom.
     */
    private void onCameraChangeFinish(CameraPosition cameraPosition) {
        mCameraPosition = cameraPosition;
        mCurrentLevel = cameraPosition.zoom;
        mZoominView.setEnabled(cameraPosition.zoom < mMaxZoomLevel);
        mZoomoutView.setEnabled(cameraPosition.zoom > mMinZoomLevel);

        // Registered listeners hear of the change only after the fields above are set.
        int i;
        for (i = 0; i < mCameraChangeListeners.size(); i++) {
            mCameraChangeListeners.get(i).onCameraChangeFinish(cameraPosition);
        }
    }

    /**
     * Only a successful fix changes mLocation, the preferences and the camera; the callback and
     * the loading cleanup run either way.
     */
    private void onLocateFinish(boolean succeed, String poiName, String district, float longitude, float latitude) {
        if (succeed) {
            mLocation = new Location(
                    getResources().getString(R.string.my_location),
                    getResources().getString(R.string.city_shanghai),
                    new Coord(longitude, latitude));
            // Saved with apply(), which writes in the background; init reads locX and locY on the
            // next construction.
            SharedPreferences perf = getContext().getSharedPreferences(perferName, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = perf.edit();
            ed.putString("locName", mLocation.name);
            ed.putFloat("locX", mLocation.coord.longitude);
            ed.putFloat("locY", mLocation.coord.latitude);
            ed.apply();

            setLocationMarker(longitude, latitude);
            // center() reads the mLocation just set.
            center();
        }
        // Clearing the listener and mLoading after use is what stops onResume from restarting a
        // finished locate.
        if (mOnMyLocationListener != null) {
            mOnMyLocationListener.onMyLocation(succeed);
            mOnMyLocationListener = null;
        }
        if (mLoading != null) {
            mLoading.hide();
            mLoading = null;
        }
    }
}

/*
 * Shows one direction of a bus line on a map passed in from outside and lets the user step through
 * its stations. initMap draws the route's sections as polylines and one marker per station, then
 * either fits the whole route or centres on the current station. Stepping with the prev/next
 * buttons moves the camera and opens a marker's info window. Building that window's contents calls
 * changePosition, which records the index, refreshes the label and buttons and releases the lock
 * taken by the click. mPosition is the shared cursor: -1 means the whole route is shown and no
 * station is selected.
 */
package com.melreto.map.view.layout.line;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolylineOptions;
import com.melreto.map.R;
import com.melreto.map.data.Coord;
import com.melreto.map.data.Section;
import com.melreto.map.data.Station;
import com.melreto.map.data.Utils;
import com.melreto.map.data.line.Detail;
import com.melreto.map.data.line.Route;
import com.melreto.map.view.layout.Layout;
import com.melreto.map.view.other.MapLayout;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class InfoMapLayout extends Layout {

    /**
     * Parsed once per initMap and applied to every section polyline.
     */
    private static final String style = "#3FA3DF";

    private MapLayout mMapLayout;

    private Detail mDetail;
    /**
     * True reads Detail.up and false reads Detail.down; every method picks the route through this
     * flag.
     */
    private boolean mUp;
    /**
     * Index of the selected station in the current route, or -1 for the whole-route view.
     */
    private int mPosition;

    /**
     * Indexed like the current route's stations. Each marker carries its index as its object, so
     * getInfoContents can map a marker back to a position.
     */
    private Marker[] mMarkers;

    private TextView mStationNameTextView;
    private ImageButton mPrevImageButton;
    private ImageButton mNextImageButton;
    private TextView mTitleTextView;

    public InfoMapLayout(Context context, Detail detail, boolean up, int position, MapLayout mapLayout) {
        super(context, R.layout.line_query_info_map);
        init(detail, up, position, mapLayout);
    }

    /**
     * Resets the cursor to -1 before redrawing, so initMap takes the fullMap branch and the new
     * direction opens on its whole route.
     */
    private void onSwitchDirection() {
        if (lock()) {
            mPosition = -1;
            mUp = mUp ? false : true;
            mTitleTextView.setText(getContext().getString(R.string.bus_direction_to_format, (mUp ? mDetail.info.up
                    : mDetail.info.down).lastStation));

            initMap();
            changePosition(mPosition);
        }
    }

    private void init(Detail detail, boolean up, int position, MapLayout mapLayout) {
        mMapLayout = mapLayout;

        mDetail = detail;
        mUp = up;
        mPosition = position;

        mStationNameTextView = findViewById(R.id.station_name);
        mPrevImageButton = findViewById(R.id.prev_station);
        mNextImageButton = findViewById(R.id.next_station);
        mTitleTextView = findViewById(R.id.title);

        mPrevImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrevStation();
            }
        });
        mNextImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextStation();
            }
        });

        mTitleTextView.setText(getContext().getString(R.string.bus_direction_to_format, (up ? detail.info.up
                : detail.info.down).lastStation));

        View layout = findViewById(R.id.map_layout);

        // Kept invisible until onVisible, and attached as the first child of this layout's map
        // container.
        mMapLayout.setVisibility(INVISIBLE);
        mMapLayout.attach((ViewGroup) layout, 0);

        View switchDirection = findViewById(R.id.switch_direction);
        // Only a line with a down route can switch direction.
        switchDirection.setVisibility(detail.down != null ? VISIBLE : INVISIBLE);
        switchDirection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSwitchDirection();
            }
        });

        mMapLayout.setInfoWindowAdapter(new AMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return InfoMapLayout.this.getInfoContents(marker);
            }
        });
        // Returning false lets the map run its default marker handling, which builds the info
        // window and so reaches changePosition and unlock. When the lock is already held,
        // returning true swallows the click.
        mMapLayout.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return !lock();
            }
        });

        initMap();
    }

    private void initMap() {
        final Route route = mUp ? mDetail.up : mDetail.down;
        final Section[] sections = route.sections;
        final Station[] stations = route.stations;

        // Removes the previous direction's overlays so that switching direction does not leave
        // both routes drawn.
        mMapLayout.clear();

        final int color = Color.parseColor(style);

        // Sized to the station count; slot 0 is filled after the loop.
        mMarkers = new Marker[stations.length];

        for (Section section : sections) {
            PolylineOptions options = buildPolyline(section);

            options.width(10).color(color);

            mMapLayout.add(options);
        }

        // Stations 1 to n-1 get the station icon, and the last one gets the end icon. For a
        // one-station route the loop is skipped and only the start marker below is drawn.
        for (int i = 1; i < stations.length; i++) {
            Station station = stations[i];
            MarkerOptions options = new MarkerOptions();

            options.position(new LatLng(station.coord.latitude, station.coord.longitude));
            options.icon(BitmapDescriptorFactory.fromResource(i != stations.length - 1 ? R.mipmap.ic_bus_station
                    : R.mipmap.ic_bus_end));
            options.anchor(0.5f, 0.5f);
            options.title(station.name);

            mMarkers[i] = mMapLayout.add(options);
            mMarkers[i].setObject(i);
        }

        Station station = stations[0];
        MarkerOptions options = new MarkerOptions();

        options.position(new LatLng(station.coord.latitude, station.coord.longitude));
        options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_bus_start));
        options.anchor(0.5f, 0.5f);
        options.title(station.name);

        mMarkers[0] = mMapLayout.add(options);
        mMarkers[0].setObject(0);

        if (mPosition == -1)
            fullMap(route);
        else
            moveMap(route, mPosition, false);
    }

    /**
     * Frames a box 0.01 degrees to each side of the station, widened by Utils.expand, then opens
     * that station's info window. For a station at longitude 121.47 and latitude 31.23, the box
     * before expanding is [121.46, 31.22, 121.48, 31.24]. The order is min longitude, min
     * latitude, max longitude, max latitude, which the two LatLng corners below rely on.
     */
    private void moveMap(Route route, int position, boolean animation) {
        final Station[] stations = route.stations;

        Coord coord = stations[position].coord;

        float bounds[] = {coord.longitude - 0.01f, coord.latitude - 0.01f, coord.longitude + 0.01f,
                coord.latitude + 0.01f};

        bounds = Utils.expand(bounds, 1.5f);

        LatLngBounds latLngBounds = LatLngBounds.builder().include(new LatLng(bounds[1], bounds[0])).include(new LatLng(bounds[3], bounds[2])).build();

        if (animation)
            mMapLayout.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 0));
        else
            mMapLayout.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 0));

        // The cursor actually moves here: the window's contents come from getInfoContents, which
        // calls changePosition.
        mMarkers[position].showInfoWindow();
    }

    /**
     * Fits the route's bounding box and clears the selection; changePosition(-1) also releases the
     * lock.
     */
    private void fullMap(Route route) {
        float bounds[] = Utils.expand(route.getBounds(), 1.5f);

        LatLngBounds latLngBounds = LatLngBounds.builder().include(new LatLng(bounds[1], bounds[0])).include(new LatLng(bounds[3], bounds[2])).build();

        mMapLayout.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 0));

        changePosition(-1);
    }

    private PolylineOptions buildPolyline(Section section) {
        List<LatLng> coords = new ArrayList<>();
        for (Coord coord : section.coords)
            coords.add(new LatLng(coord.latitude, coord.longitude));

        return new PolylineOptions().addAll(coords);
    }

    /**
     * The map calls this when a marker's info window is built, so it doubles as the selection
     * callback: the marker's stored index becomes mPosition.
     */
    public View getInfoContents(Marker marker) {
        View view = inflate(getContext(), R.layout.bus_station_info_window, null);
        TextView name = view.findViewById(R.id.name);

        name.setText(marker.getTitle());

        changePosition((Integer) marker.getObject());

        return view;
    }

    private void onPrevStation() {
        if (lock()) {
            Route route = mUp ? mDetail.up : mDetail.down;

            // Nothing moves at 0 or -1; changePosition keeps the prev button disabled in both
            // cases.
            if (mPosition > 0)
                moveMap(route, mPosition - 1, true);
        }
    }

    private void onNextStation() {
        if (lock()) {
            Route route = mUp ? mDetail.up : mDetail.down;

            // From the whole-route view (-1, which is labelled with station 0), next jumps
            // straight to station 1, because station 0 is already the one named.
            if (mPosition < route.stations.length - 1)
                moveMap(route, mPosition == -1 ? 1 : mPosition + 1, true);
        }
    }

    private void changePosition(int position) {
        Route route = mUp ? mDetail.up : mDetail.down;

        mPosition = position;

        // -1 shows the first station's name.
        mStationNameTextView.setText(route.stations[position != -1 ? position : 0].name);
        // Prev is disabled at 0 and -1, and next is disabled at the last station (-1 counts as 0).
        mPrevImageButton.setEnabled(position > 0);
        mNextImageButton.setEnabled(Math.max(position, 0) >= route.stations.length - 1 ? false : true);

        // Releases the lock taken by switch, prev, next or a marker click; no other method in this
        // class unlocks.
        unlock();
    }

    @Override
    protected void onVisible() {
        super.onVisible();

        mMapLayout.setVisibility(VISIBLE);
    }

    @Override
    protected void onRemove() {
        super.onRemove();
    }

    @Override
    protected void onInVisible() {
        super.onInVisible();

        // Takes the map out of this layout's container while hidden.
        mMapLayout.detach();
    }
}

/*
 * Shows one bus-transfer scheme on a map that is passed in from outside rather than created here.
 * On construction, init stores the inputs, sets a numbered title and attaches the MapLayout into
 * this layout's map container while keeping it invisible. initMap then draws the chosen scheme: a
 * line for every section, a marker at the first and last station of every path, and the trip's
 * start and end markers. fullMap then moves the camera to frame the scheme. The map becomes
 * visible in onVisible and is detached again in onInVisible.
 */
package com.melreto.map.view.layout.transfer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolylineOptions;
import com.melreto.map.R;
import com.melreto.map.data.Coord;
import com.melreto.map.data.Utils;
import com.melreto.map.data.transfer.BusTransfer;
import com.melreto.map.data.transfer.History;
import com.melreto.map.view.layout.Layout;
import com.melreto.map.view.other.MapLayout;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class BusSchemeMapLayout extends Layout {
    private History.Transfer mTransfer;
    private BusTransfer mBusTransfer;
    /**
     * Index into mBusTransfer.schemes; the title shows it one-based, so index 0 reads as scheme 1.
     */
    private int mScheme;
    /**
     * The MapLayout is borrowed from the caller: it is attached in init and detached when this
     * layout becomes invisible.
     */
    private MapLayout mMapLayout;

    public BusSchemeMapLayout(Context context, History.Transfer transfer, BusTransfer busTransfer, int scheme, MapLayout mapLayout) {
        super(context, R.layout.bus_transfer_scheme_map);
        init(transfer, busTransfer, scheme, mapLayout);
    }

    private void init(History.Transfer transfer, BusTransfer busTransfer, int scheme, MapLayout mapLayout) {
        mMapLayout = mapLayout;
        mTransfer = transfer;
        mBusTransfer = busTransfer;
        mScheme = scheme;
        TextView titleTextView = findViewById(R.id.title);
        titleTextView.setText(getContext().getString(R.string.scheme_format, mScheme + 1));
        View view = findViewById(R.id.map_layout);
        // The map stays invisible from attach until onVisible, so it is not shown before this
        // layout itself is.
        mMapLayout.setVisibility(View.INVISIBLE);
        // Inserted at child index 0 of the map_layout container, so it sits before any other
        // children that container has.
        mMapLayout.attach((ViewGroup) view, 0);
        // Drawing has to come before the camera move, and both have to follow attach, because they
        // act on the map that was just attached.
        initMap();
        fullMap();
    }

    private void initMap() {
        // The map is shared, so this clears whatever an earlier layout drew before this scheme's
        // overlays are added.
        mMapLayout.clear();
        int color = Color.parseColor("#3FA3DF");
        BusTransfer.Scheme scheme = mBusTransfer.schemes[mScheme];
        for (BusTransfer.Path path : scheme.paths) {
            for (BusTransfer.Section section : path.sections) {
                PolylineOptions polylineOptions = buildPolyline(section);
                // Every section gets the same width and color, so walking and riding sections are
                // drawn alike.
                polylineOptions.width(10).color(color);
                mMapLayout.add(polylineOptions);
            }
        }
        // Markers are added only after all lines. Each path reads stations[0] and stations[length
        // - 1], so every path needs at least one station; with one station, both markers fall on
        // the same point.
        for (BusTransfer.Path path : scheme.paths) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(path.stations[0].coord.latitude, path.stations[0].coord.longitude));
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_bus_transfer_scheme_up_station));
            // An anchor of 0.5, 0.5 centers the icon on the coordinate instead of placing its
            // bottom edge there.
            markerOptions.anchor(0.5f, 0.5f);
            mMapLayout.add(markerOptions);
            MarkerOptions downMarkerOptions = new MarkerOptions();
            downMarkerOptions.position(new LatLng(path.stations[path.stations.length - 1].coord.latitude, path.stations[path.stations.length - 1].coord.longitude));
            downMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_bus_transfer_scheme_down_station));
            downMarkerOptions.anchor(0.5f, 0.5f);
            mMapLayout.add(downMarkerOptions);
        }
        // The trip's own endpoints come from mTransfer, not from the scheme data, so they show the
        // locations the user asked for.
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(mTransfer.startLocation.coord.latitude, mTransfer.startLocation.coord.longitude));
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_bus_start));
        markerOptions.anchor(0.5f, 0.5f);
        mMapLayout.add(markerOptions);
        MarkerOptions endMarkerOptions = new MarkerOptions();
        endMarkerOptions.position(new LatLng(mTransfer.endLocation.coord.latitude, mTransfer.endLocation.coord.longitude));
        endMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_bus_end));
        endMarkerOptions.anchor(0.5f, 0.5f);
        mMapLayout.add(endMarkerOptions);
    }

    private void fullMap() {
        BusTransfer.Scheme scheme = mBusTransfer.schemes[mScheme];
        // The result is read as two corners: indices 0 and 1 are the longitude and latitude of one
        // corner, and indices 2 and 3 are those of the other. LatLng takes latitude first, hence
        // the swapped order.
        float[] bounds = Utils.expand(scheme.getBounds(), 1.5f);
        LatLngBounds latLngBounds = LatLngBounds.builder().include(new LatLng(bounds[1], bounds[0])).include(new LatLng(bounds[3], bounds[2])).build();
        // Padding is 0, so the frame is set only by the bounds returned from Utils.expand.
        mMapLayout.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 0));
    }

    private PolylineOptions buildPolyline(BusTransfer.Section section) {
        List<LatLng> collection = new ArrayList<>();
        for (Coord coord : section.coords) {
            collection.add(new LatLng(coord.latitude, coord.longitude));
        }
        return new PolylineOptions().addAll(collection);
    }

    protected void onVisible() {
        super.onVisible();
        mMapLayout.setVisibility(View.VISIBLE);
    }

    protected void onRemove() {
        super.onRemove();
    }

    protected void onInVisible() {
        super.onInVisible();
        // The shared map is detached whenever this layout is hidden, so it is free for whichever
        // layout shows next.
        mMapLayout.detach();
    }
}

/*
 * Keeps the list of recent location searches, newest first and capped at 50, stored as a protobuf
 * Locations message named "location.dat" under the "history" directory. The constructor first
 * deletes the old "poi_history" preferences without importing them. It then rebuilds each Location
 * from its stored name, district and coordinate. insert and clear rewrite the whole file from the
 * in-memory list.
 */
package com.melreto.map.data.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.protobuf.InvalidProtocolBufferException;
import com.melreto.map.data.Coord;
import com.melreto.map.data.Location;
import com.melreto.map.data.Storage;

import java.util.ArrayList;
import java.util.Map;

/**
 * 搜索历史
 */
public class History {
    private static final String kMainDir = "history";
    private static final String kFileName = "location.dat";
    private static final int kMaxSize = 50;

    public ArrayList<Location> locations = new ArrayList<>();

    public History(Context context) {
        clearLegacy(context);

        byte[] content = Storage.readBytes(context, kMainDir, kFileName);
        try {
            // A missing file parses as an empty message, which gives an empty list.
            if (null == content) {
                content = new byte[0];
            }
            com.melreto.map.data.History.Locations data = com.melreto.map.data.History.Locations.parseFrom(content);
            for (int i = 0; i < data.getLocationsCount(); ++i) {
                com.melreto.map.data.History.Location location = data.getLocations(i);
                com.melreto.map.data.History.Coord coord = location.getCoord();
                locations.add(new Location(
                        location.getName(),
                        location.getDistrict(),
                        new Coord(coord.getLongitude(), coord.getLatitude()))
                );
            }
        } catch (InvalidProtocolBufferException e) {
            // A corrupt file is logged and leaves the list empty, since parsing fails before any
            // entry is added.
            e.printStackTrace();
        }
    }

    public void insert(Context context, Location location) {
        // Duplicates are found with Location's equals, and a match is moved to the front. Trimming
        // before prepending keeps at most 50, so 50 entries become 49 and then 50 again with the
        // new one first.
        locations.remove(location);
        while (locations.size() >= kMaxSize) {
            locations.remove(locations.size() - 1);
        }
        locations.add(0, location);
        store(context);
    }

    public void clear(Context context) {
        locations.clear();
        store(context);
    }

    private byte[] build() {
        com.melreto.map.data.History.Locations.Builder locations = com.melreto.map.data.History.Locations.newBuilder();
        for (int i = 0; i < this.locations.size(); ++i) {
            Location entry = this.locations.get(i);
            com.melreto.map.data.History.Location.Builder location = com.melreto.map.data.History.Location.newBuilder();
            com.melreto.map.data.History.Coord.Builder coord = com.melreto.map.data.History.Coord.newBuilder();
            // Coordinates are written as longitude and latitude, the order Coord's constructor
            // takes when the file is read back.
            coord.setLongitude(entry.coord.longitude);
            coord.setLatitude(entry.coord.latitude);
            location.setName(entry.name);
            location.setDistrict(entry.district);
            location.setCoord(coord.build());
            locations.addLocations(location.build());
        }
        return locations.build().toByteArray();
    }

    private void store(Context context) {
        Storage.writeBytes(context, kMainDir, kFileName, build());
    }

    /**
     * Old entries are thrown away, not moved. The preferences file is deleted on API 24
     * (Build.VERSION_CODES.N) and later, and only emptied on earlier versions.
     */
    private void clearLegacy(Context context) {
        SharedPreferences sp = context.getSharedPreferences("poi_history", Context.MODE_PRIVATE);
        Map data = sp.getAll();
        int total = data.size();
        if (total > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.deleteSharedPreferences("poi_history");
            } else {
                sp.edit().clear().apply();
            }
        }
    }
}

/*
 * Parses one direction of a line into stations and sections, each read as a count followed by that
 * many records, stations first. Counts above the payload length are rejected. getBounds then scans
 * both arrays for their extent.
 */
package com.melreto.map.data.line;

import com.melreto.map.data.Coord;
import com.melreto.map.data.Section;
import com.melreto.map.data.Station;
import com.melreto.map.tool.Reader;

public class Route {
    public Station[] stations;
    public Section[] sections;

    public Route(byte[] data) {
        Reader reader = new Reader(data);
        int n = readCount(reader, data.length);
        stations = new Station[n];
        for (int i = 0; i < n; ++i) {
            stations[i] = new Station(reader);
        }
        n = readCount(reader, data.length);
        sections = new Section[n];
        for (int i = 0; i < n; ++i) {
            sections[i] = new Section(reader);
        }
    }

    private static int readCount(Reader reader, int limit) {
        int n = reader.readInt();
        if (n < 0 || n > limit) {
            throw new IllegalArgumentException("invalid count: " + n);
        }
        return n;
    }

    /**
     * Returns {min longitude, min latitude, max longitude, max latitude}. For example, coordinates
     * (113.2, 22.5) and (113.9, 22.7) give {113.2, 22.5, 113.9, 22.7}. With no coordinates at all,
     * the starting values remain, so each min exceeds its max.
     */
    public float[] getBounds() {
        float[] bounds = new float[]{Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (Section s : sections) {
            for (Coord c : s.coords) {
                float x = c.longitude;
                float y = c.latitude;
                if (bounds[0] > x) bounds[0] = x;
                if (bounds[1] > y) bounds[1] = y;
                if (bounds[2] < x) bounds[2] = x;
                if (bounds[3] < y) bounds[3] = y;
            }
        }
        for (Station s : stations) {
            float x = s.coord.longitude;
            float y = s.coord.latitude;
            if (bounds[0] > x) bounds[0] = x;
            if (bounds[1] > y) bounds[1] = y;
            if (bounds[2] < x) bounds[2] = x;
            if (bounds[3] < y) bounds[3] = y;
        }
        return bounds;
    }
}

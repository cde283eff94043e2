/*
 * Holds one longitude and latitude pair as floats, either given directly or read from a Reader
 * with longitude first and then latitude.
 */
package com.melreto.map.data;

import com.melreto.map.tool.Reader;

public class Coord {
    public float longitude;
    public float latitude;

    public Coord() {
    }

    public Coord(float longitude, float latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public Coord(Reader reader) {
        longitude = reader.readFloat();
        latitude = reader.readFloat();
    }
}

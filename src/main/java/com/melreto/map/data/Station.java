/*
 * Reads a station from a Reader in fixed order: name, then id, then Coord.
 */
package com.melreto.map.data;

import com.melreto.map.tool.Reader;

public class Station {
    public int id;
    public String name;
    public Coord coord;

    public Station(Reader reader) {
        name = reader.readString();
        id = reader.readInt();
        coord = new Coord(reader);
    }
}

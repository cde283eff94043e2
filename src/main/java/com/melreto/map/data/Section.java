/*
 * Reads one section from a Reader as a point count followed by that many Coord pairs, in order.
 */
package com.melreto.map.data;

import com.melreto.map.tool.Reader;

public class Section {
    public Coord[] coords;

    public Section(Reader reader) {
        int count = reader.readInt();
        coords = new Coord[count];
        for (int i = 0; i < count; ++i) {
            coords[i] = new Coord(reader);
        }
    }
}

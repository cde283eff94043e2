/*
 * Names a place by name and district with a coordinate; equals compares name and district ignoring
 * case and leaves the coordinate out.
 */
package com.melreto.map.data;

public class Location {
    public String name;
    public String district;
    public Coord coord;

    public Location(String name, String district, Coord coord) {
        this.name = name;
        this.district = district;
        this.coord = coord;
    }

    @Override
    public boolean equals(Object o) {
        Location location = (Location) o;
        return name.compareToIgnoreCase(location.name) == 0 && district.compareToIgnoreCase(location.district) == 0;
    }
}

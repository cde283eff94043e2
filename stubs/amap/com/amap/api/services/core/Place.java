// Stand-in for the AMap SDKs (stubs/amap): the place list behind the search and location stand-ins.
package com.amap.api.services.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in helper, no class of the AMap SDK: the place list that the search and location
 * stand-ins answer from. It is read once from the classpath resource places.txt (stubs/data):
 * name, district, longitude, latitude, tab-separated, '#' starts a comment line.
 */
public class Place {
    public final String name;
    public final String district;
    public final double longitude;
    public final double latitude;

    private static List<Place> sPlaces;

    private Place(String name, String district, double longitude, double latitude) {
        this.name = name;
        this.district = district;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public static synchronized List<Place> all() {
        if (sPlaces == null) {
            List<Place> places = new ArrayList<>();
            InputStream in = Place.class.getClassLoader().getResourceAsStream("places.txt");
            if (in == null)
                throw new IllegalStateException("places.txt is not on the classpath");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] fields = line.split("\t");
                    if (line.startsWith("#") || fields.length < 4)
                        continue;
                    places.add(new Place(fields[0].trim(), fields[1].trim(),
                            Double.parseDouble(fields[2].trim()), Double.parseDouble(fields[3].trim())));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            sPlaces = Collections.unmodifiableList(places);
        }
        return sPlaces;
    }

    /** How far from the listed places a point still lies in their city, in metres. */
    private static final double kCityReach = 30000;

    /**
     * The place closest to the point, or null when the list is empty or the point lies outside
     * the city of the list (farther than kCityReach from every place).
     */
    public static Place nearest(double latitude, double longitude) {
        Place nearest = null;
        for (Place place : all()) {
            if (nearest == null || place.distance(latitude, longitude) < nearest.distance(latitude, longitude))
                nearest = place;
        }
        return nearest == null || nearest.distance(latitude, longitude) > kCityReach ? null : nearest;
    }

    /**
     * Great-circle distance from this place to the point, in metres.
     */
    public double distance(double latitude, double longitude) {
        double dLat = Math.toRadians(latitude - this.latitude);
        double dLng = Math.toRadians(longitude - this.longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(this.latitude))
                * Math.cos(Math.toRadians(latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }
}

package com.melreto.map.data;

public class Utils {

    /**
     * Scales the bounds around their centre.
     *
     * @return [0] min longitude, [1] min latitude, [2] max longitude, [3] max latitude
     */
    public static float[] expand(float[] rect, float scale) {
        // Example: rect [0,0,2,2] with scale 1.5 gives width and height 3 around centre (1,1), so
        // the result is [-0.5,-0.5,2.5,2.5].
        float width = (rect[2] - rect[0]) * scale;
        float height = (rect[3] - rect[1]) * scale;
        float[] expand = new float[4];
        expand[0] = (rect[2] + rect[0] - width) * 0.5f;
        expand[2] = (rect[2] + rect[0] + width) * 0.5f;
        expand[1] = (rect[3] + rect[1] - height) * 0.5f;
        expand[3] = (rect[3] + rect[1] + height) * 0.5f;
        return expand;
    }

    /**
     * Grows the bounds so that they contain the coordinate.
     *
     * @return [0] min longitude, [1] min latitude, [2] max longitude, [3] max latitude
     */
    public static float[] expand(float[] rect, Coord coord) {
        // Works on a copy so the input rect is never modified. Example: rect [0,0,1,1] with coord
        // (2,0.5) gives [0,0,2,1].
        float[] expand = new float[4];
        expand[0] = rect[0];
        expand[1] = rect[1];
        expand[2] = rect[2];
        expand[3] = rect[3];
        if (expand[0] > coord.longitude) {
            expand[0] = coord.longitude;
        }
        if (expand[1] > coord.latitude) {
            expand[1] = coord.latitude;
        }
        if (expand[2] < coord.longitude) {
            expand[2] = coord.longitude;
        }
        if (expand[3] < coord.latitude) {
            expand[3] = coord.latitude;
        }
        return expand;
    }
}

/*
 * Holds a line's Info and its up and down routes, as filled in by Fetch.
 */
package com.melreto.map.data.line;

public class Detail {
    public Info info;

    public Route down, up;
}

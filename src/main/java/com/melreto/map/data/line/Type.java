/*
 * Defines line kinds and direction sets, whose ordinals serve as indices when records are read and
 * stored.
 */
package com.melreto.map.data.line;

public class Type {
    public enum LineType {
        Bus, Metro, Ferry,
    }

    public enum LineDir {
        Up, UpDown,
    }
}

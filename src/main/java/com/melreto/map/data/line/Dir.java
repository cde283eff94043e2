/*
 * Holds the end stations and the first and last times for one direction, read as four strings in
 * this fixed order from a Reader.
 */
package com.melreto.map.data.line;

import com.melreto.map.tool.Reader;

public class Dir {
    public String firstStation, lastStation;
    public String earlyTime, lastTime;

    public Dir(Reader reader) {
        this.firstStation = reader.readString();
        this.lastStation = reader.readString();
        this.earlyTime = reader.readString();
        this.lastTime = reader.readString();
    }
}

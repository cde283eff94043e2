/*
 * Parses a line's info record. It reads a type byte used as a LineType index, then the
 * up-direction Dir, then a flag byte. A positive flag marks the line UpDown and is followed by the
 * down Dir; otherwise dir stays Up and down stays null.
 */
package com.melreto.map.data.line;

import com.melreto.map.tool.Reader;

public class Info {
    public String name;
    public Type.LineType type;
    public Type.LineDir dir;
    public Dir up, down;

    public Info(String name, byte[] data) {
        this.name = name;
        Reader reader = new Reader(data);

        int type = reader.readByte();
        Type.LineType[] types = Type.LineType.values();
        if (type < 0 || type >= types.length) {
            throw new IllegalArgumentException("invalid line type: " + type);
        }
        this.type = types[type];
        this.up = new Dir(reader);
        this.dir = Type.LineDir.Up;
        if (reader.readByte() > 0) {
            this.dir = Type.LineDir.UpDown;
            this.down = new Dir(reader);
        }
    }
}

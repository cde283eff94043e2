/*
 * Parses a binary payload into a list of lines and a list of station ids. The constructor reads
 * everything from one Reader in order: a line count, that many Line records, then a station count
 * and that many ints, but the station part is read only when at least one line was read.
 */
package com.melreto.map.data.line;

import com.melreto.map.tool.Reader;

public class Around {
    public Line[] lines;
    public int[] stationIds;

    public class Line {
        public String name;
        public Type.LineType type;
        public Dir dir;

        public Line(Reader reader) {
            this.name = reader.readString();
            this.type = valueAt(Type.LineType.values(), reader.readByte());
            this.dir = valueAt(Dir.values(), reader.readByte());
        }
    }

    public enum Dir {
        Up, Down, UpDown,
    }

    public Around(byte[] data) {
        Reader reader = new Reader(data);
        int n = readCount(reader, data.length);
        this.lines = new Line[n];
        for (int i = 0; i < n; ++i) {
            this.lines[i] = new Line(reader);
        }

        // With zero lines no station count is read, so stationIds stays empty.
        n = n > 0 ? readCount(reader, data.length) : 0;
        this.stationIds = new int[n];
        for (int i = 0; i < n; ++i) {
            this.stationIds[i] = reader.readInt();
        }
    }

    /**
     * Rejects negative counts and counts above the payload's byte length, so no array can grow
     * larger than data.length.
     */
    private static int readCount(Reader reader, int limit) {
        int n = reader.readInt();
        if (n < 0 || n > limit) {
            throw new IllegalArgumentException("invalid count: " + n);
        }
        return n;
    }

    private static <E> E valueAt(E[] values, int index) {
        if (index < 0 || index >= values.length) {
            throw new IllegalArgumentException("invalid index: " + index);
        }
        return values[index];
    }
}

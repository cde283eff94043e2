/*
 * Keeps the list of recent line searches, newest first and capped at 50, saved as a protobuf
 * message in the "history" storage directory. Lines first moves entries from the old
 * "line_history" preferences into the file, then loads the file. insert and clear change the
 * in-memory list and rewrite the whole file. Types cross between Type.LineType and the protobuf
 * enum by ordinal, so both enums must list their values in the same order.
 */
package com.melreto.map.data.line;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.protobuf.InvalidProtocolBufferException;
import com.melreto.map.data.Storage;

import java.util.ArrayList;
import java.util.Map;

/**
 * 搜索历史
 */
public class History {
    private static final String kMainDir = "history";

    public class Line {
        public Type.LineType type;
        public String name;

        public Line(Type.LineType t, String n) {
            type = t;
            name = n;
        }

        @Override
        public String toString() {
            return "Line{" +
                    "name='" + name + '\'' +
                    '}';
        }

        /**
         * Equality compares only names and ignores case, so the same name with a different type
         * still counts as a duplicate in insert.
         */
        @Override
        public boolean equals(Object o) {
            Line other = (Line) o;
            return name.compareToIgnoreCase(other.name) == 0;
        }
    }

    public class Lines {
        private static final String kFileName = "line.dat";
        private static final int kMaxSize = 50;

        public ArrayList<Line> lines = new ArrayList<>();

        public Lines(Context context) {
            importLegacy(context);

            byte[] content = Storage.readBytes(context, kMainDir, kFileName);
            try {
                // A missing file parses as an empty message, which gives an empty list.
                if (null == content) {
                    content = new byte[0];
                }
                com.melreto.map.data.History.Lines data = com.melreto.map.data.History.Lines.parseFrom(content);
                for (int i = 0; i < data.getLinesCount(); ++i) {
                    com.melreto.map.data.History.Line line = data.getLines(i);
                    lines.add(new Line(Type.LineType.values()[line.getType().ordinal()], line.getName()));
                }
            } catch (InvalidProtocolBufferException e) {
                // A corrupt file is logged and leaves the list empty, because the legacy import
                // has already cleared it.
                e.printStackTrace();
            }
        }

        public void insert(Context context, Line line) {
            // Removing an equal entry first moves a repeated search to the front instead of adding
            // it twice. Trimming to 49 before prepending keeps at most 50, so a full list of 50
            // drops its oldest entry and then grows back to 50.
            lines.remove(line);
            while (lines.size() >= kMaxSize) {
                lines.remove(lines.size() - 1);
            }
            lines.add(0, line);
            store(context);
        }

        public void clear(Context context) {
            lines.clear();
            store(context);
        }

        private byte[] build() {
            com.melreto.map.data.History.Lines.Builder lines = com.melreto.map.data.History.Lines.newBuilder();
            for (int i = 0; i < this.lines.size(); ++i) {
                Line entry = this.lines.get(i);
                com.melreto.map.data.History.Line.Builder line = com.melreto.map.data.History.Line.newBuilder();
                line.setType(com.melreto.map.data.History.Line.Type.forNumber(entry.type.ordinal()));
                line.setName(entry.name);
                lines.addLines(line.build());
            }
            return lines.build().toByteArray();
        }

        private void store(Context context) {
            Storage.writeBytes(context, kMainDir, kFileName, build());
        }

        /**
         * Old entries are read under the keys "0" up to total minus one, and each is imported as a
         * Bus line. They are written to the file and then dropped from memory, so the
         * constructor's file load does not add them twice. The preferences are removed afterwards,
         * so a later construction finds nothing left to import.
         */
        private void importLegacy(Context context) {
            SharedPreferences sp = context.getSharedPreferences("line_history", Context.MODE_PRIVATE);
            Map data = sp.getAll();
            int total = data.size();
            if (total > 0) {
                for (int i = 0; i < total; ++i) {
                    String key = Integer.toString(i);
                    lines.add(new Line(Type.LineType.Bus, (String) data.get(key)));
                }
                store(context);
                lines.clear();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    context.deleteSharedPreferences("line_history");
                } else {
                    sp.edit().clear().apply();
                }
            }
        }
    }

    public Lines lines;

    public History(Context context) {
        lines = new Lines(context);
    }
}

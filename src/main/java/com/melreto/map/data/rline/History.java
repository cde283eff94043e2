/*
 * Keeps the user's recent real-line search history in the "rline_history" shared preferences: a
 * capped, most-recent-first list of stations and a most-recent-first JSON array of line names.
 * Each inner collection loads itself in its constructor and rewrites its whole preference entry
 * through store() after every change, so memory and preferences stay in step. Station changes
 * notify registered OnChangedListeners before storing; line changes notify no one. Stations and
 * Lines are inner classes, so they are built through a History instance, whose constructor creates
 * one of each.
 */
package com.melreto.map.data.rline;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class History {

    /**
     * Most-recent-first list of at most kMaxCount stations, saved as a JSON array under the
     * "stations" key.
     */
    public class Stations {

        private List<OnChangedListener> listeners = new ArrayList<>();

        /**
         * Public and mutable: code that edits it directly skips both listener notification and
         * store().
         */
        public List<Station> list = new ArrayList<>();

        private int kMaxCount = 10;

        public Stations(Context context) {
            SharedPreferences preferences = context.getSharedPreferences("rline_history", Context.MODE_PRIVATE);
            String string = preferences.getString("stations", "");
            // An empty or missing "stations" value triggers a one-time import from the legacy
            // preferences. Once stored, even an empty list is saved as "[]", whose length is 2, so
            // the import does not run again.
            if (string.length() > 0) {
                JSONArray json = JSONArray.parseArray(string);
                for (int i = 0; i < json.size(); ++i) {
                    list.add(new Station(json.getJSONObject(i)));
                }
            } else {
                importLegacy(context);
            }
        }

        public void add(OnChangedListener listener) {
            listeners.add(listener); 
        } 

        public void remove(OnChangedListener listener) {
            listeners.remove(listener);
        }

        /**
         * Moves the station to the front. remove() matches with Station.equals, so an existing
         * matching entry is dropped first and duplicates never build up. For example, with 10
         * entries and a new station, the list grows to 11 and the loop trims the oldest, last
         * entry to get back to 10.
         */
        public void add(Context context, Station station) {
            list.remove(station);
            list.add(0, station);
            while (list.size() > kMaxCount) {
                list.remove(list.size() - 1);
            }
            // Listeners run before the list is persisted, so they see the new contents in memory.
            for (int i = 0; i < listeners.size(); ++i) {
                listeners.get(i).onChanged(); 
            }
            store(context);
        }

        public boolean contains(Station station) {
            return list.contains(station);
        }

        public void remove(Context context, Station station) {
            list.remove(station);
            for (int i = 0; i < listeners.size(); ++i) {
                listeners.get(i).onChanged(); 
            }
            store(context);
        }

        public void remove(Context context, int position) {
            // An out-of-range position throws IndexOutOfBoundsException here, before any listener
            // is called or anything is stored.
            list.remove(position);
            for (int i = 0; i < listeners.size(); ++i) {
                listeners.get(i).onChanged(); 
            }
            store(context);
        }

        public void clear(Context context) {
            list.clear();
            for (int i = 0; i < listeners.size(); ++i) {
                listeners.get(i).onChanged(); 
            }
            store(context);
        }

        // Migrates entries from the legacy history preferences and clears them.
        private void importLegacy(Context context) {
            SharedPreferences preferences = context.getSharedPreferences("real_line_history", Context.MODE_PRIVATE);
            Map<String, ?> all = preferences.getAll();
            int size = all.size();
            // Legacy entries are keyed "0", "1" and so on. The loop stops at the smaller of the
            // stored count and kMaxCount, so 14 legacy entries are read as keys "0" to "9".
            for (int i = 0; i < size && i < kMaxCount; ++i) {
                String string = (String)all.get(Integer.toString(i));
                // Each legacy value is a dot-separated record of line, up, start, end and name. A
                // value that does not split into exactly five parts is skipped, for example a name
                // that itself contains a dot.
                String[] strings = string.split("\\.");
                if (strings.length == 5) {
                    String line = strings[0]; 
                    String up = strings[1];
                    String start = strings[2];
                    String end = strings[3];
                    String name = strings[4];
                    // An up field of "0" becomes up=true. Sequence -1 makes equals fall back to
                    // matching by name.
                    Station station = new Station(line, start, end, name, up.equals("0"), -1); 
                    list.add(station); 
                }
            }
            // Both legacy preference files are cleared and the imported list is written to the new
            // store, so later constructions read "stations" instead.
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.apply();
            editor = context.getSharedPreferences("real_line_history_version", Context.MODE_PRIVATE).edit();
            editor.clear();
            editor.apply();
            store(context);
        }

        /**
         * Rewrites the whole list as one JSON string. apply() saves asynchronously, so the write
         * may not yet be on disk when this returns.
         */
        private void store(Context context) {
            JSONArray json = new JSONArray();
            for (int i = 0; i < list.size(); ++i) {
                json.add(list.get(i).toJson()); 
            }
            SharedPreferences preferences = context.getSharedPreferences("rline_history", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("stations", json.toJSONString()); 
            editor.apply();
        }

    }

    /**
     * Most-recent-first line names kept as a JSON array under the "lines" key, defaulting to "[]"
     * when nothing is stored. Unlike Stations, it has no size cap and no listeners.
     */
    public class Lines {

        public JSONArray list = new JSONArray();

        public Lines(Context context) {
            SharedPreferences preferences = context.getSharedPreferences("rline_history", Context.MODE_PRIVATE);
            String string = preferences.getString("lines", "[]");
            list = JSONArray.parseArray(string); 
        }

        public void add(Context context, String name) {
            // Removing the name first keeps each name once; adding the same name again just moves
            // it to index 0.
            list.remove(name);
            list.add(0, name);
            store(context);
        }

        public void clear(Context context) {
            list.clear();
            store(context);
        }

        private void store(Context context) {
            SharedPreferences preferences = context.getSharedPreferences("rline_history", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("lines", list.toJSONString()); 
            editor.apply();
        }

    }

    /**
     * One saved station on a line in one direction. A sequence of -1 marks an unknown sequence, as
     * set for legacy imports, and changes how equals matches.
     */
    public static class Station {

        public String line;
        public String start;
        public String end;
        public String name;
        public boolean up;
        public int sequence;

        public Station(String line, String start, String end,
                       String name, boolean up, int sequence) {
            this.line = line;
            this.start = start;
            this.end = end;
            this.name = name;
            this.up = up;
            this.sequence = sequence;
        }

        public Station(Station other) {
            line = other.line;
            start = other.start;
            end = other.end;
            name = other.name;
            up = other.up;
            sequence = other.sequence;
        }

        public Station(JSONObject json) {
            line = json.getString("line");
            start = json.getString("start");
            end = json.getString("end");
            name = json.getString("name");
            up = json.getBoolean("up");
            // getIntValue yields 0 when "sequence" is absent, so such records compare by sequence
            // 0 rather than by name.
            sequence = json.getIntValue("sequence");
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            json.put("line", line);
            json.put("start", start);
            json.put("end", end);
            json.put("name", name);
            json.put("up", up);
            json.put("sequence", sequence);
            return json;
        }

        // Compares by sequence when both are known, otherwise by station name.
        @Override
        public boolean equals(Object obj) {
            boolean equals = false; 
            Station other = (Station)obj;
            // Line and direction must always match. For example, a stored legacy entry with
            // sequence -1 and name X equals a new entry with sequence 7 and name X, so add()
            // replaces the old entry with the new one.
            if (other.sequence != -1 && sequence != -1) {
                if (other.line.equals(line) && other.up == up && other.sequence == sequence) {
                    equals = true; 
                } 
            } else {
                if (other.line.equals(line) && other.up == up && other.name.equals(name)) {
                    equals = true; 
                } 
            }
            return equals; 
        }

    }

    public interface OnChangedListener {

        void onChanged();

    }

    public Stations stations; 

    public Lines lines; 

    public History(Context context) {
        stations = new Stations(context);
        lines = new Lines(context);
    }

}

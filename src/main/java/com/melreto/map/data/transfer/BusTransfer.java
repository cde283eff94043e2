/*
 * Decodes a binary bus route search result that is read in sequence with a Reader: a result code
 * and then, only on success, a list of schemes. Each Scheme holds a chain of Paths, and each Path
 * holds its Lines, its Stations and the Sections drawn between consecutive stations. Every
 * constructor takes its fields from the shared Reader in a fixed order, so the order of reads in
 * these constructors is the wire format and must match the producer exactly.
 */
package com.melreto.map.data.transfer;

import com.melreto.map.data.Coord;
import com.melreto.map.tool.Reader;

public class BusTransfer {
    public enum Result {
        // 未找到可用的路径
        NoWay,
        // 某出发地或者结束地附近无站点
        NoStation,
        // 出发地和结束地太近，建议步行
        Walk,
        // 找到路径
        Succeed
    }

    public enum Type {
        // 最短路线
        Shortcut,
        // 少换乘
        LessTransfer
    }

    public Result result;
    public Scheme[] schemes;

    public BusTransfer(byte[] data) {
        Reader reader = new Reader(data);
        // The first byte is the ordinal of Result, so the declaration order NoWay=0, NoStation=1,
        // Walk=2, Succeed=3 is part of the format; reordering the enum changes what each byte
        // means.
        result = Result.values()[reader.readByte()];
        // Any result other than Succeed leaves an empty, non-null array, so callers can iterate
        // without a null check.
        schemes = new Scheme[0];
        if (result == Result.Succeed) {
            int n = reader.readInt();
            schemes = new Scheme[n];
            for (int j=0;j<n;j++)
                schemes[j] = new Scheme(reader);
        }
    }

    public class Scheme {
        public Path[] paths;

        public int walkToStartDistance;
        public int walkToStartTime;

        public int walkToEndDistance;
        public int walkToEndTime;

        public int totalWalkDistance;
        public int totalBusDistance;
        public int totalTime;

        public Scheme(Reader reader) {
            // The path count is stored minus one: a byte of 0 means one path, and 2 means three
            // paths.
            int count = reader.readByte() + 1;
            totalTime = reader.readInt();
            totalBusDistance = 0;
            totalWalkDistance = 0;
            walkToStartDistance = reader.readInt();
            walkToStartTime = reader.readInt();
            paths = new Path[count];
            for (int i=0;i<count;i++) {
                paths[i] = new Path(reader);

                totalBusDistance += paths[i].distance;
                // Walking totals add each path's walkDistance here and walkToEndDistance after the
                // loop, while walkToStartDistance stays only in its own field. Bus distance is the
                // sum of Path.distance.
                totalWalkDistance += paths[i].walkDistance;
            }
            walkToEndDistance = reader.readInt();
            walkToEndTime = reader.readInt();
            totalWalkDistance += walkToEndDistance;
        }

        /**
         * Returns [min longitude, min latitude, max longitude, max latitude] over every station.
         * Starting from MAX and -MAX lets the first station set all four values; for example,
         * stations (121.4, 31.2) and (121.5, 31.1) give [121.4, 31.1, 121.5, 31.2]. With no
         * stations the starting values come back unchanged.
         */
        public float[] getBounds() {
            float[] bounds = new float[]{Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            for (Path path : paths) {
                for (Station station : path.stations) {
                    float longitude = station.coord.longitude;
                    float latitude = station.coord.latitude;
                    if (bounds[0] > longitude)
                        bounds[0] = longitude;
                    if (bounds[1] > latitude)
                        bounds[1] = latitude;
                    if (bounds[2] < longitude)
                        bounds[2] = longitude;
                    if (bounds[3] < latitude)
                        bounds[3] = latitude;
                }
            }
            return bounds;
        }
    }

    public class Path {
        public int walkDistance;
        public int walkTime;

        public int distance;
        public int time;

        public Line[] lines;
        public Section[] sections;
        public Station[] stations;

        /**
         * Reads the lines, walk distance and time, station count, bus distance and time, and the
         * stations, then one Section fewer than the number of stations.
         */
        public Path(Reader reader) {
            int count = reader.readInt();
            lines = new Line[count];
            for (int j=0;j<count;j++)
                lines[j] = new Line(reader);

            walkDistance = reader.readInt();
            walkTime     = reader.readInt();

            count = reader.readInt();
            distance = reader.readInt();
            time     = reader.readInt();

            stations = new Station[count];
            for (int j=0;j<count;j++)
                stations[j] = new Station(reader);

            // There is one Section for each gap between consecutive stations, so 4 stations give 3
            // sections. The data must hold at least one station, since a count of 0 gives a
            // negative array size.
            count--;
            sections = new Section[count];
            for (int j=0;j<count;j++)
                sections[j] = new Section(reader);
        }
    }

    public class Line {
        public String name;
        public String start;
        public String end;

        public Line(Reader reader) {
            name = reader.readString();
            start = reader.readString();
            end = reader.readString();
        }
    }

    public class Station {
        public String name;
        public Coord coord;

        public Station(Reader reader) {
            name = reader.readString();
            coord = new Coord(reader);
        }
    }

    public class Section {
        public Coord[] coords;

        /**
         * Each section is a count followed by that many Coord values, each read by Coord's own
         * Reader constructor.
         */
        public Section(Reader reader) {
            int count = reader.readInt();
            coords = new Coord[count];
            for (int j=0;j<count;j++)
                coords[j] = new Coord(reader);
        }
    }
}

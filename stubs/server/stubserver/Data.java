// Stand-in server (stubs/server), no part of the app: the three servers of net/Url.java.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server (stubs/server), no part of the app: the transit data it answers from, read from
 * the text files of stubs/server/data (a path relative to the working directory, the project
 * root), with the distances and timetables computed from it.
 */
class Data {
	static final Path kDir = Paths.get("stubs", "server", "data");
	static final int kDay = 24 * 3600;
	// seconds a vehicle stands at each stop
	static final int kDwell = 30;

	static class Stop {
		String name;
		int id;
		double lon, lat;
	}

	static class Line {
		String name;
		// 0 bus, 1 metro, 2 ferry: the order of the app's Type.LineType
		int type;
		// seconds between departures
		int headway;
		// meters per second
		double speed;
		List<Dir> dirs = new ArrayList<>();
	}

	/**
	 * One direction of a line: its stops in order, the shape through them and its timetable.
	 */
	static class Dir {
		Line line;
		String early, late;
		List<Stop> stops = new ArrayList<>();
		List<double[]> points = new ArrayList<>();
		List<Integer> at = new ArrayList<>();
		double[] dist;

		Stop stop(int k) {
			return stops.get(k);
		}

		Stop first() {
			return stops.get(0);
		}

		Stop last() {
			return stops.get(stops.size() - 1);
		}

		// the shape from stop k to stop k + 1
		List<double[]> section(int k) {
			return points.subList(at.get(k), at.get(k + 1) + 1);
		}

		// seconds from the departure at the first stop to stop k
		int sec(int k) {
			return (int) Math.round(dist[k] / line.speed) + kDwell * k;
		}

		// departures from the first stop, in seconds of the day
		List<Integer> departures() {
			List<Integer> list = new ArrayList<>();
			for (int d = seconds(early); d <= seconds(late); d += line.headway)
				list.add(d);
			return list;
		}

		/**
		 * The departure of the first vehicle that reaches stop k at time t or later, on a later
		 * day when none is left today.
		 */
		int next(int k, int t) {
			for (int day = 0; ; day += kDay)
				for (int d : departures())
					if (day + d + sec(k) >= t)
						return day + d;
		}

		void measure() {
			dist = new double[stops.size()];
			for (int k = 1; k < stops.size(); k++) {
				dist[k] = dist[k - 1];
				for (int p = at.get(k - 1); p < at.get(k); p++)
					dist[k] += meters(points.get(p), points.get(p + 1));
			}
		}
	}

	List<Line> lines = new ArrayList<>();
	List<String> realtime = new ArrayList<>();
	Map<String, Integer> versions = new HashMap<>();
	List<String[]> announcements = new ArrayList<>();

	Data() throws IOException {
		Map<String, Integer> ids = new HashMap<>();
		Line line = null;
		List<String[]> times = new ArrayList<>();
		for (String[] f : rows("lines.txt")) {
			if (f[0].equals("line")) {
				build(line, times);
				line = new Line();
				line.name = f[1];
				line.type = Arrays.asList("bus", "metro", "ferry").indexOf(f[2]);
				line.headway = Integer.parseInt(f[3]) * 60;
				line.speed = Double.parseDouble(f[4]) / 3.6;
				line.dirs.add(new Dir());
				times.clear();
			} else if (f[0].equals("time")) {
				times.add(f);
			} else {
				Dir up = line.dirs.get(0);
				up.points.add(new double[] {Double.parseDouble(f[f.length - 2]), Double.parseDouble(f[f.length - 1])});
				if (f[0].equals("stop")) {
					Stop stop = new Stop();
					stop.name = f[1];
					stop.lon = Double.parseDouble(f[2]);
					stop.lat = Double.parseDouble(f[3]);
					stop.id = ids.computeIfAbsent(f[1], name -> ids.size() + 1);
					up.stops.add(stop);
					up.at.add(up.points.size() - 1);
				}
			}
		}
		build(line, times);
		for (String[] f : rows("realtime.txt"))
			realtime.add(f[0]);
		for (String[] f : rows("versions.txt"))
			versions.put(f[0], Integer.parseInt(f[1]));
		for (String[] f : rows("announcements.txt"))
			announcements.add(f);
	}

	/**
	 * Finishes a line read from the file: the up direction as listed and, with a second time row,
	 * the down direction along the same stops and shape reversed.
	 */
	private void build(Line line, List<String[]> times) {
		if (line == null)
			return;
		Dir up = line.dirs.get(0);
		if (times.size() > 1) {
			Dir down = new Dir();
			down.stops.addAll(up.stops);
			Collections.reverse(down.stops);
			down.points.addAll(up.points);
			Collections.reverse(down.points);
			for (int i = up.at.size() - 1; i >= 0; i--)
				down.at.add(up.points.size() - 1 - up.at.get(i));
			line.dirs.add(down);
		}
		for (int i = 0; i < line.dirs.size(); i++) {
			Dir dir = line.dirs.get(i);
			dir.line = line;
			dir.early = times.get(i)[1];
			dir.late = times.get(i)[2];
			dir.measure();
		}
		lines.add(line);
	}

	Line line(String name) {
		for (Line line : lines)
			if (line.name.equals(name))
				return line;
		return null;
	}

	// the tab-separated fields of each line of a data file, comments and blank lines left out
	private static List<String[]> rows(String file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String s : Files.readAllLines(kDir.resolve(file), StandardCharsets.UTF_8))
			if (!s.trim().isEmpty() && !s.startsWith("#"))
				rows.add(s.split("\t"));
		return rows;
	}

	static int seconds(String time) {
		String[] f = time.split(":");
		return Integer.parseInt(f[0]) * 3600 + Integer.parseInt(f[1]) * 60;
	}

	static double meters(double[] a, double[] b) {
		return meters(a[0], a[1], b[0], b[1]);
	}

	static double meters(Stop a, double lon, double lat) {
		return meters(a.lon, a.lat, lon, lat);
	}

	// equirectangular distance, close enough within a city
	static double meters(double lon1, double lat1, double lon2, double lat2) {
		double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
		double y = Math.toRadians(lat2 - lat1);
		return Math.sqrt(x * x + y * y) * 6371000;
	}
}

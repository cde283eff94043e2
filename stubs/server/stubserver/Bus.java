// Stand-in server (stubs/server), no part of the app: the three servers of net/Url.java.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in server (stubs/server), no part of the app: the answers of the line server (port 8088),
 * computed over the data in the layouts that the app's data/line and data/transfer classes read.
 */
class Bus {
	// meters walked at most from the start to a stop and from a stop to the end
	private static final int kWalk = 1000;
	// meters walked at most between two lines at a change
	private static final int kChange = 500;
	// a trip shorter than this many meters is walked
	private static final int kNear = 800;
	// meters per second on foot
	private static final double kFoot = 1.2;
	private static final int kSchemes = 6;

	private final Data mData;

	Bus(Data data) {
		mData = data;
	}

	/**
	 * linePrompt and lineSearch: the names containing the key, the earliest match first, then the
	 * shorter name.
	 */
	byte[] names(String key) {
		List<String> names = new ArrayList<>();
		for (Data.Line line : mData.lines)
			if (line.name.contains(key))
				names.add(line.name);
		names.sort(Comparator.comparing((String name) -> name.indexOf(key)).thenComparing(String::length).thenComparing(name -> name));
		Out out = new Out().writeInt(names.size());
		for (String name : names)
			out.writeString(name);
		return out.bytes();
	}

	// lineInfo: the type and each direction's terminals and times; nothing for an unknown line
	byte[] info(String name) {
		Data.Line line = mData.line(name);
		if (line == null)
			return new byte[0];
		Out out = dir(new Out().writeByte(line.type), line.dirs.get(0)).writeByte(line.dirs.size() - 1);
		if (line.dirs.size() > 1)
			dir(out, line.dirs.get(1));
		return out.bytes();
	}

	private static Out dir(Out out, Data.Dir dir) {
		return out.writeString(dir.first().name).writeString(dir.last().name).writeString(dir.early).writeString(dir.late);
	}

	// lineDetail2: the stations and the shape of the asked direction; nothing when there is none
	byte[] detail(String name, boolean up) {
		Data.Line line = mData.line(name);
		if (line == null || line.dirs.size() <= (up ? 0 : 1))
			return new byte[0];
		Data.Dir dir = line.dirs.get(up ? 0 : 1);
		Out out = new Out().writeInt(dir.stops.size());
		for (Data.Stop stop : dir.stops)
			out.station(stop);
		out.writeInt(dir.stops.size() - 1);
		for (int k = 0; k + 1 < dir.stops.size(); k++)
			out.section(dir.section(k));
		return out.bytes();
	}

	/**
	 * aroundSearch: the lines with a stop within the radius, each with the directions that can be
	 * boarded there (a direction's last stop does not count), then the ids of those stops.
	 */
	byte[] around(double x, double y, double radius) {
		List<Data.Line> lines = new ArrayList<>();
		List<Integer> dirs = new ArrayList<>();
		Set<Integer> ids = new TreeSet<>();
		for (Data.Line line : mData.lines) {
			int bits = 0;
			for (int i = 0; i < line.dirs.size(); i++) {
				Data.Dir dir = line.dirs.get(i);
				for (Data.Stop stop : dir.stops)
					if (Data.meters(stop, x, y) <= radius) {
						ids.add(stop.id);
						if (stop != dir.last())
							bits |= 1 << i;
					}
			}
			// 1 up, 2 down, 3 both: Around.Dir Up, Down, UpDown
			if (bits > 0) {
				lines.add(line);
				dirs.add(bits - 1);
			}
		}
		Out out = new Out().writeInt(lines.size());
		for (int n = 0; n < lines.size(); n++)
			out.writeString(lines.get(n).name).writeByte(lines.get(n).type).writeByte(dirs.get(n));
		if (lines.isEmpty())
			return out.bytes();
		out.writeInt(ids.size());
		for (int id : ids)
			out.writeInt(id);
		return out.bytes();
	}

	// one ride: a direction from stop index `from` to stop index `to`
	private static class Leg {
		Data.Dir dir;
		int from, to;

		Leg(Data.Dir dir, int from, int to) {
			this.dir = dir;
			this.from = from;
			this.to = to;
		}
	}

	private static class Scheme {
		Leg[] legs;
		// meters walked before each leg, and last to the end
		int[] walks;
		// seconds from the asked time to the arrival
		int time;
	}

	/**
	 * transfer: direct rides and rides with one change between stops near the start and the end,
	 * timed from the asked time over the timetables, ordered by time (type 0) or by fewer changes
	 * (type 1); metro lines only when asked.
	 */
	byte[] transfer(double[] start, double[] end, int type, int time, boolean metro) {
		Out out = new Out();
		if (Data.meters(start, end) <= kNear)
			return out.writeByte(2).bytes();
		List<Data.Dir> dirs = new ArrayList<>();
		for (Data.Line line : mData.lines)
			if (metro || line.type != 1)
				dirs.addAll(line.dirs);
		if (!near(dirs, start) || !near(dirs, end))
			return out.writeByte(1).bytes();
		// the fastest direct ride per direction, [a][0], and with a change to direction b, [a][b + 1]
		Scheme[][] best = new Scheme[dirs.size()][dirs.size() + 1];
		for (int na = 0; na < dirs.size(); na++) {
			Data.Dir a = dirs.get(na);
			for (int i = 0; i < a.stops.size(); i++) {
				if (Data.meters(point(a.stop(i)), start) > kWalk)
					continue;
				for (int k = i + 1; k < a.stops.size(); k++) {
					best[na][0] = faster(best[na][0], plan(start, end, time, new Leg(a, i, k)));
					for (int nb = 0; nb < dirs.size(); nb++) {
						Data.Dir b = dirs.get(nb);
						for (int m = 0; m < b.stops.size() && b.line != a.line; m++)
							for (int j = m + 1; j < b.stops.size(); j++)
								best[na][nb + 1] = faster(best[na][nb + 1], plan(start, end, time, new Leg(a, i, k), new Leg(b, m, j)));
					}
				}
			}
		}
		// a change is kept only when it is faster than every direct ride
		int direct = Integer.MAX_VALUE;
		for (Scheme[] row : best)
			direct = row[0] != null ? Math.min(direct, row[0].time) : direct;
		List<Scheme> schemes = new ArrayList<>();
		for (Scheme[] row : best)
			for (Scheme scheme : row)
				if (scheme != null && (scheme.legs.length == 1 || scheme.time < direct))
					schemes.add(scheme);
		if (schemes.isEmpty())
			return out.writeByte(0).bytes();
		Comparator<Scheme> order = Comparator.comparingInt(s -> s.time);
		schemes.sort(type == 1 ? Comparator.<Scheme>comparingInt(s -> s.legs.length).thenComparing(order) : order);
		schemes = schemes.subList(0, Math.min(kSchemes, schemes.size()));
		out.writeByte(3).writeInt(schemes.size());
		for (Scheme scheme : schemes) {
			out.writeByte(scheme.legs.length - 1).writeInt(scheme.time).writeInt(scheme.walks[0]).writeInt(foot(scheme.walks[0]));
			for (int n = 0; n < scheme.legs.length; n++) {
				Leg leg = scheme.legs[n];
				Data.Dir dir = leg.dir;
				out.writeInt(1).writeString(dir.line.name).writeString(dir.first().name).writeString(dir.last().name);
				out.writeInt(scheme.walks[n]).writeInt(foot(scheme.walks[n]));
				out.writeInt(leg.to - leg.from + 1).writeInt((int) Math.round(dir.dist[leg.to] - dir.dist[leg.from])).writeInt(dir.sec(leg.to) - dir.sec(leg.from));
				for (int k = leg.from; k <= leg.to; k++)
					out.writeString(dir.stop(k).name).writeFloat(dir.stop(k).lon).writeFloat(dir.stop(k).lat);
				for (int k = leg.from; k < leg.to; k++)
					out.section(dir.section(k));
			}
			int last = scheme.walks[scheme.legs.length];
			out.writeInt(last).writeInt(foot(last));
		}
		return out.bytes();
	}

	private static boolean near(List<Data.Dir> dirs, double[] point) {
		for (Data.Dir dir : dirs)
			for (Data.Stop stop : dir.stops)
				if (Data.meters(stop, point[0], point[1]) <= kWalk)
					return true;
		return false;
	}

	private static Scheme faster(Scheme a, Scheme b) {
		return a == null || b != null && b.time < a.time ? b : a;
	}

	/**
	 * The trip over the legs from the start to the end leaving at `time`, or null when one of its
	 * walks is too long.
	 */
	private static Scheme plan(double[] start, double[] end, int time, Leg... legs) {
		Scheme scheme = new Scheme();
		scheme.legs = legs;
		scheme.walks = new int[legs.length + 1];
		double[] at = start;
		for (int n = 0; n <= legs.length; n++) {
			double[] to = n < legs.length ? point(legs[n].dir.stop(legs[n].from)) : end;
			scheme.walks[n] = (int) Math.round(Data.meters(at, to));
			if (scheme.walks[n] > (n == 0 || n == legs.length ? kWalk : kChange))
				return null;
			if (n < legs.length)
				at = point(legs[n].dir.stop(legs[n].to));
		}
		int t = time;
		for (int n = 0; n < legs.length; n++) {
			Leg leg = legs[n];
			t = leg.dir.next(leg.from, t + foot(scheme.walks[n])) + leg.dir.sec(leg.to);
		}
		scheme.time = t + foot(scheme.walks[legs.length]) - time;
		return scheme;
	}

	private static double[] point(Data.Stop stop) {
		return new double[] {stop.lon, stop.lat};
	}

	private static int foot(int meters) {
		return (int) Math.round(meters / kFoot);
	}
}

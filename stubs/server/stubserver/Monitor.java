// Stand-in server (stubs/server), no part of the app: the three servers of net/Url.java.
package stubserver;

import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import protoc.Protoc;

/**
 * Stand-in server (stubs/server), no part of the app: app/rls/monitor. Vehicles leave each line's
 * first stop by its timetable and are placed along the route by the clock.
 */
class Monitor {
	// vehicles or departures told per stop
	private static final int kItems = 3;

	private final Data mData;

	Monitor(Data data) {
		mData = data;
	}

	/**
	 * One answer per asked stop, in the order asked, at `now` seconds of the day.
	 */
	byte[] answer(Protoc.Request request, int now) throws InvalidProtocolBufferException {
		Protoc.Response.Builder response = Protoc.Response.newBuilder();
		for (Any any : request.getItemsList()) {
			Message item;
			if (any.is(Protoc.Request.Sequence.class)) {
				Protoc.Request.Sequence s = any.unpack(Protoc.Request.Sequence.class);
				item = item(s.getInfo(), s.getLine(), s.getDirection(), s.getSequence(), null, now);
			} else {
				Protoc.Request.Name s = any.unpack(Protoc.Request.Name.class);
				item = item(s.getInfo(), s.getLine(), s.getDirection(), -1, s.getName(), now);
			}
			response.addItems(Any.pack(item));
		}
		return response.build().toByteArray();
	}

	/**
	 * Monitor with the vehicles on their way to the stop, or Dispatch with the next departures
	 * from the first stop when none is; Error for a line without real-time data or a stop it does
	 * not have.
	 */
	private Message item(boolean info, String name, boolean up, int k, String stop, int now) {
		Data.Line line = mData.realtime.contains(name) ? mData.line(name) : null;
		Data.Dir dir = line == null || line.dirs.size() <= (up ? 0 : 1) ? null : line.dirs.get(up ? 0 : 1);
		// a stop asked by name: its first place in the direction
		for (int i = dir == null || stop == null ? -1 : dir.stops.size() - 1; i >= 0; i--)
			if (dir.stop(i).name.equals(stop))
				k = i;
		if (dir == null || k < 0 || k >= dir.stops.size())
			return Protoc.Response.Error.newBuilder().setInfo(Protoc.Info.newBuilder().setName(name)).build();
		List<Protoc.Response.Monitor.Item> cars = new ArrayList<>();
		// yesterday's late departures may still be on the way after midnight
		for (int day : new int[] {-Data.kDay, 0})
			for (int d : dir.departures()) {
				int start = day + d;
				if (start <= now && start + dir.sec(k) >= now) {
					int j = k;
					while (start + dir.sec(j) > now)
						j--;
					cars.add(Protoc.Response.Monitor.Item.newBuilder().setTime(start + dir.sec(k) - now).setStops(k - j).build());
				}
			}
		if (!cars.isEmpty()) {
			cars.sort(Comparator.comparingInt(Protoc.Response.Monitor.Item::getTime));
			Protoc.Response.Monitor.Builder monitor = Protoc.Response.Monitor.newBuilder().addAllItems(cars.subList(0, Math.min(kItems, cars.size())));
			if (info)
				monitor.setInfo(info(line));
			return monitor.build();
		}
		Protoc.Response.Dispatch.Builder dispatch = Protoc.Response.Dispatch.newBuilder();
		for (int day = 0; dispatch.getItemsCount() < kItems; day += Data.kDay)
			for (int d : dir.departures())
				if (day + d > now && dispatch.getItemsCount() < kItems)
					dispatch.addItems(Protoc.Response.Dispatch.Item.newBuilder().setTime(String.format("%02d:%02d", d / 3600, d / 60 % 60)));
		if (info)
			dispatch.setInfo(info(line));
		return dispatch.build();
	}

	// the line's name and, per direction, its station names and first and last times
	private static Protoc.Info info(Data.Line line) {
		Protoc.Info.Builder info = Protoc.Info.newBuilder().setName(line.name);
		for (Data.Dir dir : line.dirs) {
			Protoc.Route.Builder route = Protoc.Route.newBuilder();
			route.setTime(Protoc.Route.Time.newBuilder().setEarly(dir.early).setLate(dir.late));
			for (Data.Stop stop : dir.stops)
				route.addNames(stop.name);
			info.addRoutes(route);
		}
		return info.build();
	}
}

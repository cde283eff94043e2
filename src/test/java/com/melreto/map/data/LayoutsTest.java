/*
 * Tests the byte layouts that Info, Route, Around and BusTransfer parse in their constructors. W
 * writes each answer field by field. Each test checks the parsed fields of a valid answer, then
 * uses rejected to expect IllegalArgumentException from out-of-range type or direction bytes,
 * negative counts, or counts larger than the remaining bytes can hold.
 */
package com.melreto.map.data;

import com.melreto.map.data.line.Around;
import com.melreto.map.data.line.Info;
import com.melreto.map.data.line.Route;
import com.melreto.map.data.line.Type;
import com.melreto.map.data.transfer.BusTransfer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * The Reader layouts of the bus server's answers, as the data classes parse them.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	/**
	 * Little-endian ints, bytes and floats; strings as a UTF-16 unit count and UTF-16LE units.
	 */
	private static class W {
		/**
		 * A fixed 4096 bytes is enough for these answers; writing past it would throw
		 * BufferOverflowException.
		 */
		private final ByteBuffer buffer = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);

		W i(int... values) {
			for (int v : values) buffer.putInt(v);
			return this;
		}

		/**
		 * Narrows each value to a byte, so -1 is written as 0xFF.
		 */
		W b(int... values) {
			for (int v : values) buffer.put((byte) v);
			return this;
		}

		W f(float... values) {
			for (float v : values) buffer.putFloat(v);
			return this;
		}

		/**
		 * The count is char units, not bytes: "莘庄" takes 4 bytes of count plus 4 bytes of units.
		 */
		W s(String... values) {
			for (String v : values) {
				buffer.putInt(v.length());
				for (char c : v.toCharArray()) buffer.putChar(c);
			}
			return this;
		}

		/**
		 * Returns only the bytes written, so the unused zero tail never reaches a parser.
		 */
		byte[] bytes() {
			return Arrays.copyOf(buffer.array(), buffer.position());
		}
	}

	/**
	 * Passes only on IllegalArgumentException; a normal return fails with "accepted", and any
	 * other exception escapes and fails the test.
	 */
	private static void rejected(Runnable parse) {
		try {
			parse.run();
			fail("accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void info() {
		// Layout: a type byte, then four up-direction strings (first station, last station,
		// earliest time, latest time), then a byte that is 1 when four down-direction strings
		// follow.
		Info info = new Info("1号线", new W().b(1).s("莘庄", "富锦路", "05:30", "22:30").b(1).s("富锦路", "莘庄", "05:00", "22:10").bytes());
		assertEquals(Type.LineType.Metro, info.type);
		assertEquals(Type.LineDir.UpDown, info.dir);
		assertEquals("莘庄", info.up.firstStation);
		assertEquals("富锦路", info.up.lastStation);
		assertEquals("05:30", info.up.earlyTime);
		assertEquals("22:30", info.up.lastTime);
		assertEquals("富锦路", info.down.firstStation);
		assertEquals("22:10", info.down.lastTime);

		// Type byte 2 is Ferry; a 0 after the up strings leaves down null and the direction Up.
		info = new Info("Ferry", new W().b(2).s("A", "B", "06:00", "20:00").b(0).bytes());
		assertEquals(Type.LineType.Ferry, info.type);
		assertEquals(Type.LineDir.Up, info.dir);
		assertNull(info.down);

		// Types 0 to 2 are accepted here (0 is Bus in around), so 3 and -1 must fail.
		rejected(new Runnable() { public void run() { new Info("x", new W().b(3).s("A", "B", "C", "D").b(0).bytes()); } });
		rejected(new Runnable() { public void run() { new Info("x", new W().b(-1).s("A", "B", "C", "D").b(0).bytes()); } });
	}

	@Test
	public void route() {
		// Layout: a station count, then each station's name, int id and longitude/latitude floats;
		// then a section count, then each section's point count and its coordinate pairs.
		Route route = new Route(new W().i(2).s("A").i(11).f(121.40f, 31.20f).s("B").i(12).f(121.50f, 31.10f)
				.i(1).i(3).f(121.38f, 31.25f, 121.45f, 31.15f, 121.50f, 31.10f).bytes());
		assertEquals(2, route.stations.length);
		assertEquals("B", route.stations[1].name);
		assertEquals(12, route.stations[1].id);
		assertEquals(121.50f, route.stations[1].coord.longitude, 0f);
		assertEquals(31.10f, route.stations[1].coord.latitude, 0f);
		assertEquals(1, route.sections.length);
		assertEquals(31.15f, route.sections[0].coords[1].latitude, 0f);
		// The bounds are min longitude, min latitude, max longitude, max latitude, taken over
		// section points as well as stations. Both 121.38 and 31.25 come only from the section.
		assertArrayEquals(new float[]{121.38f, 31.10f, 121.50f, 31.25f}, route.getBounds(), 0f);

		rejected(new Runnable() { public void run() { new Route(new W().i(-1).bytes()); } });
		// A count of 1000 stations with only four bytes left must fail instead of reading past the
		// end.
		rejected(new Runnable() { public void run() { new Route(new W().i(1000).i(0).bytes()); } });
		rejected(new Runnable() { public void run() { new Route(new W().i(0).i(-5).bytes()); } });
	}

	@Test
	public void around() {
		// Layout: a line count, then each line's name, type byte and direction byte (direction 2
		// is UpDown and 0 is Up); then a station-id count and the ids.
		Around around = new Around(new W().i(2).s("71路").b(0, 2).s("2号线").b(1, 0).i(3).i(7, 8, 9).bytes());
		assertEquals(2, around.lines.length);
		assertEquals("71路", around.lines[0].name);
		assertEquals(Type.LineType.Bus, around.lines[0].type);
		assertEquals(Around.Dir.UpDown, around.lines[0].dir);
		assertEquals(Type.LineType.Metro, around.lines[1].type);
		assertEquals(Around.Dir.Up, around.lines[1].dir);
		assertArrayEquals(new int[]{7, 8, 9}, around.stationIds);

		// No lines: no station count follows.
		around = new Around(new W().i(0).bytes());
		assertEquals(0, around.lines.length);
		assertEquals(0, around.stationIds.length);

		rejected(new Runnable() { public void run() { new Around(new W().i(-1).bytes()); } });
		rejected(new Runnable() { public void run() { new Around(new W().i(1).s("x").b(3, 0).i(0).bytes()); } });
		rejected(new Runnable() { public void run() { new Around(new W().i(1).s("x").b(0, 3).i(0).bytes()); } });
		// 500 ids are announced but none follow.
		rejected(new Runnable() { public void run() { new Around(new W().i(1).s("x").b(0, 0).i(500).bytes()); } });
	}

	/**
	 * One line, the walk before it, then stations from (x, y) pairs and a one-point section
	 * between each two of them.
	 */
	private static W path(W w, String line, int walk, int distance, float... xy) {
		// Writes a count of 1, then the line name, start and end, then the walk distance and the
		// walk time (walk × 2), then the station count, the distance and the time (distance / 5).
		// A 3000 distance therefore gives a time of 600, and 70 gives a walk time of 140.
		w.i(1).s(line, "Start", "End").i(walk, walk * 2).i(xy.length / 2, distance, distance / 5);
		for (int j = 0; j < xy.length; j += 2) {
			w.s("S" + j).f(xy[j], xy[j + 1]);
		}
		for (int j = 2; j < xy.length; j += 2) {
			w.i(1).f(xy[j], xy[j + 1]);
		}
		return w;
	}

	@Test
	public void busTransfer() {
		// Results other than Succeed carry only the result byte and parse to no schemes.
		for (BusTransfer.Result result : new BusTransfer.Result[]{BusTransfer.Result.NoWay, BusTransfer.Result.NoStation, BusTransfer.Result.Walk}) {
			BusTransfer transfer = new BusTransfer(new W().b(result.ordinal()).bytes());
			assertEquals(result, transfer.result);
			assertEquals(0, transfer.schemes.length);
		}

		// Byte 3 is Succeed; 3600, 100 and 90 become the total time, the walk-to-start distance
		// and the walk-to-start time.
		W w = new W().b(3).i(1).b(1).i(3600, 100, 90);
		path(w, "71路", 50, 2000, 121.40f, 31.20f, 121.45f, 31.25f, 121.50f, 31.30f);
		path(w, "2号线", 70, 3000, 121.50f, 31.30f, 121.60f, 31.10f);
		// The trailing pair is the walk-to-end distance and time.
		BusTransfer transfer = new BusTransfer(w.i(200, 180).bytes());
		assertEquals(BusTransfer.Result.Succeed, transfer.result);
		assertEquals(1, transfer.schemes.length);
		BusTransfer.Scheme scheme = transfer.schemes[0];
		assertEquals(3600, scheme.totalTime);
		assertEquals(100, scheme.walkToStartDistance);
		assertEquals(90, scheme.walkToStartTime);
		assertEquals(200, scheme.walkToEndDistance);
		assertEquals(180, scheme.walkToEndTime);
		// The sum of the path distances: 2000 + 3000.
		assertEquals(5000, scheme.totalBusDistance);
		// The path walks plus the walk to the end; the walk to the start (100) is not counted.
		assertEquals(50 + 70 + 200, scheme.totalWalkDistance);
		assertEquals(2, scheme.paths.length);
		BusTransfer.Path path = scheme.paths[1];
		assertEquals("2号线", path.lines[0].name);
		assertEquals("End", path.lines[0].end);
		assertEquals(140, path.walkTime);
		assertEquals(600, path.time);
		assertEquals(2, path.stations.length);
		assertEquals(1, path.sections.length);
		// Three stations give two sections, one between each neighbouring pair.
		assertEquals(2, scheme.paths[0].sections.length);
		assertEquals(31.10f, path.sections[0].coords[0].latitude, 0f);
		// Spans both paths: longitude 121.40 to 121.60, latitude 31.10 to 31.30.
		assertArrayEquals(new float[]{121.40f, 31.10f, 121.60f, 31.30f}, scheme.getBounds(), 0f);
	}
}

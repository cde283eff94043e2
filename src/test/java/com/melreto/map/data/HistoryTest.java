/*
 * Tests the three history stores: bus lines, places, and start-to-end transfers. Each test inserts
 * through one instance and then builds a fresh one from the same context to read back, so the
 * assertions check what was saved rather than what sits in memory. Every store is expected to put
 * the newest entry first, to move an equal entry to the front, to keep 50 entries, and to read
 * back empty after clear.
 */
package com.melreto.map.data;

import android.content.Context;

import com.melreto.map.data.line.Type;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The three histories kept in files/history: newest first, an equal entry replaced, at most 50,
 * clear, and the same list read back from the file.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Fixes the district to Xuhui and the latitude to 31.2, so entries differ only by name and
	 * longitude; equality in locationHistory is by name and district, so the name alone decides
	 * here.
	 */
	private static Location place(String name, float longitude) {
		return new Location(name, "Xuhui", new Coord(longitude, 31.2f));
	}

	/**
	 * Joins name and type as "name:type" (for example "SHUTTLE:Ferry"), so one list comparison
	 * checks both the order and that a replacement also took the new type.
	 */
	private static List<String> lineNames(List<com.melreto.map.data.line.History.Line> lines) {
		List<String> names = new ArrayList<>();
		for (com.melreto.map.data.line.History.Line line : lines) {
			names.add(line.name + ":" + line.type);
		}
		return names;
	}

	@Test
	public void lineHistory() {
		com.melreto.map.data.line.History history = new com.melreto.map.data.line.History(context);
		// Line is an inner class, so it needs an enclosing History instance, hence history.new.
		history.lines.insert(context, history.new Line(Type.LineType.Bus, "Shuttle"));
		history.lines.insert(context, history.new Line(Type.LineType.Metro, "2号线"));
		// Names are equal ignoring case; the newer entry wins.
		history.lines.insert(context, history.new Line(Type.LineType.Ferry, "SHUTTLE"));
		// Bus "Shuttle" is gone and the Ferry entry sits first, so the replacement moved it to the
		// front and kept its type.
		List<String> expected = Arrays.asList("SHUTTLE:Ferry", "2号线:Metro");
		assertEquals(expected, lineNames(history.lines.lines));
		assertEquals(expected, lineNames(new com.melreto.map.data.line.History(context).lines.lines));

		for (int i = 0; i < 60; ++i) {
			history.lines.insert(context, history.new Line(Type.LineType.Bus, "L" + i));
		}
		// By now 62 lines have been inserted: the earlier two, then L0 to L59. With 50 kept, the
		// list runs from L59 down to L10.
		List<com.melreto.map.data.line.History.Line> read = new com.melreto.map.data.line.History(context).lines.lines;
		assertEquals(50, read.size());
		assertEquals("L59", read.get(0).name);
		assertEquals("L10", read.get(49).name);

		history.lines.clear(context);
		assertTrue(new com.melreto.map.data.line.History(context).lines.lines.isEmpty());
	}

	@Test
	public void lineHistoryImportsLegacyPreferencesOnceWithoutDuplicates() {
		// commit writes synchronously, so the preferences are in place before History is built
		// below.
		context.getSharedPreferences("line_history", Context.MODE_PRIVATE).edit()
				.putString("0", "71路").putString("1", "2路").commit();
		List<String> expected = Arrays.asList("71路:Bus", "2路:Bus");
		assertEquals(expected, lineNames(new com.melreto.map.data.line.History(context).lines.lines));
		// A second construction must not import the keys again; an unchanged list shows no
		// duplicates were added.
		assertEquals(expected, lineNames(new com.melreto.map.data.line.History(context).lines.lines));
	}

	@Test
	public void locationHistory() {
		com.melreto.map.data.location.History history = new com.melreto.map.data.location.History(context);
		history.insert(context, place("People's Square", 121.1f));
		history.insert(context, place("Zoo", 121.2f));
		// Same name and district ignoring case: replaced, with the new coordinate.
		history.insert(context, new Location("PEOPLE'S SQUARE", "XUHUI", new Coord(121.9f, 31.3f)));
		// The replaced entry moves to the front and carries the newer name case, district case and
		// coordinate.
		List<Location> read = new com.melreto.map.data.location.History(context).locations;
		assertEquals(2, read.size());
		assertEquals("PEOPLE'S SQUARE", read.get(0).name);
		assertEquals("XUHUI", read.get(0).district);
		assertEquals(121.9f, read.get(0).coord.longitude, 0f);
		assertEquals(31.3f, read.get(0).coord.latitude, 0f);
		assertEquals("Zoo", read.get(1).name);

		for (int i = 0; i < 60; ++i) {
			// Uses i as the longitude; only the names matter for the trim check.
			history.insert(context, place("P" + i, i));
		}
		read = new com.melreto.map.data.location.History(context).locations;
		assertEquals(50, read.size());
		assertEquals("P59", read.get(0).name);
		assertEquals("P10", read.get(49).name);

		history.clear(context);
		assertTrue(new com.melreto.map.data.location.History(context).locations.isEmpty());
	}

	private static com.melreto.map.data.transfer.History.Transfer transfer(
			com.melreto.map.data.transfer.History history, String start, String end, boolean endIsMyLocation) {
		// Transfer is an inner class of History, so it needs the history instance.
		com.melreto.map.data.transfer.History.Transfer transfer = history.new Transfer();
		transfer.startLocation = place(start, 121.4f);
		transfer.endLocation = place(end, 121.5f);
		transfer.endIsMyLocation = endIsMyLocation;
		return transfer;
	}

	@Test
	public void transferHistory() {
		com.melreto.map.data.transfer.History history = new com.melreto.map.data.transfer.History(context);
		history.insert(context, transfer(history, "A", "B", false));
		// A different "my location" flag makes a different entry.
		history.insert(context, transfer(history, "A", "B", true));
		// Equal to the first insert, flag included, so it replaces that entry and moves it ahead
		// of the true one.
		history.insert(context, transfer(history, "A", "B", false));
		List<com.melreto.map.data.transfer.History.Transfer> read = new com.melreto.map.data.transfer.History(context).transfers;
		assertEquals(2, read.size());
		assertEquals(false, read.get(0).endIsMyLocation);
		assertEquals(true, read.get(1).endIsMyLocation);
		assertEquals("A", read.get(0).startLocation.name);
		assertEquals("B", read.get(0).endLocation.name);
		assertEquals(121.5f, read.get(0).endLocation.coord.longitude, 0f);

		for (int i = 0; i < 60; ++i) {
			// 62 transfers in total, each unique by start name, so S59 to S10 remain.
			history.insert(context, transfer(history, "S" + i, "E", false));
		}
		read = new com.melreto.map.data.transfer.History(context).transfers;
		assertEquals(50, read.size());
		assertEquals("S59", read.get(0).startLocation.name);
		assertEquals("S10", read.get(49).startLocation.name);

		history.clear(context);
		assertTrue(new com.melreto.map.data.transfer.History(context).transfers.isEmpty());
	}
}

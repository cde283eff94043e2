/*
 * Tests the real-time History, which keeps favourite stations and searched line names in
 * preferences, and the Lines name index and its search. Reads go through fresh instances, so they
 * check what was saved. The favourites test also counts how often the listener is called on
 * changes.
 */
package com.melreto.map.data.rline;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import protoc.Protoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The real-time favourites and line-name history (preferences) and the local line-name search.
 */
@RunWith(RobolectricTestRunner.class)
public class RlineTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Encodes a station as line, "+" for up or "-" for down, sequence, then name; for example
	 * "L7+-1n7".
	 */
	private static List<String> keys(List<History.Station> stations) {
		List<String> keys = new ArrayList<>();
		for (History.Station s : stations) {
			keys.add(s.line + (s.up ? "+" : "-") + s.sequence + s.name);
		}
		return keys;
	}

	@Test
	public void favouritesKeepTenNewestAndReplaceTheSameStation() {
		History.Stations stations = new History(context).stations;
		// A one-element array lets the anonymous listener change the count.
		final int[] changes = {0};
		stations.add(new History.OnChangedListener() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		// 12 adds with 10 kept leave L11 down to L2.
		for (int i = 0; i < 12; ++i) {
			stations.add(context, new History.Station("L" + i, "A", "B", "n" + i, true, i));
		}
		assertEquals(10, stations.list.size());
		assertEquals("L11", stations.list.get(0).line);
		assertEquals("L2", stations.list.get(9).line);
		// The same line, direction and sequence is the same station, whatever its name.
		stations.add(context, new History.Station("L5", "A", "B", "renamed", true, 5));
		// With an unknown sequence the name decides; the other direction is another station.
		stations.add(context, new History.Station("L7", "A", "B", "n7", true, -1));
		stations.add(context, new History.Station("L8", "A", "B", "n8", false, 8));
		// Trace: L5 replaces its entry and moves to the front. L7 with sequence -1 matches the
		// saved L7 by name and replaces it. L8 down is new, so it is added and L2 drops out.
		List<String> expected = Arrays.asList("L8-8n8", "L7+-1n7", "L5+5renamed", "L11+11n11", "L10+10n10",
				"L9+9n9", "L8+8n8", "L6+6n6", "L4+4n4", "L3+3n3");
		assertEquals(expected, keys(stations.list));
		assertEquals(expected, keys(new History(context).stations.list));

		stations.remove(context, 0);
		assertEquals(expected.subList(1, 10), keys(new History(context).stations.list));
		stations.clear(context);
		assertTrue(new History(context).stations.list.isEmpty());
		// 12 adds, 3 more adds, one remove and one clear: one call per change, replacements
		// included.
		assertEquals(17, changes[0]);
	}

	@Test
	public void favouritesImportLegacyPreferences() {
		context.getSharedPreferences("real_line_history", Context.MODE_PRIVATE).edit()
				.putString("0", "71路.0.A.B.C").putString("1", "broken").putString("2", "2路.1.D.E.F").commit();
		History.Stations stations = new History(context).stations;
		// Direction 0 reads as up and 1 as down; the sequence is -1 because legacy values hold
		// none.
		assertEquals(Arrays.asList("71路+-1C", "2路--1F"), keys(stations.list));
		assertEquals("A", stations.list.get(0).start);
		assertEquals("B", stations.list.get(0).end);
		// The legacy keys are removed after import.
		assertTrue(context.getSharedPreferences("real_line_history", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	@Test
	public void lineNameHistoryIsNewestFirstWithoutDuplicates() {
		History.Lines lines = new History(context).lines;
		lines.add(context, "71路");
		lines.add(context, "2路");
		lines.add(context, "71路");
		assertEquals(Arrays.asList("71路", "2路"), new History(context).lines.list);
		lines.clear(context);
		assertTrue(new History(context).lines.list.isEmpty());
	}

	@Test
	public void searchOrdersByMatchPositionThenLengthThenName() {
		Lines lines = new Lines(context);
		lines.update(context, Protoc.NameSet.newBuilder().setVersion(7)
				.addAllNames(Arrays.asList("71路", "11路", "1路", "21路", "2路", "10路")).build());
		// Matches at position 0 come first, shorter before longer, then by name: 1路, 10路, 11路;
		// after them 21路 and 71路 at position 1.
		assertEquals(Arrays.asList("1路", "10路", "11路", "21路", "71路"), lines.search("1"));
		Lines read = new Lines(context);
		// The version is read back by a fresh instance, so it was saved along with the names.
		assertEquals(7, read.getVersion());
		assertEquals(Arrays.asList("2路", "21路"), read.search("2"));
	}
}

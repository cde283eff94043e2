/*
 * Drives the line query tab: the search history, prompts while typing, the search key, a line's
 * detail page with its two directions, the line drawn on the map, and clearing the history.
 * Helpers find the tab among main_content's children, type into its input, wait for rows by name
 * and open pages. Every wait polls the main looper through waitUntil, because answers come from
 * other threads. Expected names and times follow the data the server answers with.
 */
package com.melreto.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.model.Marker;
import com.melreto.map.data.line.History;
import com.melreto.map.data.line.Type;
import com.melreto.map.view.layout.line.InfoLayout;
import com.melreto.map.view.layout.line.InfoMapLayout;
import com.melreto.map.view.main.LineQuery;
import com.melreto.map.view.other.Loading;
import com.melreto.map.view.other.MapLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Line search, a line's details and directions, the line on the map, the history. */
public class LineQueryTest extends AppTest {
	/**
	 * Stations of 20路's first direction in order; index i is also the number a station's marker
	 * carries as its object.
	 */
	private static final List<String> kLine20Stations = Arrays.asList("中山公园", "江苏路", "静安寺", "南京西路石门一路", "人民广场", "南京东路", "外滩");

	/**
	 * Searches instead of taking a fixed index, since the front tab changes with the checked one;
	 * null when no child is a LineQuery.
	 */
	private View tab() {
		ViewGroup content = activity.findViewById(R.id.main_content);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof LineQuery) {
				return content.getChildAt(i);
			}
		}
		return null;
	}

	private EditText input() {
		return tab().findViewById(R.id.input_text);
	}

	private ViewGroup rows() {
		return tab().findViewById(R.id.search_list);
	}

	private void type(String text) {
		input().setText(text);
		// Runs the work posted after the edit, so the prompt request goes out before the caller
		// waits.
		settle();
	}

	/** Types and presses the search key at once: the search replaces the prompt. */
	private void search(String text) {
		input().setText(text);
		// The looper is not run here, so the caller's wait sees the search, not a prompt for the
		// same text.
		input().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** R.id.name of each row of a list. */
	private List<String> names(ViewGroup list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(text(list.getChildAt(i), R.id.name));
		}
		return names;
	}

	private void tapRow(String name) {
		// Waits until the row appears, then looks its index up again, because the list may have
		// been rebuilt while waiting.
		waitUntil(() -> names(rows()).contains(name));
		click(rows().getChildAt(names(rows()).indexOf(name)));
	}

	private void waitForTop(Class<?> page) {
		waitUntil(() -> page.isInstance(top()));
		settle();
	}

	/** Opens a line from the prompt list and comes back to the tab. */
	private void open(String name) {
		type(name);
		tapRow(name);
		waitForTop(InfoLayout.class);
		// Leaves the detail page so the next open starts from the tab again.
		back();
	}

	private boolean shown(int id) {
		return tab().findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void assertHint(int text) {
		assertTrue(shown(R.id.hint));
		assertFalse(shown(R.id.search_list));
		assertEquals(activity.getString(text), text(tab(), R.id.hint_text));
	}

	private void assertFailed() {
		// The failure text shows on a Loading page on top; it is caught before that page leaves,
		// then the test waits for it to go.
		waitUntil(() -> top() instanceof Loading && text(top(), R.id.content).equals(activity.getString(R.string.search_failed)));
		screenshot("line-failed");
		waitUntil(() -> !(top() instanceof Loading));
	}

	private AMap map() {
		return ((MapLayout) ((ViewGroup) top().findViewById(R.id.map_layout)).getChildAt(0)).getMap();
	}

	/** The marker of a station when it is on the screen, else null. */
	private Marker marker(int station) {
		for (Marker marker : map().getMapScreenMarkers()) {
			// Integer.valueOf(station).equals answers false for a null or non-Integer object
			// instead of throwing, as unboxing would.
			if (Integer.valueOf(station).equals(marker.getObject())) {
				return marker;
			}
		}
		return null;
	}

	@Test
	public void historyListsTheOpenedLinesNewestFirstWithTheirFlag() {
		assertHint(R.string.no_search_history);
		assertFalse(shown(R.id.clear_history));
		screenshot("line-history-empty");

		open("20路");
		open("地铁2号线");
		open("东金线");
		click(tab().findViewById(R.id.input_clear));
		// Clearing the input shows the history, with the last opened line first.
		assertEquals(Arrays.asList("东金线", "地铁2号线", "20路"), names(rows()));
		assertEquals(activity.getString(R.string.search_history), text(tab(), R.id.title));
		int[] flags = {R.drawable.svg_bus_flag_ferry, R.drawable.svg_bus_flag_metro, R.drawable.svg_bus_flag_bus};
		for (int i = 0; i < 3; i++) {
			ImageView flag = rows().getChildAt(i).findViewById(R.id.flag);
			// Each row's flag matches its line's type: ferry, metro, bus.
			assertEquals(flags[i], shadowOf(flag.getDrawable()).getCreatedFromResId());
		}
		assertTrue(shown(R.id.clear_history));
		screenshot("line-history");

		// Opened again from the history: it moves to the front.
		tapRow("20路");
		waitForTop(InfoLayout.class);
		back();
		assertEquals(Arrays.asList("20路", "东金线", "地铁2号线"), names(rows()));
	}

	@Test
	public void typingPromptsTheMatchingLinesAndDropsAStaleAnswer() {
		type("2");
		// Prompts match 2 anywhere in a name, so 20路, 42路, 925路 and 地铁2号线 all appear.
		waitUntil(() -> names(rows()).equals(Arrays.asList("20路", "42路", "925路", "地铁2号线")));
		assertEquals(activity.getString(R.string.search_result), text(tab(), R.id.title));
		assertFalse(shown(R.id.clear_history));
		screenshot("line-prompt");
		type("地铁");
		waitUntil(() -> names(rows()).equals(Arrays.asList("地铁2号线")));

		// An empty answer.
		type("99");
		waitUntil(() -> shown(R.id.hint));
		assertHint(R.string.no_search_result);

		// The input cleared before the prompt's answer comes: the answer is dropped.
		input().setText("2");
		click(tab().findViewById(R.id.input_clear));
		long end = System.currentTimeMillis() + 1000;
		// waitUntil keeps running the looper for over a second of wall time, enough for a late
		// answer to the prompt for 2 to arrive and be dropped.
		waitUntil(() -> System.currentTimeMillis() > end);
		assertHint(R.string.no_search_history);
	}

	@Test
	public void theSearchKeyShowsTheLinesOrTheFailureWhenTheServerIsDown() {
		search("路");
		waitUntil(() -> names(rows()).equals(Arrays.asList("20路", "42路", "55路", "925路", "983路")));
		assertFalse(top() instanceof Loading);
		screenshot("line-search");

		// Stops the server so the next search fails; the finally block restarts it so later steps
		// and tests reach it again.
		stubserver.Server.start().stop();
		try {
			search("地铁");
			assertFailed();
		} finally {
			stubserver.Server.start();
		}
		// The lock was let go: a new search runs.
		input().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitUntil(() -> names(rows()).equals(Arrays.asList("地铁2号线")));
	}

	@Test
	public void aLineShowsItsDetailsAndSwitchesDirection() {
		type("20路");
		tapRow("20路");
		waitForTop(InfoLayout.class);
		screenshot("line-info");
		assertEquals("20路", text(top(), R.id.title));
		assertEquals(Arrays.asList("中山公园", "外滩", "05:30", "23:00"), Arrays.asList(text(top(), R.id.start), text(top(), R.id.end),
				text(top(), R.id.first_time), text(top(), R.id.last_time)));
		ViewGroup stations = top().findViewById(R.id.list);
		assertEquals(kLine20Stations, names(stations));
		// The sequence column counts from 1, so row 3 shows 4.
		assertEquals("4", text(stations.getChildAt(3), R.id.sequence));

		click(top().findViewById(R.id.switch_direction));
		assertEquals(Arrays.asList("外滩", "中山公园", "06:00", "23:30"), Arrays.asList(text(top(), R.id.start), text(top(), R.id.end),
				text(top(), R.id.first_time), text(top(), R.id.last_time)));
		assertEquals("外滩", names(stations).get(0));
		back();

		// A line with one direction has no switch.
		type("925路");
		tapRow("925路");
		waitForTop(InfoLayout.class);
		assertEquals(View.GONE, top().findViewById(R.id.switch_direction).getVisibility());
		click(top().findViewById(R.id.map));
		waitForTop(InfoMapLayout.class);
		// On the map page a single-direction line's switch is INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, top().findViewById(R.id.switch_direction).getVisibility());
		back();
		back();

		// A line with one station has no next one.
		type("滴水湖观光线");
		tapRow("滴水湖观光线");
		waitForTop(InfoLayout.class);
		click(top().findViewById(R.id.map));
		waitForTop(InfoMapLayout.class);
		screenshot("line-one-station");
		assertEquals("滴水湖", text(top(), R.id.station_name));
		// With one station there is nothing to step to, so next is disabled.
		assertFalse(top().findViewById(R.id.next_station).isEnabled());
	}

	@Test
	public void anUnknownLineFromTheHistoryFails() {
		// A line the server no longer knows, kept in the history of an earlier run.
		History history = new History(activity);
		// The entry is stored before startApp runs again, so the new activity reads it at start.
		history.lines.insert(activity, history.new Line(Type.LineType.Bus, "99路"));
		startApp();
		tapRow("99路");
		assertFailed();
		assertFalse(top() instanceof InfoLayout);
		assertEquals(Arrays.asList("99路"), names(rows()));
	}

	@Test
	public void theLineOnTheMapFramesItsStationsAndStepsThroughThem() {
		type("20路");
		tapRow("20路");
		waitForTop(InfoLayout.class);
		click(top().findViewById(R.id.map));
		waitForTop(InfoMapLayout.class);
		screenshot("line-map-line");
		assertEquals(activity.getString(R.string.bus_direction_to_format, "外滩"), text(top(), R.id.title));
		// Every station marker is on screen.
		for (int i = 0; i < kLine20Stations.size(); i++) {
			// marker(i) is null for a station off the screen, so getTitle would throw; all seven
			// must be framed.
			assertEquals(kLine20Stations.get(i), marker(i).getTitle());
		}
		assertEquals("中山公园", text(top(), R.id.station_name));
		assertFalse(top().findViewById(R.id.prev_station).isEnabled());

		// A tap on a marker.
		Point at = map().getProjection().toScreenLocation(marker(3).getPosition());
		int[] origin = new int[2];
		top().findViewById(R.id.map_layout).getLocationInWindow(origin);
		long now = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the same point make a tap.
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, origin[0] + at.x, origin[1] + at.y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, origin[0] + at.x, origin[1] + at.y, 0));
		settle();
		assertEquals("南京西路石门一路", text(top(), R.id.station_name));
		screenshot("line-map-marker");

		click(top().findViewById(R.id.prev_station));
		assertEquals("静安寺", text(top(), R.id.station_name));
		assertTrue(marker(2).isInfoWindowShown());
		click(top().findViewById(R.id.next_station));
		assertEquals("南京西路石门一路", text(top(), R.id.station_name));
		// From index 3, next is tapped for i = 4, 5 and 6, three taps, ending on the last station,
		// 外滩.
		for (int i = 4; i < kLine20Stations.size(); i++) {
			click(top().findViewById(R.id.next_station));
		}
		assertEquals("外滩", text(top(), R.id.station_name));
		assertFalse(top().findViewById(R.id.next_station).isEnabled());

		// Switching direction keeps the selected station, 外滩, which is where the reverse run
		// starts.
		click(top().findViewById(R.id.switch_direction));
		assertEquals(activity.getString(R.string.bus_direction_to_format, "中山公园"), text(top(), R.id.title));
		assertEquals("外滩", text(top(), R.id.station_name));
		back();

		// One station from the list.
		ViewGroup stations = top().findViewById(R.id.list);
		// Tapping a station row opens the map on that station, here index 4.
		click(stations.getChildAt(4));
		waitForTop(InfoMapLayout.class);
		screenshot("line-map-station");
		assertEquals("人民广场", text(top(), R.id.station_name));
		assertTrue(marker(4).isInfoWindowShown());
	}

	@Test
	public void clearingTheHistoryAsksFirstAndCancelKeepsIt() {
		open("20路");
		click(tab().findViewById(R.id.input_clear));
		click(tab().findViewById(R.id.clear_history));
		// The latest dialog is the confirmation the clear button just showed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.confirm_clear_search_history), text(dialog.getWindow().getDecorView(), R.id.content));
		// Cancelling closes the dialog and keeps the history rows.
		click(dialog.findViewById(R.id.negative));
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("20路"), names(rows()));

		click(tab().findViewById(R.id.clear_history));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.positive));
		assertHint(R.string.no_search_history);
		assertFalse(shown(R.id.clear_history));
		// A new History reads what is stored, so this shows the clear reached storage and not only
		// the list.
		assertTrue(new History(activity).lines.lines.isEmpty());
	}
}

/*
 * Exercises the real-time bus tab: the line-name set update, line search and its history, the live
 * LineLayout and its 15-second polling, switching direction, collected stations, comments, and how
 * each kind of server answer is drawn. beforeStart pins stubserver.Server's clock before the app
 * starts, and systemClock restores it after each test. at() moves the clock mid-test to change
 * what the server answers. Tests whose names start with "answers" also get older favourites and
 * search history written before start. real() advances the main looper in step with wall time
 * because the pages' timers are real. show() builds a LineLayout straight from a hand-made
 * Response, with no server involved.
 */
package com.melreto.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.protobuf.Any;
import com.google.protobuf.Message;
import com.melreto.map.data.rline.History;
import com.melreto.map.data.rline.Response;
import com.melreto.map.view.layout.realtime.CommentsLayout;
import com.melreto.map.view.layout.realtime.LineLayout;
import com.melreto.map.view.layout.realtime.LineSearch;
import com.melreto.map.view.main.RealTimeBus;
import com.melreto.map.view.other.Loading;
import com.melreto.map.view.other.TipLayout;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import protoc.Protoc;

/**
 * Real-time line names, favourites and the live line view, with the stand-in
 * server's clock fixed. At 10:00:30 the up 20路's buses are 239, 599 and 959 s from 人民广场
 * (1, 2 and 3 stops); at 10:03:00 the first is 89 s away.
 */
public class RealTimeTest extends AppTest {
	/**
	 * Lets beforeStart see which test is about to run.
	 */
	@Rule
	public TestName name = new TestName();

	private static void at(String time) {
		// Fixes the server clock at the given time of day on one fixed day in UTC, so its answers
		// are identical on every run.
		stubserver.Server.clock = Clock.fixed(LocalTime.parse(time).atDate(LocalDate.of(2024, 5, 6)).toInstant(ZoneOffset.UTC), ZoneOffset.UTC);
	}

	@Override
	protected void beforeStart() {
		at("10:00:30");
		// Only tests named "answers…" get the preset favourites; the others start with empty
		// stores.
		if (name.getMethodName().startsWith("answers")) {
			Context context = RuntimeEnvironment.getApplication();
			// favourites of an older version, known by station name only; 99路 has no real-time data
			context.getSharedPreferences("real_line_history", Context.MODE_PRIVATE).edit().putString("0", "20路.0.中山公园.外滩.人民广场")
					.putString("1", "20路.1.外滩.中山公园.人民广场").putString("2", "20路.0.中山公园.外滩.中山公园").putString("3", "99路.0.甲.乙.丙").commit();
			// The search history lists 99路, which has no real-time data, so opening it from the
			// history fails.
			context.getSharedPreferences("rline_history", Context.MODE_PRIVATE).edit().putString("lines", "[\"99路\"]").commit();
		}
	}

	@After
	public void systemClock() {
		// Runs after each test, so a clock moved by at() cannot leak into the next test.
		stubserver.Server.clock = Clock.systemDefaultZone();
	}

	private RealTimeBus tab() {
		ViewGroup content = activity.findViewById(R.id.main_content);
		// Finds the tab among main_content's children by its type rather than by a fixed index.
		for (int i = 0; ; i++)
			if (content.getChildAt(i) instanceof RealTimeBus)
				return (RealTimeBus) content.getChildAt(i);
	}

	private ViewGroup list(int id) {
		return top().findViewById(id);
	}

	private LineSearch search() {
		click(activity.findViewById(R.id.real_time_bus));
		click(tab().findViewById(R.id.search));
		// The search button puts a LineSearch on top, which is returned for typing.
		return (LineSearch) top();
	}

	private void type(View page, String text) {
		((EditText) page.findViewById(R.id.input_text)).setText(text);
		// Settling lets the result list update after the text changes.
		settle();
	}

	private LineLayout open(String line) {
		type(search(), line);
		// Opens the first match, then waits for its live page to be on top and settled.
		click(list(R.id.search_list).getChildAt(0));
		return waitForLine();
	}

	private LineLayout waitForLine() {
		waitUntil(() -> top() instanceof LineLayout);
		settle();
		return (LineLayout) top();
	}

	@Override
	protected void back() {
		// Settles after going back, so the page underneath has redrawn before the next assertion
		// reads it.
		super.back();
		settle();
	}

	private void station(int position) {
		// Tapping a station's name loads that station's answer; the helper waits until Loading has
		// left and the page has redrawn.
		click(list(R.id.station_gridview).getChildAt(position).findViewById(R.id.name));
		waitUntil(() -> !(top() instanceof Loading));
		settle();
	}

	/** A monitor cell's text: minutes or "soon" and stops, a dispatch time, or the wait text. */
	private String cell(View page, int position) {
		// A cell takes three shapes. A plain TextView is the wait text of an Error answer. A cell
		// with no soon view is a dispatch time. Otherwise it is "soon" or minutes plus stops, e.g.
		// "4 还有1站" for a bus 239 s away.
		View cell = ((ViewGroup) page.findViewById(R.id.monitor_list)).getChildAt(position);
		View soon = cell.findViewById(R.id.soon);
		if (cell instanceof TextView)
			return ((TextView) cell).getText().toString();
		if (soon == null)
			return text(cell, R.id.time);
		return text(cell, soon.getVisibility() == View.VISIBLE ? R.id.soon : R.id.time) + " " + text(cell, R.id.stops);
	}

	private boolean visible(View page, int position, int id) {
		return ((ViewGroup) page.findViewById(R.id.station_gridview)).getChildAt(position).findViewById(id).getVisibility() == View.VISIBLE;
	}

	private boolean current(int position) {
		TextView name = list(R.id.station_gridview).getChildAt(position).findViewById(R.id.name);
		// The current station is recognised only by its name's text colour.
		return name.getCurrentTextColor() == activity.getColor(R.color.real_time_bus_station_current);
	}

	/** Runs the main looper in real time (the pages' timers are real) for ms at most; the time taken. */
	private long real(BooleanSupplier condition, long ms) throws InterruptedException {
		long start = System.currentTimeMillis();
		// Each step idles the looper for 100 ms of shadow time and sleeps 100 ms of real time. The
		// returned elapsed time can overshoot ms by about one step, and callers compare it with
		// the limit to tell whether the condition came true in time.
		while (!condition.getAsBoolean() && System.currentTimeMillis() - start < ms) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		return System.currentTimeMillis() - start;
	}

	private static int version() {
		try {
			// Reads the version of the stored name set; a missing or unparsable file gives 0,
			// because protobuf's parse error is an IOException.
			return Protoc.NameSet.parseFrom(Files.readAllBytes(names().toPath())).getVersion();
		} catch (java.io.IOException e) {
			return 0;
		}
	}

	private static File names() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "rline/line.dat");
	}

	@Test
	public void namesUpdateThenALineIsFoundOpenedAndKeptInHistory() throws Exception {
		// the asset's set (version 1) is replaced by the server's (version 2, with 983路)
		waitUntil(() -> version() == 2);
		// the new version is kept: pausing and resuming asks the version again, not the names
		assertTrue(names().delete());
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
		real(() -> false, 1500);
		assertFalse(names().exists());

		// the local set finds the new line; a double tap opens one page only
		LineSearch search = search();
		assertEquals(activity.getString(R.string.no_search_history), text(search, R.id.hint_text));
		type(search, "98");
		View result = list(R.id.search_list).getChildAt(0);
		assertEquals("983路", text(result, R.id.name));
		// Two quick taps on the same result must open a single page: the search page stays
		// directly below the line page.
		result.performClick();
		result.performClick();
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertEquals("983路", text(waitForLine(), R.id.title));
		assertSame(search, content.getChildAt(content.getChildCount() - 2));
		back();
		// Empty input shows the history, which now begins with the line just opened.
		type(search, "");
		assertEquals("983路", text(list(R.id.search_list).getChildAt(0), R.id.name));

		// clear the history through the confirm dialog
		click(search.findViewById(R.id.clear_history));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.positive));
		assertEquals(View.GONE, list(R.id.search_list).getVisibility());
		assertEquals(activity.getString(R.string.no_search_history), text(search, R.id.hint_text));
	}

	@Test
	public void liveViewPollsEvery15sWhileShownAndPausedOrClosedStops() throws Exception {
		// first stop, dispatch times in the digital font, one divider between cells
		LineLayout closed = open("20");
		screenshot("realtime-dispatch");
		// The first stop has no bus on the way, so its cells show dispatch times: 10:06 in the
		// first cell and 10:18 in the third.
		assertEquals("10:06", cell(closed, 0));
		assertEquals("10:18", cell(closed, 2));
		GridView cells = closed.findViewById(R.id.monitor_list);
		TextView time = cells.getChildAt(0).findViewById(R.id.time);
		assertSame(Typeface.createFromAsset(activity.getAssets(), "fonts/digital-7.ttf"), time.getTypeface());
		// Only the first cell hides its divider, so each pair of cells has one divider between
		// them.
		assertEquals(View.INVISIBLE, cells.getChildAt(0).findViewById(R.id.dividing).getVisibility());
		assertEquals(View.VISIBLE, cells.getChildAt(1).findViewById(R.id.dividing).getVisibility());
		// Counts data changes on the page about to be closed; the count must still be 0 at the
		// end, so that page was never refreshed after closing.
		final int[] changes = {0};
		cells.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		back();

		// another station, its buses on the way
		click(list(R.id.search_list).getChildAt(0));
		LineLayout line = waitForLine();
		station(4);
		screenshot("realtime-monitor");
		assertTrue(current(4));
		// At 10:00:30 the buses are 239 s and 959 s away, shown as 4 and 16 minutes, with 1 and 3
		// stops to go.
		assertEquals("4 还有1站", cell(line, 0));
		assertEquals("16 还有3站", cell(line, 2));
		// Car markers sit on stations holding a bus on the way to station 4, but not on the first
		// stop.
		assertTrue(visible(line, 3, R.id.car) && visible(line, 1, R.id.car) && !visible(line, 0, R.id.car));

		// no poll while paused, nor on the closed page; resuming polls at once, then every 15 s
		at("10:03:00");
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		real(() -> false, 16000);
		assertEquals("4 还有1站", cell(line, 0));
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
		// Resuming polls at once: the first bus is now 89 s away and must show as "soon" within 3
		// s.
		assertTrue(real(() -> cell(line, 0).startsWith(activity.getString(R.string.real_time_bus_monitor_soon)), 3000) < 3000);
		screenshot("realtime-soon");
		at("10:00:30");
		// With the clock back at 10:00:30, the next poll restores "4 还有1站". It must arrive between
		// 13 and 20 s later, around the 15 s period.
		long period = real(() -> cell(line, 0).equals("4 还有1站"), 20000);
		assertTrue(period > 13000 && period < 20000);
		assertEquals(0, changes[0]);
	}

	@Test
	public void switchingDirectionKeepsTheStationOrTipsForAOneWayLine() {
		open("20");
		station(4);
		// Switching direction keeps 人民广场 current; it sits at index 2 in the other direction's
		// order.
		click(top().findViewById(R.id.switch_direction));
		waitUntil(() -> !(top() instanceof Loading));
		settle();
		assertEquals("外滩", text(top(), R.id.start));
		assertEquals("06:00", text(top(), R.id.early));
		assertTrue(current(2));

		back();
		back();
		// 925 runs one way only, so switching shows the switch_direction_error tip and leaves the
		// page's start station as it was.
		LineLayout oneWay = open("925");
		click(oneWay.findViewById(R.id.switch_direction));
		assertTrue(top() instanceof TipLayout);
		assertEquals(activity.getString(R.string.switch_direction_error), text(top(), R.id.content));
		assertEquals("豫园", text(oneWay, R.id.start));
	}

	@Test
	public void collectedStationsShowTheirNextBusAndOpenAndGo() {
		// collect the first stop and 人民广场; uncollect and collect again
		LineLayout line = open("20");
		CheckBox collect = line.findViewById(R.id.collect);
		// The first tap collects the first stop. After moving to station 4 the box shows that
		// station's state, unchecked. The next two taps collect and then uncollect it, and the
		// third collects it again.
		click(collect);
		station(4);
		assertFalse(collect.isChecked());
		click(collect);
		click(collect);
		assertEquals(activity.getString(R.string.collect), collect.getText().toString());
		click(collect);
		assertEquals(activity.getString(R.string.collected), collect.getText().toString());
		back();
		back();

		// newest first, each with its next bus
		ViewGroup favourites = tab().findViewById(R.id.list);
		// Newest first: station 4 sits at index 0 and the first stop at index 1, showing its
		// dispatch time 10:06.
		waitUntil(() -> favourites.getChildCount() == 2 && text(favourites.getChildAt(1), R.id.time).equals("10:06"));
		screenshot("realtime-favourites");
		assertEquals("人民广场", text(favourites.getChildAt(0), R.id.station));
		assertEquals("开往外滩", text(favourites.getChildAt(0), R.id.direction));
		// 239 s to the next bus shows as 4 minutes.
		assertEquals("4分", text(favourites.getChildAt(0), R.id.time));

		// open one on its station
		click(favourites.getChildAt(1));
		waitForLine();
		assertTrue(current(0));
		assertTrue(((CheckBox) top().findViewById(R.id.collect)).isChecked());
		back();

		// a long press removes one after the confirm dialog; clear removes all
		favourites.getChildAt(1).performLongClick();
		// The negative answer keeps the favourite; only the positive answer removes it.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.negative));
		assertEquals(2, favourites.getChildCount());
		favourites.getChildAt(1).performLongClick();
		click(ShadowDialog.getLatestDialog().findViewById(R.id.positive));
		assertEquals(1, favourites.getChildCount());
		assertEquals("中山公园", text(favourites.getChildAt(0), R.id.station));
		// Clearing all hides the favourite block and shows the empty hint.
		click(tab().findViewById(R.id.clear_my_favorite));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.positive));
		assertEquals(View.GONE, tab().findViewById(R.id.favorite_layout).getVisibility());
		assertEquals(View.VISIBLE, tab().findViewById(R.id.hint).getVisibility());
	}

	@Test
	public void aCommentIsSentOnceItHasText() throws Exception {
		open("20");
		click(top().findViewById(R.id.comments));
		CommentsLayout comments = (CommentsLayout) top();
		assertFalse(comments.findViewById(R.id.submit).isEnabled());
		// Tapping the third star checks stars 1 to 3 only.
		click(comments.findViewById(R.id.star_3));
		assertTrue(((CheckBox) comments.findViewById(R.id.star_1)).isChecked());
		assertFalse(((CheckBox) comments.findViewById(R.id.star_4)).isChecked());
		((EditText) comments.findViewById(R.id.content)).setText("准点 车内干净整洁");
		((EditText) comments.findViewById(R.id.contact)).setText("13800000000");
		// The limit is 200 characters; the 9-character content leaves 191.
		assertEquals("还可输入191字", text(comments, R.id.words));
		assertTrue(comments.findViewById(R.id.submit).isEnabled());
		click(comments.findViewById(R.id.submit));
		waitUntil(() -> top() instanceof LineLayout);
		String sent = new String(Files.readAllBytes(Paths.get("target/comments.txt")), StandardCharsets.UTF_8);
		// The file accumulates one entry per comment, so only the part from the last "line:" is
		// compared.
		sent = sent.substring(sent.lastIndexOf("line:"));
		assertEquals("line: \"20路\"\nstar: 3\ncontent: \"准点 车内干净整洁\"\ncontact: \"13800000000\"", sent.trim());
	}

	@Test
	public void answersOfFavouritesAndAnUnknownLine() {
		at("10:03:00");
		click(activity.findViewById(R.id.real_time_bus));
		ViewGroup favourites = tab().findViewById(R.id.list);
		// Waits until every favourite has its answer: the 99路 row (index 3) shows "-:-" for its
		// error, and the first-stop row (index 2) shows its dispatch time.
		waitUntil(() -> text(favourites.getChildAt(3), R.id.time).equals("-:-") && text(favourites.getChildAt(2), R.id.time).equals("10:06"));
		screenshot("realtime-answers");
		// Monitor under 90 s, Monitor, Dispatch and Error
		TextView soon = favourites.getChildAt(0).findViewById(R.id.time);
		// At 10:03:00 the first bus is 89 s away, so it shows the "soon" text in the "soon"
		// colour.
		assertEquals(activity.getString(R.string.real_time_bus_monitor_soon), soon.getText().toString());
		assertEquals(activity.getColor(R.color.real_time_bus_monitor_soon), soon.getCurrentTextColor());
		assertEquals("5分", text(favourites.getChildAt(1), R.id.time));

		// an unknown line fails; a station known by name opens on it
		click(favourites.getChildAt(3));
		// 99路 has no real-time data, so opening it ends with search_failed.
		failed();
		// A favourite stored by station name only still opens on that station, index 4, with the
		// box checked.
		click(favourites.getChildAt(0));
		waitForLine();
		assertTrue(current(4));
		assertTrue(((CheckBox) top().findViewById(R.id.collect)).isChecked());
		back();

		LineSearch search = search();
		// The first history row is 99路, which fails; a typed search for 55 then opens normally.
		click(list(R.id.search_list).getChildAt(0));
		failed();
		type(search, "55");
		click(list(R.id.search_list).getChildAt(0));
		assertEquals("55路", text(waitForLine(), R.id.title));
	}

	/** The loading page tells the search failed, then leaves. */
	private void failed() {
		waitUntil(() -> top() instanceof Loading && text(top(), R.id.content).equals(activity.getString(R.string.search_failed)));
		waitUntil(() -> !(top() instanceof Loading));
	}

	/** The live line view opened on an answer, as the search and the favourites open it. */
	private void show(Message answer, int station) {
		// Wraps the answer in Any inside a Protoc.Response, the byte form that Response parses.
		Response response = new Response(Protoc.Response.newBuilder().addItems(Any.pack(answer)).build().toByteArray());
		// add(null) puts the page on top, as the search and the favourites do.
		new LineLayout(activity, new History(activity), "X路", true, station, response).add(null);
		settle();
	}

	@Test
	public void monitorCellsShowSoonMinutesSixtyPlusAndWait() {
		Protoc.Info info = Protoc.Info.newBuilder().setName("X路").addRoutes(Protoc.Route.newBuilder().addAllNames(Arrays.asList("A", "B", "C", "D", "E", "F"))
				.setTime(Protoc.Route.Time.newBuilder().setEarly("05:00").setLate("23:00"))).build();
		Protoc.Response.Monitor.Builder monitor = Protoc.Response.Monitor.newBuilder().setInfo(info);
		// Three buses: 90 s and 1 stop shows "soon"; 125 s shows 3 minutes, so minutes round up;
		// 3700 s shows "60+".
		for (int[] item : new int[][] {{90, 1}, {125, 3}, {3700, 3}})
			monitor.addItemsBuilder().setTime(item[0]).setStops(item[1]);
		// With station 4 (E) selected, the bus 1 stop away is at index 3 alone, so it gets a car
		// with no count. The two buses 3 stops away share index 1, which shows a count.
		show(monitor.build(), 4);
		screenshot("realtime-cells");
		assertEquals(activity.getString(R.string.real_time_bus_monitor_soon) + " 还有1站", cell(top(), 0));
		assertEquals("3 还有3站", cell(top(), 1));
		assertEquals("60+ 还有3站", cell(top(), 2));
		assertTrue(visible(top(), 3, R.id.car) && !visible(top(), 3, R.id.car_count));
		assertTrue(visible(top(), 1, R.id.car_count));

		// An Error answer gives a single wait cell in place of the monitor list.
		show(Protoc.Response.Error.newBuilder().setInfo(info).build(), 0);
		assertEquals(1, ((ViewGroup) top().findViewById(R.id.monitor_list)).getChildCount());
		assertEquals(activity.getString(R.string.label_wait), cell(top(), 0));
	}
}

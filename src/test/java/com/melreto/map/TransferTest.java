/*
 * Drives the route-planning tab end to end. It picks start and end by search, history, the map or
 * my location, sets a departure time, plans, and reads the schemes, their details and the scheme
 * map. fix() from AppTest sets the device's location, longitude first and latitude second as the
 * camera check shows, and fix(null) is used where no fix should come. fails() taps a view and
 * checks the message the Loading page shows before it leaves. The map helpers take the MapLayout
 * inside a page's map_layout and move its camera as a user's drag or pinch would.
 */
package com.melreto.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.melreto.map.view.layout.line.InfoLayout;
import com.melreto.map.view.layout.location.LocationSearch;
import com.melreto.map.view.layout.location.MapLocation;
import com.melreto.map.view.layout.transfer.BusSchemeDetails;
import com.melreto.map.view.layout.transfer.BusSchemeMapLayout;
import com.melreto.map.view.layout.transfer.BusSchemes;
import com.melreto.map.view.main.BusTransfer;
import com.melreto.map.view.other.Loading;
import com.melreto.map.view.other.MapLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Route planning, place picking, the map's locate and zoom buttons. */
public class TransferTest extends AppTest {

	private BusTransfer tab() {
		click(activity.findViewById(R.id.bus_transfer));
		// After the tab button is tapped, BusTransfer is taken as child 4 of main_content; the
		// cast fails if the tabs are ordered differently.
		return (BusTransfer) ((ViewGroup) activity.findViewById(R.id.main_content)).getChildAt(4);
	}

	private String me() {
		return activity.getString(R.string.my_location);
	}

	/** Types the keyword into the picker and presses the search key. */
	private void search(String keyword) {
		EditText input = top().findViewById(R.id.input_text);
		input.setText(keyword);
		// Acts as the keyboard's search key, which is what starts the place search; settle lets
		// the results arrive.
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle();
	}

	private ListView list(View page, int id) {
		return page.findViewById(id);
	}

	/** Picks the first place found for the keyword into the tapped row. */
	private void pick(BusTransfer tab, int row, String keyword) {
		click(tab.findViewById(row));
		search(keyword);
		// Taking the first result fills the row that was tapped and closes the picker.
		click(list(top(), R.id.search_list).getChildAt(0));
	}

	private void time(BusTransfer tab, int hour, int minute) {
		click(tab.findViewById(R.id.time_select));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.hour)).setText(String.valueOf(hour));
		((EditText) dialog.findViewById(R.id.minute)).setText(String.valueOf(minute));
		// OK applies the typed hour and minute as the departure time.
		click(dialog.findViewById(R.id.btn_ok));
	}

	private BusSchemes plan(BusTransfer tab) {
		click(tab.findViewById(R.id.search));
		// Waits until the schemes page, not the Loading page, is on top.
		waitUntil(() -> top() instanceof BusSchemes && !(top() instanceof Loading));
		settle();
		return (BusSchemes) top();
	}

	/** Taps the view; the search it starts ends with the message, which leaves after a second. */
	private void fails(View view, int message) {
		click(view);
		// The content view becomes visible only once the result message is set, so the text check
		// below cannot run early.
		waitUntil(() -> top() instanceof Loading && top().findViewById(R.id.content).getVisibility() == View.VISIBLE);
		assertEquals(activity.getString(message), text(top(), R.id.content));
		waitUntil(() -> !(top() instanceof Loading));
	}

	private String row(View page, int list, int position, int id) {
		return text(list(page, list).getChildAt(position), id);
	}

	private void confirm() {
		click(ShadowDialog.getLatestDialog().findViewById(R.id.positive));
	}

	@Test
	public void aRouteBetweenTwoPickedPlacesListsItsSchemes() {
		BusTransfer tab = tab();
		// The start defaults to my location, and planning stays disabled until an end is chosen.
		assertEquals(me(), text(tab, R.id.start_location_name));
		assertFalse(tab.findViewById(R.id.search).isEnabled());
		pick(tab, R.id.end_location, "外滩");
		pick(tab, R.id.start_location, "中山公园");
		assertEquals("中山公园", text(tab, R.id.start_location_name));
		assertEquals("外滩", text(tab, R.id.end_location_name));
		// A fixed departure at 12:00 makes the server's schemes the same on every run.
		time(tab, 12, 0);
		BusSchemes schemes = plan(tab);
		screenshot("route-schemes");
		assertEquals(3, list(schemes, R.id.list).getCount());
		assertEquals("1", row(schemes, R.id.list, 0, R.id.sequence));
		assertEquals("地铁2号线→20路", row(schemes, R.id.list, 0, R.id.content));
		assertEquals("24分钟", row(schemes, R.id.list, 0, R.id.time));
		assertEquals("7.2公里", row(schemes, R.id.list, 0, R.id.mileage));
		assertEquals("步行240米", row(schemes, R.id.list, 0, R.id.walk));
		back();
		screenshot("route-history");
		// Going back shows the route history with the planned route first.
		assertEquals("中山公园", row(tab, R.id.list, 0, R.id.start_location_name));
		assertEquals("外滩", row(tab, R.id.list, 0, R.id.end_location_name));
	}

	@Test
	public void myLocationIsLocatedFirstAndAFailedFixSaysSo() {
		BusTransfer tab = tab();
		pick(tab, R.id.end_location, "外滩");
		// No fix has been given yet, so locating fails before any request is made.
		fails(tab.findViewById(R.id.search), R.string.get_my_location_failed);
		// a fix outside China fails the app's country check
		fix(2.3522, 48.8566);
		fails(tab.findViewById(R.id.search), R.string.get_my_location_failed);
		// far from every stop: the answer shows the fix was sent
		fix(121.4000, 31.1307);
		// The fix reaches the server but no stop lies near it, so the answer is
		// bus_transfer_no_station.
		fails(tab.findViewById(R.id.search), R.string.bus_transfer_no_station);
		fix(121.4180, 31.2200);
		assertTrue(list(plan(tab), R.id.list).getCount() > 0);
	}

	@Test
	public void answersWithoutARouteShowTheirMessages() {
		BusTransfer tab = tab();
		pick(tab, R.id.start_location, "五角场");
		pick(tab, R.id.end_location, "世纪公园");
		// Each pair of places draws a different answer from the server: no way, no station near
		// the start, and close enough to walk.
		fails(tab.findViewById(R.id.search), R.string.bus_transfer_no_way);
		pick(tab, R.id.start_location, "莲花路");
		fails(tab.findViewById(R.id.search), R.string.bus_transfer_no_station);
		pick(tab, R.id.start_location, "南京东路");
		pick(tab, R.id.end_location, "外滩");
		fails(tab.findViewById(R.id.search), R.string.bus_transfer_walk);
		// The history hint still shows, so none of these failed searches was listed.
		assertEquals(View.VISIBLE, tab.findViewById(R.id.hint).getVisibility());
	}

	@Test
	public void myLocationCanBeOneEndOnly() {
		BusTransfer tab = tab();
		click(tab.findViewById(R.id.end_location));
		// Choosing my location fills the end directly and closes the search page; the start stays
		// empty, so planning stays disabled.
		click(top().findViewById(R.id.my_location));
		assertFalse(top() instanceof LocationSearch);
		assertEquals(me(), text(tab, R.id.end_location_name));
		assertEquals("", text(tab, R.id.start_location_name));
		assertFalse(tab.findViewById(R.id.search).isEnabled());
		pick(tab, R.id.start_location, "外滩");
		assertTrue(tab.findViewById(R.id.search).isEnabled());
	}

	/** The host's part as the keyboard shows and hides: the window is laid out shorter, then full. */
	private void keyboard() {
		View root = activity.getWindow().getDecorView();
		// Measures and lays out the window 400 px shorter and then at full height, as the keyboard
		// showing and hiding would. The swapped order must survive both layouts.
		int width = root.getWidth(), height = root.getHeight();
		for (int h : new int[] {height - 400, height}) {
			root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, width, h);
		}
	}

	@Test
	public void swappedRowsAndTheirTextsStaySwapped() {
		fix(121.4900, 31.2398);
		BusTransfer tab = tab();
		pick(tab, R.id.end_location, "中山公园");
		View start = tab.findViewById(R.id.start_location), end = tab.findViewById(R.id.end_location);
		click(tab.findViewById(R.id.switch_location));
		// After the swap the end row sits above the start row and holds the place picked for it.
		assertTrue(end.getTop() < start.getTop());
		assertEquals("中山公园", text(end, R.id.end_location_name));
		// the top row, now the start, gets another place through the keyboard
		click(end);
		keyboard();
		search("静安寺");
		click(list(top(), R.id.search_list).getChildAt(0));
		screenshot("route-swapped");
		assertTrue(end.getTop() < start.getTop());
		assertEquals("静安寺", text(end, R.id.end_location_name));
		TextView top = end.findViewById(R.id.end_location_name);
		// The top row now carries the start hint, so it acts as the start.
		assertEquals(activity.getString(R.string.bus_transfer_start_hint), top.getHint().toString());
		assertEquals(me(), text(start, R.id.start_location_name));
		click(list(plan(tab), R.id.list).getChildAt(0));
		ListView steps = list(top(), R.id.list);
		// The first step is the place in the top row and the last is my location, confirming the
		// swapped roles reached the request.
		assertEquals("静安寺", text(steps.getChildAt(0), R.id.name));
		assertEquals(me(), text(steps.getChildAt(steps.getChildCount() - 1), R.id.name));
	}

	@Test
	public void theDepartureTimeGoesWithTheRequest() {
		BusTransfer tab = tab();
		pick(tab, R.id.start_location, "中山公园");
		pick(tab, R.id.end_location, "外滩");
		// after the last run the first ride is the next morning's
		time(tab, 23, 58);
		screenshot("route-time");
		// 23:58 is after the last run, so the first scheme's duration includes hours until the
		// next morning.
		assertEquals("23:58 出发", text(tab, R.id.time));
		assertTrue(row(plan(tab), R.id.list, 0, R.id.time).contains("小时"));
	}

	@Test
	public void theRouteHistoryRerunsAndClears() {
		fix(121.4180, 31.2200);
		BusTransfer tab = tab();
		pick(tab, R.id.end_location, "外滩");
		plan(tab);
		back();
		// The first plan used a fix; with none now, rerunning that history entry must fail to
		// locate.
		fix(null);
		fails(list(tab, R.id.list).getChildAt(0), R.string.get_my_location_failed);
		pick(tab, R.id.start_location, "中山公园");
		plan(tab);
		back();
		// the route that failed keeps its place in the history
		assertEquals(2, list(tab, R.id.list).getCount());
		assertEquals("中山公园", row(tab, R.id.list, 0, R.id.start_location_name));
		assertEquals(me(), row(tab, R.id.list, 1, R.id.start_location_name));
		fix(121.4180, 31.2200);
		// A successful rerun moves that entry back to the top of the history.
		click(list(tab, R.id.list).getChildAt(1));
		waitUntil(() -> top() instanceof BusSchemes);
		settle();
		back();
		assertEquals(me(), row(tab, R.id.list, 0, R.id.start_location_name));
		click(tab.findViewById(R.id.clear_history));
		confirm();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.hint).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.list).getVisibility());
	}

	@Test
	public void fewerChangesAndNoMetroPlanAgain() {
		BusTransfer tab = tab();
		pick(tab, R.id.start_location, "中山公园");
		pick(tab, R.id.end_location, "外滩");
		time(tab, 12, 0);
		BusSchemes schemes = plan(tab);
		// The fewer-changes option replans, and its first scheme is the metro line alone.
		click(schemes.findViewById(R.id.option_less_transfer));
		waitUntil(() -> !(top() instanceof Loading));
		assertEquals("地铁2号线", row(schemes, R.id.list, 0, R.id.content));
		click(schemes.findViewById(R.id.option_ride_metro));
		waitUntil(() -> !(top() instanceof Loading));
		screenshot("route-no-metro");
		ListView list = list(schemes, R.id.list);
		// With metro excluded, no scheme on screen names a metro line.
		for (int i = 0; i < list.getChildCount(); i++)
			assertFalse(row(schemes, R.id.list, i, R.id.content).contains("地铁"));
	}

	@Test
	public void theSchemeDetailsStepsStopsLineAndMap() {
		BusTransfer tab = tab();
		pick(tab, R.id.start_location, "中山公园");
		pick(tab, R.id.end_location, "外滩");
		time(tab, 12, 0);
		click(list(plan(tab), R.id.list).getChildAt(0));
		BusSchemeDetails details = (BusSchemeDetails) top();
		ViewPager pager = details.findViewById(R.id.paper);
		// One page per scheme; the plan returned three.
		assertEquals(3, pager.getAdapter().getCount());
		ListView steps = list(details, R.id.list);
		int count = steps.getCount();
		// Expanding a step's stations inserts a row for each intermediate stop.
		click(steps.getChildAt(2).findViewById(R.id.stations));
		assertTrue(steps.getCount() > count);
		screenshot("route-stops");
		pager.setCurrentItem(2);
		settle();
		// 20路 alone: start, walk, board, the line, alight, walk, end
		assertEquals(7, steps.getCount());
		// Tapping the line's name opens its InfoLayout, which must show 20路 ending at 外滩.
		click(steps.getChildAt(3).findViewById(R.id.name));
		waitUntil(() -> top() instanceof InfoLayout);
		settle();
		assertEquals("20路", text(top(), R.id.title));
		assertEquals("外滩", text(top(), R.id.end));
		back();
		click(details.findViewById(R.id.map));
		assertTrue(top() instanceof BusSchemeMapLayout);
		screenshot("route-scheme-map");
		assertEquals("方案3", text(top(), R.id.title));
		// boarding, alighting, the trip's start and end, and my location
		assertEquals(5, map(top()).getMap().getMapScreenMarkers().size());
	}

	@Test
	public void placeHistoryListsPicksAndClears() {
		BusTransfer tab = tab();
		click(tab.findViewById(R.id.end_location));
		assertEquals(activity.getString(R.string.no_search_history), text(top(), R.id.hint_text));
		search("外滩");
		click(list(top(), R.id.search_list).getChildAt(0));
		click(tab.findViewById(R.id.end_location));
		screenshot("route-place-history");
		assertEquals(activity.getString(R.string.search_history), text(top(), R.id.title));
		assertEquals("外滩", row(top(), R.id.search_list, 0, R.id.name));
		click(list(top(), R.id.search_list).getChildAt(0));
		assertEquals("外滩", text(tab, R.id.end_location_name));
		click(tab.findViewById(R.id.end_location));
		// Cleared before its prompt is answered: the history stays.
		EditText input = top().findViewById(R.id.input_text);
		// The text is set and then cleared before the prompt's answer arrives; the page must still
		// show the history, not a result.
		input.setText("路");
		input.setText("");
		settle();
		assertEquals(activity.getString(R.string.search_history), text(top(), R.id.title));
		click(top().findViewById(R.id.clear_history));
		confirm();
		assertEquals(View.GONE, top().findViewById(R.id.search_list).getVisibility());
		assertEquals(activity.getString(R.string.no_search_history), text(top(), R.id.hint_text));
	}

	@Test
	public void placeSearchPagesAndSaysWhenNothingMatches() {
		BusTransfer tab = tab();
		click(tab.findViewById(R.id.end_location));
		search("路");
		View more = top().findViewById(R.id.more_result);
		// The first page holds 30 results; "more" loads the remaining 3 and hides itself.
		assertEquals(30, list(top(), R.id.search_list).getCount());
		assertEquals(View.VISIBLE, more.getVisibility());
		click(more);
		screenshot("route-more");
		assertEquals(33, list(top(), R.id.search_list).getCount());
		assertEquals(View.GONE, more.getVisibility());
		((EditText) top().findViewById(R.id.input_text)).setText("火星");
		settle();
		assertEquals(activity.getString(R.string.no_search_result), text(top(), R.id.hint_text));
		assertEquals(View.GONE, top().findViewById(R.id.search_list).getVisibility());
	}

	@Test
	public void aPointPickedOnTheMapIsTakenByItsAddress() {
		BusTransfer tab = tab();
		click(tab.findViewById(R.id.end_location));
		click(top().findViewById(R.id.map_location));
		MapLocation picker = (MapLocation) top();
		assertFalse(picker.findViewById(R.id.ok).isEnabled());
		// the user drags the map to 豫园
		map(picker).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(31.2270, 121.4920)));
		waitUntil(() -> picker.findViewById(R.id.ok).isEnabled());
		screenshot("route-map-point");
		assertEquals("黄浦区豫园", text(picker, R.id.name));
		// a point outside the city has no address: no OK, no info window
		map(picker).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(48.8566, 2.3522)));
		waitUntil(() -> !picker.findViewById(R.id.ok).isEnabled());
		assertEquals(View.GONE, picker.findViewById(R.id.info_window).getVisibility());
		map(picker).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(31.2400, 121.4905)));
		waitUntil(() -> picker.findViewById(R.id.ok).isEnabled());
		click(picker.findViewById(R.id.ok));
		// OK takes the looked-up address into the tapped row and closes both the map picker and
		// the search page.
		assertFalse(top() instanceof MapLocation || top() instanceof LocationSearch);
		assertEquals("黄浦区外滩", text(tab, R.id.end_location_name));
	}

	private MapLayout map(View page) {
		// The MapLayout is the first child of the page's map_layout container.
		return (MapLayout) ((ViewGroup) page.findViewById(R.id.map_layout)).getChildAt(0);
	}

	/** The user pinches the map to the zoom, then taps the button. */
	private float zoom(MapLayout map, float zoom, int button) {
		map.moveCamera(CameraUpdateFactory.zoomTo(zoom));
		// Settling lets the camera change reach the zoom buttons' state before the tap.
		settle();
		click(map.findViewById(button));
		return map.getMap().getCameraPosition().zoom;
	}

	@Test
	public void locateMeAndZoomOnTheMap() {
		fix(121.4180, 31.2200);
		BusTransfer tab = tab();
		click(tab.findViewById(R.id.end_location));
		click(top().findViewById(R.id.map_location));
		MapLayout map = map(top());
		// Paused before the fix comes: the fix is taken once the app is back.
		map.findViewById(R.id.locate).performClick();
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		settle();
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
		waitUntil(() -> !(top() instanceof Loading));
		CameraPosition camera = map.getMap().getCameraPosition();
		boolean located = false;
		assertEquals(31.2200, camera.target.latitude, 0.0001);
		assertEquals(121.4180, camera.target.longitude, 0.0001);
		// Locating centres the map on the fix at zoom 16.
		assertEquals(16, camera.zoom, 0.01);
		for (Marker marker : map.getMap().getMapScreenMarkers())
			located |= Math.abs(marker.getPosition().latitude - 31.22) + Math.abs(marker.getPosition().longitude - 121.418) < 1e-5;
		assertTrue(located);
		screenshot("route-located");
		// One zoom-in step from 12 gives 13.
		assertEquals(13, zoom(map, 12, R.id.zoomin), 0.01);
		float max = map.getMap().getMaxZoomLevel(), min = map.getMap().getMinZoomLevel();
		// From half a step below the maximum, zoom-in stops at the maximum and disables itself.
		assertEquals(max, zoom(map, max - 0.5f, R.id.zoomin), 0.01);
		assertFalse(map.findViewById(R.id.zoomin).isEnabled());
		assertEquals(min, zoom(map, min + 0.5f, R.id.zoomout), 0.01);
		assertFalse(map.findViewById(R.id.zoomout).isEnabled());
		// At the minimum only zoom-out is disabled; zoom-in becomes usable again.
		assertTrue(map.findViewById(R.id.zoomin).isEnabled());
	}
}

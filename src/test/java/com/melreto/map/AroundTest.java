/*
 * Drives the around tab through its views: picking the centre as a searched place, a map point or
 * the device's location, searching within a radius, and opening a nearby line. Each search waits
 * until the Loading page leaves the top and then reads the rows of the tab's list. The expected
 * lines depend on the data the server answers with.
 */
package com.melreto.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.LatLng;
import com.melreto.map.view.layout.line.InfoLayout;
import com.melreto.map.view.layout.location.LocationSearch;
import com.melreto.map.view.layout.location.MapLocation;
import com.melreto.map.view.main.AroundBus;
import com.melreto.map.view.other.Loading;
import com.melreto.map.view.other.MapLayout;

import org.junit.Test;

/** The centre point, the lines around it, a nearby line's details. */
public class AroundTest extends AppTest {

	private AroundBus tab() {
		click(activity.findViewById(R.id.around_bus));
		// Checking a tab moves it to the last of main_content's five children, index 4.
		return (AroundBus) ((ViewGroup) activity.findViewById(R.id.main_content)).getChildAt(4);
	}

	/** Searches at the radius and waits until the list or the hint shows. */
	private ListView search(AroundBus tab, int radius) {
		// radius is the view id of a radius option, which is checked before the search button is
		// pressed.
		click(tab.findViewById(radius));
		click(tab.findViewById(R.id.search));
		waitUntil(() -> !(top() instanceof Loading));
		return tab.findViewById(R.id.list);
	}

	private String row(ListView list, int position) {
		return text(list.getChildAt(position), R.id.name);
	}

	private int icon(View parent, int id) {
		// Drawables are compared by the resource id Robolectric records for them, since two
		// drawables have no equality by content.
		return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theCentreIsAPlaceAPointOnTheMapOrMyLocation() {
		AroundBus tab = tab();
		click(tab.findViewById(R.id.location));
		EditText input = top().findViewById(R.id.input_text);
		ListView places = top().findViewById(R.id.search_list);
		input.setText("外滩");
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The place list shows and the Loading page goes only after the server's answer is
		// delivered on the main looper.
		waitUntil(() -> places.getVisibility() == View.VISIBLE && !(top() instanceof Loading));
		// Lets the list lay out its rows so that getChildAt(0) is a row.
		settle();
		click(places.getChildAt(0));
		assertFalse(top() instanceof LocationSearch);
		assertEquals("外滩", text(tab, R.id.location_name));
		assertEquals(R.drawable.svg_location, icon(tab, R.id.location_image));
		ListView list = search(tab, R.id.radius_100);
		screenshot("around-place");
		assertEquals(2, list.getChildCount());
		assertEquals("20路", row(list, 0));
		assertEquals("55路", row(list, 1));

		click(tab.findViewById(R.id.location));
		click(top().findViewById(R.id.map_location));
		View picker = top();
		assertTrue(picker instanceof MapLocation);
		// the user drags the map to 上海体育场
		MapLayout map = (MapLayout) ((ViewGroup) picker.findViewById(R.id.map_layout)).getChildAt(0);
		// Moving the camera takes the place of the drag, and waitUntil polls until the picker
		// enables ok for the new centre.
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(31.1836, 121.4470)));
		waitUntil(() -> picker.findViewById(R.id.ok).isEnabled());
		settle();
		screenshot("around-map-point");
		click(picker.findViewById(R.id.ok));
		assertFalse(top() instanceof MapLocation || top() instanceof LocationSearch);
		// The tab takes the name the picker showed for the point.
		assertEquals(text(picker, R.id.name), text(tab, R.id.location_name));
		assertEquals(R.drawable.svg_location, icon(tab, R.id.location_image));
		list = search(tab, R.id.radius_100);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(1, list.getChildCount());
		assertEquals("42路", row(list, 0));

		click(tab.findViewById(R.id.location));
		click(top().findViewById(R.id.my_location));
		assertEquals(activity.getString(R.string.my_location), text(tab, R.id.location_name));
		assertEquals(R.drawable.svg_my_location, icon(tab, R.id.location_image));
	}

	@Test
	public void myLocationIsLocatedFirstAndTheLinesAroundItListed() {
		// the map starts by 人民广场; by 陆家嘴, a bus, a metro and a ferry stop within 500 m
		fix(121.5025, 31.2370);
		AroundBus tab = tab();
		ListView list = search(tab, R.id.radius_500);
		screenshot("around-lines");
		assertEquals(View.VISIBLE, tab.findViewById(R.id.title).getVisibility());
		assertEquals(3, list.getChildCount());
		assertEquals("983路", row(list, 0));
		assertEquals(R.drawable.svg_bus_flag_bus, icon(list.getChildAt(0), R.id.flag));
		assertEquals("地铁2号线", row(list, 1));
		assertEquals(R.drawable.svg_bus_flag_metro, icon(list.getChildAt(1), R.id.flag));
		assertEquals("东金线", row(list, 2));
		assertEquals(R.drawable.svg_bus_flag_ferry, icon(list.getChildAt(2), R.id.flag));
	}

	@Test
	public void aNearbyLineOpensInTheDirectionThatPassesThere() {
		fix(121.4905, 31.2400);
		AroundBus tab = tab();
		ListView list = search(tab, R.id.radius_100);
		// at 外滩 20路 ends its up run, so only its down run passes
		click(list.getChildAt(0));
		waitUntil(() -> top() instanceof InfoLayout);
		settle();
		screenshot("around-line");
		assertEquals("20路", text(top(), R.id.title));
		assertEquals("外滩", text(top(), R.id.start));
		assertEquals("中山公园", text(top(), R.id.end));
		// Only one direction passes the stop, so the detail page offers no switch.
		assertEquals(View.GONE, top().findViewById(R.id.switch_direction).getVisibility());
	}

	@Test
	public void aFailedFixOrNoLineNearShowsWhy() {
		AroundBus tab = tab();
		// no permission yet: the fix fails
		click(tab.findViewById(R.id.search));
		assertEquals(activity.getString(R.string.get_my_location_failed), text(top(), R.id.content));
		waitUntil(() -> !(top() instanceof Loading));
		assertEquals(View.GONE, tab.findViewById(R.id.list).getVisibility());

		// 世纪公园: the nearest stops are over 100 m away
		fix(121.5514, 31.2162);
		search(tab, R.id.radius_100);
		screenshot("around-none");
		// An empty result hides both the list and its title and shows the hint instead.
		assertEquals(View.GONE, tab.findViewById(R.id.list).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.title).getVisibility());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.hint).getVisibility());
	}
}

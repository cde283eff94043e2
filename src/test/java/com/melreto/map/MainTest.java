/*
 * Checks the main screen: five tabs with the checked one in front, the location permission request
 * and the tip when it is denied, back closing pages and then asking before exit, and the keyboard
 * hiding on a touch outside the input.
 */
package com.melreto.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.melreto.map.view.layout.more.AboutLayout;
import com.melreto.map.view.main.BusTransfer;
import com.melreto.map.view.main.LineQuery;
import com.melreto.map.view.other.PopupLayout;
import com.melreto.map.view.other.TipLayout;

import org.junit.Test;

/** The start, the permission tip, tabs, back and the keyboard. */
public class MainTest extends AppTest {

	private FrameLayout content() {
		return activity.findViewById(R.id.main_content);
	}

	private void backKey() {
		// Sends a down and then an up, as a key press delivers them, and then runs the work they
		// post.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	@Test
	public void startShowsTheFiveTabsOnTheCheckedOne() {
		// The checked tab sits last, at index 4, and LineQuery is the one checked at start.
		assertEquals(5, content().getChildCount());
		assertTrue(content().getChildAt(4) instanceof LineQuery);
		// The app asks for fine location at start, and that request is the last one recorded.
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void aDeniedLocationPermissionShowsATipForThreeSeconds() {
		// One denied permission of the two is enough to show the tip.
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
		assertTrue(top() instanceof TipLayout);
		assertEquals(activity.getString(R.string.location_permission), text(top(), R.id.content));
		long start = SystemClock.uptimeMillis();
		waitUntil(() -> !(top() instanceof TipLayout));
		// The tip should stay about three seconds; the check accepts 2.5 s or more.
		assertTrue(SystemClock.uptimeMillis() - start >= 2500);

		// With both permissions granted no tip is added.
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		assertFalse(top() instanceof TipLayout);
	}

	@Test
	public void checkingATabBringsItToTheFront() {
		click(activity.findViewById(R.id.bus_transfer));
		assertTrue(content().getChildAt(4) instanceof BusTransfer);
		click(activity.findViewById(R.id.line_query));
		assertTrue(content().getChildAt(4) instanceof LineQuery);
	}

	@Test
	public void backClosesThePageThenAsksBeforeExit() {
		click(activity.findViewById(R.id.more));
		click(activity.findViewById(R.id.about));
		assertTrue(top() instanceof AboutLayout);
		backKey();
		assertFalse(top() instanceof AboutLayout);

		// With no page open, the first back shows a PopupLayout and leaves the activity running;
		// the second back finishes it.
		backKey();
		assertTrue(top() instanceof PopupLayout);
		assertFalse(activity.isFinishing());
		backKey();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aTouchOutsideTheInputHidesTheKeyboard() {
		EditText input = activity.findViewById(R.id.input_text);
		input.requestFocus();
		// Robolectric keeps the activity's focus apart from the views'.
		shadowOf(activity).setCurrentFocus(input);
		InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Showing the keyboard makes the shadow report it visible, which ActiveInputMethodManager
		// turns into isActive() answering true.
		manager.showSoftInput(input, 0);
		assertTrue(shadowOf(manager).isSoftInputVisible());

		int[] at = new int[2];
		((View) input.getParent()).getLocationInWindow(at);
		// Touches 100 px below the bottom of the input's parent, a point outside the input.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + ((ViewGroup) input.getParent()).getHeight() + 100, 0));
		assertFalse(shadowOf(manager).isSoftInputVisible());
		assertFalse(input.hasFocus());
	}
}

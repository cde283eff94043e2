package com.melreto.map;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Base of the job tests: the stand-in server runs, MainActivity is started as the host starts it
 * and each test begins on the main screen with its tabs shown.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected MainActivity activity;

	@BeforeClass
	public static void startServer() {
		stubserver.Server.start();
	}

	@Before
	public void startApp() {
		beforeStart();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> activity.findViewById(R.id.activity_main).getVisibility() == View.VISIBLE);
	}

	/** What the device holds before the app starts (preferences, files): nothing here. */
	protected void beforeStart() {
	}

	/** Runs the main looper, with its clock, until the condition holds; answers arrive from other threads. */
	protected void waitUntil(BooleanSupplier condition) {
		for (int i = 0; i < 500; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("condition not met");
	}

	/** Lets animations and posted work finish. */
	protected void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	protected void click(View view) {
		view.performClick();
		settle();
	}

	/** Taps the top page's back button. */
	protected void back() {
		click(top().findViewById(R.id.back));
	}

	/** The device's position as the location stand-in reads it; none without a location. */
	protected void fix(Location location) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	protected void fix(double longitude, double latitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(longitude);
		location.setLatitude(latitude);
		fix(location);
	}

	/** The topmost view on the activity's content: a page, or the main screen. */
	protected View top() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		return content.getChildAt(content.getChildCount() - 1);
	}

	protected String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Draws the activity's window into target/screens/name.png, to look at. */
	protected void screenshot(String name) {
		View root = activity.getWindow().getDecorView();
		// A page removed at the end of its slide-out is kept to be drawn until its next frame on a
		// device; Robolectric ends the animation outside drawing, so that frame never drops it.
		((ViewGroup) activity.findViewById(android.R.id.content)).clearDisappearingChildren();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		new File("target/screens").mkdirs();
		try (OutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}
}

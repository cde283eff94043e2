package com.melreto.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command's launcher (README): Robolectric plays the Android host. It starts the stand-in
 * server, starts MainActivity, waits until the tabs show and writes the screen to target/start.png.
 * Kept out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		stubserver.Server.start();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View main = activity.findViewById(R.id.activity_main);
		for (int i = 0; i < 400 && main.getVisibility() != View.VISIBLE; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(View.VISIBLE, main.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

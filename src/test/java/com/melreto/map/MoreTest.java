/*
 * Drives the More tab through the app's own screens under Robolectric, against stubserver.Server.
 * It covers version polling and the badges it sets, announcements, feedback, the metro page, the
 * update download and the about page. The Delay shadow records each delay handed to the activity's
 * version Scheduler and still schedules the task, so nextPoll can read when the next poll is due.
 * Tests that need the server absent, or answering differently, stop stubserver.Server and start it
 * again in a finally block, so the tests after them find it running.
 */
package com.melreto.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import com.melreto.map.tool.Scheduler;
import com.melreto.map.view.layout.more.AboutLayout;
import com.melreto.map.view.layout.more.AnnouncementLayout;
import com.melreto.map.view.layout.more.FeedbackLayout;
import com.melreto.map.view.layout.more.MetroLayout;
import com.melreto.map.view.other.Loading;
import com.melreto.map.view.other.TipLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

/** Version polling and its badges, announcements, feedback, metro, update, about. */
public class MoreTest extends AppTest {
	/**
	 * The two delays that nextPoll is compared with: 3,600,000 ms after a poll that found
	 * something and 300,000 ms after an empty or unreadable answer, as the tests below show.
	 */
	private static final long kHour = 60 * 60 * 1000, kFiveMinutes = 5 * 60 * 1000;

	/**
	 * Notes the delay of each task the app's Scheduler sets, then sets it as the app does: the
	 * Timer runs in real time (robolectric.properties names this shadow).
	 */
	@Implements(Scheduler.class)
	public static class Delay {
		/**
		 * The Scheduler instance this shadow belongs to; the reflector call below runs its real
		 * execute.
		 */
		@RealObject private Scheduler mReal;
		/**
		 * Overwritten on every execute call, so it holds the delay of the most recently scheduled
		 * poll.
		 */
		private long mDelay;

		@Implementation
		protected void execute(long delay, Scheduler.OnCallBack callBack) {
			mDelay = delay;
			// The @Direct accessor calls the real Scheduler.execute instead of re-entering this
			// shadow, so the task is still scheduled and polling continues.
			reflector(Execute.class, mReal).execute(delay, callBack);
		}

		@ForType(Scheduler.class)
		interface Execute {
			@Direct
			void execute(long delay, Scheduler.OnCallBack callBack);
		}
	}

	/** The delay of the next version poll, as data/server/Version set it. */
	private long nextPoll() {
		// Reaches the activity's private mVersion and then its mScheduler by reflection; both
		// field names must match the app's. Shadow.extract yields a Delay only because this shadow
		// is registered for Scheduler.
		Object version = ReflectionHelpers.getField(activity, "mVersion");
		Delay delay = Shadow.extract(ReflectionHelpers.getField(version, "mScheduler"));
		return delay.mDelay;
	}

	private View more(int id) {
		return activity.findViewById(id);
	}

	private void openMore() {
		// Waiting for update_new means the version answer has arrived and marked a newer version
		// before the test goes on.
		click(more(R.id.more));
		waitUntil(() -> more(R.id.update_new).getVisibility() == View.VISIBLE);
	}

	@Test
	public void newerVersionsOnTheServerShowTheBadgesAndThePollRepeatsHourly() {
		// An hour-long next delay shows the first poll succeeded before the tab is opened.
		waitUntil(() -> nextPoll() == kHour);
		click(more(R.id.more));
		screenshot("more-tab");
		assertEquals(View.VISIBLE, more(R.id.announcement_new).getVisibility());
		assertEquals(View.VISIBLE, more(R.id.update_new).getVisibility());
		assertEquals(View.GONE, more(R.id.version_name).getVisibility());
		RadioButton button = (RadioButton) more(R.id.more);
		// Index 1 of getCompoundDrawables is the top drawable; the tab icon becomes main_more_new
		// while something newer exists.
		assertEquals(R.drawable.main_more_new, shadowOf(button.getCompoundDrawables()[1]).getCreatedFromResId());
	}

	@Test
	public void anEmptyOrUnreadableVersionAnswerShowsNothingNewAndIsRetriedInFiveMinutes() throws Exception {
		// the version port answers first with nothing, then with what is no protobuf message
		byte[][] answers = {new byte[0], "<html>".getBytes(StandardCharsets.US_ASCII)};
		// Counts requests and also indexes answers: request 1 gets the empty body and request 2
		// the HTML bytes.
		AtomicInteger asked = new AtomicInteger();
		waitUntil(() -> nextPoll() == kHour);
		// Stops stubserver.Server through the instance start() returns, so this HttpServer can
		// bind loopback port 8081 in its place.
		stubserver.Server.start().stop();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8081), 0);
		server.createContext("/app/srv/version", exchange -> {
			byte[] body = answers[asked.getAndIncrement()];
			// A length of -1 tells HttpServer that no body follows, because 0 would select chunked
			// encoding; otherwise the exact byte count is sent.
			exchange.sendResponseHeaders(200, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			for (int i = 1; i <= answers.length; i++) {
				startApp();
				// Each startApp polls once. After the first start the count is 1 (the empty
				// answer); after the second it is 2 (the HTML). Both answers leave the five-minute
				// retry.
				waitUntil(() -> nextPoll() == kFiveMinutes);
				assertEquals(i, asked.get());
				click(more(R.id.more));
				assertEquals(View.GONE, more(R.id.announcement_new).getVisibility());
				assertEquals(View.GONE, more(R.id.update_new).getVisibility());
				// With nothing newer known, version_name shows the installed name "1.0" in its
				// format.
				assertEquals(activity.getString(R.string.apk_version_name_format, "1.0"), text(top(), R.id.version_name));
				assertEquals(R.drawable.main_more, shadowOf(((RadioButton) more(R.id.more)).getCompoundDrawables()[1]).getCreatedFromResId());
			}
			// no newer version: the update and announcement rows say so
			click(more(R.id.update));
			assertEquals(activity.getString(R.string.apk_not_need_update), text(top(), R.id.content));
			// The tip leaves on its own; the announcement tap must wait until it has gone so that
			// it reaches the More tab.
			waitUntil(() -> !(top() instanceof TipLayout));
			click(more(R.id.announcement));
			assertEquals(activity.getString(R.string.no_announcement), text(top(), R.id.content));
			screenshot("more-no-announcement");
		} finally {
			server.stop(0);
			stubserver.Server.start();
		}
	}

	@Test
	public void newerAnnouncementsAreFetchedStoredAndListed() {
		openMore();
		click(more(R.id.announcement));
		waitUntil(() -> top() instanceof AnnouncementLayout);
		// Settling lets the fetched list be drawn before it is counted.
		settle();
		screenshot("more-announcements");
		ViewGroup list = top().findViewById(R.id.list);
		assertEquals(2, list.getChildCount());
		assertEquals("2024-05-20", text(list.getChildAt(0), R.id.date));
		assertEquals(View.GONE, more(R.id.announcement_new).getVisibility());
		// The stored announcement JSON now carries version 2. That is why the badge is gone and
		// the second visit below needs no server.
		assertTrue(activity.getSharedPreferences("server", Context.MODE_PRIVATE).getString("announcement", "").contains("\"version\":2"));

		// not newer than the stored one: listed from the store, with the server away
		click(top().findViewById(R.id.back));
		stubserver.Server.start().stop();
		try {
			click(more(R.id.announcement));
			assertTrue(top() instanceof AnnouncementLayout);
		} finally {
			stubserver.Server.start();
		}
	}

	@Test
	public void feedbackReachesTheServerAndGoesBackOrStaysWhenItFails() throws Exception {
		click(more(R.id.more));
		click(more(R.id.feedback));
		View page = top();
		assertTrue(page instanceof FeedbackLayout);
		assertFalse(page.findViewById(R.id.submit).isEnabled());
		// The nanoTime suffix makes the text unique, so an entry left in target/feedback.txt by an
		// earlier run cannot satisfy the check below.
		String content = "换乘查询很好用 " + System.nanoTime();
		((EditText) page.findViewById(R.id.content)).setText(content);
		((EditText) page.findViewById(R.id.contact)).setText("13800000000");
		// The counter shows 200 minus the typed length; for example, a 22-character text leaves
		// 178.
		assertEquals(activity.getString(R.string.real_time_bus_comments_words_format, 200 - content.length()), text(page, R.id.words));
		assertTrue(page.findViewById(R.id.submit).isEnabled());
		screenshot("more-feedback");

		click(page.findViewById(R.id.submit));
		// On success the Loading page shows submit_success. It then leaves together with the
		// feedback page.
		waitUntil(() -> top() instanceof Loading && text(top(), R.id.content).equals(activity.getString(R.string.submit_success)));
		waitUntil(() -> !(top() instanceof FeedbackLayout) && !(top() instanceof Loading));
		String kept = new String(Files.readAllBytes(Paths.get("target/feedback.txt")), StandardCharsets.UTF_8);
		assertTrue(kept.contains(content) && kept.contains("13800000000"));

		click(more(R.id.feedback));
		View again = top();
		((EditText) again.findViewById(R.id.content)).setText(content);
		// With the server stopped, the submit must fail.
		stubserver.Server.start().stop();
		try {
			click(again.findViewById(R.id.submit));
			waitUntil(() -> top() instanceof Loading && text(top(), R.id.content).equals(activity.getString(R.string.submit_failed)));
			// On failure the same FeedbackLayout instance returns to the top, keeping its text and
			// an enabled submit button.
			waitUntil(() -> top() == again);
			assertTrue(again.findViewById(R.id.submit).isEnabled());
		} finally {
			stubserver.Server.start();
		}
	}

	@Test
	public void theMetroPageOpens() {
		click(more(R.id.more));
		click(more(R.id.metro));
		assertTrue(top() instanceof MetroLayout);
		screenshot("more-metro");
	}

	@Test
	public void anUpdateDownloadsWithProgressAndAFileNotSignedLikeTheAppIsRefused() throws Exception {
		// Drains the intents queued at start, so the check at the end sees only intents the update
		// started.
		while (shadowOf(activity).getNextStartedActivity() != null) {
			// the permission request of the start
		}
		openMore();
		click(more(R.id.update));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		View window = dialog.getWindow().getDecorView();
		click(window.findViewById(R.id.update));
		// The dialog's update button stays disabled while downloading and is enabled again once
		// the download ends.
		waitUntil(() -> window.findViewById(R.id.update).isEnabled());

		// downloaded whole, then refused by the signature check with its message
		assertEquals(100, ((ProgressBar) window.findViewById(R.id.progressbar)).getProgress());
		// The copy in the files directory must equal the server's APK byte for byte, so the
		// download was complete.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/shjtmap.apk")),
				Files.readAllBytes(activity.getFilesDir().toPath().resolve("shjtmap.apk")));
		assertEquals(activity.getString(R.string.download_failed), text(window, R.id.content));
		assertTrue(dialog.isShowing());
		// The absence of any ACTION_VIEW intent shows that no install was launched for the refused
		// file.
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
			assertNotEquals(Intent.ACTION_VIEW, intent.getAction());
		}

		// cancel gives the tab back
		click(window.findViewById(R.id.cancel));
		assertFalse(dialog.isShowing());
		// The metro row opening afterwards shows the tab takes taps again once the dialog is gone.
		click(more(R.id.metro));
		assertTrue(top() instanceof MetroLayout);
	}

	@Test
	public void theAboutPageShowsTheBundledPage() throws Exception {
		click(more(R.id.more));
		click(more(R.id.about));
		assertTrue(top() instanceof AboutLayout);
		WebView web = top().findViewById(R.id.webview);
		// The page loads the bundled asset, whose text is then checked for the app name.
		assertEquals("file:///android_asset/about.html", shadowOf(web).getLastLoadedUrl());
		try (InputStream in = activity.getAssets().open("about.html")) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(activity.getString(R.string.app_name)));
		}
	}
}

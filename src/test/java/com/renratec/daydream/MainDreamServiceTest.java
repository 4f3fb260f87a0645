/*
 * Tests drive MainDreamService under Robolectric: start() attaches it to an activity's window and
 * begins dreaming, and the tests then check which of the image view and video view is visible and
 * what plays. Video completions are fired by hand through the shadow's listener. Slideshow timing
 * is awaited by polling the main looper against a wall-clock deadline. Each test passes its own
 * image paths, and stop() ends the dream after every test.
 */
package com.renratec.daydream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.service.dreams.DreamService;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainDreamServiceTest {
	private MainDreamService dream;
	private ImageView imageview;
	private VideoView videoview;

	/**
	 * The start: does the dream host's part, which Robolectric lacks (a window for the dream),
	 * then starts the dream as the system does.
	 */
	private void start(String... images) {
		dream = Robolectric.setupService(MainDreamService.class);
		if (images.length > 0) {
			// The field is replaced only when paths are given; start() with none keeps the
			// service's own value, which the first test expects to play videos at once.
			ReflectionHelpers.setField(dream, "imageArray", images);
		}
		ReflectionHelpers.setField(dream, "mWindow", Robolectric.setupActivity(Activity.class).getWindow());
		dream.onAttachedToWindow();
		dream.onDreamingStarted();
		imageview = dream.findViewById(R.id.imageview);
		videoview = dream.findViewById(R.id.videoview);
	}

	@After
	public void stop() {
		// In stopEndsTheVideoAndTheSlideshow this is a second call to onDreamingStopped.
		dream.onDreamingStopped();
	}

	/** Runs the main looper until done holds, for at most one 10 s timer period and a margin. */
	private static boolean within10s(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 11000;
		do {
			// Each pass runs the main looper's pending tasks before checking done, so results
			// posted to that looper become visible; the 20 ms sleep spaces the polls.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	private void assertShows(View shown, View hidden) {
		assertEquals(View.VISIBLE, shown.getVisibility());
		assertEquals(View.INVISIBLE, hidden.getVisibility());
	}

	private void assertPlays(String video) {
		assertEquals("android.resource://com.renratec.daydream/raw/" + video, shadowOf(videoview).getVideoURIString());
		assertTrue(videoview.isPlaying());
	}

	private void complete() {
		// Passing null as the player stands for the end of the current video.
		shadowOf(videoview).getOnCompletionListener().onCompletion(null);
	}

	@Test
	public void startPlaysTheVideosInTurnAndLoops() {
		Intent dreams = new Intent(DreamService.SERVICE_INTERFACE);
		// Checks that the first service matching the dream action is this class.
		assertEquals(MainDreamService.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentServices(dreams, 0).get(0).serviceInfo.name);
		start();
		assertTrue(dream.isFullscreen());
		assertShows(videoview, imageview);
		assertPlays("video1");
		complete();
		assertPlays("video2");
		complete();
		assertPlays("video1");
	}

	@Test
	public void slideshowSwitchesToTheVideosAndBack() throws InterruptedException {
		start("a.png");
		assertTrue(within10s(() -> imageview.getDrawable() != null));
		assertShows(imageview, videoview);
		assertTrue(within10s(() -> videoview.getVisibility() == View.VISIBLE));
		assertShows(videoview, imageview);
		assertPlays("video1");
		// Clearing the image first means the later check can pass only if a new image is loaded.
		imageview.setImageDrawable(null);
		// Two completions, video1 then video2, come before the slideshow shows an image again.
		complete();
		complete();
		assertTrue(within10s(() -> imageview.getDrawable() != null));
		assertShows(imageview, videoview);
	}

	@Test
	public void stopEndsTheVideoAndTheSlideshow() throws InterruptedException {
		start("a.png", "a.png");
		assertTrue(within10s(() -> imageview.getDrawable() != null));
		dream.onDreamingStopped();
		assertEquals(ShadowVideoView.STOP, shadowOf(videoview).getCurrentVideoState());
		// With the slideshow ended, no image should be set again before the deadline.
		imageview.setImageDrawable(null);
		assertFalse(within10s(() -> imageview.getDrawable() != null));
	}

	@Test
	public void missingImageIsSkipped() throws InterruptedException {
		start("missing.png", "a.png");
		// The first path is missing, yet an image still appears, from the second path.
		assertTrue(within10s(() -> imageview.getDrawable() != null));
		assertTrue(within10s(() -> videoview.getVisibility() == View.VISIBLE));
		assertPlays("video1");
	}
}

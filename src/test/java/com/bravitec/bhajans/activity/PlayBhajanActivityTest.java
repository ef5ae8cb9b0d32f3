/*
 * Tests the player screen against a real PlayService from PlayServiceTestBase. Each test plays
 * bhajan 2 first and then builds the screen, so the post from onResume brings back that SongState.
 * A click only records a started Intent, and runStartedServices feeds those Intents into the
 * service. closeScreen runs before the base class's @After, so the screen leaves the bus before
 * the service is destroyed.
 */
package com.bravitec.bhajans.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.os.Looper;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import com.bravitec.bhajans.R;
import com.bravitec.bhajans.service.PlayService;
import com.bravitec.bhajans.service.PlayServiceTestBase;

public class PlayBhajanActivityTest extends PlayServiceTestBase {
	private ActivityController<PlayBhajanActivity_> screen;
	private PlayBhajanActivity_ activity;
	private SeekBar seekBar;

	@Before
	public void openScreen() {
		// Playing first means the screen opens on index 2, Hanuman Chalisa.
		send(PlayService.ACTION_PLAY, "2");
		screen = Robolectric.buildActivity(PlayBhajanActivity_.class).setup();
		activity = screen.get();
		seekBar = activity.findViewById(R.id.seek_bar);
	}

	@After
	public void closeScreen() {
		screen.pause().stop().destroy();
	}

	@Test
	public void showsThePlayingBhajan() {
		assertEquals("Hanuman Chalisa", text(R.id.title));
		assertEquals("Jai Hanuman Gyan Gun sagar", text(R.id.description));
		assertEquals(R.drawable.n_pause1, playPauseIcon());
		assertEquals(DURATION, seekBar.getMax());
	}

	@Test
	public void playPausePausesAndResumes() {
		activity.findViewById(R.id.play_pause_button).performClick();
		// Delivers the recorded Intent and idles both loopers, so the new SongState reaches the
		// button.
		runStartedServices();
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.n_play1, playPauseIcon());

		activity.findViewById(R.id.play_pause_button).performClick();
		runStartedServices();
		assertTrue(player.isPlaying());
		assertEquals(R.drawable.n_pause1, playPauseIcon());
	}

	@Test
	public void nextAndPreviousChangeTheBhajan() {
		activity.findViewById(R.id.next_song_button).performClick();
		runStartedServices();
		// Next from index 2 gives index 3, Durga Aarti, and previous returns to 2.
		assertEquals("Durga Aarti", text(R.id.title));

		activity.findViewById(R.id.prev_song_button).performClick();
		runStartedServices();
		assertEquals("Hanuman Chalisa", text(R.id.title));
	}

	@Test
	public void lettingGoOfTheSeekBarMovesPlayback() {
		seekBar.setProgress(4000);
		// setProgress alone does not call onStopTrackingTouch, so the listener is invoked
		// directly; idle then lets the posted Integer reach the service.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		idle();
		assertEquals(4000, player.getCurrentPosition());
	}

	@Test
	public void progressFromThePlayingServiceMovesTheSeekBar() throws InterruptedException {
		// Moving the clock 3000 ms makes the shadow player report a position of at least 3000.
		ShadowSystemClock.advanceBy(Duration.ofMillis(3000));
		int position = player.getCurrentPosition();
		// Position updates arrive from the service on its own schedule. The loop polls up to 40
		// times, 50 ms apart, about 2000 ms in all, and idles the main looper each time until the
		// seek bar matches.
		for (int i = 0; i < 40 && seekBar.getProgress() != position; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(position >= 3000);
		assertEquals(position, seekBar.getProgress());
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int playPauseIcon() {
		// Reads which drawable resource the button was given, because the icon is set by id.
		return shadowOf(((ImageButton) activity.findViewById(R.id.play_pause_button)).getDrawable()).getCreatedFromResId();
	}
}

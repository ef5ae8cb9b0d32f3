/*
 * Checks PlayService through Intents sent by the base class and the SongStates it collects. The
 * tests cover playing a chosen bhajan, pausing and resuming, stepping with wrap-around, moving on
 * when a track ends, pausing for calls, the ongoing notification and its buttons, and stopping.
 * Loaded tracks are checked by R.raw id through the shadow player. The notification is checked by
 * inflating its RemoteViews.
 */
package com.bravitec.bhajans.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowTelephonyManager;

import com.bravitec.bhajans.R;
import com.bravitec.bhajans.activity.MainActivity_;
import com.bravitec.bhajans.activity.PlayBhajanActivity_;

public class PlayServiceTest extends PlayServiceTestBase {

	@Test
	public void playStartsThatBhajanAndPostsItsState() {
		send(PlayService.ACTION_PLAY, "2");

		// Song number 2 selects the third raw file, and the shadow player reports which resource
		// was loaded.
		assertEquals(R.raw.hanuman_chalisa, shadowOf(player).getSourceResId());
		assertTrue(player.isPlaying());
		assertEquals(2, lastState().getSongNumber());
		assertTrue(lastState().isSongPlaying());
		assertEquals(DURATION, lastState().getMediaMax());
	}

	@Test
	public void pauseAndResumeTogglePlayback() {
		send(PlayService.ACTION_PLAY, "0");
		send(PlayService.ACTION_PAUSE, null);
		assertFalse(player.isPlaying());
		assertFalse(lastState().isSongPlaying());

		send(PlayService.ACTION_RESUME, null);
		assertTrue(player.isPlaying());
		assertTrue(lastState().isSongPlaying());
	}

	@Test
	public void nextAndPreviousStepAndWrap() {
		send(PlayService.ACTION_PLAY, "7");
		// Starting at 7 of 0 to 8, next gives 8, a second next wraps to 0, previous wraps back to
		// 8, and a second previous gives 7.
		int[] expected = { 8, 0, 8, 7 };
		String[] actions = { PlayService.ACTION_NEXT, PlayService.ACTION_NEXT, PlayService.ACTION_PREVIOUS, PlayService.ACTION_PREVIOUS };
		for (int i = 0; i < actions.length; i++) {
			send(actions[i], null);
			assertEquals(expected[i], lastState().getSongNumber());
			assertEquals(BHAJANS[expected[i]], shadowOf(player).getSourceResId());
			assertTrue(player.isPlaying());
		}
	}

	@Test
	public void finishedBhajanStartsTheNextAndUpdatesTheNotification() {
		send(PlayService.ACTION_PLAY, "2");
		// Running the worker looper for a full track length lets the shadow player complete. idle
		// then delivers the resulting state, so song 2 is followed by song 3.
		shadowOf(workerLooper).idleFor(Duration.ofMillis(DURATION));
		idle();

		assertEquals(3, lastState().getSongNumber());
		assertEquals(R.raw.jai_ambe_gauri, shadowOf(player).getSourceResId());
		assertEquals("Durga Aarti", text(notificationView(), R.id.status_bar_track_name));
	}

	@Test
	public void callPausesAndIdleResumesOnlyWhatTheCallPaused() {
		send(PlayService.ACTION_PLAY, "0");
		ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
		telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(player.isPlaying());
		telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(player.isPlaying());

		send(PlayService.ACTION_PAUSE, null);
		telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(player.isPlaying());
	}

	@Test
	public void notificationShowsTheTrackAndItsButtonsControlTheService() {
		send(PlayService.ACTION_PLAY, "2");
		// Fetches notification id 1; its channel id is expected to equal the package name, and it
		// is expected to be ongoing.
		Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
		assertEquals("com.bravitec.bhajans", notification.getChannelId());
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// The tap opens a two-activity stack with the list under the player, so going back from
		// the player lands on the list.
		Intent[] tapStack = shadowOf(notification.contentIntent).getSavedIntents();
		assertEquals(MainActivity_.class.getName(), tapStack[0].getComponent().getClassName());
		assertEquals(PlayBhajanActivity_.class.getName(), tapStack[1].getComponent().getClassName());
		View view = notificationView();
		assertEquals("Hanuman Chalisa", text(view, R.id.status_bar_track_name));
		assertEquals("Jai Hanuman Gyan Gun sagar", text(view, R.id.status_bar_track_description));
		assertEquals(R.drawable.n_pause1, icon(view));

		int[] buttons = { R.id.prev_song_button, R.id.play_pause_button, R.id.next_song_button };
		String[] actions = { PlayService.ACTION_PREVIOUS, PlayService.ACTION_RESUME, PlayService.ACTION_NEXT };
		// Each click only records a started service Intent, which is not delivered; the loop
		// checks the actions in button order.
		for (int i = 0; i < buttons.length; i++) {
			view.findViewById(buttons[i]).performClick();
			assertEquals(actions[i], shadowOf(app).getNextStartedService().getAction());
		}

		send(PlayService.ACTION_PAUSE, null);
		// After the pause, the notification is expected to show the play icon.
		assertEquals(R.drawable.n_play1, icon(notificationView()));
	}

	@Test
	public void stopEndsPlaybackAndTheServiceAndDestroyCancelsTheNotification() {
		send(PlayService.ACTION_PLAY, "0");
		send(PlayService.ACTION_STOP, null);
		assertEquals(State.STOPPED, shadowOf(player).getState());
		assertTrue(shadowOf(service).isStoppedBySelf());

		// Calling the @After method here is allowed because it sets service to null, so its second
		// run after the test does nothing; END shows the player was released.
		destroyService();
		assertEquals(State.END, shadowOf(player).getState());
		assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1));
	}

	private View notificationView() {
		Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
		// apply inflates the notification's RemoteViews layout so its text and buttons can be
		// inspected.
		return notification.contentView.apply(app, null);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static int icon(View view) {
		return shadowOf(((ImageButton) view.findViewById(R.id.play_pause_button)).getDrawable()).getCreatedFromResId();
	}
}

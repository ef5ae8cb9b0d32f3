/*
 * Gives each service test a created PlayService, the MediaPlayer it builds, its worker thread's
 * Looper, and a list of every SongState posted on the bus. send calls onStartCommand directly.
 * idle then runs the worker looper before the main looper, so work queued on the worker, and
 * anything it hands to the main thread, completes within one call. destroyService unregisters the
 * listener and destroys the service only once.
 */
package com.bravitec.bhajans.service;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.HandlerThread;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import com.bravitec.bhajans.R;
import com.bravitec.bhajans.application.BhajanApplication;
import com.bravitec.bhajans.entities.SongState;
import com.squareup.otto.Subscribe;

// Runs the real PlayService; Robolectric's ShadowMediaPlayer is given the media info a device's decoder would read from the raw files
@RunWith(RobolectricTestRunner.class)
public abstract class PlayServiceTestBase {
	/**
	 * Each raw file is registered with a length of 10000 ms and a preparation delay of 0, so
	 * playback completes after DURATION ms of worker time.
	 */
	protected static final int DURATION = 10000;
	/**
	 * Indexed like song numbers; tests compare the loaded source with an entry of this array.
	 */
	protected static final int[] BHAJANS = { R.raw.ganesha_aarti, R.raw.achutam_keshavam, R.raw.hanuman_chalisa, R.raw.jai_ambe_gauri,
			R.raw.ik_omkar, R.raw.jai_laxmi_mata, R.raw.raadhey_krishn_ki_jyoti, R.raw.aarti_kunj_bihari_ki, R.raw.o_kanha_ab_toh_murli_ki };

	protected final Application app = RuntimeEnvironment.getApplication();
	protected final List<SongState> songStates = new ArrayList<>();
	protected ServiceController<PlayService> controller;
	protected PlayService service;
	protected MediaPlayer player;
	protected Looper workerLooper;
	/**
	 * Increases on every send, so each onStartCommand gets a distinct start id.
	 */
	private int startId;

	private final Object listener = new Object() {
		@Subscribe
		public void onSongState(SongState songState) {
			songStates.add(songState);
		}
	};

	@Before
	public void createService() {
		for (int bhajan : BHAJANS) {
			// Keyed by the android.resource URI of each raw id, so a player set to that resource
			// finds its length.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.bravitec.bhajans/" + bhajan), new MediaInfo(DURATION, 0));
		}
		// Captures each MediaPlayer the service creates so tests can inspect it; a newer player
		// replaces the reference.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
		controller = Robolectric.buildService(PlayService.class).create();
		service = controller.get();
		long newest = -1;
		// Earlier tests in the same JVM may leave threads with this name, so the one with the
		// highest id, the newest, is taken as this service's worker.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("PlayService:WorkerThread") && thread.getId() > newest) {
				newest = thread.getId();
				workerLooper = ((HandlerThread) thread).getLooper();
			}
		}
		// Registered after create, so only states posted once the service exists are recorded.
		BhajanApplication.bus.register(listener);
	}

	@After
	public void destroyService() {
		if (service != null) {
			BhajanApplication.bus.unregister(listener);
			controller.destroy();
			service = null;
		}
	}

	protected void send(String action, String songNumber) {
		Intent intent = new Intent(app, PlayService.class).setAction(action);
		if (songNumber != null) {
			intent.putExtra("songNumber", songNumber);
		}
		send(intent);
	}

	protected void send(Intent intent) {
		// Flags of 0 mean a plain start, not a redelivery.
		service.onStartCommand(intent, 0, ++startId);
		idle();
	}

	// Hands the intents that the app started PlayService with to the running service
	protected void runStartedServices() {
		Intent intent;
		// Loops until the queue is empty, so an Intent started during delivery is also handled.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			send(intent);
		}
	}

	protected void idle() {
		shadowOf(workerLooper).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected SongState lastState() {
		// Throws if no SongState has been posted yet.
		return songStates.get(songStates.size() - 1);
	}
}

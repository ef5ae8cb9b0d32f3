/*
 * Runs bhajan playback in a started foreground service. Each start intent is queued to a worker
 * HandlerThread, and onHandleIntent dispatches on its action to play a chosen index, toggle, step
 * forward or back, or stop. The songs are bundled raw resources, indexed in parallel with the name
 * and description arrays, and the static currentSong is the index that every step, the completion
 * listener and the notification read. State goes out over the application bus as SongState and
 * PlayerPosition events, while seek positions and state requests come back through the @Subscribe
 * methods. After each handled action the ongoing notification is rebuilt, and its buttons send
 * actions back to this service.
 */
package com.bravitec.bhajans.service;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.bravitec.bhajans.R;
import com.bravitec.bhajans.activity.PlayBhajanActivity;
import com.bravitec.bhajans.activity.PlayBhajanActivity_;
import com.bravitec.bhajans.application.BhajanApplication;
import com.bravitec.bhajans.entities.PlayerPosition;
import com.bravitec.bhajans.entities.SongState;
import com.squareup.otto.Subscribe;

public class PlayService extends Service implements OnErrorListener {
	private static final String				LOG_TAG				= "PlayService";
	/**
	 * Index into bhajanSongs, bhajanNames and bhajanDescriptions. It is static and is read by both
	 * the worker thread's actions and the completion callback.
	 */
	private static int						currentSong;
	/**
	 * Kept in a field so playSong can attach it to each new player, because a MediaPlayer from
	 * create() has no listeners.
	 */
	private static OnCompletionListener		onCompletionListener;
	private static final int				NOTIFICATION_ID		= 1;
	public static final String				ACTION_PLAY			= "com.bravitec.bhajans.action.PLAY";
	public static final String				ACTION_PAUSE		= "com.bravitec.bhajans.action.PAUSE";
	public static final String				ACTION_NEXT			= "com.bravitec.bhajans.action.NEXT";
	public static final String				ACTION_PREVIOUS		= "com.bravitec.bhajans.action.PREVIOUS";
	public static final String				ACTION_STOP			= "com.bravitec.bhajans.action.STOP";
	public static final String				ACTION_MAIN			= "com.bravitec.bhajans.action.MAIN";
	public static final String				ACTION_RESUME		= "com.bravitec.bhajans.action.RESUME";
	public static final String				ACTION_STOPFOREGROUND	= "com.bravitec.bhajans.action.STOPFOREGROUND";

	/**
	 * Inclusive bounds used for wrapping in playNextSong and playPreviousSong. The value 8 is the
	 * last index of the nine-entry arrays.
	 */
	private static int						MIN_SONGS			= 0;
	private static int						MAX_SONGS			= 8;
	private MediaPlayer						mediaPlayer;
	private Thread							updateProgressThread;
	/**
	 * Last values read from the player, in milliseconds. Both the progress thread and
	 * sendSongState write them.
	 */
	int										mediaPosition;
	int										mediaMax;
	/**
	 * The entry at each index matches the same index in bhajanDescriptions and bhajanNames, so all
	 * three arrays must stay aligned when songs change.
	 */
	int[]									bhajanSongs			= { R.raw.ganesha_aarti, R.raw.achutam_keshavam, R.raw.hanuman_chalisa,
			R.raw.jai_ambe_gauri, R.raw.ik_omkar, R.raw.jai_laxmi_mata, R.raw.raadhey_krishn_ki_jyoti, R.raw.aarti_kunj_bihari_ki,
			R.raw.o_kanha_ab_toh_murli_ki									};

	String[]								bhajanDescriptions	= { "Jai Ganesh Deva", "Achutam Keshavam", "Jai Hanuman Gyan Gun sagar",
			"Jai Ambe Gauri", "Ek Omkar", "Jai Laxmi Mata", "Radhe Krishan Ki Jyoti Alokik", "Aarti Kunj Bihari Ki", "O Kanha Ab Toh Murli Ki" };

	String[]								bhajanNames			= { "Ganesha Aarti", "Krishna Bhajan", "Hanuman Chalisa", "Durga Aarti", "Gurbani",
			"Laxmi Aarti", "Radhe Krishna Bhajan", "Krishna Aarti", "Krishna Bhajan", };

	private PhoneStateListener				phoneStateListener;
	/**
	 * Set only when a call paused active playback, so the idle state resumes that pause and never
	 * one the user chose.
	 */
	private boolean							isPausedInCall		= false;
	private Looper							serviceLooper;
	private ServiceHandler					serviceHandler;
	private TelephonyManager				telephonyManager;

	// Handler that receives messages from the thread
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Runs on the HandlerThread's looper, so intents are handled one at a time, in arrival
			// order, off the main thread.
			onHandleIntent((Intent) msg.obj);
		}
	}

	@Override
	public void onCreate() {
		// This player only receives the listeners; playSong replaces it with a prepared player.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnErrorListener(this);
		onCompletionListener = new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				System.out.println("song completed mediaplayer" + currentSong);
				// Advances, wrapping from the last index to the first, then rebuilds the
				// notification so it shows the new title.
				playNextSong();
				showNotification();
			}

		};

		mediaPlayer.setOnCompletionListener(onCompletionListener);
		// Registering lets the bus deliver seek positions and state requests to the @Subscribe
		// methods. onDestroy unregisters.
		BhajanApplication.bus.register(this);

		// handle flow when user hangs out/ receives call
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				super.onCallStateChanged(state, incomingNumber);

				switch (state) {
					case TelephonyManager.CALL_STATE_OFFHOOK:
					case TelephonyManager.CALL_STATE_RINGING:
						// Both ringing and an active call pause playback, but only if it was
						// actually playing.
						if (mediaPlayer != null && mediaPlayer.isPlaying()) {
							pauseSong();
							isPausedInCall = true;
						}

						break;
					case TelephonyManager.CALL_STATE_IDLE:
						// Phone idle. Resume if paused by a call.
						if (mediaPlayer != null) {
							if (isPausedInCall) {
								playMedia();
								// Cleared so that a later idle state does not resume again.
								isPausedInCall = false;
							}
						}
						break;
				}
			}
		};

		// Register the listener with the telephony manager.
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		// Start up the thread running the service. Note that we create a
		// separate thread because the service normally runs in the process's
		// main thread, which we don't want to block.
		HandlerThread thread = new HandlerThread("PlayService:WorkerThread");
		// The looper exists only once the thread is running, so start must come before getLooper.
		thread.start();
		// Get the HandlerThread's Looper and use it for our Handler
		serviceLooper = thread.getLooper();
		serviceHandler = new ServiceHandler(serviceLooper);
	}

	@Override
	@Nullable
	public IBinder onBind(Intent intent) {
		// Used only in case of bound services.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// For each start request, send a message carrying the intent and the
		// start ID to the worker thread
		Message msg = serviceHandler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;

		// Handling happens later on the worker thread, so this call returns at once.
		serviceHandler.sendMessage(msg);

		// If we get killed, after returning from here, restart
		return START_STICKY;
	}

	protected void onHandleIntent(Intent intent) {
		// A sticky restart can deliver a null intent; that case is only logged.
		if (intent != null && intent.getAction() != null) {

			try {
				String action = intent.getAction();
				Log.d(LOG_TAG, "Playback service action received: " + action);
				if (action.equals(ACTION_PLAY)) {
					// The index arrives as a String extra. A missing extra or a non-numeric value
					// throws before currentSong changes, and the catch below absorbs it, so the
					// notification is not rebuilt either.
					currentSong = Integer.parseInt(intent.getExtras().getString("songNumber"));
					playSong(currentSong);
				} else if (action.equals(ACTION_RESUME) || action.equals(ACTION_PAUSE)) {
					playPauseSong();
					// Sent after the toggle, so the UI receives the new isPlaying value.
					sendSongState();
				} else if (action.equals(ACTION_NEXT)) {
					Log.i(LOG_TAG, "next song started");
					playNextSong();
				} else if (action.equals(ACTION_PREVIOUS)) {
					Log.i(LOG_TAG, "previous song started");
					playPreviousSong();
				} else if (action.equals(ACTION_STOP)) {
					Log.i(LOG_TAG, "service stopped");
					mediaPlayer.stop();
					stopSelf();
				}
				// Runs after any action that got this far without throwing, so the foreground
				// notification stays current.
				showNotification();
			} catch (Exception e) {

			}

		} else {
			Log.d(LOG_TAG, "Null intent received");
		}
	}

	/**
	 * Interrupting the previous poller makes it leave its loop at its next sleep, so the old song
	 * stops reporting positions.
	 */
	private void setupSeekBarHandler() {
		// Stop the progress thread of the previous song
		if (updateProgressThread != null) {
			updateProgressThread.interrupt();
		}
		updateProgressThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Polls twice a second. The loop ends only through an interrupt, which sleep
				// reports as InterruptedException.
				while (true) {
					sendMediaPosition();
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		});
		updateProgressThread.start();
	}

	private void sendMediaPosition() {
		try {
			// Nothing is posted while paused, so the seek bar stays where playback stopped.
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPosition = mediaPlayer.getCurrentPosition();
				sendSeekBarPositionToUI(new PlayerPosition(mediaPosition));
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "===============================================", e);
		}
	}

	private void sendSongState() {
		try {
			if (mediaPlayer != null) {
				// Unlike sendMediaPosition, this reads the player even when paused, so the UI can
				// show the paused position and the duration.
				mediaPosition = mediaPlayer.getCurrentPosition();
				mediaMax = mediaPlayer.getDuration();
				sendSongStateToUI(new SongState(currentSong, mediaPlayer.isPlaying(), mediaPosition, mediaMax));
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "*****************************************", e);
		}
	}

	// This method updates the seekerbar
	public void sendSeekBarPositionToUI(PlayerPosition playerPosition) {
		BhajanApplication.bus.post(playerPosition);
	}

	public void sendSongStateToUI(SongState songState) {
		BhajanApplication.bus.post(songState);
	}

	// This method receives the position of the seek bar and updates media player
	// accordingly
	@Subscribe
	public void updateMediaPlayerToSeekBar(Integer pos) {
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(pos);
		}

	}

	// This method provides UI activity with current play/pause state through
	// event bus
	@Subscribe
	public void activityUpListener(String msg) {

		sendSongState();

	}

	/**
	 * With currentSong at 3 this plays index 4. At 8 the first test fails and the second plays
	 * index 0, and playSong sets currentSong itself.
	 */
	void playNextSong() {

		if ((currentSong + 1) <= MAX_SONGS) {
			currentSong = currentSong + 1;
			playSong(currentSong);
		} else if (currentSong == MAX_SONGS) {
			playSong(MIN_SONGS);
		}

	}

	/**
	 * At 5 this plays index 4. At 0 it wraps to index 8.
	 */
	void playPreviousSong() {
		if ((currentSong - 1) >= MIN_SONGS) {
			currentSong = currentSong - 1;
			playSong(currentSong);
		} else if (currentSong == MIN_SONGS) {
			playSong(MAX_SONGS);
		}
	}

	void playPauseSong() {

		try {
			if (mediaPlayer != null) {

				if (mediaPlayer.isPlaying()) {
					pauseSong();
				} else {
					mediaPlayer.start();
					Log.i(LOG_TAG, "Song resumed");
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Called by the call listener and by the toggle. It does nothing if playback is already
	 * paused.
	 */
	private void pauseSong() {
		try {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				Log.i(LOG_TAG, "Song paused");
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Used by the call listener to resume. Unlike playPauseSong, it never pauses.
	 */
	private void playMedia() {
		try {
			if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
				mediaPlayer.start();
				Log.i(LOG_TAG, "Song resumed");
			}

		} catch (Exception e) {

		}
	}

	/**
	 * The previous player is fully released before another is created, because a released
	 * MediaPlayer cannot be reused.
	 */
	private void playSong(int number) {
		currentSong = number;
		try {
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}

			// create() returns a player that is already prepared, so start() can follow with no
			// prepare call.
			mediaPlayer = MediaPlayer.create(this, bhajanSongs[currentSong]);
			// The new instance has no listeners of its own, so the completion listener is attached
			// again.
			mediaPlayer.setOnCompletionListener(onCompletionListener);
			mediaPlayer.start();

			// State is sent after start so that isPlaying and the duration describe the new song.
			// Then a fresh position poller begins.
			sendSongState();

			setupSeekBarHandler();
		} catch (Exception e) {

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.w(LOG_TAG, "Service exiting");

		try {
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}

				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		} catch (Exception e) {

		}

		// Quitting the looper drops any start intents still queued for the worker.
		serviceLooper.quit();
		stopForeground(true);
		if (phoneStateListener != null) {
			// LISTEN_NONE ends call-state callbacks once the service is gone.
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}

		cancelNotification();

		if (updateProgressThread != null) {
			updateProgressThread.interrupt();
			try {
				// Waits at most one second for the poller to leave its loop.
				updateProgressThread.join(1000);
			} catch (InterruptedException e) {
				Log.e(LOG_TAG, "", e);
			}
		}

		// Matches the register in onCreate, so the bus stops delivering to this instance.
		BhajanApplication.bus.unregister(this);
	}

	private void cancelNotification() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(NOTIFICATION_ID);
	}

	@SuppressWarnings("deprecation")
	private void showNotification() {
		// The notification is rebuilt from scratch on each call. startForeground with the same
		// NOTIFICATION_ID replaces the previous one rather than adding a second.
		RemoteViews bigView = new RemoteViews(getPackageName(), R.layout.status_bar);
		bigView.setViewVisibility(R.id.status_bar_icon, View.VISIBLE);

		Intent notificationIntent = new Intent(this, PlayBhajanActivity.class);
		notificationIntent.setAction(ACTION_MAIN);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		Intent previousIntent = new Intent(this, PlayService.class);
		previousIntent.setAction(ACTION_PREVIOUS);
		// Every service PendingIntent uses request code 0, but their different actions keep them
		// from matching one another, so each button keeps its own action.
		PendingIntent ppreviousIntent = PendingIntent.getService(this, 0, previousIntent, 0);

		Intent resumeIntent = new Intent(this, PlayService.class);
		resumeIntent.setAction(ACTION_RESUME);
		PendingIntent presumeIntent = PendingIntent.getService(this, 0, resumeIntent, 0);

		Intent nextIntent = new Intent(this, PlayService.class);
		nextIntent.setAction(ACTION_NEXT);
		PendingIntent pnextIntent = PendingIntent.getService(this, 0, nextIntent, 0);

		Intent stopIntent = new Intent(this, PlayService.class);
		stopIntent.setAction(ACTION_STOPFOREGROUND);
		PendingIntent pstopIntent = PendingIntent.getService(this, 0, stopIntent, 0);

		// The play/pause button always sends ACTION_RESUME, and onHandleIntent toggles from the
		// current state.
		bigView.setOnClickPendingIntent(R.id.play_pause_button, presumeIntent);
		bigView.setOnClickPendingIntent(R.id.next_song_button, pnextIntent);
		bigView.setOnClickPendingIntent(R.id.prev_song_button, ppreviousIntent);

		// Shows a pause icon while playing and a play icon otherwise, as the state stood at the
		// moment of rebuilding.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {

			bigView.setImageViewResource(R.id.play_pause_button, R.drawable.n_pause1);
		} else {
			bigView.setImageViewResource(R.id.play_pause_button, R.drawable.n_play1);
		}

		// currentSong indexes the name arrays directly, so it must lie in 0..8 here.
		bigView.setTextViewText(R.id.status_bar_track_name, bhajanNames[currentSong]);

		bigView.setTextViewText(R.id.status_bar_track_description, bhajanDescriptions[currentSong]);

		Intent notifyIntent = new Intent(this, PlayBhajanActivity_.class);
		notifyIntent.setAction(Intent.ACTION_VIEW);
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Build the PendingIntent for the notification
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(PlayBhajanActivity_.class);
		stackBuilder.addNextIntent(notifyIntent);
		// addParentStack adds any parent declared for the activity, and FLAG_UPDATE_CURRENT
		// refreshes an existing matching PendingIntent instead of keeping its old extras.
		PendingIntent contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		String channelId = "";
		// Notification channels exist only from Android O, so the channel is created only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			channelId = createNotificationChannel();
		}
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
		builder.setSmallIcon(R.drawable.ic_launcher).setContent(bigView).setOngoing(true).setContentIntent(contentIntent);

		// Promoting the service to the foreground with this notification keeps playback running
		// while the app is in the background.
		startForeground(NOTIFICATION_ID, builder.build());
	}

	@TargetApi(Build.VERSION_CODES.O)
	@NonNull
	private synchronized String createNotificationChannel() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String channelId = "com.bravitec.bhajans";
		CharSequence channelName = "Play Service";
		// Low importance shows the notification without sound.
		int importance = NotificationManager.IMPORTANCE_LOW;
		NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
		notificationChannel.enableLights(true);
		notificationChannel.setLightColor(Color.BLUE);
		// Without a NotificationManager the service stops itself, but the id is still returned to
		// the builder.
		if (mNotificationManager != null) {
			mNotificationManager.createNotificationChannel(notificationChannel);
		} else {
			stopSelf();
		}
		return channelId;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	}

}

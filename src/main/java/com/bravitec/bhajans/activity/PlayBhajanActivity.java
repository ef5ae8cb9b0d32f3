/*
 * Shows and controls the bhajan that PlayService is playing. While resumed, the screen is
 * registered on the shared bus. It takes each SongState to refresh the whole screen and each
 * PlayerPosition to move the seek bar. Commands go back to PlayService as Intents, except a seek,
 * which is posted on the bus as an Integer. isSongPlaying holds the last SongState's playing flag
 * and decides whether the button pauses or resumes.
 */
package com.bravitec.bhajans.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SeekBarTouchStop;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringArrayRes;

import com.bravitec.bhajans.R;
import com.bravitec.bhajans.application.BhajanApplication;
import com.bravitec.bhajans.entities.PlayerPosition;
import com.bravitec.bhajans.entities.SongState;
import com.bravitec.bhajans.service.PlayService;
import com.squareup.otto.Subscribe;

@EActivity(R.layout.activity_play_bhajan)
public class PlayBhajanActivity extends Activity {

	@ViewById(R.id.title)
	TextView bhajanName;

	@ViewById(R.id.description)
	TextView bhajanDescription;

	@ViewById(R.id.play_pause_button)
	ImageButton playPauseButton;

	@ViewById(R.id.seek_bar)
	SeekBar seekBar;

	@StringArrayRes(R.array.bhajan_names)
	String[] bhajanNames;

	@StringArrayRes(R.array.bhajan_descriptions)
	String[] bhajanDescriptions;

	/**
	 * Stays false until the first SongState arrives, so a tap before then sends resume.
	 */
	private boolean isSongPlaying;

	@Override
	protected void onResume() {
		super.onResume();
		// Registration comes before the post, so the reply finds this subscriber whenever it is
		// delivered.
		BhajanApplication.bus.register(this);
		// PlayService answers with the current SongState
		BhajanApplication.bus.post("activityUp");
	}

	@Override
	protected void onPause() {
		// Paired with the register in onResume, so a paused screen receives no events.
		BhajanApplication.bus.unregister(this);
		super.onPause();
	}

	@Subscribe
	public void showSongState(SongState songState) {
		isSongPlaying = songState.isSongPlaying();
		// The song number indexes both arrays, so it must lie within their length.
		bhajanName.setText(bhajanNames[songState.getSongNumber()]);
		bhajanDescription.setText(bhajanDescriptions[songState.getSongNumber()]);
		playPauseButton.setImageResource(isSongPlaying ? R.drawable.n_pause1 : R.drawable.n_play1);
		seekBar.setMax(songState.getMediaMax());
		seekBar.setProgress(songState.getMediaPosition());
	}

	@Subscribe
	public void showPlayerPosition(PlayerPosition playerPosition) {
		seekBar.setProgress(playerPosition.getMediaPosition());
	}

	@SeekBarTouchStop(R.id.seek_bar)
	void seekBarReleased(SeekBar seekBar) {
		// The bare Integer is the whole seek request, in the same units as the max set from
		// mediaMax; the tests expect progress 4000 to move the player to 4000.
		BhajanApplication.bus.post(seekBar.getProgress());
	}

	@Click(R.id.play_pause_button)
	void playPauseClicked() {
		// Playing sends pause and anything else sends resume; play itself is sent only from the
		// list.
		sendToPlayService(isSongPlaying ? PlayService.ACTION_PAUSE : PlayService.ACTION_RESUME);
	}

	@Click(R.id.prev_song_button)
	void previousClicked() {
		sendToPlayService(PlayService.ACTION_PREVIOUS);
	}

	@Click(R.id.next_song_button)
	void nextClicked() {
		sendToPlayService(PlayService.ACTION_NEXT);
	}

	private void sendToPlayService(String action) {
		Intent intent = new Intent(this, PlayService.class);
		intent.setAction(action);
		startService(intent);
	}
}

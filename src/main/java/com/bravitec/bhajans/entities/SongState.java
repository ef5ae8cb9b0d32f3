/*
 * Snapshot posted on the bus whenever the service reports its state: the song index, whether it is
 * playing, and the position and duration in milliseconds as read from MediaPlayer.
 */
package com.bravitec.bhajans.entities;

public class SongState {

	private boolean isSongPlaying;
	private int mediaPosition;
	private int mediaMax;
	private int songNumber;

	public SongState(int songNumber, boolean isSongPlaying, int mediaPosition, int mediaMax) {
		this.songNumber = songNumber;
		this.isSongPlaying = isSongPlaying;
		this.mediaPosition = mediaPosition;
		this.mediaMax = mediaMax;
	}

	public boolean isSongPlaying() {
		return isSongPlaying;
	}

	public int getSongNumber() {
		return songNumber;
	}

	public int getMediaPosition() {
		return mediaPosition;
	}

	public int getMediaMax() {
		return mediaMax;
	}
}

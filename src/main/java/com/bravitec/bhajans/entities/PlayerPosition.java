/*
 * Carries one playback position in milliseconds, which the service posts on the bus about twice a
 * second while a song plays.
 */
package com.bravitec.bhajans.entities;

public class PlayerPosition {

	private int mediaPosition;

	public PlayerPosition(int mediaPosition) {
		this.mediaPosition = mediaPosition;
	}

	public int getMediaPosition() {
		return mediaPosition;
	}
}

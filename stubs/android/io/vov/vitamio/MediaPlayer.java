/*
 * Stand-in for the Vitamio player library, which no registry serves: the members the app calls,
 * handing playback on to android.media.MediaPlayer.
 */
package io.vov.vitamio;

import android.media.PlaybackParams;

public class MediaPlayer {
	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(MediaPlayer mp, int percent);
	}

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	public interface OnErrorListener {
		boolean onError(MediaPlayer mp, int what, int extra);
	}

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	private final android.media.MediaPlayer player;

	public MediaPlayer(android.media.MediaPlayer player) {
		this.player = player;
	}

	public long getDuration() {
		return player.getDuration();
	}

	public void setPlaybackSpeed(float speed) {
		player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
	}
}

/*
 * Stand-in for Vitamio's VideoView, which no registry serves: a SurfaceView with the members the
 * app calls, playing through android.media.MediaPlayer.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import io.vov.vitamio.MediaPlayer;

public class VideoView extends SurfaceView implements SurfaceHolder.Callback {
	private android.media.MediaPlayer player;
	private MediaPlayer vitamio;
	private boolean prepared;
	private int bufferPercentage;
	private MediaPlayer.OnPreparedListener onPrepared;
	private MediaPlayer.OnCompletionListener onCompletion;
	private MediaPlayer.OnErrorListener onError;
	private MediaPlayer.OnBufferingUpdateListener onBuffering;
	private SurfaceHolder surface;

	public VideoView(Context context) {
		this(context, null);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public void setVideoPath(String path) {
		setVideoURI(Uri.parse(path));
	}

	public void setVideoURI(Uri uri) {
		release();
		player = new android.media.MediaPlayer();
		vitamio = new MediaPlayer(player);
		if (surface != null)
			player.setDisplay(surface);
		player.setOnPreparedListener(mp -> {
			prepared = true;
			if (onPrepared != null)
				onPrepared.onPrepared(vitamio);
		});
		player.setOnCompletionListener(mp -> {
			if (onCompletion != null)
				onCompletion.onCompletion(vitamio);
		});
		player.setOnErrorListener((mp, what, extra) -> onError != null && onError.onError(vitamio, what, extra));
		player.setOnBufferingUpdateListener((mp, percent) -> {
			bufferPercentage = percent;
			if (onBuffering != null)
				onBuffering.onBufferingUpdate(vitamio, percent);
		});
		try {
			player.setDataSource(getContext(), uri);
			player.prepareAsync();
		} catch (Exception e) {
			Log.e("VideoView", "cannot open " + uri, e);
			if (onError != null)
				onError.onError(vitamio, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/**
	 * A start before preparation finishes is dropped and never replayed. Vitamio's VideoView
	 * instead remembers the request and starts playing once prepared.
	 */
	public void start() {
		if (prepared)
			player.start();
	}

	public void pause() {
		if (prepared && player.isPlaying())
			player.pause();
	}

	public boolean isPlaying() {
		return prepared && player.isPlaying();
	}

	public void seekTo(long msec) {
		if (prepared)
			player.seekTo((int) msec);
	}

	public long getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : 0;
	}

	public long getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public int getBufferPercentage() {
		return bufferPercentage;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		onPrepared = l;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		onCompletion = l;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		onError = l;
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
		onBuffering = l;
	}

	/** The picture goes to the view's surface once it exists. */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surface = holder;
		if (player != null)
			player.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surface = null;
	}

	@Override
	protected void onDetachedFromWindow() {
		release();
		super.onDetachedFromWindow();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
			prepared = false;
		}
	}
}

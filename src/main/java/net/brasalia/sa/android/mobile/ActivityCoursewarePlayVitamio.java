/*
 * Plays one courseware video full screen with Vitamio, either from a downloaded copy whose header
 * is written back from the decoded download key, or from a stream URL passed in the intent or
 * fetched from the server. onCreate reads the intent and the local VideoLog record, picks the
 * source, builds the controller popups and wires the player listeners; onPrepared then seeks to
 * the saved position, starts playback and schedules a one-second timer. Each timer tick posts to
 * the main-thread handler, which refreshes the controls, pauses when the ringer is silent, hides
 * idle popups, and periodically saves the position locally and reports it to the server. onDestroy
 * zeroes the header of the local copy again and closes the database.
 */
package net.brasalia.sa.android.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.MediaPlayer.OnBufferingUpdateListener;
import io.vov.vitamio.MediaPlayer.OnCompletionListener;
import io.vov.vitamio.MediaPlayer.OnErrorListener;
import io.vov.vitamio.MediaPlayer.OnPreparedListener;
import io.vov.vitamio.widget.VideoView;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.brasalia.JsonHttpClient;
import net.brasalia.sa.android.AppConfig;
import net.brasalia.sa.android.db.SADB;
import net.brasalia.sa.android.db.UserSetting;
import net.brasalia.sa.android.db.VideoLog;
import net.brasalia.util.Encrypt;

import org.json.JSONObject;

public class ActivityCoursewarePlayVitamio extends Activity {
	private String TAG = "ActivityCoursewarePlayVitamio";
	JSONObject jo;
	Handler handler;
	VideoView vv;
	TextView ctrl_current, ctrl_duration, ctrl_videoname;
	SeekBar ctrl_seek;
	ImageButton btn_play_pause, btn_goback;
	Button btn_ratio;
	/**
	 * Set by the first back press or go-back tap; a second one while it is still true finishes the
	 * activity. The handler clears it every tenth playing tick.
	 */
	boolean goback;
	Resources rs;
	ProgressDialog pd;
	int videoid, classid;
	String videoname, classname, mp4url;
	String downloadkey;
	/**
	 * True only once the header was written into the downloaded file and its path handed to the
	 * VideoView; onDestroy relies on it to know the file must be blanked again.
	 */
	boolean playlocal;
	/**
	 * Counts playing timer ticks, about one per second; drives the 10-tick local position save and
	 * the 60-tick server log, then wraps to 0.
	 */
	int updateposition;
	/**
	 * lastcontroll is the time of the last touch on the video, used to hide the controller after
	 * 10 s; initPosition is the resume point in milliseconds read from the VideoLog.
	 */
	long lastcontroll, initPosition;
	private PopupWindow popRatio;
	VideoLog vl;
	File localmp4;
	/**
	 * Header bytes decoded from the download key; headerlen stays 0 when there is no key, which
	 * disables local playback.
	 */
	byte[] headerdata;
	int headerlen;

	private PopupWindow popupWindow;
	DisplayMetrics display;
	View popview;

	AudioManager am; // 声明AudioManager对象
	boolean mute;
	Timer timer;

	SADB sadb;
	SQLiteDatabase db;

	/**
	 * Set in onPrepared; the speed buttons call it directly, so it stays null until the video is
	 * prepared.
	 */
	MediaPlayer player;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_courseware_play_vitamio);

		rs = getResources();

		goback = false;
		WindowManager wm = this.getWindowManager();
		display = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(display);

		am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE); // 实例化AudioManager对象

		// db init
		AppConfig ac = AppConfig.getInstance(this);
		sadb = new SADB(this.getApplicationContext(), ac.getDbName(),
				ac.getDbVersion());
		// Shared by UserSetting and VideoLog for the whole activity and closed in onDestroy.
		db = sadb.getReadableDatabase();

		mute = false;

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		// 这是设置全屏
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		vv = (VideoView) findViewById(R.id.course_study_videoview);
		
		UserSetting us = new UserSetting(this.getApplication(), db);		
		// Unless the true-color setting is exactly "true", the surface is switched to RGBX_8888; a
		// missing setting counts as not true.
		if(!"true".equals(us.getSetting(UserSetting.PLAY_WITH_TRUECOLOR))){
			vv.getHolder().setFormat(PixelFormat.RGBX_8888);
		}

		Intent intent = this.getIntent();
		Bundle params = intent.getExtras();
		// The URL is optional; when absent and no local copy can be played, loadData fetches it.
		mp4url = params.getString("resource");

		videoid = params.getInt("videoid");
		videoname = params.getString("videoname");

		classid = params.getInt("classid");
		classname = params.getString("classname");

		initPosition = 0;
		updateposition = 0;
		downloadkey = null;
		headerlen = 0;
		// save to db
		vl = new VideoLog(this.getApplication(), db);
		// When get returns false there is no stored record for this video, so a fresh one starting
		// at position 0 is inserted.
		if (!vl.get(videoid)) {
			vl.setVideoID(videoid);
			vl.setVideoName(videoname);

			vl.setClassid(classid);
			vl.setClassName(classname);

			vl.setDownloadDate(null);
			vl.setDownloadKey(null);
			vl.setLastDate(new Date());

			vl.setLastPosition(0);
			vl.add();
		} else {
			// For an existing record, intent values override stored ones only when present, and a
			// missing video name is filled from the record so the controller can still show it.
			if (videoname != null) {
				vl.setVideoName(videoname);
			} else {
				videoname = vl.getVideoName();
			}
			if (classid > 0) {
				vl.setClassid(classid);
			}
			if (classname != null) {
				vl.setClassName(classname);
			}
			vl.update();
		}
		// Resume point in ms; onPrepared may reset it to 0 when little of the video remains.
		initPosition = vl.getLastPosition();

		downloadkey = vl.getDownloadKey();
		Log.d("ActivityCoursewarePlay", "" + initPosition);
		playlocal = false;
		// A null or empty key means no header is stored, so headerlen stays 0 and the local branch
		// below is skipped.
		if (downloadkey != null && !"".equals(downloadkey)) {
			headerdata = Base64.decode(Encrypt.decrypt(downloadkey),
					Base64.DEFAULT);
			headerlen = headerdata.length;
		}

		localmp4 = vl.getDownloadedFile();

		// restore the file header before playing the downloaded copy
		if (headerlen > 0 && localmp4 != null && localmp4.exists()) {
			try {
				// Writes the header bytes over the first headerlen bytes of the file in place; the
				// path goes to the VideoView only after the write succeeds, and any failure leaves
				// playlocal false so the stream branch below runs.
				RandomAccessFile raf = new RandomAccessFile(localmp4, "rw");
				raf.write(headerdata, 0, headerlen);
				raf.close();

				vv.setVideoPath(localmp4.getAbsolutePath());
				Log.d(TAG, "play video:" + localmp4.getAbsolutePath());
				playlocal = true;
			} catch (Exception e) {
				Log.e("ActivityCoursewarePlay", e.toString());
			}
		}

		// Streaming fallback: use the intent URL directly, or fetch it asynchronously, in which
		// case the URI is set later by message 1319.
		if (!playlocal) {
			if (mp4url == null) {
				loadData();
			} else {
				vv.setVideoURI(Uri.parse(mp4url));
			}
			Log.d(TAG, "play video:" + mp4url);
		}

		// Runs on the main thread. Message 1319 comes from loadData after the URL arrives; 1320
		// comes from the one-second timer started in onPrepared.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1319) {
					vv.setVideoURI(Uri.parse(mp4url));

					// loadData dismissed its own dialog before posting, so a new one covers the
					// time until onPrepared.
					if (pd == null || !pd.isShowing()) {
						pd = ProgressDialog.show(
								ActivityCoursewarePlayVitamio.this,
								null,
								rs.getString(R.string.progressdialog_processing_networkmedia_tips),
								true, true);
					}
				} else if (msg.what == 1320) {
					// All per-tick work happens only while playing, so a paused video neither
					// saves its position nor counts toward the log interval.
					if (vv.isPlaying()) {
						ctrl_current.setText(getPositionText(vv
								.getCurrentPosition()));
						ctrl_seek.setProgress((int) vv.getCurrentPosition());

						// Silent and vibrate modes both set mute, which pauses playback and shows
						// a toast; the following ticks see a paused video, so this happens once
						// per start.
						if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) { // 判断声音模式
							Log.d("RingerMode=", "Normal");
							mute = false;
						}
						if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
							Log.d("RingerMode=", "Silent");
							mute = true;
						}
						if (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
							Log.d("RingerMode=", "Vibrate");
							mute = true;
						}

						if (mute) {
							vv.pause();
							updatePausePlay();
							Toast.makeText(getApplication(),
									rs.getString(R.string.error_audio_silent),
									Toast.LENGTH_SHORT).show();
						}

						// Buffered part in ms of the duration: a 600000 ms video 40 % buffered
						// gives 240000, matching the millisecond scale set on the seek bar in
						// onPrepared.
						ctrl_seek
								.setSecondaryProgress(((int) vv.getDuration())
										* vv.getBufferPercentage() / 100);

						if (popupWindow != null && popupWindow.isShowing()) {
							// Hides the controller, and the speed popup with it, once 10 s have
							// passed since the last touch on the video.
							if (System.currentTimeMillis() - lastcontroll > 10000) {
								popupWindow.dismiss();

								if (popRatio != null && popRatio.isShowing()) {
									popRatio.dismiss();
								}
							}
						}

						// Example: ticks 10, 20 … 50 save the position locally; tick 60 also
						// resets the counter and posts the time log, so the server hears about
						// once a minute while the local record updates about every 10 s.
						updateposition++;
						if (updateposition % 10 == 0) {
							goback = false;

							if (updateposition >= 60) {
								updateposition = 0;
								updateTimeLog();
							}

							try {
								vl.setLastPosition(vv.getCurrentPosition());
								vl.updatePosition();
								Log.d("CoursewarePlay",
										"" + vv.getCurrentPosition() + ""
												+ videoid);
							} catch (Exception e) {
								Log.d("ActivityCoursewarePlay", "", e);
							}
						}
					}
				}
			}
		};

		// Must run before the listeners below fire, since they and the handler write to the seek
		// bar and labels created there.
		initControllBar();

		// The waiting tip differs for streamed and local sources; onPrepared dismisses either.
		if (!playlocal) {
			if (pd == null || !pd.isShowing()) {
				pd = ProgressDialog
						.show(this, null, rs
								.getString(R.string.progressdialog_processing_networkmedia_tips),
								true, true);
			}
		} else {
			if (pd == null || !pd.isShowing()) {
				pd = ProgressDialog
						.show(this, null, rs
								.getString(R.string.progressdialog_processing_localmedia_tips),
								true, true);
			}
		}

		vv.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				ctrl_seek.setSecondaryProgress(((int) mp.getDuration())
						* percent / 100);
			}

		});

		vv.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				// Kept for the speed buttons, which need the player rather than the VideoView.
				player = mp;
				// The seek bar's max is the duration in ms, so every progress value is a position
				// in ms.
				ctrl_seek.setMax((int) mp.getDuration());
				ctrl_duration.setText(getPositionText(mp.getDuration()));
				ctrl_videoname.setText(videoname);

				// Example: duration 1800000 and saved 1600000 leave 200000 < 300000, so playback
				// starts from 0; saved 600000 leaves 1200000 and is resumed.
				if (mp.getDuration() - initPosition < 300000) {
					initPosition = 0;
				}

				if (initPosition > 0) {
					vv.seekTo(initPosition);
					Toast.makeText(getApplication(),
							R.string.tips_seeked_to_last_position,
							Toast.LENGTH_SHORT).show();
				}

				vv.start();
				updatePausePlay();
				// Reports once at start; later reports come every 60 playing ticks.
				updateTimeLog();

				// A previous timer is cancelled so preparing again does not double the tick rate.
				if (timer != null) {
					timer.cancel();
				}
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						if (vv != null) {
							handler.sendEmptyMessage(1320);
						}
					}
				}, 0, 1000);
			}
		});

		// Finishing here leads to onDestroy, which blanks the local header again.
		vv.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});

		// Returning false leaves the touch unconsumed while still showing the controller.
		vv.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showControllBar();
				return false;
			}
		});

		vv.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				String msg = "";

				if (!"".equals(msg)) {
					Builder ab = new Builder(
							ActivityCoursewarePlayVitamio.this);
					ab.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(msg).setTitle("")
							.setPositiveButton("",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											finish();
										}
									});
					AlertDialog alert = ab.create();
					alert.setCanceledOnTouchOutside(true);
					alert.show();
				}
				return true;
			}
		});
	}

	/**
	 * Shows a progress dialog, then fetches the stream URL on a worker thread and hands it to the
	 * main thread via message 1319.
	 */
	private void loadData() {
		if (pd == null || !pd.isShowing()) {
			pd = ProgressDialog.show(ActivityCoursewarePlayVitamio.this, null,
					rs.getString(R.string.progressdialog_processing_tips),
					true, true);
		}
		new Thread() {
			public void run() {
				JsonHttpClient jhc = JsonHttpClient
						.getInstance(getApplication());
				// Blocking GET on the worker thread; a null result is reported as invalid data.
				jo = jhc.get(rs
						.getString(R.string.api_url_getcoursewareurl) + "?vid="
						+ videoid);

				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}

				if (jo != null) {
					// Only result "success" posts 1319; otherwise the server's detail text is
					// toasted on the UI thread.
					if ("success".equals(jo.optString("result"))) {
						try {
							mp4url = jo.optString("videoOnlineURL");
						} catch (Exception e) {

						}
						handler.sendEmptyMessage(1319);
					} else {
						final String detail = jo.optString("detail");
						runOnUiThread(new Runnable() { public void run() { Toast.makeText(getApplication(), detail, Toast.LENGTH_SHORT).show(); } });
					}
				} else {
					runOnUiThread(new Runnable() { public void run() { Toast.makeText(getApplication(), rs.getString(R.string.http_result_invalid_data), Toast.LENGTH_SHORT).show(); } });
				}
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		// Stopped first so no further ticks are queued while the activity tears down.
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}

		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}

		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}

		if (popRatio != null && popRatio.isShowing()) {
			popRatio.dismiss();
		}

		// blank out the file header again after playback
		if (playlocal) {
			// buf is all zero bytes of headerlen length, overwriting exactly the region onCreate
			// wrote.
			byte[] buf = new byte[headerlen];
			try {
				RandomAccessFile raf = new RandomAccessFile(localmp4, "rw");
				raf.write(buf, 0, headerlen);
				raf.close();
			} catch (Exception e) {
				Log.e("ActivityCoursewarePlay", "", e);
			}
		}

		// Closed last, after the timer is stopped, since ticks write the position through vl.
		if (db != null && db.isOpen()) {
			db.close();
		}
		if (sadb != null) {
			sadb.close();
		}

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Two-step exit: the first press only arms goback and shows a tip.
		if (goback) {
			this.finish();
		} else {
			goback = true;
			// Resetting the tick counter gives about ten playing ticks before the handler clears
			// goback; while paused, the flag stays set.
			updateposition = 0;
			Toast.makeText(getApplication(),
					rs.getString(R.string.tips_mediaplayer_touch_more_to_goback),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Playback is paused here but onResume does not restart it; the user resumes with the play
		// button.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (vv.isPlaying()) {
			vv.pause();
		}

		updatePausePlay();
		MobclickAgent.onPause(this);

	}

	@Override
	protected void onResume() {
		super.onResume();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		MobclickAgent.onResume(this);

	}

	/**
	 * Both popups are built once behind null checks, so showControllBar and showRatioBar can call
	 * this each time.
	 */
	private void initControllBar() {
		if (popupWindow == null) {
			popview = LayoutInflater.from(this).inflate(
					R.layout.mediacontroller_vitamio, null);

			popupWindow = new PopupWindow(popview);

			popupWindow.setWidth(LayoutParams.MATCH_PARENT);
			// 74 dp converted to pixels with the screen density.
			popupWindow.setHeight((int) (74 * display.density));

			btn_play_pause = (ImageButton) popview
					.findViewById(R.id.mediacontroller_play_pause);
			btn_play_pause.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (vv.isPlaying()) {
						vv.pause();
					} else {
						vv.start();
					}
					updatePausePlay();
				}
			});
			btn_goback = (ImageButton) popview
					.findViewById(R.id.mediacontroller_goback);
			btn_goback.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Unlike onBackPressed this does not reset updateposition, so the armed state
					// lasts only until the next tenth tick.
					if (goback) {
						ActivityCoursewarePlayVitamio.this.finish();
					} else {
						goback = true;
						Toast.makeText(getApplication(),
								rs.getString(R.string.tips_mediaplayer_touch_more_to_goback),
								Toast.LENGTH_SHORT).show();
					}
				}
			});
			btn_ratio = (Button) popview
					.findViewById(R.id.mediacontroller_play_ratio);
			btn_ratio.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showRatioBar();
				}
			});
			ctrl_current = (TextView) popview
					.findViewById(R.id.mediacontroller_time_current);
			ctrl_duration = (TextView) popview
					.findViewById(R.id.mediacontroller_time_total);
			ctrl_seek = (SeekBar) popview.findViewById(R.id.mediacontroller_seekbar);
			ctrl_videoname = (TextView) popview.findViewById(R.id.mediacontroller_file_name);

			ctrl_seek
					.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
						// Seeks to the dragged position and always starts playback, whatever the
						// state before the drag.
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							vv.seekTo(seekBar.getProgress());
							vv.start();

							updatePausePlay();
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
							// Pausing during the drag stops ticks from moving the thumb under the
							// finger.
							if (vv.isPlaying()) {
								vv.pause();
							}
							updatePausePlay();
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// Also fires for the handler's programmatic setProgress, so the label
							// follows playback too.
							ctrl_current.setText(getPositionText(progress));
						}
					});
		}

		if (popRatio == null) {
			View popratioview = LayoutInflater.from(this).inflate(
					R.layout.mediacontroller_ratio, null);

			popRatio = new PopupWindow(popratioview);
			popRatio.setWidth(LayoutParams.MATCH_PARENT);
			popRatio.setHeight((int) (74 * display.density));

			// Each speed button sets the player speed and the button label; that label is the rate
			// sent by updateTimeLog.
			popratioview.findViewById(R.id.btn_ratio_0_8).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							player.setPlaybackSpeed(0.8f);
							btn_ratio.setText("0.8");
						}
					});
			
			popratioview.findViewById(R.id.btn_ratio_1_0).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							player.setPlaybackSpeed(1f);
							btn_ratio.setText("1.0");
						}
					});
			
			popratioview.findViewById(R.id.btn_ratio_1_2).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							player.setPlaybackSpeed(1.2f);
							btn_ratio.setText("1.2");
						}
					});
			popratioview.findViewById(R.id.btn_ratio_1_4).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							player.setPlaybackSpeed(1.4f);
							btn_ratio.setText("1.4");
						}
					});
			popratioview.findViewById(R.id.btn_ratio_1_6).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							player.setPlaybackSpeed(1.6f);
							btn_ratio.setText("1.6");
						}
					});
			popratioview.findViewById(R.id.btn_ratio_1_8).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							player.setPlaybackSpeed(1.8f);
							btn_ratio.setText("1.8");
						}
					});
			popratioview.findViewById(R.id.btn_ratio_2_0).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							player.setPlaybackSpeed(2f);
							btn_ratio.setText("2.0");
						}
					});
		}
	}

	/**
	 * Records the touch time for auto-hide, refreshes the time labels and seek bar, and shows the
	 * controller.
	 */
	private void showControllBar() {
		lastcontroll = System.currentTimeMillis();

		initControllBar();

		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(rs
				.getDrawable(R.drawable.mediacontroller_bg));

		ctrl_duration.setText(getPositionText(vv.getDuration()));
		ctrl_current.setText(getPositionText(vv.getCurrentPosition()));
		ctrl_seek.setProgress((int) vv.getCurrentPosition());

		popupWindow.setAnimationStyle(android.R.style.Animation);

		// y is screen height minus popup height, placing the controller at the bottom edge.
		popupWindow.showAtLocation(
				(View) findViewById(R.id.course_study_videoview), Gravity.NO_GRAVITY,
				0, display.heightPixels - popupWindow.getHeight());
	}

	private void showRatioBar() {
		// The speed is the player's, so it can be picked only once the video is prepared.
		if (player == null) {
			return;
		}
		initControllBar();

		// Tapping the speed button toggles its popup.
		if (popRatio.isShowing()) {
			popRatio.dismiss();
		} else {
			popRatio.setOutsideTouchable(true);
			popRatio.setBackgroundDrawable(rs.getDrawable(R.drawable.mediacontroller_bg));
			popRatio.setAnimationStyle(android.R.style.Animation);
			// Offset by twice its height so it sits just above the controller.
			popRatio.showAtLocation((View) findViewById(R.id.course_study_videoview),
					Gravity.NO_GRAVITY, 0, display.heightPixels
							- popRatio.getHeight() * 2);
		}
	}

	/**
	 * Formats milliseconds as minutes and zero-padded seconds: 125000 gives m = 2, s = 5, so
	 * "2'05''".
	 */
	private String getPositionText(long pos) {
		long m = pos / 60000;
		long s = (pos % 60000) / 1000;

		StringBuffer sb = new StringBuffer();
		sb.append(m);
		sb.append("'");
		if (s < 10) {
			sb.append("0");
		}
		sb.append(s);
		sb.append("''");

		return sb.toString();
	}

	/**
	 * Reports the current position and speed label to the server on a worker thread; the response
	 * is ignored.
	 */
	private void updateTimeLog() {
		new Thread() {
			public void run() {
				JsonHttpClient jhc = JsonHttpClient
						.getInstance(getApplication());

				StringBuilder sb = new StringBuilder();
				sb.append(rs.getString(R.string.api_url_updatetimelog));
				sb.append("?client=12&coursewareid=");
				sb.append(videoid);
				sb.append("&currentposition=");
				sb.append(vv.getCurrentPosition());
				sb.append("&rate=");
				sb.append(btn_ratio.getText());

				jhc.get(sb.toString());
			}
		}.start();
	}

	/**
	 * Does nothing until initControllBar has created the button; otherwise the icon shows pause
	 * while playing and play while stopped.
	 */
	private void updatePausePlay() {
		if (btn_play_pause != null) {
			if (vv.isPlaying()) {
				btn_play_pause.setImageResource(R.drawable.media_pause_button);// 设置仪表盘图为暂停
			} else {
				btn_play_pause.setImageResource(R.drawable.media_play_button);// 设置仪表盘图为播放
			}
		}
	}
}

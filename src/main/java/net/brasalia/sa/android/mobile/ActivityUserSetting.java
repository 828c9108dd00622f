/*
 * Settings screen that reads the download folder and three on/off options from UserSetting over
 * one readable SQLite handle, and writes each option back as soon as it is tapped. A folder is
 * chosen in ActivitySelectSavePath, and the result comes back through onActivityResult. The move
 * button copies every downloaded video whose file sits outside the stored folder into that folder
 * on a worker thread, and updates each VideoLog record. When the worker finishes it messages the
 * Handler, so checksavepath shows or hides the move button; onResume runs the same check, and a
 * rightward swipe closes the screen.
 */
package net.brasalia.sa.android.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import net.brasalia.sa.android.AppConfig;
import net.brasalia.sa.android.db.SADB;
import net.brasalia.sa.android.db.UserSetting;
import net.brasalia.sa.android.db.VideoLog;

public class ActivityUserSetting extends Activity implements
		OnGestureListener {
	TextView tv_title;
	TextView opt_save_path;
	Button btn_move_files;
	/**
	 * Holds the stored download folder, or the placeholder label when none is saved; the move
	 * click reads it again from settings, and the worker thread writes to whatever it holds at
	 * that moment.
	 */
	String savepath;
	/**
	 * These three fields mirror switch states as the strings "true" or "false"; any other stored
	 * value, including null, is treated as "false".
	 */
	String download_3g;
	String play_3g;
	String play_truecolor;
	SQLiteDatabase db;
	UserSetting us;
	ProgressDialog pd;
	GestureDetector detector;
	ImageButton btn_switch;
	ImageButton btn_play_3g;
	ImageButton btn_play_truecolor;
	AppConfig ac;
	Handler handler;
	Resources rs;

	/**
	 * The layout may have no title view, hence the null check; rs must already be set when this
	 * runs.
	 */
	private void setWindowTitle() {
		tv_title = (TextView) findViewById(R.id.title_text);
		if (tv_title != null) {
			tv_title.setText(rs.getString(R.string.title_activity_setting));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		rs = getResources();
		// Must come after rs is assigned, because setWindowTitle reads its string through rs.
		setWindowTitle();

		ac = AppConfig.getInstance(this);
		SADB sadb = new SADB(getApplication(), ac.getDbName(), ac.getDbVersion());
		// UserSetting, VideoLog and the move thread all share this one database handle.
		db = sadb.getReadableDatabase();
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The move thread sends 1319. This runs the recheck on the thread that created
				// this Handler once a move finishes.
				if (msg.what == 1319) {
					checksavepath();
				}
			}
		};
		opt_save_path = (TextView) findViewById(R.id.opt_save_path);
		us = new UserSetting(getApplication(), db);
		savepath = us.getSetting(UserSetting.DOWNLOAD_SAVE_PATH);
		// A missing or empty setting is shown as a placeholder label instead of a path, and that
		// label is also what gets passed to the folder picker.
		if (savepath == null || "".equals(savepath)) {
			savepath = "默认";
		}
		btn_move_files = (Button) findViewById(R.id.btn_move_files);
		// 检查存储路径
		btn_move_files.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(View arg0) {
				// This first pass only counts: a file adds to c and size if it exists, is
				// non-empty and its parent directory differs from the stored folder.
				long size = 0;
				int c = 0;
				savepath = us.getSetting(UserSetting.DOWNLOAD_SAVE_PATH);
				// With no saved folder, c stays 0 and the "nothing to move" toast is shown.
				if (savepath != null) {
					VideoLog vl = new VideoLog(ActivityUserSetting.this, db);
					ArrayList<VideoLog> vls = vl.getDownloadedList();
					for (int i = 0; i < vls.size(); i++) {
						VideoLog d = vls.get(i);
						File f = d.getDownloadedFile();
						if (f != null && f.exists() && f.length() > 0) {
							String p = f.getParent();
							// The check is exact string equality between the stored folder and
							// File.getParent().
							if (!savepath.equals(p)) {
								c++;
								size += f.length();
							}
						}
					}
				}
				if (c > 0) {
					AlertDialog.Builder ab;
					// The themed builder constructor exists only from Honeycomb onward, so older
					// versions use the plain builder.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			        	 ab= new AlertDialog.Builder(ActivityUserSetting.this, R.style.AlertDialogCustom);
					}else{
						ab= new AlertDialog.Builder(ActivityUserSetting.this);
					}

					// Size is shown in whole MiB by integer division: 5,500,000 bytes / 1,048,576
					// gives 5, so the dialog shows "5M".
					ab.setIcon(android.R.drawable.ic_dialog_info).setTitle("确认")
							.setMessage("共有" + c + "个文件，" + (size / (1024 * 1024)) + "M数据需要移动。\n确认要移动到当前目录吗？")
							.setPositiveButton("确认",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											// This result is only checked for null, as a test that
											// external storage is available; files are written to
											// the stored folder, not to this directory.
											File path = getApplication()
													.getExternalFilesDir(
															Environment.DIRECTORY_DOWNLOADS);
											if (path != null) {
												// The dialog cannot be cancelled, so the user cannot
												// dismiss it while the move runs; its max and title
												// are reset for each file.
												pd = new ProgressDialog(
														ActivityUserSetting.this);
												pd.setMax(100);
												pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
												pd.setIndeterminate(false);
												pd.setMessage("正在移动数据，请稍候...");
												pd.setCancelable(false);
												pd.setCanceledOnTouchOutside(false);
												pd.show();
												new Thread() {
													@Override
													public void run() {
														try {
															byte[] buffer = new byte[1024];
															long filelength;
															int l;
															// The list is fetched again on the worker thread, so
															// the files moved can differ from those counted for
															// the prompt if records changed in between.
															VideoLog vl = new VideoLog(
																	ActivityUserSetting.this,
																	db);
															ArrayList<VideoLog> vls = vl
																	.getDownloadedList();
															for (int i = 0; i < vls
																	.size(); i++) {
																VideoLog d = vls.get(i);
																File f = d.getDownloadedFile();
																if (f != null
																		&& f.exists()
																		&& f.length() > 0) {
																	String p = f.getParent();
																	filelength = f
																			.length();
																	if (!savepath
																			.equals(p)) {
																		// Each file is copied to <folder>/<videoID>.mp4,
																		// whatever its old name was.
																		BufferedInputStream bis = new BufferedInputStream(
																				new FileInputStream(f));
																		BufferedOutputStream bos = new BufferedOutputStream(
																				new FileOutputStream(
																						savepath
																								+ "/"
																								+ d.getVideoID()
																								+ ".mp4"));
																		l = 0;
																		long len = 0;
																		// Progress is counted in KiB: a 3,000,000-byte file
																		// gives a max of 2929 (3,000,000 / 1024, truncated),
																		// and progress climbs to the same value.
																		pd.setMax((int) (filelength / 1024));
																		final String title = "移动" + pd.getMax();
																		// The title change is posted to the UI thread,
																		// because dialog views must be changed there.
																		runOnUiThread(new Runnable() { public void run() { pd.setTitle(title); } });
																		while ((l = bis
																				.read(buffer)) > 0) {
																			bos.write(buffer,
																					0,
																					l);
																			len += l;
																			pd.setProgress((int) (len / 1024));
																		}
																		bis.close();
																		bos.close();
																		// The record is pointed at the new path and saved
																		// before the source is deleted, so an exception
																		// during copying leaves both the original file and
																		// its record unchanged.
																		d.setSavePath(savepath
																				+ "/"
																				+ d.getVideoID()
																				+ ".mp4");
																		d.update();
																		Log.d("UserSetting",
																				d
																						.getSavePath());
																		f.delete();
																	}
																}
															}
														} catch (Exception e) {
															// Any exception ends the whole loop; files moved
															// before it stay moved, and the error text is shown
															// as a toast on the UI thread.
															runOnUiThread(new Runnable() { public void run() { Toast.makeText(getApplication(), "移动数据失败："+ e.toString(), Toast.LENGTH_SHORT).show(); } });
														}
														// The dismiss and the message run after both success
														// and failure, so the button visibility is always
														// checked again.
														if (pd != null
																&& pd.isShowing())
															pd.dismiss();
														handler.sendEmptyMessage(1319);
													}
												}.start();
											} else {
												Toast.makeText(getApplication(),
														R.string.error_no_sdcard,
														Toast.LENGTH_SHORT).show();
											}
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
										}
									});
					AlertDialog ad = ab.create();
					// Tapping outside the dialog cancels it, the same as the cancel button, whose
					// empty handler just closes it.
					ad.setCanceledOnTouchOutside(true);
					ad.show();
				}else{
					Toast.makeText(getApplication(), "没有需要移动的数据",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		opt_save_path.setText("存储目录：" + savepath);

		opt_save_path.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityUserSetting.this,
						ActivitySelectSavePath.class);
				intent.putExtra("savepath", savepath);
				// onActivityResult matches this request code, and it also requires the picker to
				// return 0x777 as its result code.
				startActivityForResult(intent, 0x777);
			}
		});
		btn_switch = (ImageButton) findViewById(R.id.btn_download_3g);
		download_3g = us.getSetting(UserSetting.DOWNLOAD_UNDER_3G);
		// Normalizes the stored value so that later checks need to compare against "false" only.
		if (!"true".equals(download_3g)) {
			download_3g = "false";
		}
		if ("false".equals(download_3g)) {
			btn_switch.setImageResource(R.drawable.switch_off);
		} else {
			btn_switch.setImageResource(R.drawable.switch_on);
		}
		// The icon and the row share the same toggle logic: each tap flips the field, swaps the
		// image and saves the new value at once.
		btn_switch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if ("false".equals(download_3g)) {
					// 当前关闭
					btn_switch.setImageResource(R.drawable.switch_on);
					download_3g = "true";
				} else {
					// 当前打开
					btn_switch.setImageResource(R.drawable.switch_off);
					download_3g = "false";
				}
				us.saveSetting(UserSetting.DOWNLOAD_UNDER_3G, download_3g);
			}
		});
		LinearLayout opt_download_3g = (LinearLayout) findViewById(R.id.opt_download_3g);
		// Tapping anywhere on the row has the same effect as tapping the switch icon.
		opt_download_3g.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if ("false".equals(download_3g)) {
					// 当前关闭
					btn_switch.setImageResource(R.drawable.switch_on);
					download_3g = "true";
				} else {
					// 当前打开
					btn_switch.setImageResource(R.drawable.switch_off);
					download_3g = "false";
				}
				us.saveSetting(UserSetting.DOWNLOAD_UNDER_3G, download_3g);
			}
		});
		btn_play_3g = (ImageButton) findViewById(R.id.btn_play_3g);
		// Uses the same normalization and toggle pattern as the download switch, stored under
		// PLAY_UNDER_3G.
		play_3g = us.getSetting(UserSetting.PLAY_UNDER_3G);
		if (!"true".equals(play_3g)) {
			play_3g = "false";
		}
		if ("false".equals(play_3g)) {
			btn_play_3g.setImageResource(R.drawable.switch_off);
		} else {
			btn_play_3g.setImageResource(R.drawable.switch_on);
		}
		btn_play_3g.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if ("false".equals(play_3g)) {
					// 当前关闭
					btn_play_3g.setImageResource(R.drawable.switch_on);
					play_3g = "true";
				} else {
					// 当前打开
					btn_play_3g.setImageResource(R.drawable.switch_off);
					play_3g = "false";
				}
				us.saveSetting(UserSetting.PLAY_UNDER_3G, play_3g);
			}
		});
		LinearLayout opt_play_3g = (LinearLayout) findViewById(R.id.opt_play_3g);
		opt_play_3g.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if ("false".equals(play_3g)) {
					// 当前关闭
					btn_play_3g.setImageResource(R.drawable.switch_on);
					play_3g = "true";
				} else {
					// 当前打开
					btn_play_3g.setImageResource(R.drawable.switch_off);
					play_3g = "false";
				}
				us.saveSetting(UserSetting.PLAY_UNDER_3G, play_3g);
			}
		});
		btn_play_truecolor = (ImageButton) findViewById(R.id.btn_play_truecolor);
		// Uses the same pattern again, stored under PLAY_WITH_TRUECOLOR.
		play_truecolor = us.getSetting(UserSetting.PLAY_WITH_TRUECOLOR);
		if (!"true".equals(play_truecolor)) {
			play_truecolor = "false";
		}
		if ("false".equals(play_truecolor)) {
			btn_play_truecolor.setImageResource(R.drawable.switch_off);
		} else {
			btn_play_truecolor.setImageResource(R.drawable.switch_on);
		}
		btn_play_truecolor.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if ("false".equals(play_truecolor)) {
					// 当前关闭
					btn_play_truecolor.setImageResource(R.drawable.switch_on);
					play_truecolor = "true";
				} else {
					// 当前打开
					btn_play_truecolor.setImageResource(R.drawable.switch_off);
					play_truecolor = "false";
				}
				us.saveSetting(UserSetting.PLAY_WITH_TRUECOLOR, play_truecolor);
			}
		});
		LinearLayout opt_play_truecolor = (LinearLayout) findViewById(R.id.opt_play_truecolor);
		opt_play_truecolor.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if ("false".equals(play_truecolor)) {
					// 当前关闭
					btn_play_truecolor.setImageResource(R.drawable.switch_on);
					play_truecolor = "true";
				} else {
					// 当前打开
					btn_play_truecolor.setImageResource(R.drawable.switch_off);
					play_truecolor = "false";
				}
				us.saveSetting(UserSetting.PLAY_WITH_TRUECOLOR, play_truecolor);
			}
		});
		Button btn_back = (Button) findViewById(R.id.btn_goback);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button btn_feedback = (Button) findViewById(R.id.btn_feedback);
		btn_feedback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityUserSetting.this,
						ActivityFeedback.class);
				startActivity(intent);
			}
		});
		// Built last in onCreate; onTouchEvent forwards touches to it, and this activity receives
		// its callbacks.
		detector = new GestureDetector(this, this);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as the picker closing without a choice, leaves the setting
		// unchanged.
		if (resultCode == 0x777 && requestCode == 0x777) {
			if (data != null && data.getExtras() != null) {
				String folder = data.getExtras().getString("folder");
				if (folder != null) {
					File f = new File(folder);
					// A folder that does not exist or cannot be written is ignored without a
					// message. The savepath field is not updated here, but the move click reads
					// the setting again.
					if (f.exists() && f.canWrite()) {
						us.saveSetting(UserSetting.DOWNLOAD_SAVE_PATH, folder);
						opt_save_path.setText("存储目录：" + folder);
					}
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only touches that no child view consumed reach this method.
		return detector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AppConfig ac = AppConfig.getInstance(this);
		// Closes the screen on a mostly horizontal rightward swipe. For example, with a width
		// threshold of 100 and a height threshold of 80, a swipe from (20,200) to (300,240) moves
		// 280 right and 40 down, so it closes.
		if (e1 != null && e2 != null && e2.getX() - e1.getX() > ac.getFlingBackWidth()
				&& Math.abs(e2.getY() - e1.getY()) < ac.getFlingBackHeight()) {
			finish();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Analytics session pause, paired with the resume call in onResume.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Runs on every return to this screen, for example after the folder picker closes, so the
		// button reflects a newly chosen folder.
		checksavepath();
	}

	private void checksavepath(){
		// This local variable shadows the field, so the check never changes the savepath field.
		String savepath = us.getSetting(UserSetting.DOWNLOAD_SAVE_PATH);
		boolean bmove = false;
		if (savepath != null) {
			VideoLog vl = new VideoLog(ActivityUserSetting.this, db);
			ArrayList<VideoLog> vls = vl.getDownloadedList();
			// Stops at the first misplaced file, since only the button's visibility depends on the
			// result.
			for (int i = 0; i < vls.size(); i++) {
				VideoLog d = vls.get(i);
				File f = d.getDownloadedFile();
				if (f != null && f.exists() && f.length() > 0) {
					String p = f.getParent();
					if (!savepath.equals(p)) {
						bmove = true;
						break;
					}
				}
			}
		}
		// Uses GONE rather than INVISIBLE so the hidden button takes no layout space.
		if(bmove)
			btn_move_files.setVisibility(View.VISIBLE);
		else
			btn_move_files.setVisibility(View.GONE);
	}
}

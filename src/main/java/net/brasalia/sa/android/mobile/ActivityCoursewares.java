/*
 * Shows the course videos of one class, fetched from the server, and marks each one as fully
 * downloaded, partly downloaded, or stale when the server copy is newer. From here the user can
 * play, download or rate an item. onCreate reads classid and classname from the intent, wires the
 * list, dialogs and gestures, then calls loadData; that method fetches on a background thread,
 * adds flags to the JSON array in place and posts message 1319, so the Handler builds the adapter
 * on the UI thread. An item click copies that item's fields into shared fields, which the dialog
 * callbacks and the 1321 download branch read later. Network type and stored user settings gate
 * playing and downloading when not on WiFi.
 */
package net.brasalia.sa.android.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.brasalia.DownloadItem;
import net.brasalia.JsonHttpClient;
import net.brasalia.sa.android.AppConfig;
import net.brasalia.sa.android.db.SADB;
import net.brasalia.sa.android.db.UserSetting;
import net.brasalia.sa.android.db.VideoLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课程视频页面
 * 
 */
public class ActivityCoursewares extends Activity implements OnGestureListener {

	/**
	 * Its adapter is replaced with a new one every time message 1319 arrives.
	 */
	ListView lv;

	Handler handler;

	ProgressDialog pd;

	Drawable subject_answer_correct;

	/**
	 * Holds the most recent server response, written by the background threads of both loadData
	 * and votecourse; the 1319 branch rereads its "results" array.
	 */
	JSONObject jo;

	int classid;

	/**
	 * Whole-star rating taken from the rating bar and sent as videoRating.
	 */
	int rating;

	/**
	 * Server results array; loadData adds the downloaded, partdownloaded and updated flags to its
	 * items, and clicks look items up in it by list position.
	 */
	JSONArray ja;

	SADB sadb;

	SQLiteDatabase db;

	AppConfig ac;

	Resources rs;

	GestureDetector detector;

	/**
	 * This field and mp4id, mp4name and downloaded are copied from the last clicked item; the
	 * dialog callbacks and the 1321 branch read them afterwards.
	 */
	String mp4url;

	Intent playintent;

	int mp4id;

	String mp4name;

	String classname;

	boolean downloaded;

	/**
	 * Id of the item that last got the "already downloaded" warning; a second download request for
	 * that same id goes ahead and resets it to 0.
	 */
	int redownloadid;

	String storepath = null;

	/**
	 * Comment text typed in the rating dialog, sent as videoComment.
	 */
	String vote = "";
	
	View voteview;

	/**
	 * Return values of getNetworkStatus.
	 */
	final int WIFI_CONNECTED = 2;
	final int MOBILE_CONNECTED = 1;
	final int DEFAULT_CONNECTED = 0;

	/**
	 * Set once the user accepts playing (or, for the second flag, downloading) over a non-WiFi
	 * connection; later requests skip the prompt for as long as this activity lives.
	 */
	boolean networkstatusconfirmed = false;
	boolean networkstatusconfirmed_download = false;

	/**
	 * Skips silently when the layout has no title view.
	 */
	private void setWindowTitle() {
		TextView tv_title = (TextView) findViewById(R.id.title_text);
		if (tv_title != null) {
			tv_title.setText(rs.getString(R.string.title_activity_courseware_list));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_courseware_list);
		rs = getResources();
		setWindowTitle();
		app = (SAApplication) getApplication();
		ac = AppConfig.getInstance(this);
		// The readable database is shared by every VideoLog and UserSetting made on this page and
		// is closed in onDestroy.
		sadb = new SADB(this, ac.getDbName(), ac.getDbVersion());
		db = sadb.getReadableDatabase();
		redownloadid = 0;
		someupdated = false;
		// Expects the extras classid and classname; getExtras returns null when no extras were
		// passed, so the next line would throw.
		Intent intent = getIntent();
		Bundle params = intent.getExtras();
		classid = params.getInt("classid");
		classname = params.getString("classname");

		lv = (ListView) findViewById(R.id.courseware_list);

		subject_answer_correct = rs.getDrawable(R.drawable.correct);
		subject_answer_correct.setBounds(0, 0, subject_answer_correct.getMinimumWidth(),
			    subject_answer_correct.getMinimumHeight());

		// Created on the UI thread, so handleMessage runs there even when background threads post
		// the codes 1319, 1321 and 1328.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Posted by loadData after a successful fetch.
				if (msg.what == 1319) {
					ja = jo.optJSONArray("results");
					if (ja != null) {
						class CoursewareListAdapter extends BaseAdapter {

							private JSONArray data;

							public CoursewareListAdapter(JSONArray array) {
								data = array;
							}

							public int getCount() {
								return data.length();
							}

							public JSONObject getItem(int i) {
								return data.optJSONObject(i);
							}

							public long getItemId(int i) {
								return getItem(i).optLong("id");
							}

							public View getView(int position, View convert, ViewGroup group) {
								View view = LayoutInflater.from(ActivityCoursewares.this).inflate(R.layout.view_courseware_list, null);
								TextView title = (TextView) view.findViewById(R.id.courseware_list_item_title);
								TextView size = (TextView) view.findViewById(R.id.courseware_list_item_size);
								JSONObject jo = getItem(position);
								title.setText(jo.optString("subject"));
								size.setText(jo.optString("videoSize"));								
								// A complete download shows its size in green and a partial one in
								// amber; an item whose server copy is newer shows red once.
								if (jo.optBoolean("downloaded")) {
									// For a stale download, the local record's download is deleted
									// and the item's flag is cleared. For example, an item with
									// downloaded=true and updated=true renders red the first time,
									// then shows default colouring on later redraws because
									// downloaded is now false.
									if (getItem(position).optBoolean("updated")) {
										VideoLog vl = new VideoLog(getApplication(), db);
										if (vl.get(jo.optInt("id"))) {
											vl.deleteDownloaded();
										}
										size.setTextColor(Color.RED);
										try {
											jo.put("downloaded", false);
										} catch (JSONException e) {

										}
									} else {
										size.setTextColor(Color.rgb(0, 128, 0));
									}
								}
								// Same handling for a partial download: amber when current, or
								// delete, show red and clear the flag when stale.
								if(jo.optBoolean("partdownloaded"))
								{
									if (getItem(position).optBoolean("updated")) {
										VideoLog vl = new VideoLog(getApplication(), db);
										if (vl.get(jo.optInt("id"))) {
											vl.deleteDownloaded();
										}
										size.setTextColor(Color.RED);
										try {
											jo.put("partdownloaded", false);
										} catch (JSONException e) {

										}
									}
									else
									{
										size.setTextColor(Color.rgb(184, 152, 0));
									}								
								}
								return view;
							}

						}
						CoursewareListAdapter cla = new CoursewareListAdapter(ja);
						lv.setAdapter(cla);
					}
				} else if (msg.what == 1321) {
					// Builds the download request for the last clicked item; a null save path
					// leads to the "no sdcard" toast.
					VideoLog vl = new VideoLog(getApplication(), db);
					File path = vl.getDownloadSavePath(getApplication(), mp4id);					
					if (path != null) {
						// Example: requesting id 7 while it is downloaded shows the warning and
						// sets redownloadid to 7; asking again for 7 starts the download and
						// resets it to 0, while asking for another downloaded id warns again.
						if (downloaded && redownloadid != mp4id) {
							redownloadid = mp4id;
							Toast.makeText(getApplication(), R.string.error_course_already_downloaded, Toast.LENGTH_SHORT).show();
						} else {
							DownloadItem di = new DownloadItem();
							di.setID(mp4id);
							di.setItemName(mp4name);
							di.setUrl(mp4url);

							di.setSavePath(path.getAbsolutePath());
							di.setClassid(classid);
							di.setClassname(classname);
							di.setCancel(false);
							SAApplication saa = (SAApplication) getApplication();
							// The download itself is handed to the application object along with
							// this activity.
							saa.downloadMp4(di, ActivityCoursewares.this);
							redownloadid = 0;
						}
					} else {
						Toast.makeText(getApplication(), R.string.error_no_sdcard, Toast.LENGTH_SHORT).show();
					}
				} else if (msg.what == 1328)
				{
					// Posted by loadData when any item's server copy is newer than the local
					// download.
					Toast.makeText(getApplication(), R.string.error_downloaded_courseware_updated, Toast.LENGTH_SHORT).show();
				}
			}
		};

		lv.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Uses the field ja by position; the local jo shadows the field.
				JSONObject jo = ja.optJSONObject(position);
				if (jo != null) {
					mp4url = jo.optString("videoOnlineURL");
					mp4id = jo.optInt("id");
					mp4name = jo.optString("subject");
					downloaded = jo.optBoolean("downloaded");

					// Options come from an array resource: 0 and 2 play with two different player
					// activities, 1 downloads, 3 opens the rating dialog.
					AlertDialog alert = new AlertDialog.Builder(ActivityCoursewares.this).setTitle(rs.getString(R.string.title_courseware_select_function)).setItems(R.array.arr_video_courseware_function, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The network type is read once, when an option is picked.
							int connstatus = getNetworkStatus();
							switch (which) {
							case 0:
							case 2:
								if (which == 0) {
									playintent = new Intent(ActivityCoursewares.this, ActivityCoursewarePlay.class);
								} else if (which == 2) {
									playintent = new Intent(ActivityCoursewares.this, ActivityCoursewarePlayVitamio.class);
								}
								playintent.putExtra("resource", mp4url);
								playintent.putExtra("videoid", mp4id);
								playintent.putExtra("videoname", mp4name);
								playintent.putExtra("classname", classname);
								playintent.putExtra("classid", classid);
								boolean islocal = false;
								
								if (connstatus == WIFI_CONNECTED || islocal)
								{
									startActivity(playintent);
								}
								else if (connstatus == MOBILE_CONNECTED || connstatus == DEFAULT_CONNECTED) {
									// 用户禁止了播放行为
									UserSetting us = new UserSetting(ActivityCoursewares.this, db);
									// Playback needs the stored setting to be exactly the string
									// "true"; any other value shows a dialog that leads to the
									// settings page and plays nothing.
									if (!"true".equals(us.getSetting(UserSetting.PLAY_UNDER_3G))) {

										AlertDialog alert = new AlertDialog.Builder(ActivityCoursewares.this).setTitle(rs.getString(R.string.title_dialog_confirm)).setIcon(android.R.drawable.ic_dialog_alert).setMessage(rs.getString(R.string.tips_3g_network_to_play_media_disabled)).setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												Intent intent = new Intent(ActivityCoursewares.this, ActivityUserSetting.class);
												startActivity(intent);
											}
										}).create();
										alert.setCanceledOnTouchOutside(true);
										alert.show();
									} else {
										// Asks only once; confirming sets the flag and starts the
										// player held in playintent.
										if (!networkstatusconfirmed) {
											AlertDialog alert = new AlertDialog.Builder(ActivityCoursewares.this).setTitle("确认").setIcon(android.R.drawable.ic_dialog_alert).setMessage(rs.getString(R.string.tips_3g_network_to_play_media)).setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {

												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													networkstatusconfirmed = true;
													startActivity(playintent);
												}

											}).setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener() {

												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}

											}).create();
											alert.setCanceledOnTouchOutside(false);
											alert.show();
										} else {
											startActivity(playintent);
										}
									}
								} else {
									Toast.makeText(getApplication(),
											"无法确认网络状态", Toast.LENGTH_SHORT).show();
								}
								break;
							case 1:
								// On WiFi the download starts at once through the 1321 message.
								if (connstatus == WIFI_CONNECTED) {
									handler.sendEmptyMessage(1321);
								} else if (connstatus == MOBILE_CONNECTED || connstatus == DEFAULT_CONNECTED) {

									UserSetting us = new UserSetting(ActivityCoursewares.this, db);
									// Same gating as playback, using the download setting and its
									// own confirmation flag.
									if (!"true".equals(us.getSetting(UserSetting.DOWNLOAD_UNDER_3G))) {

										AlertDialog alert = new AlertDialog.Builder(ActivityCoursewares.this).setTitle(rs.getString(R.string.title_dialog_confirm)).setIcon(android.R.drawable.ic_dialog_alert).setMessage(rs.getString(R.string.tips_3g_network_to_download_media_disabled)).setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												Intent intent = new Intent(ActivityCoursewares.this, ActivityUserSetting.class);
												startActivity(intent);
											}

										}).create();
										alert.setCanceledOnTouchOutside(true);
										alert.show();
									} else {
										if (!networkstatusconfirmed_download) {
											AlertDialog alert = new AlertDialog.Builder(ActivityCoursewares.this).setTitle(rs.getString(R.string.title_dialog_confirm)).setIcon(android.R.drawable.ic_dialog_alert).setMessage(rs.getString(R.string.tips_3g_network_to_download_media)).setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {

												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													networkstatusconfirmed_download = true;
													handler.sendEmptyMessage(1321);
												}

											}).setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener() {

												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}

											}).create();
											alert.setCanceledOnTouchOutside(false);
											alert.show();
										} else {
											handler.sendEmptyMessage(1321);
										}
									}
								} else {
									Toast.makeText(getApplication(),
											"无法确认网络状态", Toast.LENGTH_SHORT).show();
								}
								break;
							case 3:
								// The inflated view is kept in a field so the OK handler can read
								// the rating bar and the comment box from it.
								voteview = LayoutInflater.from(ActivityCoursewares.this).inflate(R.layout.view_course_vote, null);
								AlertDialog alert = new AlertDialog.Builder(ActivityCoursewares.this).setTitle(R.string.title_dialog_course_vote).setIcon(android.R.drawable.ic_dialog_info)
								.setView(voteview)
								.setCancelable(false)
								.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {								
										// Passing false clears the dialog's mShowing field, so the
										// automatic dismiss that follows a button click does
										// nothing and the dialog stays open if no rating was
										// given.
										closeDialog(dialog, false);
										RatingBar rb = (RatingBar) voteview.findViewById(R.id.course_rating);										
										// The cast drops any fraction, so 3.5 stars becomes 3; a
										// rating of 0 only shows a toast.
										rating = (int) rb.getRating();										
										EditText et = (EditText) voteview.findViewById(R.id.course_vote);
										if(rating == 0)
										{
											Toast.makeText(getApplication(), R.string.tips_course_rating_no_rating, Toast.LENGTH_SHORT).show();
										}
										else
										{
											// Restores mShowing so that dismiss really closes the
											// dialog before the vote is sent.
											closeDialog(dialog, true);										
											vote = et.getText().toString();
											dialog.dismiss();											
											votecourse();									
										}			
									}

								}).setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {
										// Restores mShowing first, in case an earlier OK press
										// with no rating left it cleared.
										closeDialog(dialog, true);
										dialog.dismiss();
									}

								}).create();
								alert.setCanceledOnTouchOutside(false);
								alert.show();
								break;
							case 44:
								// Starts the alternative player with only the resource, id and
								// name extras.
								playintent = new Intent(ActivityCoursewares.this, ActivityCoursewarePlayVitamio.class);
								playintent.putExtra("resource", mp4url);
								playintent.putExtra("videoid", mp4id);
								playintent.putExtra("videoname", mp4name);
								startActivity(playintent);
								break;
							}
						}
					}).create();
					alert.setCanceledOnTouchOutside(true);
					alert.show();
				}
			}

		});

		loadData();

		// This activity is the gesture listener; list touches are forwarded to it so a fling over
		// the list is still detected.
		detector = new GestureDetector(this, this);

		lv.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}

		});

		Button btn_back = (Button) findViewById(R.id.btn_goback);
		btn_back.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				finish();
			}

		});

		Button btn_refresh = (Button) findViewById(R.id.btn_refresh);
		btn_refresh.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Refresh fetches and annotates the whole list again.
				loadData();
			}

		});
	}

	/**
	 * Returns WIFI_CONNECTED for WiFi, MOBILE_CONNECTED for mobile, and DEFAULT_CONNECTED when
	 * neither is connected or the lookup throws.
	 */
	private int getNetworkStatus() {
		// Any exception, for example a missing NetworkInfo, leaves the result at
		// DEFAULT_CONNECTED.
		int result = DEFAULT_CONNECTED;
		try {
			ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (conn != null) {
				NetworkInfo.State wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
				if (wifi == NetworkInfo.State.CONNECTED) {
					result = WIFI_CONNECTED;
				} else {
					// Mobile is checked only when WiFi is not connected, so WiFi wins when both
					// are up.
					NetworkInfo.State mobile = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
					if (mobile == NetworkInfo.State.CONNECTED) {
						result = MOBILE_CONNECTED;
					}
				}
			}
		} catch (Exception e) {

		}
		return result;
	}

	private void loadData() {

		// Reuses a progress dialog that is already showing instead of stacking a second one.
		if (pd == null || !pd.isShowing()) {
			pd = ProgressDialog.show(this, null, rs.getString(R.string.progressdialog_processing_tips), true, true);
		}
		// Cleared before each fetch so that message 1328 reflects only this load.
		someupdated = false;
		new Thread() {

			public void run() {

				JsonHttpClient jhc = JsonHttpClient.getInstance(getApplication());

				StringBuilder url = new StringBuilder();
				// For example, classid 12 yields the courseware API URL followed by
				// "?courseID=12".
				url.append(rs.getString(R.string.api_url_coursewares)).append("?").append("courseID").append("=").append(classid);

				jo = jhc.get(url.toString());
				if (pd != null && pd.isShowing())
					pd.dismiss();

				if (jo != null) {
					// Any result other than "success" shows the server's detail text instead of
					// the list.
					if ("success".equals(jo.optString("result"))) {

						try {
							ja = jo.optJSONArray("results");

							for (int i = 0; i < ja.length(); i++) {
								JSONObject o = ja.optJSONObject(i);
								VideoLog vl = new VideoLog(getApplication(), db);
								// Loads the local record for this id; getDownloadedFile then gives
								// the expected file location.
								vl.get(o.optInt("id"));
								File local = vl.getDownloadedFile();
								
								// A file at the downloaded path plus ".tmp" marks a download still
								// in progress.
								File localtmp = new File(local+".tmp");
								
								if (local != null && local.exists()) {
									o.put("downloaded", true);
									
									boolean updated = false;
									
									try{
										// The item counts as updated only when its lastupdate, in
										// the form yyyy-MM-dd HH:mm:ss, is after the record's
										// download date; a parse failure, a missing record or no
										// download date leaves it false and only logs.
										String lastupdate = o.optString("lastupdate");
										SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");	
										Date lastUpdateDate = sdf.parse(lastupdate);
										if (vl.get(o.optInt("id"))){
											if(vl.getDownloadDate() != null)
											{									
												if(lastUpdateDate.after(vl.getDownloadDate()))
												{
													updated = true;
													someupdated =true;
												}	
											}
										}											
									}catch(Exception e)
									{
										Log.d("ActivityCoursewares","检查下载文件更新:"+e.toString());
									}				
									// The partial-download check below writes the same "updated"
									// key, so for an item with both files its result wins.
									o.put("updated", updated);
								} else {
									o.put("downloaded", false);
								}
								
								if (localtmp != null && localtmp.exists()) {
									o.put("partdownloaded", true);
									
									boolean updated = false;
									
									try{
										String lastupdate = o.optString("lastupdate");
										SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");	
										Date lastUpdateDate = sdf.parse(lastupdate);
										if (vl.get(o.optInt("id"))){
											if(vl.getDownloadDate() != null)
											{									
												if(lastUpdateDate.after(vl.getDownloadDate()))
												{
													updated = true;
													someupdated =true;
												}	
											}
										}											
									}catch(Exception e)
									{
										Log.d("ActivityCoursewares","检查下载文件更新2:"+e.toString());
									}				
									o.put("updated", updated);
								} else {
									o.put("partdownloaded", false);
								}
								
								
							}

							
							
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
				
				// Runs after the result toasts, so the update warning can appear along with a
				// fresh list.
				if(someupdated)
					handler.sendEmptyMessage(1328);
			}
		}.start();
	}

	/**
	 * Sends the last clicked item's id, the rating and the comment, then shows the server's detail
	 * text whatever the outcome.
	 */
	private void votecourse() {

		if (pd == null || !pd.isShowing()) {
			pd = ProgressDialog.show(this, null, rs.getString(R.string.progressdialog_processing_tips), true, true);
		}
		new Thread() {

			public void run() {
				JsonHttpClient jhc = JsonHttpClient.getInstance(getApplication());
				Map<String, String> map = new HashMap<String, String>();
				map.put("videoID", "" + mp4id);
				map.put("videoRating", "" + rating);
				map.put("videoComment", vote);

				jo = jhc.post(rs.getString(R.string.api_url_course_rating), map);
				if (pd != null && pd.isShowing())
					pd.dismiss();

				if (jo != null) {
					final String detail = jo.optString("detail");
					runOnUiThread(new Runnable() { public void run() { Toast.makeText(getApplication(), detail, Toast.LENGTH_SHORT).show(); } });

				} else {
					runOnUiThread(new Runnable() { public void run() { Toast.makeText(getApplication(), rs.getString(R.string.http_result_invalid_data), Toast.LENGTH_SHORT).show(); } });
				}

			}
		}.start();

	}

	/**
	 * Touches outside the list also go through the gesture detector.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	/**
	 * Returning true marks the down event as consumed, so the rest of the gesture keeps arriving
	 * and onFling can fire.
	 */
	public boolean onDown(MotionEvent e) {
		return true;
	}

	public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
		// swipe to the right closes the page
		boolean flingleft = false;
		AppConfig ac = AppConfig.getInstance(this);
		// Thresholds come from AppConfig. With a width of 100 and a height of 50, a move from x 20
		// to 180 with 30 of vertical drift closes the page, while the same move with 100 of drift
		// does not.
		if (start != null && end != null && (end.getX() - start.getX()) > ac.getFlingBackWidth() && Math.abs((end.getY() - start.getY())) < ac.getFlingBackHeight()) {
			finish();
			flingleft = true;
		}
		return flingleft;
	}

	/**
	 * Other gesture callbacks do nothing; only the fling is handled.
	 */
	public void onLongPress(MotionEvent e) {

	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	SAApplication app;
	/**
	 * Written by the loadData thread and read by that same thread once the loop ends.
	 */
	boolean someupdated;

	@Override
	protected void onDestroy() {

		// The database is closed before its helper, undoing what onCreate opened.
		if (db != null && db.isOpen())
			db.close();

		if (sadb != null)
			sadb.close();

		super.onDestroy();

	}

	/**
	 * Sets the private mShowing field declared in the superclass of the dialog's class; if the
	 * field cannot be found, the stack trace is printed and the dialog keeps its normal dismiss
	 * behaviour.
	 */
	public static void closeDialog(DialogInterface dialog, boolean isClose) {
		try {
			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, isClose);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onResume so that MobclickAgent sees each pause and resume of this page.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}

/*
 * Lists the videos the user has studied, read from the local database, and plays a tapped entry in
 * one of two player screens. onCreate opens a readable database. The list adapter, the
 * user-setting lookup and onDestroy all use that same handle. A tap stores the chosen log in the
 * vl field, and the function dialog reads it back. It then plays at once, asks for confirmation on
 * a non-Wi-Fi network, sends the user to settings, or refuses because the file is not downloaded.
 * The refresh button rebuilds the adapter, and a rightward fling closes the screen.
 */
package net.brasalia.sa.android.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import net.brasalia.sa.android.AppConfig;
import net.brasalia.sa.android.db.SADB;
import net.brasalia.sa.android.db.UserSetting;
import net.brasalia.sa.android.db.VideoLog;

/**
 * 活动，学习历史记录
 */
public class ActivityStudyHistory extends Activity implements GestureDetector.OnGestureListener {
	
	Resources rs;
	SAApplication app;
	AppConfig	ac;
	SADB		sadb;
	SQLiteDatabase db;
	/**
	 * Entry last tapped in the list; it is set before the function dialog is shown and read later
	 * by that dialog's click handler.
	 */
	VideoLog	vl;
	
	ListView	lv_study_history;
	
	/**
	 * Return codes of getNetworkStatus. Only WIFI_CONNECTED lets a non-downloaded video play
	 * without checks; the other two codes take the same path.
	 */
	final int WIFI_CONNECTED = 2;
	final int MOBILE_CONNECTED = 1;
	final int DEFAULT_CONNECTED = 0;
	/**
	 * Set once the user accepts streaming over a non-Wi-Fi network and never cleared, so later
	 * plays in this activity skip the confirmation until the screen is opened again.
	 */
	boolean networkstatusconfirmed = false;
	boolean networkstatusconfirmed_download = false;
	
	private void setWindowTitle()
	{
		TextView tv_title = (TextView)findViewById(R.id.title_text);
		if (tv_title != null)
		{
			tv_title.setText( rs.getString(R.string.title_study_history));
		}
	}
	  
	/**
	 * Order matters: resources are fetched before setWindowTitle reads them, and the database is
	 * opened before loaddata builds the adapter that queries it.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_history);
        
		rs = getResources();
		setWindowTitle();
		
		app = (SAApplication)getApplication();
		
		// 初始化设置管理类
		ac = AppConfig.getInstance(this);
		
		// 生成数据库访问对象
		sadb = new SADB(getApplicationContext(), ac.getDbName(), ac.getDbVersion());
		
		// 生成可读数据库对象
		db = sadb.getReadableDatabase();
		
		lv_study_history = (ListView)findViewById(R.id.study_history_list);
		lv_study_history.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,int position, long itemid) 
			{
				// Returns the VideoLog the adapter holds for that row.
				vl = (VideoLog)arg0.getItemAtPosition(position);
				
				// 显示视频播放功能选择窗
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityStudyHistory.this)
				.setTitle(rs.getString(R.string.title_courseware_select_function))
				.setItems(R.array.arr_study_history_function, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						// Looked up on each click; a null or absent file means the video can only
						// be streamed.
						File df = vl.getDownloadedFile();
						
						int connstatus = getNetworkStatus();
						
						// Items 0 and 1 share one path and differ only in the player activity they
						// start; any other item does nothing.
						switch(which)
						{
							case 0:
							case 1:
								if (ac.getLoginMode() == AppConfig.LOGIN_MODE_NORMAL)
								{
									boolean isLocal = false;
									if (df != null && df.exists()) isLocal = true;
									Intent playintent;
									if (which == 0)
										playintent = new Intent(ActivityStudyHistory.this, ActivityCoursewarePlay.class);
									else
										playintent = new Intent(ActivityStudyHistory.this, ActivityCoursewarePlayVitamio.class);
									playintent.putExtra("videoid", vl.getVideoID());
									
									// Wi-Fi or a local copy plays without prompting; e.g. on
									// mobile data with the file already on disk, isLocal is true
									// and playback starts directly.
									if ( (connstatus == WIFI_CONNECTED) || isLocal)
									{
										startActivity(playintent);	
									}
									else if ( connstatus == MOBILE_CONNECTED || connstatus == DEFAULT_CONNECTED)
									{
										UserSetting us = new UserSetting(ActivityStudyHistory.this, db);
										// Streaming over mobile data needs this setting to be
										// exactly the text true; any other value, including null,
										// counts as disabled.
										String play_3g = us.getSetting(UserSetting.PLAY_UNDER_3G);
										if (!"true".equals(play_3g))
										{
											AlertDialog alert = new AlertDialog.Builder(ActivityStudyHistory.this)
																.setTitle(rs.getString(R.string.title_dialog_confirm))
																.setIcon(android.R.drawable.ic_dialog_alert)
																.setMessage(rs.getString(R.string.tips_3g_network_to_play_media_disabled))
																.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() 
																{
																	public void onClick(DialogInterface dialog, int which) 
																	{
																		dialog.dismiss();
																		// 启动用户设置界面
																		Intent intent = new Intent(ActivityStudyHistory.this, ActivityUserSetting.class);
																		startActivity(intent);
																		return;
																	}
																})
																.create();
											alert.setCanceledOnTouchOutside(true);
											alert.show();
										}
										else
										{
											if (!networkstatusconfirmed)
											{
												AlertDialog alert = new AlertDialog.Builder(ActivityStudyHistory.this)
												.setTitle("确认")
												.setIcon(android.R.drawable.ic_dialog_alert)
												.setMessage(rs.getString(R.string.tips_3g_network_to_play_media))
												.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() 
												{
													public void onClick(DialogInterface dialog, int which) 
													{
														dialog.dismiss();
														networkstatusconfirmed = true;
														startActivity(playintent);	
														return;
													}
												})
												.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener() 
												{
													public void onClick(DialogInterface dialog, int which) 
													{
														dialog.dismiss();
														return;
													}
												})
												.create();
												// Cannot be closed by an outside touch, so the user
												// must choose OK or Cancel.
												alert.setCanceledOnTouchOutside(false);
												alert.show();
											}
											else
											{
												startActivity(playintent);
											}
										}
									}
								}
								else if (ac.getLoginMode() == AppConfig.LOGIN_MODE_LOCAL)
								{
									// In local login mode nothing is streamed: only a downloaded
									// file plays, whatever the network state.
									if (df != null && df.exists())
									{
										Intent playintent;
										if (which == 0)
											playintent = new Intent(ActivityStudyHistory.this, ActivityCoursewarePlay.class);
										else
											playintent = new Intent(ActivityStudyHistory.this, ActivityCoursewarePlayVitamio.class);
										playintent.putExtra("videoid", vl.getVideoID());
										startActivity(playintent);	
									}
									else
									{
										Toast.makeText(getApplication(), "视频课程未下载，不能本地播放", Toast.LENGTH_SHORT).show();
									}
								}
								break;							
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.setCanceledOnTouchOutside(true);
				alert.show();
			}
		});
		
		// Fills the list once at start; the refresh button repeats this.
		loaddata();
		
		Button btn_back = (Button)findViewById(R.id.btn_goback);
		btn_back.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		Button btn_refresh = (Button)findViewById(R.id.btn_refresh);
		btn_refresh.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				loaddata();
			}
		});
		
		// 生成手势检测对象
		detector = new GestureDetector(this, this);
		// Passing list touches to the detector lets a fling over the rows close the screen too.
		lv_study_history.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				return detector.onTouchEvent(event);
			}
		});
		 
	}
	
	/**
	 * Each call builds a new adapter, which re-reads the history from the database, so a refresh
	 * shows entries added since the last load.
	 */
	private void loaddata()
	{
		StudyHistoryAdapter sha = new StudyHistoryAdapter();
		lv_study_history.setAdapter(sha);
	}

	/**
	 * Wi-Fi is checked first, so with both networks up the result is WIFI_CONNECTED. Any exception
	 * while querying leaves DEFAULT_CONNECTED, which the caller handles like mobile data.
	 */
	private int getNetworkStatus()
	{
		int status = DEFAULT_CONNECTED;
		try
		{
			ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			if (manager != null)
			{
				NetworkInfo.State wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
				if (wifi == NetworkInfo.State.CONNECTED)
				{
					status = WIFI_CONNECTED;
				}
				else
				{
					NetworkInfo.State mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
					if (mobile == NetworkInfo.State.CONNECTED)
						status = MOBILE_CONNECTED;
				}
			}
		}
		catch(Exception e)
		{
			
		}
		return status;
	}
	
	/**
	 * 关闭数据库，释放内存
	 */
	protected void onDestroy()
	{
		// The database handle is closed before the helper that opened it.
		if (db != null && db.isOpen())
			db.close();
		if (sadb != null)
			sadb.close();
		super.onDestroy();
	}
    
    @Override
	public boolean onTouchEvent(MotionEvent event) 
    {
		return detector.onTouchEvent(event);
	}
	
	GestureDetector detector;
	
	/**
	 * Returning true consumes the down event so the detector keeps receiving the moves that make
	 * up a fling.
	 */
	@Override
	public boolean onDown(MotionEvent e) 
	{		
		return true;
	}

	/**
	 * Closes on a mostly horizontal swipe to the right: e.g. with a fling width of 100 and height
	 * of 50, a swipe from x=40 to x=200 with 30 pixels of vertical drift passes (160 > 100, 30 <
	 * 50). A leftward swipe gives a negative difference and never passes.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
	{
		if ( (e1 != null) && (e2 != null)  && 
			(e2.getX() - e1.getX() > ac.getFlingBackWidth()) && 
		    (Math.abs(e2.getY() - e1.getY()) < ac.getFlingBackHeight()) )
		{
			finish();
			return true;
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) 
	{		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,float distanceX, float distanceY) 
	{	
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) 
	{		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) 
	{	
		return false;
	}
	 
	/**
	 * Holds a snapshot of the study history taken when the adapter is built; later database
	 * changes show only after loaddata makes a new adapter.
	 */
	class StudyHistoryAdapter extends BaseAdapter
	{
		ArrayList<VideoLog> vls;
		private SimpleDateFormat sdf;
		
		public StudyHistoryAdapter()
		{
			VideoLog vl = new VideoLog(getApplication(), db);
			vls = vl.getStudyHistoryList();
			// Shows month, day, hour and minute, without the year.
			sdf = new SimpleDateFormat("MM-dd HH:mm");
		}
		
		@Override
		public int getCount() 
		{
			return vls.size();
		}

		@Override
		public VideoLog getItem(int position) 
		{
			return vls.get(position);
		}

		/**
		 * The video ID doubles as the row ID.
		 */
		@Override
		public long getItemId(int position) 
		{
			return vls.get(position).getVideoID() ;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.view_study_history_items, null);
			TextView title = (TextView)view.findViewById(R.id.study_history_item_title);
			TextView dt = (TextView)view.findViewById(R.id.study_history_item_date);
			VideoLog vl = getItem(position);
			title.setText(vl.getVideoName());
			// Entries without a last date get an empty date field rather than being passed to the
			// formatter.
			if (vl.getLastDate() != null)
				dt.setText(sdf.format(vl.getLastDate()));
			else
				dt.setText("");
			return view;
		}
		
	}

	/**
	 * Pause and resume are reported to the analytics agent so it can track time spent on this
	 * screen.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this); 
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

}

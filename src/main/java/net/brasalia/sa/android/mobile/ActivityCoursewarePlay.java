/*
 * Plays a courseware video full screen, either from a downloaded local file or from a network URL,
 * and records how far the viewer got. onCreate loads or creates a VideoLog record for the video id
 * and resumes from its stored position. Local playback is chosen only when a stored download key
 * decodes to header bytes and the downloaded file exists; those bytes are written over the start
 * of the file before it plays, and zeros are written back in onDestroy. With neither a local file
 * nor a URL extra, loadData fetches the URL on a worker thread and passes it to the UI thread
 * through the handler. Once the video is prepared, a one-second timer posts ticks to the handler,
 * which refreshes the popup controls, pauses on a silent or vibrate ringer, hides the controls on
 * a timeout and saves the position locally and to the server.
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
import android.media.AudioManager;
import android.media.MediaPlayer;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.brasalia.JsonHttpClient;
import net.brasalia.sa.android.AppConfig;
import net.brasalia.sa.android.db.SADB;
import net.brasalia.sa.android.db.VideoLog;
import net.brasalia.util.Encrypt;

import org.json.JSONObject;

public class ActivityCoursewarePlay extends Activity {
	private String TAG="ActivityCoursewarePlay";
	ImageButton btn_play_pause,btn_goback;
	TextView ctrl_current,ctrl_videoname,ctrl_duration;
	SeekBar ctrl_seek;
	VideoView vv;
	Timer timer;
	String mp4url;
	/**
	 * Start position in milliseconds, read from the log; onPrepared sets it to 0 when less than
	 * five minutes would remain.
	 */
	long initPosition;
	int videoid,classid;
	String videoname,classname;
	private PopupWindow popupWindow;
    View popview;
    SADB sadb;
    SQLiteDatabase db;
    JSONObject jo;
    ProgressDialog pd;
    Resources rs;
	Handler handler;
	DisplayMetrics display;
	MediaPlayer player;
	/**
	 * Time in milliseconds when the controls were last shown; a tick dismisses the popup once 10
	 * seconds have passed since then.
	 */
	long lastcontroll;
	/**
	 * Counts ticks that arrive while the video plays, about one per second; see the handler for
	 * what happens every 10th and 60th tick.
	 */
	int updateposition;
	/**
	 * Armed by the first back request so that the second one finishes; the handler clears it every
	 * 10 playing ticks, so the arming lapses.
	 */
	boolean goback;
	boolean mute;
	VideoLog vl;
	AudioManager am; //获取声音控制类
	String downloadkey;
	/**
	 * True only when the header bytes were written into localmp4 and its path was given to the
	 * VideoView.
	 */
	boolean playlocal;
	byte[] headerdata;
	/**
	 * Stays 0 when there is no download key, which turns off local playback.
	 */
	int headerlen;
	File localmp4;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coursetry);
		rs=this.getResources();
		goback = false;
		WindowManager wm = this.getWindowManager(); 
		this.display = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(display);
		am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE); 
		AppConfig ac=AppConfig.getInstance(this);
		sadb = new SADB(this.getApplicationContext(), ac.getDbName(), ac.getDbVersion());
		db = sadb.getReadableDatabase();
		mute = false;

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams. FLAG_FULLSCREEN );
		vv=(VideoView) this.findViewById(R.id.course_study_videoview);
		Intent intent=this.getIntent();
		Bundle params=intent.getExtras();
		mp4url=params.getString("resource");
		videoid=params.getInt("videoid");
		videoname=params.getString("videoname");
		classid = params.getInt("classid");
		classname = params.getString("classname");
		initPosition=0;
		updateposition = 0;
		
		//判断是否有本地文件
		downloadkey=null;
		headerlen = 0;
		vl = new VideoLog(this.getApplication(),db);
		// When no record is found, a fresh one is added at position 0 with no download key;
		// otherwise extras that are present overwrite the stored fields, and a missing video name
		// is taken from the record.
		if(!vl.get(videoid)){
			vl.setVideoID(videoid);
			vl.setVideoName(videoname);
			vl.setClassid(classid);
			vl.setClassName(classname);
			vl.setDownloadDate(null);
			vl.setDownloadKey(null);
			vl.setLastDate(new Date());
			vl.setLastPosition(0);
			vl.add();
		}else{
			if(videoname!=null){
				vl.setVideoName(videoname);
			}
			else{
				videoname = vl.getVideoName();
			}
			// A classid of 0, which getInt returns when the extra is absent, keeps the stored
			// class id.
			if(classid>0){
				vl.setClassid(classid);
			}
			if(classname!=null){
				vl.setClassName(classname);
			}
			vl.update();
		}
		initPosition=vl.getLastPosition();
		downloadkey=vl.getDownloadKey();
		Log.d(TAG,"上次播放位置："+initPosition);
		playlocal = false;
		// A null or empty key skips decoding, so headerlen stays 0 and the local branch below is
		// not taken.
		if(downloadkey!=null && !"".equals(downloadkey)){
			headerdata = Base64.decode(Encrypt.decrypt(downloadkey), Base64.DEFAULT);
			headerlen = headerdata.length;
		}
		localmp4 = vl.getDownloadedFile();
		// The decoded bytes are written in place over the first headerlen bytes of the file. Any
		// exception leaves playlocal false, and playback falls back to the network path.
		if(headerlen>0 && localmp4 !=null && localmp4.exists()){
			try {
				RandomAccessFile raf = new RandomAccessFile(localmp4, "rw");
				raf.write(headerdata, 0, headerlen);
				raf.close();
				vv.setVideoPath(localmp4.getAbsolutePath());
				Log.d(TAG,"play video:"+localmp4.getAbsolutePath());
				playlocal = true;
			} catch (Exception e) {
				Log.e(TAG,e.toString());
			}
		}
		if(!playlocal){
			// With no URL extra, loadData fetches one asynchronously and sets it through message
			// 1319. The log line below then prints null.
			if(mp4url==null){
				loadData();
			}else{
				vv.setVideoURI(Uri.parse(mp4url));
			}
			Log.d(TAG,"play video:"+mp4url);
		}

		
		handler=new Handler(){
			public void handleMessage(Message msg) {
				// Posted by loadData once mp4url holds the fetched URL, so that the URI is set on
				// the UI thread.
				if(msg.what==1319){
					vv.setVideoURI(Uri.parse(mp4url));
					if(pd==null || !pd.isShowing())
						pd=ProgressDialog.show(ActivityCoursewarePlay.this, null, rs.getString(R.string.progressdialog_processing_networkmedia_tips), true, true);
				}else if(msg.what==1320){
					// Timer tick: all work is skipped while paused, so counters, saving and
					// auto-hide advance only during playback.
					if(vv.isPlaying()){
						ctrl_current.setText(getPositionText(vv.getCurrentPosition()));
						ctrl_seek.setProgress(vv.getCurrentPosition());
						// Normal mode clears mute and silent or vibrate sets it; a muted tick
						// pauses the video and shows a toast, so playback cannot run with the
						// ringer off.
						if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) { 
							Log.d("RingerMode=","Normal");
				    		mute=false;
				    	} 
						if(am.getRingerMode() == AudioManager.RINGER_MODE_SILENT){
							Log.d("RingerMode=","Silent");
							mute=true;
				    	}
						if(am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE){
							Log.d("RingerMode=","Vibrate");
							mute=true;
				    	}
						if(mute){
							vv.pause();
							updatePausePlay();
							Toast.makeText(ActivityCoursewarePlay.this.getApplication(),rs.getString(R.string.error_audio_silent),Toast.LENGTH_SHORT).show();
						}
						// Secondary progress is in milliseconds, like the primary one: a 600000 ms
						// video buffered to 25% gives 150000.
						ctrl_seek.setSecondaryProgress(vv.getDuration() * vv.getBufferPercentage() / 100);
						if(popupWindow!=null && popupWindow.isShowing()){
							if(System.currentTimeMillis()-lastcontroll>10000)//显示10秒后自动关闭
								popupWindow.dismiss();
						}
						updateposition++;
						// Every 10th tick saves the position to the local log. At tick 60 the
						// counter resets and the server time log is sent as well, about once a
						// minute of playback. Save failures are only logged.
						if(updateposition%10==0){
							goback = false;
							if(updateposition>=60){
								updateposition = 0;
								updateTimeLog();
							}
							try {
								vl.setLastPosition(vv.getCurrentPosition());
								vl.updatePosition();
								Log.d("CoursewarePlay","更新播放位置："+vv.getCurrentPosition()+"，视频ID："+videoid);
							}catch(Exception e){
								Log.d(TAG,"更新数据库播放位置失败",e);
							}
						}
					}
				}
			}
		};
		
		// Creates the ctrl_* views before onPrepared and the tick handler write to them.
		initControllBar();
		// The dialog text depends on the source, and onPrepared dismisses it. An already-showing
		// dialog from loadData is kept rather than replaced.
		if(!playlocal && (pd==null || !pd.isShowing()))
			pd=ProgressDialog.show(ActivityCoursewarePlay.this, null, rs.getString(R.string.progressdialog_processing_networkmedia_tips), true, true);
		if(playlocal &&(pd==null || !pd.isShowing()))
			pd=ProgressDialog.show(ActivityCoursewarePlay.this, null, rs.getString(R.string.progressdialog_processing_localmedia_tips), true, true);
		vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if(pd!=null && pd.isShowing())
					pd.dismiss();
				player=mp;
				ctrl_seek.setMax(mp.getDuration());
				ctrl_duration.setText(getPositionText(mp.getDuration()));
				ctrl_videoname.setText(videoname);
				// Example: a 30-minute video stored at 27 minutes leaves 3 minutes, so it starts
				// from 0; stored at 20 minutes it seeks there. A stored position past the end also
				// gives a negative remainder and restarts.
				if(mp.getDuration()-initPosition<5*60*1000)
					initPosition=0;//剩余时间不足5分钟则从头开始
				if(initPosition>0){
					vv.seekTo((int)initPosition);
					Toast.makeText(ActivityCoursewarePlay.this.getApplication(),R.string.tips_seeked_to_last_position,Toast.LENGTH_SHORT).show();
				}
				vv.start();
				updatePausePlay();
				// Sends one time-log entry at the start of playback, before the periodic ones.
				updateTimeLog();
				// The timer runs off the UI thread, so it only posts ticks to the handler. A video
				// prepared again gets a new timer in place of the old one.
				if(timer!=null)
					timer.cancel();
				timer=new Timer();
				timer.schedule(new TimerTask(){
					@Override
					public void run() {
						if(vv!=null){
							handler.sendEmptyMessage(1320);
						}
					}
				}, 0,1000);
			}
		});
		vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// The stored position is not cleared here; because it lies near the end, the
				// five-minute rule restarts the video on the next open.
				ActivityCoursewarePlay.this.finish();
			}
		});
		vv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showControllBar();
				// Returns false so the touch is not consumed.
				return false;
			}
		});
		vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				String msg="无法播放视频";
				// The message is chosen from the extra code, and codes not listed keep the default
				// text. Returning true reports the error as handled, so the completion listener is
				// not called; the dialog's button closes the activity.
				switch (extra){
				case MediaPlayer.MEDIA_ERROR_IO:
					msg=ActivityCoursewarePlay.this.rs.getString(R.string.error_MEDIA_ERROR_IO);
					break;
				case MediaPlayer.MEDIA_ERROR_MALFORMED:
					msg=ActivityCoursewarePlay.this.rs.getString(R.string.error_MEDIA_ERROR_MALFORMED);
					if(playlocal)
						msg+="\n您可能需要重新下载该视频";
					break;
				case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
					msg=ActivityCoursewarePlay.this.rs.getString(R.string.error_MEDIA_ERROR_UNSUPPORTED);
					break;
				case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
					msg=ActivityCoursewarePlay.this.rs.getString(R.string.error_MEDIA_ERROR_TIMED_OUT);
					break;
				}
				if(!"".equals(msg)){
					AlertDialog.Builder ab=new AlertDialog.Builder(ActivityCoursewarePlay.this);
					ab.setIcon(android.R.drawable.ic_dialog_alert).setMessage(msg).setTitle("错误")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityCoursewarePlay.this.finish();
						}
					}); 
					AlertDialog alert=ab.create();
					alert.setCanceledOnTouchOutside(true);
					alert.show();
				}
				return true;
			}
		});
	}
	
	/**
	 * Fire-and-forget GET on a new thread, carrying the video id and the current position in
	 * milliseconds; the response is ignored.
	 */
	private void updateTimeLog(){
		new Thread(){
			@Override
			public void run() {
				JsonHttpClient jhc=JsonHttpClient.getInstance(ActivityCoursewarePlay.this.getApplication());
				String u=ActivityCoursewarePlay.this.rs.getString(R.string.api_url_updatetimelog)+"?client=11"+
						"&coursewareid="+videoid+"&currentposition="+vv.getCurrentPosition()+"&rate=1.0";
				jhc.get(u);
			}
		}.start();
	}
	
	/**
	 * Fetches the online URL for videoid. On a "success" result it stores videoOnlineURL and posts
	 * 1319; otherwise it toasts the server's detail, or the invalid-data text when the result is
	 * null. Toasts go through runOnUiThread because this runs off the UI thread.
	 */
	private void loadData(){
		if(pd==null || !pd.isShowing())
			pd=ProgressDialog.show(ActivityCoursewarePlay.this, null, rs.getString(R.string.progressdialog_processing_tips), true, true);
		new Thread(){
			@Override
			public void run() {
				JsonHttpClient jhc=JsonHttpClient.getInstance(ActivityCoursewarePlay.this.getApplication());
				jo=jhc.get(ActivityCoursewarePlay.this.rs.getString(R.string.api_url_getcoursewareurl)+"?vid="+videoid);
				if(pd!=null && pd.isShowing())
					pd.dismiss();
				if(jo!=null){
					if("success".equals(jo.optString("result"))){
						try{
							mp4url=jo.optString("videoOnlineURL");
						}catch(Exception e){}
						handler.sendEmptyMessage(1319);
					}else{
						final String detail = jo.optString("detail");
						runOnUiThread(new Runnable() { public void run() { Toast.makeText(ActivityCoursewarePlay.this.getApplication(),detail, Toast.LENGTH_SHORT).show(); } });
					}
				}else{
					runOnUiThread(new Runnable() { public void run() { Toast.makeText(ActivityCoursewarePlay.this.getApplication(),ActivityCoursewarePlay.this.rs.getString(R.string.http_result_invalid_data), Toast.LENGTH_SHORT).show(); } });
				}
			}
		}.start();
	}	
	
	@Override
	protected void onDestroy() {
		// The timer is stopped first so that no tick is posted during teardown.
		if(timer!=null){
			timer.cancel();
			timer.purge();
		}
		if(pd!=null && pd.isShowing())
			pd.dismiss();
		if(popupWindow!=null && popupWindow.isShowing())
			popupWindow.dismiss();
		//如果关闭时为本地播放，则将文件头重新清零
		if(playlocal){
			// Zeros of the same length overwrite the bytes written in onCreate, so between
			// sessions the file's header is blank until the key is applied again.
			byte[] buf= new byte[headerlen];
			try {
				RandomAccessFile raf = new RandomAccessFile(localmp4, "rw");
				raf.write(buf, 0, headerlen);
				raf.close();
			} catch (Exception e) {
				Log.e(TAG,"重写头数据失败",e);
			}
		}
		// The database is closed before its helper.
		if(db!=null && db.isOpen())
			db.close();
		if(sadb!=null)
			sadb.close();
		super.onDestroy();
	}


	@Override
	public void onBackPressed() {
		// Two presses are needed to leave. Resetting the counter gives a full 10 playing ticks
		// before goback is cleared: a press at tick 7 is cleared about 10 seconds later, and while
		// paused it stays armed.
		if(goback){
			finish();
		}else{
			goback = true;
			updateposition = 0;
			Toast.makeText(this.getApplication(), rs.getString(R.string.tips_mediaplayer_touch_more_to_goback), Toast.LENGTH_SHORT).show();
		}
	}


	@Override
	protected void onStop() {
		super.onStop();
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Keep-screen-on is held only between onResume and onPause. The video is paused on leaving
		// and the button icon updated.
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if(vv.isPlaying())
			vv.pause();
		updatePausePlay();
		MobclickAgent.onPause(this);
	}


	@Override
	protected void onResume() {
		super.onResume();
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		MobclickAgent.onResume(this);
	}

	private void initControllBar(){
		// The popup and its views are built once; later calls do nothing.
		if(popupWindow==null){
			popview=LayoutInflater.from(this).inflate(R.layout.mediacontroller, null);
			popupWindow=new PopupWindow(popview);
			popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			// 74 dp converted to pixels: density 2.0 gives 148 px.
			popupWindow.setHeight((int)(74*display.density));
			//绑定播放暂停按钮
			btn_play_pause=(ImageButton)popview.findViewById(R.id.mediacontroller_play_pause);
			btn_play_pause.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(vv.isPlaying())
						vv.pause();
					else
						vv.start();
					updatePausePlay();
				}
			});
			btn_goback=(ImageButton)popview.findViewById(R.id.mediacontroller_goback);
			btn_goback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same double-press rule as the back key, but the tick counter is not reset
					// here.
					if(goback){
						finish();
					}else{
						goback = true;
						Toast.makeText(ActivityCoursewarePlay.this.getApplication(), rs.getString(R.string.tips_mediaplayer_touch_more_to_goback), Toast.LENGTH_SHORT).show();
					}
				}
			});
			ctrl_current=(TextView)popview.findViewById(R.id.mediacontroller_time_current);
			ctrl_duration=(TextView)popview.findViewById(R.id.mediacontroller_time_total);
			ctrl_seek=(SeekBar)popview.findViewById(R.id.mediacontroller_seekbar);
			ctrl_videoname=(TextView)popview.findViewById(R.id.mediacontroller_file_name);
			ctrl_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Seeking happens on release, to the bar's progress in milliseconds, and
					// playback resumes; the drag paused it in onStartTrackingTouch.
					vv.seekTo(seekBar.getProgress());
					vv.start();
					updatePausePlay();
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					if(vv.isPlaying())
						vv.pause();
					updatePausePlay();
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
					ctrl_current.setText(getPositionText(progress));
				}
			});
		}
	}
	//显示播放控制条
	private void showControllBar(){
		// Restarts the 10-second auto-hide from this touch.
		lastcontroll=System.currentTimeMillis();
		initControllBar();
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(rs.getDrawable(R.drawable.mediacontroller_bg));
		
		this.ctrl_duration.setText(getPositionText(vv.getDuration()));
		this.ctrl_current.setText(getPositionText(vv.getCurrentPosition()));
		this.ctrl_seek.setProgress(vv.getCurrentPosition());
		
		popupWindow.setAnimationStyle(android.R.style.Animation);
		
		// Places the popup at the bottom edge: y = heightPixels − popup height, e.g. 1920 − 148 =
		// 1772.
		popupWindow.showAtLocation((View) this.findViewById(R.id.course_study_videoview), Gravity.NO_GRAVITY, 0,display.heightPixels-popupWindow.getHeight());
	}
	//返回格式化的时间字符串
	private String getPositionText(int pos){
		// Example: 125000 ms gives m=2 and s=5, so "2'05''". Minutes are not wrapped into hours:
		// 3725000 ms gives "62'05''".
		int m=pos/(60*1000);
		int s=(pos%(60*1000))/1000;
		StringBuffer sb=new StringBuffer();
		sb.append(m);
		sb.append("'");
		if(s<10)
			sb.append("0");
		sb.append(s);
		sb.append("''");
		return sb.toString();
	}
	//更新暂停播放按钮
	private void updatePausePlay(){
		// The button is null until initControllBar has run, and then this does nothing.
		if(btn_play_pause!=null){
			if(vv.isPlaying()){
				btn_play_pause.setImageResource(R.drawable.media_pause_button);
			}else{
				btn_play_pause.setImageResource(R.drawable.media_play_button);
			}
		}
	}
}

/*
 * Plays one video full screen in a VideoView, with a popup control bar and an end-of-video popup;
 * the video's address and title arrive as intent extras. onCreate builds the control bar first,
 * then waits for the player's prepared callback to fill in duration and title and start playback,
 * and a touch on the video shows the bar. While the activity is started, a Timer posts message
 * 1320 every second to a main-thread Handler, which moves the time label and seek bar to the
 * current position. onStop dismisses both popups and cancels that timer, and onStart creates a
 * fresh one each time.
 */
package net.brasalia.sa.android.mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityCourseTry extends Activity {
	VideoView vv;
	DisplayMetrics display;
	GestureDetector detector;
	ProgressDialog pd;
	Resources rs;
	//控制面板相关控件
	private PopupWindow popupWindow;
	View popview;
	ImageButton btn_play_pause, btn_goback;
	TextView ctrl_current, ctrl_duration, ctrl_videoname;
	SeekBar ctrl_seek;
	//广告相关控件
	private PopupWindow popad;
	/**
	 * Reset to false whenever the end-of-video popup is shown; the first tap on the popup image
	 * sets it and swaps the image, and the second tap finishes the activity.
	 */
	boolean ad_close;
	//定时器
	Timer timer;
	Handler handler;
	String videoname;
	boolean goback;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coursetry);
		
		rs=getResources();
				
		WindowManager wm=getWindowManager();
		display=new DisplayMetrics();      
		wm.getDefaultDisplay().getMetrics(display);
		
		goback=false;
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		vv = (VideoView)findViewById(R.id.course_study_videoview);
		vv.setKeepScreenOn(true);
		
		Intent intent=getIntent();
		Bundle params=intent.getExtras();
		// The URL is logged and handed to the VideoView before any listener is set; the prepared
		// callback below is what ends the loading dialog.
		String mp4url=params.getString("resource");
		videoname=params.getString("videoname");
		
		Log.d("ActivityCourseTry.mp4url",mp4url);
		
		vv.setVideoURI(Uri.parse(mp4url));
		
		// The dialog is indeterminate and cancelable, and a second one is not stacked over one
		// that is still showing.
		if(pd==null||!pd.isShowing()){
			pd=ProgressDialog.show(this, null, rs.getString(R.string.progressdialog_processing_networkmedia_tips),true,true);
		}

		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
					case 1319:
						break;
					// Runs on the main thread for each timer tick. Secondary progress is the
					// buffered part in milliseconds: a 200000 ms video buffered at 40 percent
					// gives 200000*40/100 = 80000.
					case 1320:
						ctrl_current.setText(getPositionText(vv.getCurrentPosition()));
						ctrl_seek.setProgress(vv.getCurrentPosition());
						if(vv.isPlaying()){
							ctrl_seek.setSecondaryProgress(vv.getDuration()*vv.getBufferPercentage()/100);
						}
						break;
					default:
						break;
				}
			};
		};
		
		// Building the bar here, before onStart starts the timer, guarantees ctrl_current and
		// ctrl_seek exist when the first 1320 message arrives.
		initControllBar();
		
		vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
			@Override
			public void onPrepared(MediaPlayer mp) {				
				if(pd!=null&&pd.isShowing()){
					pd.dismiss();
				}
				// The seek bar's max is the duration in milliseconds, so its progress is a
				// position that seekTo can take unchanged.
				ctrl_seek.setMax(mp.getDuration());
				ctrl_duration.setText(getPositionText(mp.getDuration()));				
				ctrl_videoname.setText(videoname);
				vv.start();
				updatePausePlay();
			}
		});
		
		vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer mp) {
				View view = ((LayoutInflater) ActivityCourseTry.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_ad, null);
				if(popad==null){
					popad = new PopupWindow(view); 
				}
		        // The popup covers the whole screen, takes focus and closes on an outside touch;
		        // the transparent background drawable is what lets outside touches dismiss it.
		        popad.setWidth(LayoutParams.FILL_PARENT);
		        popad.setHeight(LayoutParams.FILL_PARENT);
		        popad.setFocusable(true); 
		        popad.setOutsideTouchable(true); 
		        popad.setBackgroundDrawable(new ColorDrawable(0x0)); 
		        popad.showAtLocation((View) findViewById(R.id.course_study_videoview), Gravity.NO_GRAVITY, 0, 0);
		        
		        final ImageView iv = (ImageView)view.findViewById(R.id.image_ad);
		        ad_close=false;
		        iv.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(ad_close){
							finish();
						}else{
							iv.setImageResource(R.drawable.video_book);
							ad_close=true;
						}
					}
		        });
			}
		});
		
		// Returning false leaves the touch unconsumed, so the VideoView still handles it after the
		// bar is shown.
		vv.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {			
				showControllBar();
				return false;
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Both popups are closed here so neither stays attached to a window that is no longer
		// visible.
		if(popad!=null&&popad.isShowing()){ 
			popad.dismiss(); 
		}
		if(popupWindow!=null&&popupWindow.isShowing()){ 
			popupWindow.dismiss(); 
		}
		Log.d("CourseStudyActivity", "Activity Stopped");	
		// A cancelled Timer cannot be scheduled again, which is why onStart builds a new one.
		if(timer!=null){
			timer.cancel();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		timer=new Timer();
		// Zero delay and a 1000 ms period: the labels refresh at once and then once per second.
		timer.schedule(new TimerTask(){
			@Override
			public void run() {
				handler.sendEmptyMessage(1320);
			}			
		}, 0 , 1000);
	}

	@Override
	protected void onPause(){
		super.onPause();
		// Keep-screen-on is dropped while paused and restored in onResume; playback is paused too
		// and the button image resynced.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
        if(vv.isPlaying()){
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

	private void initControllBar(){
		if (popupWindow == null) {
        	popview = LayoutInflater.from(this).inflate(R.layout.mediacontroller, null);
        	popupWindow = new PopupWindow(popview);
        	popupWindow.setWidth(LayoutParams.FILL_PARENT);
        	// Height is 74 density-independent pixels converted to pixels: at density 2.0 the bar
        	// is 148 pixels tall.
        	popupWindow.setHeight((int)(74*display.density));
        	btn_play_pause=(ImageButton)popview.findViewById(R.id.mediacontroller_play_pause);
        	btn_play_pause.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				if(vv.isPlaying()) {
    					vv.pause();
                    }else{
                    	vv.start();
                    }
    				updatePausePlay();
    			}    			
    		});
        	btn_goback=(ImageButton)popview.findViewById(R.id.mediacontroller_goback);
        	btn_goback.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				finish();
    			}    			
    		});
        	ctrl_current=(TextView)popview.findViewById(R.id.mediacontroller_time_current);
        	ctrl_duration=(TextView)popview.findViewById(R.id.mediacontroller_time_total);
        	ctrl_seek=(SeekBar)popview.findViewById(R.id.mediacontroller_seekbar);
        	ctrl_videoname=(TextView)popview.findViewById(R.id.mediacontroller_file_name);
        	
        	// Dragging pauses playback, updates the time label live through onProgressChanged, and
        	// on release seeks to the chosen millisecond and resumes.
        	ctrl_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					vv.seekTo(seekBar.getProgress());
					vv.start();
					updatePausePlay();
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					if(vv.isPlaying()){
						vv.pause();
					}
					updatePausePlay();
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					ctrl_current.setText(getPositionText(progress));
				}
        	});
		}
	}

	/**
	 * Reuses the bar built once by initControllBar, refreshes its three readouts from the player,
	 * then pins it to the bottom edge.
	 */
	private void showControllBar(){ 
		initControllBar();
		popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);  
        popupWindow.setBackgroundDrawable(rs.getDrawable(R.drawable.mediacontroller_bg)); 
        ctrl_duration.setText(getPositionText(vv.getDuration()));
        ctrl_current.setText(getPositionText(vv.getCurrentPosition()));
        ctrl_seek.setProgress(vv.getCurrentPosition());        
        // The y offset is screen height minus bar height: on a 1920-pixel screen with a 148-pixel
        // bar the bar starts at y = 1772.
        popupWindow.showAtLocation((View) findViewById(R.id.course_study_videoview), Gravity.NO_GRAVITY, 0, display.heightPixels-popupWindow.getHeight()); 
	}

	/**
	 * Formats milliseconds as minutes'seconds'' with seconds padded to two digits: 125000 gives
	 * min 2 and sec 5, so 2'05''.
	 */
	private String getPositionText(int pos){
		int min=pos/(60*1000);
		int sec=(pos%(60*1000))/1000;
		StringBuffer sb=new StringBuffer();
		sb.append(min);
		sb.append("'");
		if(sec<10){
			sb.append("0");
		}
		sb.append(sec);
		sb.append("''");
		return sb.toString();
	}
	
	private void updatePausePlay() {
        // The button exists only once initControllBar has run, so calls before that are ignored.
        if (btn_play_pause == null)
            return;

        if (vv.isPlaying())
        	btn_play_pause.setImageResource(R.drawable.media_pause_button);
        else
        	btn_play_pause.setImageResource(R.drawable.media_play_button);
    }
}

/*
 * Main menu screen for a course app. Each feature button opens a screen or shows a toast,
 * depending on the login mode held by AppConfig, and onStart restyles the buttons to match that
 * mode. Pressing back asks for confirmation; in normal mode it cancels tasks and logs out on a
 * worker thread. The final exit is then routed through the main-thread handler. When started with
 * update extras naming a version newer than the bundled one, it offers to download that APK on a
 * worker thread with a progress dialog, then hands the file to the package installer through the
 * same handler.
 */
package net.brasalia.sa.android.mobile;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import net.brasalia.JsonHttpClient;
import net.brasalia.sa.android.AppConfig;

public class ActivityMain extends Activity {
	/**
	 * Private preferences file; it stores the version the user declined to update to.
	 */
	SharedPreferences sp;
	SAApplication app;
	Resources rs;
	/**
	 * Update details taken from the launching intent's extras; all stay null or zero when no
	 * extras were passed.
	 */
	String lastversion;
	String lastupdate;
	String lasturl;
	int lastlength;
	/**
	 * Main-thread handler created in onCreate; worker threads post message codes to it so that
	 * exiting and starting the installer run on the UI thread.
	 */
	Handler handler;
	/**
	 * Written by the download thread before it posts the update message, and read by the handler
	 * to build the installer URI.
	 */
	File updatefile;
	ProgressDialog pd;
	AppConfig ac;
	
	/**
	 * The title view may be absent from the layout, so the title is only set when it is found.
	 */
	private void setWindowTitle(){
    	TextView tv_title = (TextView)findViewById(R.id.title_text);
    	if( tv_title != null ){
    		tv_title.setText(rs.getString(R.string.title_activity_main));
    	}
    }
	
	/**
	 * Compares dotted versions part by part, numbers as numbers, so that 1.10 is newer than 1.9.
	 */
	static int compareVersion(String a, String b){
		// The dot is escaped because split takes a regex.
		String[] x = a.split("\\."), y = b.split("\\.");
		for( int i = 0; i < Math.max(x.length, y.length); i++ ){
			// Missing trailing parts count as "0", so "1.2" and "1.2.0" compare equal.
			String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
			// Parts of up to 18 digits always fit in a long, so parseLong cannot overflow. Any
			// other part falls back to string order. For example, "1.10" vs "1.9" compares 10 with
			// 9 and returns positive, while "2b" vs "10" compares as text and "2" sorts after "1".
			int d = p.matches("\\d{1,18}") && q.matches("\\d{1,18}") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
			if( d != 0 ) return d;
		}
		return 0;
	}
	
	@Override
	public void onBackPressed() {
		int msgid = R.string.tips_exit_application;
		// A non-empty download queue switches to the warning message about active downloads.
		if( app.getDownloadQueue().size() > 0 ){
			msgid = R.string.tips_exit_application_with_downloading;
		}
		AlertDialog alert = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.title_dialog_confirm)
			.setMessage(msgid)
			.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The activity finishes first. The process is only killed later, once the
					// handler receives the exit code.
					finish();
					if( ac.getLoginMode() == AppConfig.LOGIN_MODE_NORMAL ){
						app.cancelAllTask();
						// The logout request runs off the main thread. The exit message is sent
						// once the get call returns, whatever it returned.
						new Thread(){
							public void run(){
								JsonHttpClient jhc = JsonHttpClient.getInstance(getApplication());
								jhc.get(rs.getString(R.string.api_url_logout));
								handler.sendEmptyMessage(1318); // exit
							}
						}.start();
					}else{
						handler.sendEmptyMessage(1318); // exit
					}
				}
					
			})
			.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
									
				}
			})
			.create();
		alert.setCanceledOnTouchOutside(false);
		alert.show();
	}
	
	private void exitapp(){
		// Background processes of this package are killed before System.exit ends the current one.
		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
    	am.killBackgroundProcesses(getPackageName());
		System.exit(0); 
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		rs = getResources(); // we need this for load all strings.
		setWindowTitle();
		
		// The preferences file is named after the package and is private to the app.
		sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		app = (SAApplication)getApplication();
		
		// No looper is passed, so the handler binds to the thread running onCreate, which is the
		// main thread. Code 1318 exits the app; code 1319 opens the downloaded APK with the
		// installer and finishes this screen.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if( msg.what == 1318 ){ // exit
					exitapp();
				}else if( msg.what == 1319 ){ // update
					Uri uri = Uri.fromFile(updatefile);  
		            Intent intent = new Intent(Intent.ACTION_VIEW);  
		            intent.setDataAndType(uri, "application/vnd.android.package-archive");  
		            startActivity(intent);
		            finish();
				}
			}
		};
		
		Button btn_coursetry = (Button)findViewById(R.id.btn_coursetry);
		Button btn_announce = (Button)findViewById(R.id.btn_announce);
    	Button btn_qa = (Button)findViewById(R.id.btn_qacenter);
    	Button btn_mycourses = (Button)findViewById(R.id.btn_myclass);
    	Button btn_download_manage = (Button)findViewById(R.id.btn_download_manage);
    	Button btn_study_history = (Button)findViewById(R.id.btn_study_history);
    	Button btn_help = (Button)findViewById(R.id.btn_help);
    	
    	// ac must be set here before onStart runs, since onStart reads it on every start. The
    	// click listeners read the mode at click time, not at setup.
    	ac = AppConfig.getInstance(this);
    	    	
    	btn_help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityMain.this, ActivityHelp.class);
				startActivity(intent);
			}
		});
    	
    	Button setting = (Button)findViewById(R.id.btn_setting);
    	// Every mode-gated button follows the same pattern: an allowed mode opens the screen, and
    	// a disallowed mode shows the matching toast. Normal mode allows everything. Anonymous
    	// mode allows only trial courses and announcements. Local mode allows only download
    	// management and study history. A mode value outside the three constants does nothing.
    	setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( ac.getLoginMode() == AppConfig.LOGIN_MODE_NORMAL ){
					Intent intent = new Intent(ActivityMain.this, ActivityUserSetting.class);
					startActivity(intent);
				}else if( ac.getLoginMode() == AppConfig.LOGIN_MODE_ANONYMOUS ){
					Toast.makeText(getApplication(), R.string.error_no_function_for_anonymous, Toast.LENGTH_SHORT).show();
				}else if( ac.getLoginMode() == AppConfig.LOGIN_MODE_LOCAL ){
					Toast.makeText(getApplication(), R.string.error_no_function_for_local, Toast.LENGTH_SHORT).show();
				}
			}
		});
    	
    	btn_mycourses.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( ac.getLoginMode() == AppConfig.LOGIN_MODE_NORMAL ){
					Intent intent = new Intent(ActivityMain.this, ActivityMyCourses.class);
					startActivity(intent);
				}else if( ac.getLoginMode() == AppConfig.LOGIN_MODE_ANONYMOUS ){
					Toast.makeText(getApplication(), R.string.error_no_function_for_anonymous, Toast.LENGTH_SHORT).show();
				}else if( ac.getLoginMode() == AppConfig.LOGIN_MODE_LOCAL ){
					Toast.makeText(getApplication(), R.string.error_no_function_for_local, Toast.LENGTH_SHORT).show();
				}
			}
		});
    	
    	btn_coursetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( ( ac.getLoginMode() == AppConfig.LOGIN_MODE_NORMAL ) || ( ac.getLoginMode() == AppConfig.LOGIN_MODE_ANONYMOUS ) ){
					Intent intent = new Intent(ActivityMain.this, ActivityCourseTryList.class);
					startActivity(intent);
				}else if( ac.getLoginMode() == AppConfig.LOGIN_MODE_LOCAL ){
					Toast.makeText(getApplication(), R.string.error_no_function_for_local, Toast.LENGTH_SHORT).show();
				}
			}
		});
    	
    	btn_announce.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( ( ac.getLoginMode() == AppConfig.LOGIN_MODE_NORMAL ) || ( ac.getLoginMode() == AppConfig.LOGIN_MODE_ANONYMOUS ) ){
					Intent intent = new Intent(ActivityMain.this, ActivityNewsList.class);
					startActivity(intent);
				}else if( ac.getLoginMode() == AppConfig.LOGIN_MODE_LOCAL ){
					Toast.makeText(getApplication(), R.string.error_no_function_for_local, Toast.LENGTH_SHORT).show();
				}
			}
		});
    	
    	btn_qa.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( ac.getLoginMode() == AppConfig.LOGIN_MODE_NORMAL ){
					Intent intent = new Intent(ActivityMain.this, ActivityTopicList.class);
					startActivity(intent);
				}else if( ac.getLoginMode() == AppConfig.LOGIN_MODE_ANONYMOUS ){
					Toast.makeText(getApplication(), R.string.error_no_function_for_anonymous, Toast.LENGTH_SHORT).show();
				}else if( ac.getLoginMode() == AppConfig.LOGIN_MODE_LOCAL ){
					Toast.makeText(getApplication(), R.string.error_no_function_for_local, Toast.LENGTH_SHORT).show();
				}
			}
		});
    	
    	btn_download_manage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( ( ac.getLoginMode() == AppConfig.LOGIN_MODE_NORMAL ) || ( ac.getLoginMode() == AppConfig.LOGIN_MODE_LOCAL ) ){
					Intent intent = new Intent(ActivityMain.this, ActivityDownloadManage.class);
					startActivity(intent);
				} else if( ac.getLoginMode() == AppConfig.LOGIN_MODE_ANONYMOUS ){
					Toast.makeText(getApplication(), R.string.error_no_function_for_anonymous, Toast.LENGTH_SHORT).show();
				}
			}
		});
    	
    	btn_study_history.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( ( ac.getLoginMode() == AppConfig.LOGIN_MODE_NORMAL ) || ( ac.getLoginMode() == AppConfig.LOGIN_MODE_LOCAL ) ){
					Intent intent = new Intent(ActivityMain.this, ActivityStudyHistory.class);
					startActivity(intent);
				} else if( ac.getLoginMode() == AppConfig.LOGIN_MODE_ANONYMOUS ){
					Toast.makeText(getApplication(), R.string.error_no_function_for_anonymous, Toast.LENGTH_SHORT).show();
				}
			}
		});
    	
    	Intent intent = getIntent();
		Bundle params = intent.getExtras();
		// Extras are null when the activity is started without any.
		if( params != null ){
			lastversion = params.getString("lastversion");
			lastupdate = params.getString("lastupdate");
			lasturl = params.getString("lasturl");
			// getInt returns 0 when the key is missing, which turns off progress updates below.
			lastlength = params.getInt("lastlength");
			// The prompt needs all three strings; a missing length alone does not block it.
			if((lastversion != null) && (lastupdate != null) && (lasturl != null)){
				// The prompt is offered only when the bundled version is strictly older than the
				// offered one.
				if( compareVersion(rs.getString(R.string.app_version), lastversion) < 0 ){
					String lastversioncancel = sp.getString("lastversioncancel", "");
					// Declining stores the offered version, so the prompt is skipped only for that
					// exact version; a later version prompts again.
					if(!lastversioncancel.equals(lastversion)){
						AlertDialog ad = new AlertDialog.Builder(ActivityMain.this)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setTitle("发现新版本").setMessage("版本已升级至"+lastversion+"\n"+lastupdate+"\n是否需要升级？")
			    			.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// getExternalFilesDir returns null when external storage is
									// unavailable, which leads to the toast branch instead of
									// downloading.
									File path = getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
									if( path != null ){
										// This final local dialog shadows the field and is the one
										// the download thread updates and dismisses.
										final ProgressDialog pd = new ProgressDialog(ActivityMain.this);
										pd.setMessage("正在下载新版本，请稍候...");
										pd.setMax(100);
										pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
										pd.setIndeterminate(false); //进度确定
										pd.show();
										new Thread(){
											@Override
											public void run() {
												try {
													updatefile = new File(path, lastversion+".apk");
													// The file name comes from the version string. The
													// download is refused unless the canonical file sits
													// directly inside the downloads directory; a version
													// containing path separators would fail this check.
													if( !path.getCanonicalFile().equals(updatefile.getCanonicalFile().getParentFile()) ){
														throw new IOException("invalid version: "+lastversion);
													}
													URL url = new URL(lasturl);
													BufferedInputStream bis = new BufferedInputStream(url.openStream());
													BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(updatefile));
										            byte[] buffer = new byte[1024];
										            int l;
										            int len = 0;
										            // read returns -1 at end of stream, which ends the
										            // loop.
										            while ((l = bis.read(buffer)) > 0)
										            {
														bos.write(buffer, 0, l);
														len += l;
														// The check avoids dividing by zero when no length
														// was supplied.
														if (0 < lastlength) {
															// The count is widened to long before multiplying.
															// For example, 30,000,000 bytes times 100 is
															// 3,000,000,000, which would overflow an int. With
															// lastlength 60,000,000 the result is 50 percent.
															pd.setProgress((int) ((long) len * 100 / lastlength));
														}
										            }
										            bis.close();
										            bos.close();
										            // The install message is posted only after both
										            // streams are closed, so the installer sees the
										            // complete file.
										            handler.sendEmptyMessage(1319); // update
												} catch (Exception e) {
													// Any failure, including the directory check, is
													// reported by a toast. It is posted to the UI thread
													// because this code runs on a worker thread.
													runOnUiThread(new Runnable() { public void run() { Toast.makeText(getApplication(), "升级失败："+e.toString(), Toast.LENGTH_SHORT).show(); } });
												}
												// The dialog is dismissed after both success and
												// failure.
												if( pd != null ){
													if( pd.isShowing() ) {
														pd.dismiss();
													}
												}
											}
										}.start();
									} else {
										Toast.makeText(getApplication(), R.string.error_no_sdcard, Toast.LENGTH_SHORT).show();
									}
								}
								
							})
		                    .setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									SharedPreferences.Editor editor = sp.edit();
									// commit writes synchronously, so the declined version is
									// saved before the toast appears.
									editor.putString("lastversioncancel", lastversion);
									editor.commit();
									Toast.makeText(getApplication(), "该版本不再提醒升级，如需升级，请到官网直接下载升级。", Toast.LENGTH_LONG).show();
								}
		                    })
		                    .create();
						// Touching outside the dialog does not dismiss it; the user has to choose
						// a button.
						ad.setCanceledOnTouchOutside(false);
						ad.show();
					}
				}
			}
		}
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Button btn_coursetry = (Button)findViewById(R.id.btn_coursetry);
		Button btn_announce = (Button)findViewById(R.id.btn_announce);
    	Button btn_qa = (Button)findViewById(R.id.btn_qacenter);
    	Button btn_mycourses = (Button)findViewById(R.id.btn_myclass);
    	Button btn_download_manage = (Button)findViewById(R.id.btn_download_manage);
    	Button btn_study_history = (Button)findViewById(R.id.btn_study_history);
    	Button btn_help = (Button)findViewById(R.id.btn_help);
    	
    	// This runs on every start, so button backgrounds follow the current login mode after
    	// returning from other screens. The enabled and disabled drawables mirror the modes each
    	// click handler allows.
    	if( ac.getLoginMode() == AppConfig.LOGIN_MODE_ANONYMOUS ){
    		btn_announce.setBackgroundResource(R.drawable.main_button_bg_left);
    		btn_coursetry.setBackgroundResource(R.drawable.main_button_bg_right);
    		btn_mycourses.setBackgroundResource(R.drawable.main_button_bg_left_disabled);
    		btn_qa.setBackgroundResource(R.drawable.main_button_bg_right_disabled);
    		btn_download_manage.setBackgroundResource(R.drawable.main_button_bg_left_disabled);
    		btn_study_history.setBackgroundResource(R.drawable.main_button_bg_right_disabled);
    	}
    	
    	if( ac.getLoginMode() == AppConfig.LOGIN_MODE_LOCAL ){
    		btn_mycourses.setBackgroundResource(R.drawable.main_button_bg_left_disabled);
    		btn_announce.setBackgroundResource(R.drawable.main_button_bg_left_disabled);
    		btn_qa.setBackgroundResource(R.drawable.main_button_bg_right_disabled);
    		btn_coursetry.setBackgroundResource(R.drawable.main_button_bg_right_disabled);
    		btn_download_manage.setBackgroundResource(R.drawable.main_button_bg_left);
    		btn_study_history.setBackgroundResource(R.drawable.main_button_bg_right);
    	}
    	
    	if( ac.getLoginMode() == AppConfig.LOGIN_MODE_NORMAL ){
    		btn_mycourses.setBackgroundResource(R.drawable.main_button_bg_left);
    		btn_announce.setBackgroundResource(R.drawable.main_button_bg_left);
    		btn_qa.setBackgroundResource(R.drawable.main_button_bg_right);
    		btn_coursetry.setBackgroundResource(R.drawable.main_button_bg_right);
    		btn_download_manage.setBackgroundResource(R.drawable.main_button_bg_left);
    		btn_study_history.setBackgroundResource(R.drawable.main_button_bg_right);
    	}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pause and resume are reported to the analytics agent as a pair, bracketing the time this
		// screen is visible.
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}

/*
 * Lists trial courses fetched as JSON and opens a tapped one in ActivityCourseTry. loadData runs
 * the request on a new thread and passes a successful reply to the main-thread Handler as message
 * 1319, which fills the ListView with each entry's subject and keeps the array in ja for later
 * clicks. A click takes that entry's resource and subject and starts playback directly on Wi-Fi,
 * asks for confirmation on a mobile connection, and does nothing otherwise. A rightward fling on
 * the list or the screen closes the activity, as does the back button; the refresh button reloads.
 */
package net.brasalia.sa.android.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import net.brasalia.JsonHttpClient;
import net.brasalia.sa.android.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityCourseTryList extends Activity implements GestureDetector.OnGestureListener {
	GestureDetector detector;
	ListView lv;
	Resources rs;
	/**
	 * Replaced on each successful load and read again by the item click listener.
	 */
	JSONArray ja;
	/**
	 * Kept in fields so the confirmation dialog's button can read the last clicked entry's values
	 * after the click handler has returned.
	 */
	String mp4url, videoname;
	ProgressDialog pd;
	SAApplication app;
	Handler handler;

	private void setWindowTitle(){
		TextView tv_title=(TextView)findViewById(R.id.title_text);
		if(tv_title!=null)
			tv_title.setText(rs.getString(R.string.title_activity_coursetrylist));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coursetry_list);
		
		rs=getResources();
		
		setWindowTitle();
		
		app=(SAApplication)getApplication();
		
		lv=(ListView)findViewById(R.id.coursetrylist_list);
		
		handler=new Handler(){
			public void handleMessage(Message msg) {
				switch(msg.what){
					case 1319:
						// The loader thread hands its answer over with 1319. Titles are added in
						// "results" order, so list position equals array index.
						ja=((JSONObject) msg.obj).optJSONArray("results");
						if(ja!=null){
							ArrayList<String>  arr = new ArrayList<String>();
							for(int i=0;i<ja.length();i++){
								arr.add(ja.optJSONObject(i).optString("subject"));
							}
							ArrayAdapter <String> aa = new ArrayAdapter <String>(ActivityCourseTryList.this, R.layout.view_coursetrylist, arr);
               				lv.setAdapter(aa);
						}
						break;
					default:
						break;
				}
			};
		};
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject jo=ja.optJSONObject(position);
				if(jo!=null){
					mp4url=jo.optString("resource");
					videoname=jo.optString("subject");

					ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
					// A state stays UNKNOWN when the device reports no network of that type, so a
					// missing radio counts as not connected.
					NetworkInfo.State mobile = NetworkInfo.State.UNKNOWN;
					NetworkInfo ni = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					if(ni!=null){
						mobile = ni.getState();
					}
					NetworkInfo.State wifi = NetworkInfo.State.UNKNOWN;
					ni = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if(ni!=null){
						wifi=ni.getState();
					}
					
					// Wi-Fi is checked first, so the mobile-data prompt appears only when Wi-Fi is
					// not connected.
					if(wifi==NetworkInfo.State.CONNECTED){
						Intent intent=new Intent(ActivityCourseTryList.this, ActivityCourseTry.class);
						intent.putExtra("resource", mp4url);
						intent.putExtra("videoname", videoname);
						startActivity(intent);
					}else if(mobile== NetworkInfo.State.CONNECTED){
//        通过AlertDialog.Builder这个类来实例化我们的一个AlertDialog的对象
						AlertDialog alert 
						=new AlertDialog.Builder(ActivityCourseTryList.this)
						.setTitle("确认")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(rs.getString(R.string.tips_3g_network_to_play_media))
						.setPositiveButton(R.string.button_text_ok, 
								new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog,	int which) {
										dialog.dismiss();
										
										Intent intent=new Intent(ActivityCourseTryList.this, ActivityCourseTry.class);
										intent.putExtra("resource", mp4url);
										intent.putExtra("videoname", videoname);
										startActivity(intent);
									}})
									.setNegativeButton(R.string.button_text_cancel,
											new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,	int which) {
											dialog.dismiss();
										}
									}).create();
						// Touching outside does not close the dialog; the user must choose OK or
						// Cancel.
						alert.setCanceledOnTouchOutside(false);
						alert.show();        	
					}					
				}				
			}
		});
		loadData();

		detector=new GestureDetector(this,this);		
		// The list forwards its touches to the gesture detector so a fling over the list is seen
		// as well as one elsewhere on screen.
		lv.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}
		});
		
		Button btn_back=(Button)findViewById(R.id.btn_goback);
		btn_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Button btn_refresh=(Button)findViewById(R.id.btn_refresh);
		btn_refresh.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				loadData();
			}
		});
	}

	private void loadData(){
		// Avoids stacking a second dialog while a refresh is still loading.
		if(pd==null||!pd.isShowing()){
			pd=ProgressDialog.show(this, null, rs.getString(R.string.progressdialog_processing_tips),true,true);
		}
		final Resources rs=getResources();
		// The request runs off the main thread; the list is changed only through the Handler and
		// toasts are shown through runOnUiThread.
		new Thread(){
			@Override
			public void run() {
				final JsonHttpClient jhc=JsonHttpClient.getInstance(getApplication());
				final JSONObject jo=jhc.get(rs.getString(R.string.api_url_coursetry_list));

				if(pd!=null&&pd.isShowing()){
					pd.dismiss();
				}

				if(jo!=null){
					// Only a result field equal to success delivers data; any other reply shows
					// its detail text, and a null reply shows the invalid-data message.
					if("success".equals(jo.optString("result"))){
						handler.obtainMessage(1319, jo).sendToTarget();
					}else{
						runOnUiThread(new Runnable() { public void run() { Toast.makeText(getApplication(), jo.optString("detail"), Toast.LENGTH_SHORT).show(); } });
					}
				}else{
					runOnUiThread(new Runnable() { public void run() { Toast.makeText(getApplication(), rs.getString(R.string.http_result_invalid_data), Toast.LENGTH_SHORT).show(); } });
				}
			}
		}.start();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Reporting the down as handled lets the detector keep following the gesture, which it
		// needs in order to report a fling.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AppConfig ac=AppConfig.getInstance(this);
		if(e1!=null&&e2!=null){
			// Closes on a mostly horizontal rightward swipe: with, say, a fling-back width of 100
			// and height of 50, moving from x 20 to x 200 while drifting 30 vertically gives 180 >
			// 100 and 30 < 50, so the activity finishes.
			if((e2.getX()-e1.getX()>ac.getFlingBackWidth())&&(Math.abs(e2.getY()-e1.getY())<ac.getFlingBackHeight())){
				finish();
				return true;
			}
		}
		return false;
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
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
}

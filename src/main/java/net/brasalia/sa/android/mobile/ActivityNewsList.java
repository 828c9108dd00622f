/*
 * Fetches a list of news items from the server and shows their subjects; tapping one opens its URL
 * in ActivityNews. loadData runs the request on a worker thread and passes a successful response
 * to handler on the main thread. handler stores the results in ja and fills the list, and the
 * item-click listener reads ja by position. A refresh button repeats the load, and a rightward
 * fling over the list or the screen closes it.
 */
package net.brasalia.sa.android.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

@SuppressWarnings("deprecation")
public class ActivityNewsList extends Activity implements OnGestureListener {
	ListView lv;
	JSONArray ja;
	Handler handler;
	Resources rs;
	ProgressDialog pd;
	SAApplication app;
	GestureDetector detector;
	@SuppressLint("HandlerLeak")
	private void setWindowTitle()
	{
		TextView tv_title = (TextView)findViewById(R.id.title_text);
		if (tv_title != null)
			tv_title.setText(rs.getString(R.string.title_activity_newslist));
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newslist);
		// rs must be set before setWindowTitle, which reads its string from it.
		rs = this.getResources();
		setWindowTitle();
		app = (SAApplication)getApplication();
		lv = (ListView)findViewById(R.id.newslist_list);		 
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 1319 is sent by loadData after a "success" result, with that response. Row i
				// shows entry i's "subject", so list positions match indexes in ja.
				if (msg.what == 1319) {
					ja = ((JSONObject) msg.obj).optJSONArray("results");
					if (ja != null)
					{
						ArrayList<String> arr = new ArrayList<String>();
						for (int i = 0; i < ja.length(); i++) {
							arr.add(ja.optJSONObject(i).optString("subject"));
						}
						ArrayAdapter<String> aa = new ArrayAdapter<String>(
								ActivityNewsList.this, R.layout.view_newslist, arr);
						ActivityNewsList.this.lv.setAdapter(aa);
					}
				}
			}
		};
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Rows exist only after handler has filled ja. optJSONObject returns null for a
				// position with no object, and such a tap is ignored.
				JSONObject jo = ja.optJSONObject(position);
				if (jo != null) {
					Intent intent = new Intent(ActivityNewsList.this, ActivityNews.class);
					// Only the entry's "URL" value is passed on; ActivityNews receives it under
					// the same key.
					intent.putExtra("URL", jo.optString("URL"));
					startActivity(intent);
				}
			}			
		});
		loadData();
		detector = new GestureDetector(this, this); 
		// The list handles its own touches, so they are also fed to the detector. Without this, a
		// fling over the list would not reach onFling.
		lv.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}
		});
		Button btn_back = (Button)findViewById(R.id.btn_goback);
		btn_back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}			
		});
		Button btn_refresh = (Button)findViewById(R.id.btn_refresh);
		btn_refresh.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				loadData();
			}			
		});
	}
	
	private void loadData()
	{
		// The progress dialog is opened only if none is showing, so pressing Refresh during a load
		// keeps a single dialog.
		if(pd == null || !pd.isShowing()) {
			pd = ProgressDialog.show(this,
					null,
					rs.getString(R.string.progressdialog_processing_tips), true,
					true);
		}
		final Resources rs = getResources();
		Thread t = new Thread() {
			@Override
			public void run() {
				JsonHttpClient jhc = JsonHttpClient.getInstance(ActivityNewsList.this
						.getApplication());
				// The GET runs on this worker thread; the dialog is dismissed before any result is
				// handled.
				final JSONObject jo = jhc.get(rs.getString(R.string.api_url_newslist));
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				if (jo != null) {
					if ("success".equals(jo.optString("result"))) {
						// The whole response object travels in the message; handler extracts its
						// "results" array.
						handler.obtainMessage(1319, jo).sendToTarget();
					} else {
						// A non-success result shows the server's "detail" text, and a null
						// response shows the invalid-data message.
						runOnUiThread(new Runnable() { public void run() { Toast.makeText(ActivityNewsList.this.getApplication(), jo.optString("detail"), Toast.LENGTH_SHORT).show(); } });
					}
				} else {
					runOnUiThread(new Runnable() { public void run() { Toast.makeText(ActivityNewsList.this.getApplication(), rs.getString(R.string.http_result_invalid_data), Toast.LENGTH_SHORT).show(); } });
				}
				
			}
		};
		t.start();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return detector.onTouchEvent(event);
	}
	
	//手势监听
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean isfling = false;
		// Same rule as in ActivityNewPost: a rightward move longer than the fling-back width, with
		// vertical drift under the fling-back height, closes the screen.
		AppConfig ac = AppConfig.getInstance(this);
		if (e1 != null && e2!= null)
		{
			float deltaX = e2.getX() - e1.getX();
			if ( deltaX> ac.getFlingBackWidth() &&
					Math.abs(e2.getY() - e1.getY()) < ac.getFlingBackHeight()){
				finish();
				isfling = true;
			}
		}
		return isfling;
	}
	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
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
		// MobclickAgent.onPause and onResume are paired with the lifecycle callbacks so analytics
		// tracks this screen.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}

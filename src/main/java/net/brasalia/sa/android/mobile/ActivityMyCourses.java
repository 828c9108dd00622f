/*
 * Lists courses fetched as JSON from the my-courses API, each with a thumbnail, and links them to
 * the coursewares and buy screens. loadData starts a worker thread that stores the response in the
 * shared field jo, saves each course's thumbnail in the app files directory as <id>.png, then
 * sends message 1319 to the handler. The handler, on the UI thread, puts jo's results array into
 * the field ja, binds it through CourseAdapter, and offers a purchase when the array is empty. A
 * result code of 1000 from a launched screen reloads the list, and a rightward fling finishes the
 * activity.
 */
package net.brasalia.sa.android.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import net.brasalia.JsonHttpClient;
import net.brasalia.sa.android.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityMyCourses extends Activity implements GestureDetector.OnGestureListener {

	ProgressDialog pd;
	AlertDialog ad;
	Resources rs;
	SAApplication app;
	
	ListView lv;
	Handler handler;
	/**
	 * jo is written by the worker thread before it sends 1319 and read by the handler afterwards;
	 * ja is the array the list is bound to, and item clicks index into it by position.
	 */
	JSONObject jo;
	JSONArray ja;
	
	private void setWindowTitle()
	{
		TextView tv_title = (TextView)findViewById(R.id.title_text);
		if ( tv_title != null )
		{
			tv_title.setText(rs.getString(R.string.title_activity_mycourses));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycourses);
		
		rs = this.getResources();
		setWindowTitle();
		
		app = (SAApplication)this.getApplication();
		
		lv = (ListView) this.findViewById(R.id.listview_mycourses);
		handler = new Handler(){
			@SuppressLint("NewApi")
			public void handleMessage(Message msg)
			{
				// The worker thread sends 1319 only after a response whose result is "success",
				// once every thumbnail download has been attempted.
				if ( msg.what == 1319)
				{
					ja = jo.optJSONArray("results");
					if ( ja != null )
					{
						CourseAdapter ca = new CourseAdapter(ja);
						lv.setAdapter(ca);
						// The isFinishing check keeps a dialog from being opened for an activity
						// that is already closing, for example after a fling during loading.
						if (ja.length() == 0 && !isFinishing()) {
							AlertDialog.Builder ab;
							// Above Honeycomb the themed two-argument Builder constructor is used
							// so the dialog takes the custom alert style.
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
								ab = new AlertDialog.Builder(
										ActivityMyCourses.this,
										R.style.AlertDialogCustom);
							} else {
								ab = new AlertDialog.Builder(
										ActivityMyCourses.this);
							}
							ab.setTitle("提示");
							ab.setMessage("您当前没有购买任何课程，现在要购买吗？");
							ab.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
									
										}
									});
							ab.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent(
													ActivityMyCourses.this,
													ActivityBuy.class);
											// Request code 1000 is sent, but onActivityResult
											// reloads based on the result code, not this request
											// code.
											startActivityForResult(
													intent,
													1000);
										}
									});
							ad = ab.create();
							ad.show();
						}
					}
				}
			}
		};
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions line up with indexes in ja because the adapter was built from the same
				// array.
				JSONObject jo = ja.optJSONObject(position);
				if ( jo != null )
				{
					Intent intent = new Intent(ActivityMyCourses.this, ActivityCoursewares.class);
					intent.putExtra("classid", jo.optInt("id"));
					intent.putExtra("classname", jo.optString("subject"));
					
					ActivityMyCourses.this.startActivity(intent);
				}
			}
		});
		
		Button btn_back = (Button)this.findViewById(R.id.btn_goback);
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityMyCourses.this.finish();				
			}
		});
		
		findViewById(R.id.btn_buy).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityMyCourses.this, ActivityBuy.class);
				startActivityForResult(intent, 1000);				
			}
		});
		
		detector = new GestureDetector(this, this);
		// List touches are routed to the same detector as onTouchEvent, so a fling over the list
		// also closes the screen.
		lv.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}
		});
		
		loadData();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any launched screen that returns result code 1000 triggers a reload, whatever request
		// code started it.
		if (resultCode == 1000) {
			loadData();
		}
	}

	
	private void loadData(){
		// A new progress dialog is created only when none is showing, so a reload does not stack a
		// second one; the last argument makes it cancelable.
		if (pd == null || pd.isShowing() == false)
			pd = ProgressDialog.show(this, null, rs.getString(R.string.progressdialog_processing_tips), true, true);
		new Thread() {
			
			private void downloadpic(String url, int id)
			{
				// The file is named by course id, the same path CourseAdapter.getView decodes for
				// the thumbnail.
				File f = new File(ActivityMyCourses.this.getApplication().getFilesDir()+ "/"+ id+ ".png");
				try
				{
					// An existing file for the id is reused as is, so a changed thumbnailURL for
					// the same course id is not fetched again. A failed fetch leaves no file.
					if ( f.exists() == false )
					{
						FileOutputStream fos = new FileOutputStream(ActivityMyCourses.this.getApplication().getFilesDir()+ "/"+ id+ ".png");
						BufferedOutputStream bos = new BufferedOutputStream(fos);
						BufferedInputStream bis = new BufferedInputStream(new URL(url).openStream());
						int l;
						// read returns -1 at end of stream, which ends the copy loop.
						byte[] buf = new byte[1024];
						while(true)
						{
							l = bis.read(buf);
							if ( l > 0)
								bos.write(buf, 0, l);
							else
								break;				
						}				
						bos.flush();
						bos.close();
						fos.close();
						bis.close();
					}
				}
				catch(Exception e)
				{
					Log.d("test", e.toString());
					// A part-written file would be taken as the thumbnail on every later load.
					f.delete();
				}
			}
			
			@Override
			public void run() {
				JsonHttpClient jhc = JsonHttpClient.getInstance(ActivityMyCourses.this.getApplication());
				// jc.get returning null leads to the invalid-data toast branch below.
				jo = jhc.get(rs.getString(R.string.api_url_mycourses));
				
				if ( jo != null)
				{
					if ("success".equals(jo.optString("result"))) {
						// This local ja shadows the field; the field is assigned only in the
						// handler. Thumbnails are fetched one after another before the message, so
						// with five new courses the list appears only after five sequential
						// downloads.
						JSONArray ja = jo.optJSONArray("results");
						for (int i = 0; i < ja.length(); i++) {
							JSONObject o = ja.optJSONObject(i);
							
							int courseid = o.optInt("id");
							String u = o.optString("thumbnailURL");
							downloadpic(u,courseid);
						}
						// The message is sent before the dialog is dismissed, so the adapter is
						// set up from jo as already assigned above.
						handler.sendEmptyMessage(1319);
					
						if ( pd != null && pd.isShowing())
						{
							pd.dismiss();
						}
					}else
					{
						if ( pd != null && pd.isShowing())
						{
							pd.dismiss();
						}
						// The server's detail text is shown via runOnUiThread because a Toast must
						// be created on the UI thread.
						final String detail = jo.optString("detail");
						runOnUiThread(new Runnable() { public void run() { Toast.makeText(ActivityMyCourses.this.getApplication(), detail, Toast.LENGTH_SHORT).show(); } });
					}
				}
				else
				{
					if ( pd != null && pd.isShowing())
					{
						pd.dismiss();
					}
					runOnUiThread(new Runnable() { public void run() { Toast.makeText(ActivityMyCourses.this.getApplication(), rs.getString(R.string.http_result_invalid_data), Toast.LENGTH_SHORT).show(); } });
				}
			}
		}.start();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		

		// An alert or progress dialog still showing when the activity is destroyed is dismissed
		// along with it.
		if ( ad != null && ad.isShowing()) {
			ad.dismiss();
		}
		if ( pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	GestureDetector detector;
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return this.detector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		
		// The do-while(false) block lets the null check break straight to the return with result
		// still false.
		boolean result = false;
		AppConfig ac = AppConfig.getInstance(this);
		do
		{
			if (null == e1 || null == e2)  
			{
				break;
			}
			
			// With a fling-back width of 200 and height of 100, a swipe from x 100 to 400 with 30
			// pixels of vertical drift finishes the activity, while a leftward swipe or one
			// drifting 150 pixels does not.
			if ((e2.getX() - e1.getX()) > ac.getFlingBackWidth() && Math.abs(e2.getY() - e1.getY()) < ac.getFlingBackHeight()) {  
				//向右滑动
				this.finish();
				result = true;
			}
		}while(false);
		
		
		return result;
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
	
	private class CourseAdapter extends BaseAdapter
	{
		JSONArray ja;
		/**
		 * The adapter holds the array passed in and reads its count and items from it on each
		 * call.
		 */
		public CourseAdapter(JSONArray ja) {
			this.ja = ja;
		}
		
		@Override
		public int getCount() {
			return this.ja.length();
		}
		
		@Override
		public JSONObject getItem(int position) {
			return this.ja.optJSONObject(position);
		}
		
		@Override
		public long getItemId(int position) {
			// The row id is the course's "id" value, the same one passed as classid on a click.
			return getItem(position).optInt("id");
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject jo = this.getItem(position);
			int courseid = jo.optInt("id"); 
			// A fresh row view is inflated on every call, with convertView not reused.
			View view = LayoutInflater.from(ActivityMyCourses.this).inflate(R.layout.view_mycourses, null);
			
			ImageView iv = (ImageView)view.findViewById(R.id.imageview_course_thumbnail);
			
			
			Bitmap bm;
			try
			{				
				bm = BitmapFactory.decodeFile(ActivityMyCourses.this.getApplication().getFilesDir()+ "/"+ courseid+ ".png");
				// decodeFile returns null rather than throwing when the thumbnail is missing
				if (bm != null)
					iv.setImageBitmap(bm);
				else
					iv.setImageResource(R.drawable.course);
			}catch(Exception e)
			{
				iv.setImageResource(R.drawable.course);
			}
			
			TextView coursename = (TextView)view.findViewById(R.id.textview_course_name);
			coursename.setText(jo.optString("subject"));
			
			TextView teacher = (TextView)view.findViewById(R.id.textview_course_teacher);
			// The teacher label is followed by a line break, then the trainer name.
			teacher.setText("师资：\n" + jo.optString("trainer"));
			return view;
		}
	}
}

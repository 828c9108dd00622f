/*
 * Sends user feedback text to a server endpoint. The submit button rejects input shorter than two
 * characters; otherwise savePost shows a progress dialog and posts the text on a background thread
 * through JsonHttpClient. A reply whose result is "success" sends message 1319 to the handler,
 * which thanks the user and closes the page; any other reply shows its detail text, and no reply
 * shows an invalid-data notice. A right fling also closes the page.
 */
package net.brasalia.sa.android.mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import net.brasalia.JsonHttpClient;
import net.brasalia.sa.android.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityFeedback extends Activity implements GestureDetector.OnGestureListener{

	/**
	 * Last parsed server reply, written by the posting thread.
	 */
	JSONObject jo;
	JSONArray ja;
	
	ProgressDialog pd;
	Resources rs;
	
	EditText content;
	GestureDetector detector; //手势处理
	
	Handler handler;
	
	private void setWindowTitle(){
        TextView tv_title = (TextView) findViewById(R.id.title_text);
        if(tv_title!=null){
        	tv_title.setText( rs.getString(R.string.title_activity_feedback) );
        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		rs = getResources();
		setWindowTitle();

		Button btn_back = (Button)findViewById(R.id.btn_goback);
		btn_back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});

		content = (EditText)findViewById(R.id.feedback_content);
		
		Button btn_save = (Button)findViewById(R.id.feedback_button_submit);
		btn_save.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// A single character counts as empty: "a" has length 1, so only the prompt toast
				// appears.
				if(content.getText().toString().length()<2){
					Toast.makeText(getApplication(), "请输入您的反馈内容", Toast.LENGTH_SHORT).show();
				}else{
					savePost();
				}
			}
			
		});
		
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				// Runs on the main thread, where the thank-you toast and finish happen after a
				// successful post.
				if(msg.what == 1319){
					Toast.makeText(getApplication(), "提交成功，感谢您的反馈！" , Toast.LENGTH_SHORT).show();
					finish();
				}
			}
			
		};
		detector = new GestureDetector(this, this);
	}
	
	public void savePost(){
		 Resources rs = getResources();

		// The guard stops repeated taps from stacking dialogs; the dialog is indeterminate and
		// cancelable, and cancelling it does not stop the posting thread.
		if ( pd==null || !pd.isShowing()) {
			pd = ProgressDialog.show(this, null, rs.getString(R.string.progressdialog_processing_tips), true, true);
		}
		// The network request runs off the main thread; every toast from it is routed back through
		// the handler or runOnUiThread.
		new Thread(){
			public void run(){
				JsonHttpClient jhc = JsonHttpClient.getInstance( getApplication());
				Map<String, String> map = new HashMap<String, String>();
				// The only form field sent is "Content", read from the text box when the thread
				// runs.
				map.put("Content", content.getText().toString());

				jo = jhc.post( rs.getString(R.string.api_url_feedback), map);
				if ( pd!=null && pd.isShowing() ){
					pd.dismiss();
				}
				if ( jo!=null){
					if("success".equals(jo.optString("result"))){
						handler.sendEmptyMessage(1319);
					}else{
						// detail is copied into a final local so the Runnable can capture it.
						final String detail = jo.optString("detail");
						runOnUiThread(new Runnable() { public void run() { Toast.makeText(getApplication(), detail, Toast.LENGTH_SHORT).show(); } });
					}
				}else{
					runOnUiThread(new Runnable() { public void run() { Toast.makeText(getApplication(), rs.getString( R.string.http_result_invalid_data), Toast.LENGTH_SHORT ).show(); } });
				}
			}
		}.start();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 将该activity上的触碰事件交给GestureDetector处理
		return detector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean result = false;
		AppConfig ac = AppConfig.getInstance(this);
		// Same right-fling rule as elsewhere: horizontal travel beyond the configured width with
		// vertical drift under the configured height closes the page.
		if (e1 != null && e2 != null&& (e2.getX() - e1.getX() > ac.getFlingBackWidth())
						&& (Math.abs(e2.getY() - e1.getY()) < ac.getFlingBackHeight())) {
			finish();
			result = true;
		}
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
}

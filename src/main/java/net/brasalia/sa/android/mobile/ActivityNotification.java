/*
 * Shows the text of a tapped notification, removes that notification, and offers either to close
 * this screen or to start the app through ActivitySplash.
 */
package net.brasalia.sa.android.mobile;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class ActivityNotification extends Activity 
{
	Resources rs;
	private String TAG = "ActivityNotification";	
	
	private void setWindowTitle()
	{
		TextView tv_title = (TextView)findViewById(R.id.title_text);
		if (tv_title != null)
			tv_title.setText(rs.getString(R.string.title_activity_notification));
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification);
		rs = this.getResources();
		setWindowTitle();
		TextView tv = (TextView)findViewById(R.id.textview_notification);
		Intent intent = getIntent();
		Bundle param = intent.getExtras();
		// The launching intent is expected to carry "content" and "nid" extras. getInt gives 0
		// when nid is absent, and only a positive id cancels a notification.
		String content = param.getString("content");
		int nid = param.getInt("nid");
		if(nid > 0)
		{
		    NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		    nm.cancel(nid);
		    
		}
		// Two full-width spaces indent the text, and a fixed label is appended after it.
		tv.setText("　　" + content + " 【示例课堂】");
		
		Button btn_read = (Button)findViewById(R.id.btn_read);
		btn_read.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
			
		});
		
		Button btn_launch = (Button)findViewById(R.id.btn_launch_program);
		btn_launch.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				//Launch ActivitySplash
				Intent intent = new Intent(ActivityNotification.this, ActivitySplash.class);
				startActivity(intent);
				ActivityNotification.this.finish();
			}
			
		});		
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

/*
 * Registration screen with two flows that share the countdown and pd fields. The send-code button
 * checks the mobile number, then starts a thread that asks the server to send an SMS code. That
 * thread then posts msg_countdown to MHandler once a second, and MHandler, on the UI thread,
 * counts the button label down and ends the loop by setting countdown to -1. The register button
 * checks every field, shows pd and runs RegTask, which posts the form in the background and
 * finishes the activity on success.
 */
package net.brasalia.sa.android.mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.brasalia.JsonHttpClient;

import org.json.JSONObject;

public class ActivityReg extends Activity {

	private Resources rs;
	private EditText username;
	private EditText userpassword;
	private EditText mobile;
	private EditText realname;
	private EditText vcode;
	private EditText userpassword2;
	private Button btn_sendcode;
	/**
	 * Seconds left on the send button. The click sets it to 60, the sending thread sets it to 0 on
	 * failure, and MHandler sets it to -1, which stops the thread's loop.
	 */
	int countdown;
	/**
	 * Message code that MHandler accepts; other messages are ignored.
	 */
	public int msg_countdown = 1319;
	public MHandler handler;
	/**
	 * Created on the first register click and reused for later ones.
	 */
	ProgressDialog pd;

	private void setWindowTitle() {
		TextView tv_title = (TextView) findViewById(R.id.title_text);
		if (tv_title != null) {
			tv_title.setText(rs.getString(R.string.title_activity_reg));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg);
		rs = this.getResources();
		setWindowTitle();
		// Built on the main thread in onCreate, so messages from the sending thread are handled on
		// the UI thread.
		handler = new MHandler(this);

		username = (EditText) findViewById(R.id.reg_username);
		userpassword = (EditText) findViewById(R.id.reg_userpassword);
		userpassword2 = (EditText) findViewById(R.id.reg_userpassword2);
		realname = (EditText) findViewById(R.id.reg_realname);
		mobile = (EditText) findViewById(R.id.reg_mobile);
		vcode = (EditText) findViewById(R.id.reg_vcode);
		btn_sendcode = (Button) findViewById(R.id.btn_sendvcode);
		btn_sendcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String m = mobile.getText().toString();
				// The whole string must be a 1 followed by exactly ten digits: 13800000000 passes,
				// while a 10- or 12-digit number fails.
				if (m.matches("1\\d{10}")) {
					// Disabled so that only one sending thread runs until MHandler re-enables the
					// button.
					btn_sendcode.setEnabled(false);
					countdown = 60;
					Thread t = new Thread() {
						@Override
						public void run() {
							JsonHttpClient jhc = JsonHttpClient
									.getInstance(ActivityReg.this);
							JSONObject ret = jhc
									.get("https://api.service.example/api/mobile/verifycodebysms.jsp?mobile="
											+ mobile.getText().toString());
							Log.d("sendmsg", "result=" + ret);
							// A null or non-success reply sets countdown to 0, so the first
							// message restores the button at once instead of counting.
							if (ret == null
									|| !"success".equals(ret
											.optString("result"))) {
								countdown = 0;
							}
							// Starting at 60, messages 1 to 60 show 60 down to 1, and the 61st
							// sets -1, so the loop stops after about 61 seconds.
							while (countdown >= 0) {
								handler.sendEmptyMessage(msg_countdown);
								try {
									sleep(1000);
								} catch (InterruptedException e) {
								}
							}
						}
					};
					t.start();
				} else {
					Toast.makeText(getApplication(), "请输入正确的手机号码",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		findViewById(R.id.btn_reg).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Fields are checked in order and the first failure shows a toast and
						// returns: username of at least 2 characters, password of at least 4,
						// matching repeat, name of at least 2, mobile pattern, and code of at
						// least 4.
						String u = username.getText().toString();
						if (u.length() < 2) {
							Toast.makeText(getApplication(), "用户名至少2个字符",
									Toast.LENGTH_SHORT).show();
							return;
						}
						String p1 = userpassword.getText().toString();
						String p2 = userpassword2.getText().toString();
						if (p1.length() < 4) {
							Toast.makeText(getApplication(), "密码至少4个字符",
									Toast.LENGTH_SHORT).show();
							return;
						}
						if (!p1.equals(p2)) {
							Toast.makeText(getApplication(), "两次密码输入不一致",
									Toast.LENGTH_SHORT).show();
							return;
						}
						String r = realname.getText().toString();
						if (r.length() < 2) {
							Toast.makeText(getApplication(), "姓名至少2个字",
									Toast.LENGTH_SHORT).show();
							return;
						}
						String m = mobile.getText().toString();
						if (!m.matches("1\\d{10}")) {
							Toast.makeText(getApplication(), "请输入正确的手机号码",
									Toast.LENGTH_SHORT).show();
							return;
						}
						String vc = vcode.getText().toString();
						if (vc.length() < 4) {
							Toast.makeText(getApplication(), "请输入短信验证码",
									Toast.LENGTH_SHORT).show();
							return;
						}
						if (pd == null) {
							pd = new ProgressDialog(ActivityReg.this,
									R.style.dialog);
							pd.setIndeterminate(true);
							pd.setCancelable(true);
							pd.setMessage("正在注册，请稍候...");
						}
						RegTask rt = new RegTask();
						rt.execute();
						// Dismissed in onPostExecute; cancelling the dialog does not stop the
						// task.
						pd.show();
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog from staying attached to a finished activity.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	public class RegTask extends AsyncTask<Void, Integer, String> {

		/**
		 * Set in doInBackground and read in onPostExecute to explain a failure.
		 */
		private String msg;

		@Override
		protected String doInBackground(Void... params) {
			JsonHttpClient jhc = JsonHttpClient.getInstance(ActivityReg.this);
			Map<String, String> map = new HashMap<String, String>();
			map.put("username", username.getText().toString());
			map.put("userpassword", userpassword.getText().toString());
			map.put("mobile", mobile.getText().toString());
			map.put("realname", realname.getText().toString());
			map.put("vcode", vcode.getText().toString());
			JSONObject jo = jhc.post(
					"https://api.service.example/api/mobile/userreg.jsp", map);
			// ret starts as "fail" and msg as the client's error text. When a JSON reply arrives,
			// the server's msg replaces it, and any result other than "success" becomes "fail", so
			// onPostExecute compares one string.
			String ret = "fail";
			msg = jhc.getErrorMsg();
			if (jo != null) {
				ret = jo.optString("result");
				msg = jo.optString("msg");
				if (!"success".equals(ret)) {
					ret = "fail";
				}
			}
			return ret;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("success")) {
				Toast.makeText(ActivityReg.this, "注册成功！请返回登录。",
						Toast.LENGTH_SHORT).show();
				// Closes registration and returns to the previous screen.
				finish();
			} else {
				Toast.makeText(ActivityReg.this, "注册失败：" + msg,
						Toast.LENGTH_SHORT).show();
			}
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
		}

	}

	/**
	 * Holds the activity through a weak reference, so queued messages do not keep it alive.
	 * Messages arriving after it is collected do nothing.
	 */
	public static class MHandler extends Handler {
		private final WeakReference<Activity> activityRef;

		public MHandler(Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ActivityReg reg = (ActivityReg) activityRef.get();
			if (reg != null && msg.what == reg.msg_countdown) {
				if (reg.countdown > 0) {
					reg.btn_sendcode.setText("" + reg.countdown);
					reg.countdown--;
				} else {
					reg.btn_sendcode.setText("重新发送");
					reg.btn_sendcode.setEnabled(true);
					// ends the sending thread's loop
					reg.countdown = -1;
				}
			}
		}
	}

}

/*
 * Login screen with three ways in: network login, local login against stored credentials, and
 * anonymous login. Network login posts the credentials plus device details from a background
 * thread. If the server answers "success", the thread posts message 1319 to a static `MHandler`.
 * On the UI thread, the handler registers the push alias, saves the user and password to the local
 * database, and opens `ActivityMain` with update fields taken from the response. On startup the
 * screen pre-fills the stored user and applies the save-password setting. On screens at least 600
 * dp each way, it offers to download a tablet APK; once the file is written, message 1320 makes
 * the handler open the installer for it.
 */
package net.brasalia.sa.android.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.brasalia.JsonHttpClient;
import net.brasalia.sa.android.AppConfig;
import net.brasalia.sa.android.db.SADB;
import net.brasalia.sa.android.db.UserLogin;
import net.brasalia.sa.android.db.UserSetting;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class ActivityLogin extends Activity {

	AppConfig ac;

	private String username;
	private String userpwd;
	EditText et_username;
	EditText et_userpassword;
	/**
	 * Filled in `onCreate` as height~~width~~density, for example "1920~~1080~~3.0", and sent as
	 * the "display" field.
	 */
	String clientinfo = "";
	/**
	 * Set from the response's "userid" just before message 1319 is posted; the handler reads it.
	 */
	String jpushalias = "";
	/**
	 * The most recent login response, written by the login thread and read by the handler for
	 * update fields.
	 */
	JSONObject jo;
	Resources rs;
	SQLiteDatabase db;
	SADB sadb;
	private UserSetting us;
	private CheckBox cb_save_password;
	private boolean save_password;
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	ProgressDialog pd;

	/**
	 * Static, and replaced on each `onCreate`, so background threads always post to the handler of
	 * the latest instance.
	 */
	private static Handler handler;

	private SharedPreferences sp;
	private File updatefile;// 平板客户端apk文件

	/**
	 * Holds the activity only weakly, so queued messages do not keep it alive. If the activity is
	 * gone, the message is dropped.
	 */
	private static class MHandler extends Handler {
		private final WeakReference<Activity> activityRef;
		public MHandler(Activity activity) {
			this.activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ActivityLogin login = (ActivityLogin) activityRef.get();
			if (login != null) {
				if (msg.what == 1319) {
					// The alias is registered only when the response carried a non-empty "userid".
					if (login.jpushalias != null && login.jpushalias.length() > 0) {
						JPushInterface.setAlias(login.getApplication(), 1, login.jpushalias);
					}
					try {
						AppConfig ac = AppConfig.getInstance(login);
						ac.setLoginMode(AppConfig.LOGIN_MODE_NORMAL);
						ac.setCurrentLoginName(login.username);
						SADB sadb = new SADB(login.getApplicationContext(),
								ac.getDbName(), ac.getDbVersion());
						login.db = sadb.getReadableDatabase();
						UserLogin ul = new UserLogin(login.getApplication(),
								login.db);
						// `get(username)` is true when a record exists. A new user is inserted; an
						// existing one gets its password and last date updated.
						if (!ul.get(login.username)) {
							ul.setUserName(login.username);
							ul.setUserPwd(login.userpwd);
							ul.setLastDate(new Date());
							ul.add();
						} else {
							ul.setUserPwd(login.userpwd);
							ul.setLastDate(new Date());
							ul.update();
						}
						login.db.close();
						sadb.close();
					} catch (Exception e) {
						// Database errors are only logged, so the user still reaches the main
						// screen.
						Log.e("ActivityLogin.WriteUserLoginDb", e.toString(), e);
					}

					// `optString` yields an empty string and `optInt` yields 0 when a field is
					// missing from the response.
					Intent intent = new Intent(login, ActivityMain.class);
					intent.putExtra("lastversion", login.jo.optString("lastversion"));
					intent.putExtra("lastupdate", login.jo.optString("lastupdate"));
					intent.putExtra("lasturl", login.jo.optString("lasturl"));
					intent.putExtra("lastlength", login.jo.optInt("lastlength"));
					login.startActivity(intent);
					login.finish();
				} else if (msg.what == 1320) {//平板客户端更新
					// Message 1320 is posted by the download thread; it opens the downloaded APK
					// with the package installer.
					Uri uri = Uri.fromFile(login.updatefile);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri,
							"application/vnd.android.package-archive");
					login.startActivity(intent);
				}
			}
		}
	}

	private void setWindowTitle() {
		TextView tv_title = (TextView) findViewById(R.id.title_text);
		if (tv_title != null) {
			tv_title.setText(rs.getString(R.string.title_activity_login));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		rs = this.getResources();
		setWindowTitle();

		// Preferences named after the package are shared with `ActivityHelpFlipper`; `checkscreen`
		// uses the "otherclient" key here.
		sp = getSharedPreferences(this.getPackageName(), MODE_PRIVATE);

		StringBuffer data = new StringBuffer("");
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		data.append(metrics.heightPixels).append("~~");
		data.append(metrics.widthPixels).append("~~");
		data.append(metrics.density);
		clientinfo = data.toString();

		// Created before any thread can run, because both the login and download threads post to
		// it.
		handler = new MHandler(ActivityLogin.this);

		findViewById(R.id.btn_reg).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ActivityLogin.this,
						ActivityReg.class);
				ActivityLogin.this.startActivity(intent);
			}
		});

		findViewById(R.id.btn_help).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ActivityLogin.this,
						ActivityHelp.class);
				ActivityLogin.this.startActivity(intent);
			}
		});

		et_username = (EditText) this.findViewById(R.id.login_username);
		et_userpassword = (EditText) this
				.findViewById(R.id.login_userpassword);

		String u = "";
		String p = "";
		ac = AppConfig.getInstance(ActivityLogin.this);

		try {
			sadb = new SADB(getApplicationContext(), ac.getDbName(),
					ac.getDbVersion());
			db = sadb.getReadableDatabase();
		} catch (Exception e1) {
			Toast.makeText(getApplication(), "打开数据库失败", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		UserLogin ul = new UserLogin(getApplication(), db);
		// The no-argument `get` loads a stored login if one exists; otherwise `u` and `p` stay
		// empty.
		if (ul.get()) {
			u = ul.getUserName();
			p = ul.getUserPwd();
		}
		us = new UserSetting(this, db);
		String savepwd = us.getSetting(UserSetting.SAVE_PASSWORD);
		// A missing setting defaults to true and is stored. Any stored value other than "false"
		// also counts as true.
		if (savepwd == null) {
			us.saveSetting(UserSetting.SAVE_PASSWORD, "true");
			save_password = true;
		} else if ("false".equals(savepwd)) {
			save_password = false;
		} else {
			save_password = true;
		}

		if (u != null && p != null) {
			et_username.setText(u);
			// The stored password is shown only when saving is enabled.
			if (save_password) {
				et_userpassword.setText(p);
			}
		}

		cb_save_password = (CheckBox) findViewById(R.id.cb_save_password);
		cb_save_password.setChecked(save_password);
		// Each toggle is written to the database immediately.
		cb_save_password.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					us.saveSetting(UserSetting.SAVE_PASSWORD, "true");
					save_password = true;
				} else {
					us.saveSetting(UserSetting.SAVE_PASSWORD, "false");
					save_password = false;
				}
			}
		});

		Button btn_login = (Button) this
				.findViewById(R.id.login_button_login);
		btn_login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				username = et_username.getText().toString();
				userpwd = et_userpassword.getText().toString();
				// Login needs a non-empty username and a password of at least 3 characters; local
				// login applies the same rule.
				if (username != null && username.length() > 0) {
					if (userpwd != null && userpwd.length() > 2) {
						// Repeated taps reuse a visible dialog rather than stacking new ones.
						if (pd == null || !pd.isShowing()) {
							pd = ProgressDialog
									.show(ActivityLogin.this,
											null,
											rs.getString(R.string.progressdialog_processing_tips),
											true, true);
						}
						// The HTTP post runs off the UI thread. It reads `username` and `userpwd`,
						// which are assigned just above.
						new Thread() {
							public void run() {
								Map<String, String> map = new HashMap<String, String>();
								map.put("username", username);

								map.put("password", userpwd);

								map.put("model", Build.MODEL);
								// `Build.SERIAL` exists only from API 9 (Gingerbread); older
								// devices send "unknown".
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
									map.put("deviceSN", Build.SERIAL);
								} else {
									map.put("deviceSN", "unknown");
								}
								map.put("osversion", Build.VERSION.RELEASE);
								map.put("appname", getPackageName());
								String app_version = rs
										.getString(R.string.app_version);
								map.put("appversion", app_version);
								map.put("display", clientinfo);
								JsonHttpClient jhc = JsonHttpClient
										.getInstance(getApplication());
								jo = jhc.post(
										rs.getString(R.string.api_url_login),
										map);
								// 关闭进度提示框
								if (pd != null && pd.isShowing()) {
									pd.dismiss();
								}
								// A null response means the request failed, and the client's error
								// message is shown. Result "success" posts 1319, "fail" shows the
								// server's "detail", and any other result shows the invalid-data
								// message.
								if (jo != null) {
									// 连接建立成功
									if ("success".equals(jo
											.optString("result"))) {
										// 用户登录信息正确
										jpushalias = jo.optString("userid");
										handler.sendEmptyMessage(1319);// 引发一个进入电图主界面的消息
									} else {
										// 用户登录信息错误
										if ("fail".equals(jo
												.optString("result"))) {
											final String detail = jo.optString("detail");
											runOnUiThread(new Runnable() { public void run() { Toast.makeText(ActivityLogin.this, detail, Toast.LENGTH_LONG).show(); } });
										} else {
											runOnUiThread(new Runnable() { public void run() { Toast.makeText(ActivityLogin.this, rs.getString(R.string.http_result_invalid_data), Toast.LENGTH_LONG).show(); } });
										}
									}
								} else {
									runOnUiThread(new Runnable() { public void run() { Toast.makeText(ActivityLogin.this, "数据处理错误：" + jhc.getErrorMsg(), Toast.LENGTH_LONG).show(); } });
								}
							}
						}.start();
					} else {
						Toast.makeText(ActivityLogin.this, "请输入密码", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(ActivityLogin.this, "请输入用户名", Toast.LENGTH_SHORT).show();
				}
			}
		});

		Button btn_anonymous = (Button) this
				.findViewById(R.id.login_button_login_anonymous);
		Button btn_local = (Button) this
				.findViewById(R.id.login_button_login_local);
		btn_local.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				username = et_username.getText().toString();
				userpwd = et_userpassword.getText().toString();
				if (username != null && username.length() > 0) {
					if (userpwd != null && userpwd.length() > 2) {
						// Opens its own database helper and closes it after the check, whichever
						// branch runs.
						SADB sadb = new SADB(getApplicationContext(),
								ac.getDbName(), ac.getDbVersion());
						SQLiteDatabase db = sadb.getReadableDatabase();
						UserLogin ul = new UserLogin(getApplication(), db);
						if (ul.get(username)) {
							// The entered password must equal the stored one exactly. On a match,
							// the mode is set to local and the main screen opens.
							if (userpwd.equals(ul.getUserPwd())) {
								ac.setLoginMode(AppConfig.LOGIN_MODE_LOCAL);
								ac.setCurrentLoginName(username);
								Intent intent = new Intent(ActivityLogin.this,
										ActivityMain.class);
								ActivityLogin.this.startActivity(intent);
								ActivityLogin.this.finish();
							} else {
								Toast.makeText(ActivityLogin.this, "密码错误", Toast.LENGTH_SHORT)
										.show();
							}
						} else {
							Toast.makeText(ActivityLogin.this, "没有找到用户名", Toast.LENGTH_SHORT)
									.show();
						}
						db.close();
						sadb.close();
					} else {
						Toast.makeText(ActivityLogin.this, "请输入密码", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(ActivityLogin.this, "请输入用户名", Toast.LENGTH_SHORT).show();
				}
			}
		});

		btn_anonymous.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// No credentials are checked; the mode is set to anonymous with a fixed display
				// name.
				ac.setLoginMode(AppConfig.LOGIN_MODE_ANONYMOUS);
				ac.setCurrentLoginName("游客");
				Intent intent = new Intent(ActivityLogin.this,
						ActivityMain.class);
				ActivityLogin.this.startActivity(intent);
				ActivityLogin.this.finish();
			}
		});
		// Runs after the UI is set up, so the prompt appears over the login form.
		checkscreen();
	}

	/**
	 * Converts pixels to dp by dividing by density and rounding up. For example, 1200x1920 at
	 * density 2.0 gives 600x960 dp, which counts as large; a width of 1080 at density 3.0 gives
	 * 360 dp, which does not.
	 */
	private void checkscreen() {
		boolean hd = true;
		DisplayMetrics display = new DisplayMetrics();
		WindowManager wm = getWindowManager();
		wm.getDefaultDisplay().getMetrics(display);
		double width = Math.ceil(display.widthPixels / display.density);
		double height = Math.ceil(display.heightPixels / display.density);
		if (width < 600) {
			hd = false;
		}
		if (height < 600) {
			hd = false;
		}
		if (hd) {
			String otherclient = sp.getString("otherclient", "");
			// Either button stores "no", so the prompt stops appearing. Closing it with the back
			// key stores nothing, so it shows again next time.
			if (!otherclient.equals("no")) {
				AlertDialog ad = new AlertDialog.Builder(ActivityLogin.this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle("平板客户端现已全新推出")
					.setMessage(
						"根据您设备的屏幕分辨率，建议您使用更加适合本设备的高级会计师平板客户端。\n"
								+ "现在要下载平板客户端吗？")
					.setPositiveButton(
						R.string.button_text_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Uses the app's own external download directory. This is null
								// when external storage is unavailable; in that case only an error
								// toast is shown and the preference is left unset.
								final File path = getApplication()
										.getExternalFilesDir(
												Environment.DIRECTORY_DOWNLOADS);
								if (path != null) {
									SharedPreferences.Editor editor = sp.edit();
									editor.putString("otherclient", "no");
									editor.commit();

									final ProgressDialog pd = new ProgressDialog(
											ActivityLogin.this);
									pd.setMessage("正在下载平板客户端，请稍候...");
									pd.setMax(100);
									pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
									pd.setIndeterminate(false);
									pd.show();
									new Thread() {
										public void run() {
											HttpGet hg = null;
											try {
												// Always writes to the same file name, replacing any
												// earlier download.
												updatefile = new File(path
														+ "/sahd.apk");
												HttpClient hc = new DefaultHttpClient();
												hg = new HttpGet(
														"http://downloads.example/app/sahd.apk");
												hg.addHeader(
														"Accept",
														"*/*");
												HttpResponse hr = hc
														.execute(hg);
												HttpEntity he = hr.getEntity();
												if (he != null) {
													long contentlength = he
															.getContentLength();
													BufferedOutputStream bos = new BufferedOutputStream(
															new FileOutputStream(
																	updatefile));
													byte[] buffer = new byte[1024];
													int l = 0;
													int len = 0;
													InputStream is = he
															.getContent();
													while ((l = is.read(buffer)) > 0) {
														bos.write(buffer, 0, l);
														len += l;
														// Progress is updated only when the server reports a
														// length. The product uses long arithmetic: 512000
														// bytes of 1024000 gives 50.
														if (contentlength > 0) {
															pd.setProgress((int) (len * 100L / contentlength));
														}
													}
													is.close();
													bos.close();
												}
												handler.sendEmptyMessage(1320);
											} catch (Exception e) {
												runOnUiThread(new Runnable() { public void run() { Toast.makeText(getApplication(), "客户端下载失败："+ e.toString(), Toast.LENGTH_SHORT).show(); } });
												// Aborting the request releases the connection after
												// a failure.
												if (hg != null) {
													hg.abort();
												}
											}
											// The progress dialog is closed after both success and
											// failure.
											if (pd != null && pd.isShowing()) {
												pd.dismiss();
											}
										}
									}.start();
								} else {
									Toast.makeText(getApplication(),
											R.string.error_no_sdcard, Toast.LENGTH_SHORT)
											.show();
								}
							}
						})
					.setNegativeButton(
						R.string.button_text_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								SharedPreferences.Editor editor = sp.edit();
								editor.putString("otherclient", "no");
								editor.commit();
							}
						}).create();
				ad.setCanceledOnTouchOutside(false);
				ad.show();
			}
		}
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

	/**
	 * Closes the database opened in `onCreate`, if it is still open.
	 */
	@Override
	protected void onDestroy() {
		if (db != null && db.isOpen()) {
			db.close();
		}
		if (sadb != null) {
			sadb.close();
		}
		super.onDestroy();
	}
}

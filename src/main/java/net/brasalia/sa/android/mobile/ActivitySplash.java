/*
 * Launch screen. It sets up push notifications and opens the local database once. If that fails,
 * it shows a toast and closes. A missing "version" preference then opens the help flipper at once;
 * otherwise a timer opens login after two seconds. onDestroy cancels that timer.
 */
package net.brasalia.sa.android.mobile;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

import net.brasalia.sa.android.AppConfig;
import net.brasalia.sa.android.db.SADB;

public class ActivitySplash extends Activity {
	private String TAG = "ActivitySplash";
	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The default "0.0" means the key was never written, which is treated as a first launch.
		String lastversion = getSharedPreferences(getPackageName(),
                MODE_PRIVATE).getString("version", "0.0");
		setContentView(R.layout.activity_splash);
		AppConfig ac = AppConfig.getInstance(this);

		// 推送初始化
		JPushInterface.setDebugMode(true);
		JPushInterface.init(this);
		// Limits how many push notifications stay in the notification bar to 2.
		JPushInterface.setLatestNotificationNumber(this, 2);

		// 初始化数据库
		try {
			SADB sadb = new SADB(getApplicationContext(), ac.getDbName(),
					ac.getDbVersion());
			// Opening a writable database here surfaces any setup failure before navigation; it is
			// closed right away.
			SQLiteDatabase db = sadb.getWritableDatabase();
			db.close();
			sadb.close();
		} catch (Exception e) {
			Log.e("splash", "create db failed", e);
			Toast.makeText(getApplication(), "数据初始化失败", Toast.LENGTH_LONG)
					.show();
			finish();
			// Returning skips both navigation paths.
			return;
		}

		if (lastversion.equals("0.0")){
            Intent intent = new Intent(this, ActivityHelpFlipper.class);
            startActivity(intent);
            finish();
        }else{
            timer = new Timer();
            // The task runs on the timer's own thread, which calls startActivity and finish from
            // there.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Intent intent = new Intent(ActivitySplash.this,
                            ActivityLogin.class);
                    startActivity(intent);
                    finish();
                }
            }, 2000);
        }
	}

	@Override
	protected void onPause() {
		super.onPause();

		// umeng
		MobclickAgent.onPause(this);
		// umeng end
	}

	@Override
	protected void onResume() {
		super.onResume();

		// umeng
		MobclickAgent.onResume(this);
		// umeng end
	}

	@Override
	protected void onDestroy() {
		// Ends the timer's thread, and the login screen isn't opened once the splash is left.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}
}

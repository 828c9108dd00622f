/*
 * Keeps app-wide settings in one shared instance: screen metrics read once from the first
 * Activity, fling distances derived from them, the fixed database name and version, and the login
 * name and mode. The login values are read from shared preferences when the instance is built.
 * Each setter updates the field and commits the new value at once, so the value survives a
 * restart.
 */
package net.brasalia.sa.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class AppConfig {
	/**
	 * The first Activity passed to getInstance is kept for the life of the process, and later
	 * arguments are ignored.
	 */
	private static AppConfig ac = null;
	private Activity context;
	
	private DisplayMetrics display = new DisplayMetrics();
	private int FlingBackWidth;
	private int FlingBackHeight;
	
	public static int LOGIN_MODE_ANONYMOUS = 0;
	public static int LOGIN_MODE_NORMAL = 1;
	public static int LOGIN_MODE_LOCAL = 2;
	
	private String DbName = "sa.db3";
	private int DbVersion = 2;
	private String CurrentLoginName;
	private int LoginMode;
	
	private AppConfig(Activity context) {
		this.context = context;
		WindowManager wm = context.getWindowManager();
    	wm.getDefaultDisplay().getMetrics(display);
    	
    	// Scales with horizontal pixel density; for example an xdpi of 320 gives a width of 256
    	// and a height of 128.
    	this.FlingBackWidth = (int) (display.xdpi * 0.8);
    	this.FlingBackHeight = FlingBackWidth / 2;

    	// Reads the same package-named preferences file that holds JsonHttpClient's token.
    	SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Activity.MODE_PRIVATE);
    	this.CurrentLoginName = sp.getString("loginname", "");
    	// Defaults to LOGIN_MODE_ANONYMOUS when never saved.
    	this.LoginMode = sp.getInt("loginmode", LOGIN_MODE_ANONYMOUS);
	}
	
	public DisplayMetrics getDisplay() {
		return this.display;
	}

	public static AppConfig getInstance(Activity context) {
		if (ac == null) 
			ac = new AppConfig(context);
		return ac;
	}
	
	public int getFlingBackWidth() {
		return this.FlingBackWidth;
	}
	
	public int getFlingBackHeight() {
		return this.FlingBackHeight;
	}

	public int getLoginMode() {
		return LoginMode;
	}

	public void setLoginMode(int loginMode) {
		LoginMode = loginMode;
	
    	SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Activity.MODE_PRIVATE);
    	SharedPreferences.Editor ed = sp.edit();
    	ed.putInt("loginmode", loginMode);
    	ed.commit();
	}

	public String getDbName() {
		return DbName;
	}

	public int getDbVersion() {
		return DbVersion;
	}
	
	public String getCurrentLoginName() {
		return CurrentLoginName;
	}

	public void setCurrentLoginName(String currentLoginName) {
		CurrentLoginName = currentLoginName;
		
    	SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Activity.MODE_PRIVATE);
    	SharedPreferences.Editor ed = sp.edit();
    	ed.putString("loginname", currentLoginName);
    	ed.commit();
	}
	
	
}

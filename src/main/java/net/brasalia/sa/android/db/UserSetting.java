/*
 * Reads and writes string settings in the user_setting table, keyed by the constants below.
 * getSetting returns null when the key is absent and "" when its stored value is null. saveSetting
 * relies on that difference to choose between insert and update.
 */
package net.brasalia.sa.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class UserSetting {
	public static String SAVE_PASSWORD = "savepassword";
	public static String PLAY_UNDER_3G = "play3g";
	public static String PLAY_WITH_TRUECOLOR = "playtruecolor";
	public static String DOWNLOAD_UNDER_3G = "download3g";
	public static String DOWNLOAD_SAVE_PATH = "savepath";
	private String TAG = "UserSetting";
	private SQLiteDatabase db;
	private Context context;
	
	public UserSetting(Context context, SQLiteDatabase db) {
		this.context = context;
		this.db = db;
	}
	
	public String getSetting(String key) {
		String sql = "select svalue from user_setting where skey = ?";
		Cursor cur = null;
		String value = null;
		
		try {
			cur = db.rawQuery(sql, new String[] {key});
			if (cur.moveToFirst()) {
				value = cur.getString(cur.getColumnIndex("svalue"));
				// Turns a stored NULL into "", so that only a missing key, or a failed query,
				// returns null.
				value = value == null ? "" : value;
			}
			
			cur.close(); 
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		} finally {
			if (cur != null && !cur.isClosed())
				cur.close();
		}
		
		return value;
	}
	
	public void saveSetting(String key, String value) {
		// The first save of a key inserts it and later saves update it; a query error also returns
		// null here and leads to an insert attempt.
		if (getSetting(key) == null){
			try {
				String sql = "insert into user_setting(skey,svalue) values(?,?)";
				db.execSQL(sql, new String[] { key, value });
				
			} catch (Exception e) {
				Log.d(TAG, "saveSetting:" + e.toString());
			}
		} else {
			try {
				String sql = "update user_setting set svalue = ? where skey = ?";
				db.execSQL(sql, new String[] { value, key });
				
			} catch (Exception e) {
				Log.d(TAG, "saveSetting:" + e.toString());
			}
		}
	}
}

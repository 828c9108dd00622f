/*
 * Creates and upgrades the local SQLite database with three tables: a video log, saved logins and
 * key/value settings. A fresh install builds all three tables, with savepath already in the video
 * table. An upgrade from version 1 to 2 adds the settings table and the savepath column, then
 * fills savepath in for videos already downloaded.
 */
package net.brasalia.sa.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class SADB extends SQLiteOpenHelper {
	private String TAG = "SADB";
	private Context context;
	
	/**
	 * Apart from the keys, the columns have no declared type, so SQLite stores any value type in
	 * them.
	 */
	final String VIDEO_DB_SQL = "create table video_log(" +
								"videoid integer primary key," +
								"videoname," +
								"classid," +
								"classname," +
								"lastposition,lastdate," +
								"downloadkey," +
								"downloaddate," +
								"filesize," +
								"studyseconds," +
								"savepath" +
								")";
	
	final String USER_SQL = "create table user_login(" +
							"username varchar(50) primary key," +
							"userpwd," +
							"lastdate" +
							")";

	final String SETTING_SQL = "create table user_setting(" +
								"skey varchar(50) primary key," +
								"svalue" +
								")";
	
	final String ADD_PATH_SQL = "alter table video_log add column savepath";
	
	public SADB(Context context, String name, int version) {
		super(context, name, null, version);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(VIDEO_DB_SQL);
		db.execSQL(USER_SQL);
		db.execSQL(SETTING_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the move from 1 to 2 is handled; any other pair of versions changes nothing.
		if (oldVersion == 1 && newVersion == 2){
			Log.d(TAG, "升级数据库");
			try {
				db.execSQL(SETTING_SQL);
				db.execSQL(ADD_PATH_SQL);
				// point already downloaded videos at the external movies directory
				File f = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
				if (f != null) {
					// For example, with the movies directory D and videoid 17, savepath becomes
					// D/17.mp4; rows whose downloadkey is NULL or empty are left alone.
					String sql = "update video_log set savepath = ? || videoid || '.mp4' where length(downloadkey) > 0";
					db.execSQL(sql, new Object[] { f.getAbsolutePath() + "/" });
					Log.d(TAG, "更新下载课程地址");
				}
				
			} catch (Exception e) {
				// The error is caught, so onUpgrade returns normally and statements that already
				// ran are kept.
				Log.d(TAG, "升级数据库失败：" + e.toString(), e);
			}
		}
	}

}

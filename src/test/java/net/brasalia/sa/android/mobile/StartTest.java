/*
 * Checks app start and the database upgrade. The first test runs the splash screen. It must
 * initialise the push library, create the database at version 2 with its three tables, and start
 * the login screen no sooner than two seconds after start. The second builds a version-1 database
 * by hand and opens it through SADB at version 2. The upgrade must add the user_setting table and
 * a savepath column, filled only for rows that have a download key.
 */
package net.brasalia.sa.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.jpush.android.api.JPushInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.brasalia.sa.android.db.SADB;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

	@Test
	public void startReachesLoginAfterTwoSeconds() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(app.getPackageName(), 0).edit().putString("version", "2.1").commit();
		long started = System.currentTimeMillis();
		ActivitySplash splash = start(ActivitySplash.class, null);

		assertTrue(JPushInterface.isInitialised());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("sa.db3").getPath(), null, 0);
		assertEquals(2, db.getVersion());
		List<String> tables = new ArrayList<>();
		Cursor c = db.rawQuery("select name from sqlite_master where type='table' order by name", null);
		while (c.moveToNext())
			tables.add(c.getString(0));
		c.close();
		db.close();
		assertTrue(tables.containsAll(List.of("user_login", "user_setting", "video_log")));

		Intent next = nextStarted(splash);
		// The time is measured from just before the splash starts, so it covers the whole start.
		assertTrue(System.currentTimeMillis() - started >= 2000);
		assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
		waitFor(splash::isFinishing);
	}

	@Test
	public void upgradeFromVersionOneAddsSettingsAndSavePaths() {
		Context app = RuntimeEnvironment.getApplication();
		File path = app.getDatabasePath("sa.db3");
		path.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
		// The version-1 schema has no savepath column and no user_setting table.
		db.execSQL("create table video_log(videoid integer primary key,videoname,classid,classname,lastposition,lastdate,downloadkey,downloaddate,filesize,studyseconds)");
		db.execSQL("create table user_login(username varchar(50) primary key,userpwd,lastdate)");
		// Video 7 has a download key and video 8 has none. After the upgrade, 7 gets 7.mp4 under
		// the external Movies folder, and 8 stays null.
		db.execSQL("insert into video_log(videoid,downloadkey) values(?,?)", new Object[] { 7, "key" });
		db.execSQL("insert into video_log(videoid,downloadkey) values(?,?)", new Object[] { 8, null });
		db.setVersion(1);
		db.close();

		SADB sadb = new SADB(app, "sa.db3", 2);
		db = sadb.getWritableDatabase();
		// This insert fails unless the upgrade created user_setting with skey and svalue columns.
		db.execSQL("insert into user_setting(skey,svalue) values(?,?)", new Object[] { "k", "v" });
		Cursor c = db.rawQuery("select videoid, savepath from video_log order by videoid", null);
		c.moveToFirst();
		assertEquals(new File(app.getExternalFilesDir("Movies"), "7.mp4").getAbsolutePath(), c.getString(1));
		c.moveToNext();
		assertTrue(c.isNull(1));
		c.close();
		sadb.close();
	}
}

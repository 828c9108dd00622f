/*
 * Covers the settings screen and the push broadcasts. The tests switch the mobile-data options,
 * choose a download folder in the folder picker, and move an already downloaded video into it,
 * once succeeding and once failing. They also send feedback and turn a pushed message into a
 * notification and then into the notification screen. The folder tests seed one downloaded video
 * through the database classes the app uses and read settings back through UserSetting, so they
 * check what the app stored, not only what the screens show. The picker's answer reaches settings
 * as result code 0x777, with the folder in the extra named folder.
 */
package net.brasalia.sa.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import net.brasalia.sa.android.db.SADB;
import net.brasalia.sa.android.db.UserSetting;
import net.brasalia.sa.android.db.VideoLog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsPushTest extends AppTest {

	/**
	 * Opens the app's database file at version 2. Each test that uses it closes it itself.
	 */
	static SQLiteDatabase db() {
		return new SADB(RuntimeEnvironment.getApplication(), "sa.db3", 2).getWritableDatabase();
	}

	/** Video 101 downloaded into the default Movies folder, as the database records it. */
	static File downloadedInMovies(SQLiteDatabase db) throws Exception {
		// Writes a 3000-byte 101.mp4 into the app's external Movies folder and records it in
		// video_log with a download key and that save path. This gives the move one video to find,
		// and the size check after a move something to compare against.
		Context app = RuntimeEnvironment.getApplication();
		File old = new File(app.getExternalFilesDir("Movies"), "101.mp4");
		old.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(old)) {
			out.write(new byte[3000]);
		}
		VideoLog vl = new VideoLog(app, db);
		vl.setVideoID(101);
		vl.setDownloadKey("key");
		vl.setSavePath(old.getAbsolutePath());
		vl.add();
		return old;
	}

	@Test
	public void savePathChosenSwitchesSavedAndDownloadsMoved() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = db();
		File old = downloadedInMovies(db);

		ActivityUserSetting settings = start(ActivityUserSetting.class, null);
		click(settings.findViewById(R.id.btn_move_files));
		// With no save path chosen yet, the video in the Movies folder does not count as needing a
		// move.
		assertEquals("没有需要移动的数据", latestToast());
		// The two switches are toggled through different views: the download button and the play
		// option row. Both must end up stored as the text true.
		click(settings.findViewById(R.id.btn_download_3g));
		click(settings.findViewById(R.id.opt_play_3g));
		assertEquals("true", new UserSetting(app, db).getSetting(UserSetting.DOWNLOAD_UNDER_3G));
		assertEquals("true", new UserSetting(app, db).getSetting(UserSetting.PLAY_UNDER_3G));
		// Clicking the play option row also turns its button's picture to switch_on.
		assertEquals(R.drawable.switch_on, resId(((android.widget.ImageButton) settings.findViewById(R.id.btn_play_3g)).getDrawable()));

		click(settings.findViewById(R.id.opt_save_path));
		// The test adds the start folder as the savepath extra itself: a fresh temp directory, so
		// the picker browses a writable place.
		Intent pick = shadowOf(settings).getNextStartedActivity();
		File base = Files.createTempDirectory("sd").toFile();
		pick.putExtra("savepath", base.getAbsolutePath());
		ActivitySelectSavePath select = start(ActivitySelectSavePath.class, pick);
		click(select.findViewById(R.id.btn_new_folder));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.folder_name)).setText("videos");
		// Confirming the name creates the folder on disk and moves the picker into it, as the
		// current-folder label shows.
		click(d.getButton(DialogInterface.BUTTON_POSITIVE));
		File chosen = new File(base, "videos");
		assertTrue(chosen.isDirectory());
		assertEquals(chosen.getAbsolutePath(), ((TextView) select.findViewById(R.id.text_current_folder)).getText().toString());
		// Going up returns to base, where videos now exists, so the second try with that name is
		// refused. The same dialog is then reused for the empty-name case before the test
		// dismisses it.
		click(select.findViewById(R.id.btn_up));
		click(select.findViewById(R.id.btn_new_folder));
		d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.folder_name)).setText("videos");
		click(d.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("目录已经存在", latestToast());
		((EditText) d.findViewById(R.id.folder_name)).setText("");
		click(d.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("请输入目录名称", latestToast());
		d.dismiss();

		// The test hands the picker's result straight to settings with code 0x777. Settings then
		// stores the folder as the download save path and shows it at the end of the option's
		// text.
		shadowOf(settings).receiveResult(pick, 0x777, new Intent().putExtra("folder", chosen.getAbsolutePath()));
		assertEquals(chosen.getAbsolutePath(), new UserSetting(app, db).getSetting(UserSetting.DOWNLOAD_SAVE_PATH));
		assertTrue(((TextView) settings.findViewById(R.id.opt_save_path)).getText().toString().endsWith(chosen.getAbsolutePath()));

		click(settings.findViewById(R.id.btn_move_files));
		// Confirming the move must delete the old file, put all 3000 bytes under the chosen
		// folder, and point video_log's savepath there. The wait covers the move finishing after
		// the click returns.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		File moved = new File(chosen, "101.mp4");
		waitFor(() -> !old.exists() && moved.length() == 3000);
		VideoLog vl = new VideoLog(app, db);
		vl.get(101);
		assertEquals(moved.getAbsolutePath(), vl.getSavePath());
		db.close();
	}

	@Test
	public void moveThatFailsSaysSoClosesItsProgressAndEnds() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = db();
		File old = downloadedInMovies(db);
		File chosen = Files.createTempDirectory("sd").toFile();
		assertTrue(new File(chosen, "101.mp4").mkdir()); // a folder where the moved file goes, so the write fails
		// Saved directly, so settings opens with the chosen path already in place. The database is
		// closed before the screen opens it.
		new UserSetting(app, db).saveSetting(UserSetting.DOWNLOAD_SAVE_PATH, chosen.getAbsolutePath());
		db.close();

		ActivityUserSetting settings = start(ActivityUserSetting.class, null);
		click(settings.findViewById(R.id.btn_move_files));
		// Threads are recorded just before the confirm so that workersEnded can check that the
		// move's worker stops after the failure.
		java.util.Set<Thread> before = threads();
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		// The latest dialog after confirming is the move's progress dialog. After the failure
		// toast it must be closed, and the source file must still exist.
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		waitFor(() -> latestToast() != null && latestToast().startsWith("移动数据失败："));
		workersEnded(before);
		assertFalse(progress.isShowing());
		assertTrue(old.exists());
	}

	@Test
	public void selectButtonReturnsTheFolderToSettings() throws Exception {
		// With no path saved the picker starts at the root, where nothing can be chosen.
		ActivitySelectSavePath root = start(ActivitySelectSavePath.class, new Intent().putExtra("savepath", "默认"));
		// The up and new-folder buttons are disabled at the root as well as select.
		for (int id : new int[] { R.id.btn_select_folder, R.id.btn_up, R.id.btn_new_folder })
			assertFalse(root.findViewById(id).isEnabled());
		File base = Files.createTempDirectory("sd").toFile();
		ActivitySelectSavePath select = start(ActivitySelectSavePath.class, new Intent().putExtra("savepath", base.getAbsolutePath()));
		// Select returns result 0x777 with the current folder in the extra named folder, the same
		// pair settings takes in the first test.
		click(select.findViewById(R.id.btn_select_folder));
		assertEquals(0x777, shadowOf(select).getResultCode());
		assertEquals(base.getAbsolutePath(), shadowOf(select).getResultIntent().getStringExtra("folder"));
	}

	@Test
	public void feedbackIsPostedAndShortTextRefused() throws Exception {
		// Signing in first lets the backend record who sent the feedback, which is checked through
		// its user field at the end.
		LoginTest.signIn("feng", "secret9");
		ActivityUserSetting settings = start(ActivityUserSetting.class, null);
		click(settings.findViewById(R.id.btn_feedback));
		ActivityFeedback a = start(ActivityFeedback.class, shadowOf(settings).getNextStartedActivity());
		((EditText) a.findViewById(R.id.feedback_content)).setText("好");
		// A one-character text is refused with the prompt toast. The longer text is posted, the
		// screen finishes, and the backend's feedback list holds it under the signed-in user.
		click(a.findViewById(R.id.feedback_button_submit));
		assertEquals("请输入您的反馈内容", latestToast());
		((EditText) a.findViewById(R.id.feedback_content)).setText("视频很清楚");
		click(a.findViewById(R.id.feedback_button_submit));
		waitFor(a::isFinishing);
		assertEquals("提交成功，感谢您的反馈！", latestToast());
		assertTrue(backend.feedbacks.stream().anyMatch(f -> "视频很清楚".equals(f.optString("Content")) && "feng".equals(f.optString("user"))));
	}

	@Test
	public void pushMessageNotifiesAndItsTapShowsTheText() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Sent to the app's own package with the message-received action and message extra. The
		// receiver must post notification 1319 with that text as its content.
		app.sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").setPackage(app.getPackageName())
				.putExtra("cn.jpush.android.MESSAGE", "今晚八点直播答疑"));
		// An always-true wait, here only giving the broadcast its turn before the notification is
		// read.
		waitFor(() -> true);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(1319);
		assertEquals("今晚八点直播答疑", shadowOf(n).getContentText().toString());

		// Tapping the notification opens the notification screen. It shows the message after two
		// full-width spaces, followed by a bracketed tag, and cancels notification 1319.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		ActivityNotification a = start(ActivityNotification.class, tap);
		assertEquals("　　今晚八点直播答疑 【示例课堂】", ((TextView) a.findViewById(R.id.textview_notification)).getText().toString());
		assertEquals(null, shadowOf(nm).getNotification(1319));
		// The screen's launch button restarts the app from its splash screen.
		click(a.findViewById(R.id.btn_launch_program));
		assertEquals(ActivitySplash.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// An opened-notification broadcast starts the notification screen straight away, with the
		// alert text as content and no nid extra.
		app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").setPackage(app.getPackageName())
				.putExtra("cn.jpush.android.ALERT", "新课程上线"));
		waitFor(() -> true);
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ActivityNotification.class.getName(), opened.getComponent().getClassName());
		assertEquals("新课程上线", opened.getStringExtra("content"));
		assertFalse(opened.hasExtra("nid"));
	}
}

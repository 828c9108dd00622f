/*
 * Robolectric tests of the course video features: the courseware list and its per-row function
 * menu, downloading and rating, the two players, and the study history. The static helpers at the
 * top drive the screens as a user would, by tapping a list row and picking a menu item by index.
 * Results are read back from the app's database through VideoLog, from the toasts and dialogs
 * shown, and from what the backend recorded. Each test signs in under its own user name, so
 * backend records such as time logs can be matched to one test.
 */
package net.brasalia.sa.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Message;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.brasalia.sa.android.db.UserSetting;
import net.brasalia.sa.android.db.VideoLog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import backend.Backend;

public class CoursewareTest extends AppTest {

	static ActivityCoursewares videos(int classid) throws Exception {
		// The class name extra is built from the id, so classid 1 gives a name ending in 1.
		Intent i = new Intent().putExtra("classid", classid).putExtra("classname", "课程" + classid);
		ActivityCoursewares a = start(ActivityCoursewares.class, i);
		// Tests read the list's rows right after this returns, so the list has to be loaded by
		// then.
		TrialNewsTest.loadedList(a, R.id.courseware_list);
		return a;
	}

	/** Signs a user in on wifi, buys the suite of courses 1 and 2, and opens the first course's videos. */
	static ActivityCoursewares signedInVideos(String user) throws Exception {
		// The password follows from the user name: user u signs in with "secret-u".
		// studyHistoryPlaysTheLastWatchedInNormalAndLocalMode types the same form to sign in
		// again.
		LoginTest.signIn(user, "secret-" + user);
		ShopTest.paidOrder(user, 1);
		// On wifi the play and download items act directly; on mobile data the play item shows a
		// dialog instead, as mobileDataWithPlayingOffSendsToSettings checks.
		TrialNewsTest.network(ConnectivityManager.TYPE_WIFI);
		return videos(1);
	}

	/** Taps a row of the list, then an item of its function menu. */
	static void choose(android.app.Activity a, int listId, int row, int function) {
		ListView lv = (ListView) a.findViewById(listId);
		// The tap opens a list dialog, and function is the index of its item. In the courseware
		// list the tests use 0 to play, 1 to download, 2 for the Vitamio player and 3 to rate. In
		// the study history, 0 plays and 1 opens the Vitamio player.
		lv.performItemClick(null, row, lv.getAdapter().getItemId(row));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(function);
		// Runs whatever the chosen item posted to the main thread, before the caller checks its
		// effects.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Downloads a row's video with the list's menu and returns the finished file. */
	static File download(ActivityCoursewares a, int row) throws Exception {
		choose(a, R.id.courseware_list, row, 1);
		// The download runs in the background; waitFor gives it up to ten seconds to show the done
		// toast that names a.mp4name.
		waitForToast(a.mp4name + "下载完成！");
		SQLiteDatabase db = SettingsPushTest.db();
		VideoLog vl = new VideoLog(a, db);
		// Loads the download record of a.mp4id to get the path of the finished file.
		vl.get(a.mp4id);
		db.close();
		return vl.getDownloadedFile();
	}

	static int sizeColor(ActivityCoursewares a, int row) {
		ListView lv = (ListView) a.findViewById(R.id.courseware_list);
		// getChildAt counts visible children, so row is an on-screen position; it matches the list
		// position only while the list is scrolled to the top.
		return ((TextView) lv.getChildAt(row).findViewById(R.id.courseware_list_item_size)).getCurrentTextColor();
	}

	static void refreshed(ActivityCoursewares a) throws Exception {
		ListView lv = (ListView) a.findViewById(R.id.courseware_list);
		// Refresh sets a new adapter, so seeing a different adapter instance means the reload has
		// finished.
		android.widget.ListAdapter before = lv.getAdapter();
		click(a.findViewById(R.id.btn_refresh));
		waitFor(() -> lv.getAdapter() != before);
	}

	static byte[] head(File f, int n) throws Exception {
		byte[] b = new byte[n];
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			raf.readFully(b);
		}
		return b;
	}

	static boolean restored(File f) throws Exception {
		// While a player has the file open, its first 1024 bytes equal what the backend served,
		// given by Backend.content for each offset.
		byte[] b = head(f, 1024);
		for (int i = 0; i < b.length; i++)
			if (b[i] != Backend.content(i))
				return false;
		return true;
	}

	static boolean blanked(File f) throws Exception {
		// While no player has a downloaded file open, its first 1024 bytes are all zero; the
		// download-and-play test below checks both states.
		for (byte x : head(f, 1024))
			if (x != 0)
				return false;
		return true;
	}

	/**
	 * Calls the player's handler directly with message 1320 n times, so whatever that message does
	 * happens at once instead of waiting on the timer.
	 */
	static void ticks(ActivityCoursewarePlay p, int n) {
		for (int i = 0; i < n; i++)
			p.handler.handleMessage(Message.obtain(p.handler, 1320));
	}

	@Test
	public void courseVideosShowDownloadStatesAndTakeRatings() throws Exception {
		ActivityCoursewares a = signedInVideos("feng");
		// Course 1 holds two videos: 101 on row 0 and 102 on row 1.
		assertEquals(2, ((ListView) a.findViewById(R.id.courseware_list)).getAdapter().getCount());
		File done = download(a, 0);
		// Makes video 102 look partly downloaded: a log record whose save path sits beside the
		// finished file, plus an empty .tmp file at that path.
		File partial = new File(done.getParentFile(), "102.mp4");
		SQLiteDatabase db = SettingsPushTest.db();
		VideoLog vl = new VideoLog(a, db);
		vl.setVideoID(102);
		vl.setSavePath(partial.getPath());
		vl.setDownloadDate(new Date());
		vl.add();
		db.close();
		new java.io.FileOutputStream(partial.getPath() + ".tmp").close();
		refreshed(a);
		// Green marks the finished download and dark yellow the partial one.
		assertEquals(Color.rgb(0, 128, 0), sizeColor(a, 0));
		assertEquals(Color.rgb(184, 152, 0), sizeColor(a, 1));

		// Menu item 3 opens the rating dialog built on a.voteview.
		choose(a, R.id.courseware_list, 0, 3);
		AlertDialog vote = ShadowAlertDialog.getLatestAlertDialog();
		((RatingBar) a.voteview.findViewById(R.id.course_rating)).setRating(0.5f);
		// Half a star is refused with a toast, and the dialog stays open.
		click(vote.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(a.getString(R.string.tips_course_rating_no_rating), latestToast());
		assertTrue(vote.isShowing());
		((RatingBar) a.voteview.findViewById(R.id.course_rating)).setRating(4.5f);
		((EditText) a.voteview.findViewById(R.id.course_vote)).setText("讲得清楚");
		// The server receives "4" for 4.5 stars, so the half star is dropped before sending; 0.5
		// dropping to 0 matches its refusal above.
		click(vote.getButton(DialogInterface.BUTTON_POSITIVE));
		assertFalse(vote.isShowing());
		waitForToast("评价成功");
		// The newest entry of backend.ratings is this rating, and video 101 is the one on row 0.
		JSONObject rating = backend.ratings.get(backend.ratings.size() - 1);
		assertEquals("101", rating.getString("videoID"));
		assertEquals("4", rating.getString("videoRating"));
		assertEquals("讲得清楚", rating.getString("videoComment"));
	}

	@Test
	public void videoUpdatedOnTheServerIsRemovedAndMarkedRed() throws Exception {
		ActivityCoursewares a = signedInVideos("jiang");
		File f = download(a, 0);
		SQLiteDatabase db = SettingsPushTest.db();
		VideoLog vl = new VideoLog(a, db);
		vl.get(101);
		// Backdating the download makes the server's copy newer than the local file.
		vl.setDownloadDate(new SimpleDateFormat("yyyy-MM-dd").parse("2025-12-31"));
		vl.update();
		refreshed(a);
		// On refresh the list deletes the file, clears the record's download key and paints the
		// row red.
		waitForToast(a.getString(R.string.error_downloaded_courseware_updated));
		assertEquals(Color.RED, sizeColor(a, 0));
		assertFalse(f.exists());
		vl.get(101);
		db.close();
		assertNull(vl.getDownloadKey());
	}

	@Test
	public void streamedVideoResumesWhereItWasLeftAndLogsTime() throws Exception {
		ActivityCoursewares a = signedInVideos("han");
		// Item 0 on row 1 streams video 102, which was never downloaded.
		choose(a, R.id.courseware_list, 1, 0);
		Intent play = shadowOf(a).getNextStartedActivity();
		ActivityCoursewarePlay p = start(ActivityCoursewarePlay.class, play);
		assertEquals("http://api.service.example/videos/102.mp4", shadowOf(p.vv).getVideoURIString());
		// Preparing starts playback and sets p.timer.
		shadowOf(p.vv).getOnPreparedListener().onPrepared(TrialNewsTest.player(1000000));
		assertTrue(p.vv.isPlaying());
		// Prepared again, as when the app comes back: the old timer stops for the new one.
		java.util.Timer first = p.timer;
		shadowOf(p.vv).getOnPreparedListener().onPrepared(TrialNewsTest.player(1000000));
		// A cancelled java.util.Timer throws IllegalStateException on schedule, which shows that
		// the first timer was stopped.
		assertThrows(IllegalStateException.class, () -> first.schedule(new java.util.TimerTask() {
			public void run() {
			}
		}, 1000));
		// The log arrives before ticks is ever called, so it comes from the running player itself,
		// recorded under this test's user and video 102.
		waitFor(() -> backend.timeLogs.contains("han:102:0:11"));
		p.vv.seekTo(400000);
		// The ticks save the current position of 400000 so that the next open can resume there.
		ticks(p, 10);
		destroy(p);

		// Opened again by id alone, as the study history does: the URL comes from the server.
		p = start(ActivityCoursewarePlay.class, new Intent().putExtra("videoid", 102));
		android.widget.VideoView vv = p.vv;
		// The URL is fetched by id on a worker, so it is set some time after the start.
		waitFor(() -> shadowOf(vv).getVideoURIString() != null);
		assertEquals("http://api.service.example/videos/102.mp4", shadowOf(vv).getVideoURIString());
		shadowOf(vv).getOnPreparedListener().onPrepared(TrialNewsTest.player(1000000));
		// Playback resumes at the saved 400000, with a toast saying so.
		assertEquals(400000, vv.getCurrentPosition());
		assertEquals(a.getString(R.string.tips_seeked_to_last_position), latestToast());

		((AudioManager) p.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// With the ringer silent, one tick pauses playback and shows the silent-audio error.
		ticks(p, 1);
		assertFalse(vv.isPlaying());
		assertEquals(a.getString(R.string.error_audio_silent), latestToast());
		// The first back press leaves the player open; only the second finishes it.
		p.onBackPressed();
		assertFalse(p.isFinishing());
		p.onBackPressed();
		assertTrue(p.isFinishing());
	}

	@Test
	public void downloadedFilePlaysInBothPlayersWithItsHeaderRestoredThenBlanked() throws Exception {
		ActivityCoursewares a = signedInVideos("yang");
		File f = download(a, 0);
		// Right after the download, the header bytes are already blanked.
		assertTrue(blanked(f));
		choose(a, R.id.courseware_list, 0, 0);
		ActivityCoursewarePlay p = start(ActivityCoursewarePlay.class, shadowOf(a).getNextStartedActivity());
		// A downloaded video plays from its local path, not from the server URL.
		assertEquals(f.getAbsolutePath(), shadowOf(p.vv).getVideoPath());
		assertTrue(restored(f));
		destroy(p);
		// Leaving the player blanks the header again. The Vitamio player, opened with item 2 and
		// playlocal set, does the same.
		assertTrue(blanked(f));

		choose(a, R.id.courseware_list, 0, 2);
		ActivityCoursewarePlayVitamio v = start(ActivityCoursewarePlayVitamio.class, shadowOf(a).getNextStartedActivity());
		assertTrue(v.playlocal);
		assertTrue(restored(f));
		destroy(v);
		assertTrue(blanked(f));
	}

	@Test
	public void vitamioPlayerFetchesTheUrlByIdAndSetsTheSpeed() throws Exception {
		LoginTest.signIn("zhu", "secret13");
		ShopTest.paidOrder("zhu", 1);
		android.app.Application app = RuntimeEnvironment.getApplication();
		// Not yet prepared, there is no speed to set: the ratio bar stays shut.
		ActivityCoursewarePlayVitamio early = start(ActivityCoursewarePlayVitamio.class,
				new Intent().putExtra("resource", "http://api.service.example/videos/101.mp4").putExtra("videoid", 101));
		// Tapping the speed button before preparation opens no popup.
		click(early.popview.findViewById(R.id.mediacontroller_play_ratio));
		assertNull(shadowOf(app).getLatestPopupWindow());
		destroy(early);
		// MediaInfo gives video 201 a duration of 1000000 ms and no preparation delay, so the
		// player can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("http://api.service.example/videos/201.mp4")),
				new ShadowMediaPlayer.MediaInfo(1000000, 0));
		// Only the id is given; the player fetches the URL and starts on its own.
		ActivityCoursewarePlayVitamio v = start(ActivityCoursewarePlayVitamio.class, new Intent().putExtra("videoid", 201));
		waitFor(() -> v.vv.isPlaying());
		// 1000000 ms is 1000 s, shown as 16 minutes and 40 seconds.
		assertEquals("16'40''", ((TextView) v.popview.findViewById(R.id.mediacontroller_time_total)).getText().toString());
		click(v.popview.findViewById(R.id.mediacontroller_play_ratio));
		PopupWindow ratio = shadowOf(app).getLatestPopupWindow();
		click(ratio.getContentView().findViewById(R.id.btn_ratio_1_4));
		// The chosen speed becomes the button's label.
		assertEquals("1.4", ((TextView) v.popview.findViewById(R.id.mediacontroller_play_ratio)).getText().toString());
		// Playing also logs time for this test's user and video 201.
		waitFor(() -> backend.timeLogs.contains("zhu:201:0:12"));
	}

	@Test
	public void mobileDataWithPlayingOffSendsToSettings() throws Exception {
		LoginTest.signIn("qin", "secret14");
		ShopTest.paidOrder("qin", 1);
		TrialNewsTest.network(ConnectivityManager.TYPE_MOBILE);
		ActivityCoursewares a = videos(1);
		choose(a, R.id.courseware_list, 0, 0);
		// On mobile data the play item shows this dialog instead of a player, and its positive
		// button opens the user settings.
		assertEquals(a.getString(R.string.tips_3g_network_to_play_media_disabled),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(ActivityUserSetting.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mediaErrorsShowTheirMessageAndCloseThePlayer() throws Exception {
		LoginTest.signIn("xu", "secret15");
		ActivityCoursewarePlay p = start(ActivityCoursewarePlay.class,
				new Intent().putExtra("resource", "http://api.service.example/videos/101.mp4").putExtra("videoid", 101));
		MediaPlayer.OnErrorListener errors = shadowOf(p.vv).getOnErrorListener();
		int[] extras = { MediaPlayer.MEDIA_ERROR_IO, MediaPlayer.MEDIA_ERROR_MALFORMED, MediaPlayer.MEDIA_ERROR_UNSUPPORTED, MediaPlayer.MEDIA_ERROR_TIMED_OUT, -1 };
		int[] texts = { R.string.error_MEDIA_ERROR_IO, R.string.error_MEDIA_ERROR_MALFORMED, R.string.error_MEDIA_ERROR_UNSUPPORTED, R.string.error_MEDIA_ERROR_TIMED_OUT };
		for (int i = 0; i < extras.length; i++) {
			// Only the extra differs between calls, so the extra alone selects the message.
			errors.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, extras[i]);
			// Each known extra maps to its own string, and the unknown -1 falls back to the
			// general message.
			assertEquals(i < texts.length ? p.getString(texts[i]) : "无法播放视频",
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
		// Confirming the dialog closes the player.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(p.isFinishing());
	}

	@Test
	public void studyHistoryPlaysTheLastWatchedInNormalAndLocalMode() throws Exception {
		ActivityCoursewares a = signedInVideos("he");
		File f = download(a, 0);
		choose(a, R.id.courseware_list, 1, 0);
		ActivityCoursewarePlay p = start(ActivityCoursewarePlay.class, shadowOf(a).getNextStartedActivity());
		shadowOf(p.vv).getOnPreparedListener().onPrepared(TrialNewsTest.player(1000000));
		// Ten ticks record video 102 as watched.
		ticks(p, 10);
		destroy(p);

		ActivityStudyHistory h = start(ActivityStudyHistory.class, null);
		ListView lv = (ListView) h.findViewById(R.id.study_history_list);
		// Only the watched video is listed, not 101, which was downloaded but never watched.
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("第二讲 会计科目", ((VideoLog) lv.getAdapter().getItem(0)).getVideoName());
		// History item 1 opens the Vitamio player by video id.
		choose(h, R.id.study_history_list, 0, 1);
		Intent play = shadowOf(h).getNextStartedActivity();
		assertEquals(ActivityCoursewarePlayVitamio.class.getName(), play.getComponent().getClassName());
		assertEquals(102, play.getIntExtra("videoid", 0));

		// Local mode plays only a downloaded file.
		SQLiteDatabase db = SettingsPushTest.db();
		VideoLog vl = new VideoLog(h, db);
		vl.get(101);
		// A last date one minute ahead puts 101 on row 0, above 102.
		vl.setLastDate(new Date(System.currentTimeMillis() + 60000));
		vl.update();
		db.close();
		// Clears the app's singletons as a restart would, then signs in with the local-login
		// button.
		freshProcess();
		ActivityLogin login = LoginTest.typed("he", "secret-he");
		login.findViewById(R.id.login_button_login_local).performClick();
		// Waits until local sign-in has opened its next screen.
		nextStarted(login);
		h = start(ActivityStudyHistory.class, null);
		// Row 1 is video 102, which has no downloaded file, so local play is refused with a toast
		// and nothing starts.
		choose(h, R.id.study_history_list, 1, 0);
		assertEquals("视频课程未下载，不能本地播放", latestToast());
		assertNull(shadowOf(h).getNextStartedActivity());
		choose(h, R.id.study_history_list, 0, 0);
		assertEquals(101, shadowOf(h).getNextStartedActivity().getIntExtra("videoid", 0));
		// Playing locally leaves the downloaded file in place.
		assertTrue(f.exists());
	}
}

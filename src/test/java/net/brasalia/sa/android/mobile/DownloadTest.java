/*
 * Drives the video download path against the in-process Backend. A course's video is chosen from
 * the courseware list, passes through the application's download queue, and lands in the save path
 * stored in user settings. The helpers savePath, item and served set up a signed-in buyer, build
 * bare queue entries, and compare a saved file with what Backend.content serves byte for byte. The
 * tests also check the queue's limits, resuming from a .tmp partial, confirmation on mobile data
 * and a failing download. Further tests cover the manager screen that lists, cancels, plays and
 * deletes videos.
 */
package net.brasalia.sa.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import net.brasalia.DownloadItem;
import net.brasalia.sa.android.db.UserSetting;
import net.brasalia.sa.android.db.VideoLog;
import net.brasalia.util.Encrypt;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

public class DownloadTest extends AppTest {

	/** Signs in, buys the suite of courses 1 and 2, and chooses a save path, as the settings screen stores it. */
	static File savePath(String user) throws Exception {
		// The password is built from the name, so each test's user signs in with its own
		// credentials before buying.
		LoginTest.signIn(user, "secret" + user);
		ShopTest.paidOrder(user, 1);
		// One folder per user name keeps each test's files apart; mkdirs leaves an existing folder
		// as it is.
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "videos-" + user);
		dir.mkdirs();
		SQLiteDatabase db = SettingsPushTest.db();
		// The download code places its files by this setting, which is why the first test finds
		// 101.mp4 directly in this folder.
		new UserSetting(RuntimeEnvironment.getApplication(), db).saveSetting(UserSetting.DOWNLOAD_SAVE_PATH, dir.getPath());
		db.close();
		return dir;
	}

	/**
	 * Builds a bare queue entry for tests that fill the queue by hand, e.g. item(301, 100000,
	 * 25000) shows as 25% in the manager. It has no URL or save path unless the caller sets them,
	 * as the missing-video test does.
	 */
	static DownloadItem item(int id, long total, long done) {
		DownloadItem di = new DownloadItem();
		di.setID(id);
		di.setItemName("视频" + id);
		di.setTotalBytes(total);
		di.setDownloadedBytes(done);
		return di;
	}

	/**
	 * Compares the file with Backend.content byte for byte from index from to its end, skipping
	 * the leading bytes the app rewrites or keeps from a partial. For example, served(f, 1024) on
	 * a 200000-byte file checks indices 1024 to 199999. A file no longer than from passes, since
	 * the loop never runs.
	 */
	static boolean served(File f, int from) throws Exception {
		byte[] b = java.nio.file.Files.readAllBytes(f.toPath());
		for (int i = from; i < b.length; i++)
			if (b[i] != Backend.content(i))
				return false;
		return true;
	}

	@Test
	public void downloadGoesThroughTheQueueIntoTheSavePathWithItsHeaderKept() throws Exception {
		File dir = savePath("lu");
		TrialNewsTest.network(ConnectivityManager.TYPE_WIFI);
		ActivityCoursewares a = CoursewareTest.videos(1);
		File f = CoursewareTest.download(a, 0);
		assertEquals(new File(dir, "101.mp4"), f);
		// The download writes to a .tmp file first, and none may remain once the final file
		// exists.
		assertFalse(new File(dir, "101.mp4.tmp").exists());
		assertEquals(200000, f.length());
		// The first 1024 bytes on disk no longer match what the server sent, while everything
		// after them is the served content unchanged.
		assertTrue(CoursewareTest.blanked(f));
		assertTrue(served(f, 1024));

		SQLiteDatabase db = SettingsPushTest.db();
		VideoLog vl = new VideoLog(a, db);
		vl.get(101);
		db.close();
		// The key is not the file's own head in plain Base64. Decrypting it and decoding the
		// Base64 instead gives back exactly the 1024 header bytes the server sent.
		assertFalse(vl.getDownloadKey().contains(Base64.encodeToString(CoursewareTest.head(f, 3), 0).trim()));
		byte[] header = Base64.decode(Encrypt.decrypt(vl.getDownloadKey()), 0);
		assertEquals(1024, header.length);
		for (int i = 0; i < header.length; i++)
			assertEquals(Backend.content(i), header[i]);
		// The log also records the course the video belongs to, by id and by name.
		assertEquals(1, vl.getClassid());
		assertEquals("课程1", vl.getClassName());
		assertTrue(((SAApplication) a.getApplication()).getDownloadQueue().isEmpty());
	}

	@Test
	public void queueHoldsTenAndRefusesARepeat() throws Exception {
		savePath("wei");
		TrialNewsTest.network(ConnectivityManager.TYPE_WIFI);
		ActivityCoursewares a = CoursewareTest.videos(1);
		java.util.ArrayList<DownloadItem> queue = ((SAApplication) a.getApplication()).getDownloadQueue();
		// Video 101 is queued by hand, so choosing list item 0, which is video 101, hits the
		// repeat check, and the queue keeps its single entry.
		queue.add(item(101, 0, 0));
		CoursewareTest.choose(a, R.id.courseware_list, 0, 1);
		assertEquals(a.getString(R.string.error_already_in_queue), latestToast());
		assertEquals(1, queue.size());
		// Ids 1 to 9 bring the queue to ten entries, the cap. The next choice is refused with the
		// max-exceeded toast, and the size stays 10.
		for (int id = 1; id < 10; id++)
			queue.add(item(id, 0, 0));
		CoursewareTest.choose(a, R.id.courseware_list, 1, 1);
		assertEquals(a.getString(R.string.error_max_exceeded_in_queue), latestToast());
		assertEquals(10, queue.size());
	}

	@Test
	public void partialFileLongerThanOneKilobyteResumesAndShorterStartsOver() throws Exception {
		File dir = savePath("tao");
		TrialNewsTest.network(ConnectivityManager.TYPE_WIFI);
		// Both partials hold the byte value 7: 5000 bytes for video 101 and exactly 1024 bytes for
		// video 102, one on each side of the resume threshold.
		byte[] mark = new byte[5000];
		java.util.Arrays.fill(mark, (byte) 7);
		try (FileOutputStream out = new FileOutputStream(new File(dir, "101.mp4.tmp"))) {
			out.write(mark);
		}
		try (FileOutputStream out = new FileOutputStream(new File(dir, "102.mp4.tmp"))) {
			out.write(mark, 0, 1024);
		}
		ActivityCoursewares a = CoursewareTest.videos(1);
		File resumed = CoursewareTest.download(a, 0);
		// For a resumed download the helper returns null, so the finished file is looked up in the
		// folder directly.
		assertNull(resumed);
		resumed = new File(dir, "101.mp4");
		assertEquals(200000, resumed.length());
		// Byte 4999, the last of the partial, is still 7, so the download appended from offset
		// 5000 instead of starting over.
		assertEquals(7, CoursewareTest.head(resumed, 5000)[4999]);
		assertTrue(served(resumed, 5000));

		// A 1024-byte partial is not resumed. The file is rebuilt from the start, with the same
		// rewritten head and served tail as a fresh download.
		File again = CoursewareTest.download(a, 1);
		assertEquals(150000, again.length());
		assertTrue(CoursewareTest.blanked(again));
		assertTrue(served(again, 1024));
	}

	@Test
	public void secondDownloadOnMobileDataGoesOnAfterTheFirstConfirmation() throws Exception {
		File dir = savePath("cao");
		SQLiteDatabase db = SettingsPushTest.db();
		// Downloads on mobile data are allowed here, then the network is switched to mobile, so
		// the first choice asks for confirmation.
		new UserSetting(RuntimeEnvironment.getApplication(), db).saveSetting(UserSetting.DOWNLOAD_UNDER_3G, "true");
		db.close();
		TrialNewsTest.network(ConnectivityManager.TYPE_MOBILE);
		ActivityCoursewares a = CoursewareTest.videos(1);
		CoursewareTest.choose(a, R.id.courseware_list, 0, 1);
		assertEquals(a.getString(R.string.tips_3g_network_to_download_media),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Accepting the dialog lets the first download run to its completion toast.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		waitForToast("第一讲 会计要素下载完成！");
		ShadowAlertDialog.reset();
		// No dialog is answered here, so the completion toast only arrives if the second download
		// starts without asking again.
		CoursewareTest.choose(a, R.id.courseware_list, 1, 1);
		waitForToast("第二讲 会计科目下载完成！");
		assertEquals(150000, new File(dir, "102.mp4").length());
	}

	@Test
	public void videoTheServerLacksFailsWithNothingKept() throws Exception {
		File dir = savePath("yan");
		ActivityCoursewares a = CoursewareTest.videos(1);
		SAApplication app = (SAApplication) a.getApplication();
		// An id the server has no video for, with URL and save path set by hand, is handed to
		// downloadMp4 directly rather than chosen from the list.
		DownloadItem missing = item(999, 0, 0);
		missing.setUrl("http://api.service.example/videos/999.mp4");
		missing.setSavePath(new File(dir, "999.mp4").getPath());
		app.downloadMp4(missing, a);
		waitForToast("视频999下载失败！");
		// The failure leaves no file at the save path, no VideoLog row and nothing in the queue.
		assertFalse(new File(dir, "999.mp4").exists());
		SQLiteDatabase db = SettingsPushTest.db();
		assertFalse(new VideoLog(a, db).get(999));
		db.close();
		assertTrue(app.getDownloadQueue().isEmpty());
	}

	@Test
	public void managerShowsAVideoWithNoCourse() throws Exception {
		// This VideoLog row has only an id, a key and a path, with no course id or name, yet it
		// must still be grouped and playable.
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "7.mp4");
		java.nio.file.Files.write(f.toPath(), new byte[100]);
		SQLiteDatabase db = SettingsPushTest.db();
		VideoLog vl = new VideoLog(RuntimeEnvironment.getApplication(), db);
		vl.setVideoID(7);
		vl.setDownloadKey("key");
		vl.setSavePath(f.getPath());
		vl.add();
		db.close();
		ActivityDownloadManage m = start(ActivityDownloadManage.class, null);
		ExpandableListView done = (ExpandableListView) m.findViewById(R.id.downloaded_list);
		assertEquals(1, done.getExpandableListAdapter().getGroupCount());
		// Groups are expanded, so flat position 1 is the first video under group 0. Choosing item
		// 0 of its dialog starts playback with that video's id.
		done.performItemClick(null, 1, 7);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(7, shadowOf(m).getNextStartedActivity().getIntExtra("videoid", 0));
	}

	@Test
	public void closedManagerPollsTheQueueNoMore() throws Exception {
		SAApplication app = (SAApplication) RuntimeEnvironment.getApplication();
		app.getDownloadQueue().add(item(301, 100000, 25000));
		// Opening the manager with one queued entry schedules a poll of the queue two seconds
		// later.
		ActivityDownloadManage m = start(ActivityDownloadManage.class, null);
		// The manager is destroyed before that poll and the queue then grows, so the count must
		// stay at 1 instead of being updated to 2.
		destroy(m);
		app.getDownloadQueue().add(item(302, 0, 0));
		Thread.sleep(2500); // past the poll due two seconds after opening
		// Runs any work still pending on the main thread, so a poll that outlived the destroy
		// would have run before the assertion.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, m.downloadingCount);
	}

	@Test
	public void managerListsQueueAndFinishedVideosByCourseToCancelPlayAndDelete() throws Exception {
		savePath("ma");
		TrialNewsTest.network(ConnectivityManager.TYPE_WIFI);
		File f101 = CoursewareTest.download(CoursewareTest.videos(1), 0);
		File f201 = CoursewareTest.download(CoursewareTest.videos(2), 0);
		SAApplication app = (SAApplication) RuntimeEnvironment.getApplication();
		// The entry is 25000 of 100000 bytes in, which the row shows as 25%.
		app.getDownloadQueue().add(item(301, 100000, 25000));

		ActivityDownloadManage m = start(ActivityDownloadManage.class, null);
		assertTrue(((TextView) m.findViewById(R.id.storage_stat)).getText().toString().startsWith("存储总空间："));
		ListView queue = (ListView) m.findViewById(R.id.downloading_list);
		View row = queue.getAdapter().getView(0, null, queue);
		assertEquals("视频301", ((TextView) row.findViewById(R.id.downloading_item_title)).getText().toString());
		assertEquals("25%", ((TextView) row.findViewById(R.id.downloading_item_status)).getText().toString());
		// Choosing item 0 of the row's dialog cancels the entry, and with the queue empty its list
		// is hidden.
		CoursewareTest.choose(m, R.id.downloading_list, 0, 0);
		assertTrue(app.getDownloadQueue().isEmpty());
		assertEquals(View.GONE, queue.getVisibility());
		// The queue's poll, due two seconds after opening, sees it shrunk and stops.
		waitFor(() -> m.downloadingCount == 0);

		ExpandableListView done = (ExpandableListView) m.findViewById(R.id.downloaded_list);
		// Finished videos are grouped by course, with one group each for courses 1 and 2, in that
		// order.
		assertEquals(2, done.getExpandableListAdapter().getGroupCount());
		assertEquals("课程1", ((TextView) done.getExpandableListAdapter().getGroupView(0, true, null, done)).getText().toString());
		assertEquals("课程2", ((TextView) done.getExpandableListAdapter().getGroupView(1, true, null, done)).getText().toString());
		done.performItemClick(null, 1, 101);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent play = shadowOf(m).getNextStartedActivity();
		assertEquals(ActivityCoursewarePlay.class.getName(), play.getComponent().getClassName());
		assertEquals(101, play.getIntExtra("videoid", 0));

		// In flat positions, group 0 is at 0, video 101 at 1, group 1 at 2 and video 201 at 3.
		// Item 1 of the row's dialog deletes, once the positive button confirms it.
		done.performItemClick(null, 3, 201);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertFalse(f201.exists());
		assertTrue(f101.exists());
		// Only the deleted file goes, and the course left without videos drops out of the list.
		assertEquals(1, done.getExpandableListAdapter().getGroupCount());
	}
}

/*
 * Covers the main screen and the offers the app makes around it. On a large-screen configuration
 * the login screen offers another client, and the main screen offers the version named in its
 * intent extras. Accepting either offer downloads an APK into the external Downloads folder and
 * opens the package installer; on failure it shows a toast, closes its progress dialog and ends
 * its worker thread. Further tests open the help page, check which main buttons each login mode
 * allows, and confirm that back logs out and exits.
 */
package net.brasalia.sa.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import java.io.File;
import java.security.Permission;
import java.util.Set;

import net.brasalia.sa.android.AppConfig;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainTest extends AppTest {

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static File downloads() {
		// Both offered APKs are saved here, one as sahd.apk and one under the version name.
		return RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
	}

	@Test
	public void helpButtonsOpenTheHelpPage() {
		ActivityLogin login = start(ActivityLogin.class, null);
		login.findViewById(R.id.btn_help).performClick();
		ActivityHelp help = start(ActivityHelp.class, shadowOf(login).getNextStartedActivity());
		// The login help button opens ActivityHelp, whose web view loads the server's mobile help
		// page.
		assertEquals("http://api.service.example/api/mobile/mobile_help.jsp",
				shadowOf((WebView) help.findViewById(R.id.wv_help_content)).getLastLoadedUrl());
		ActivityMain main = start(ActivityMain.class, null);
		main.findViewById(R.id.btn_help).performClick();
		assertEquals(ActivityHelp.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "w800dp-h1000dp")
	public void tabletOfferDownloadsAndOpensInstaller() throws Exception {
		// The w800dp-h1000dp qualifiers give a large screen, on which login opens with the
		// other-client offer.
		ActivityLogin login = start(ActivityLogin.class, null);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent install = nextStarted(login);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(20000, new File(downloads(), "sahd.apk").length());
		// Once the offer is accepted, otherclient is stored as no.
		assertEquals("no", LoginTest.prefs().getString("otherclient", null));
	}

	@Test
	@Config(qualifiers = "w800dp-h1000dp")
	public void tabletDownloadThatFailsSaysSoClosesItsProgressAndEnds() throws Exception {
		File target = new File(downloads(), "sahd.apk");
		target.delete();
		assertTrue(target.mkdirs()); // a folder where the file goes, so the write fails
		start(ActivityLogin.class, null);
		acceptedDownloadFailsAndEnds("客户端下载失败：");
	}

	/** Accepts the offer shown; its download fails with this toast, closes its progress and ends its worker. */
	static void acceptedDownloadFailsAndEnds(String toast) throws Exception {
		// Threads are taken before the click, so workersEnded can find the worker the click starts
		// and check that it has ended.
		Set<Thread> before = threads();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The latest dialog after the click is the progress one, kept so the test can check that
		// it closes.
		AlertDialog progress = dialog();
		// Toasts are matched by prefix, since the failure's detail follows the prefix.
		waitFor(() -> latestToast() != null && latestToast().startsWith(toast));
		workersEnded(before);
		assertFalse(progress.isShowing());
	}

	@Test
	@Config(qualifiers = "w800dp-h1000dp")
	public void tabletOfferRefusedIsNotShownAgain() {
		start(ActivityLogin.class, null);
		AlertDialog offer = dialog();
		click(offer.getButton(DialogInterface.BUTTON_NEGATIVE));
		ShadowAlertDialog.reset();
		start(ActivityLogin.class, null);
		// A refused offer is remembered, so the next start shows no dialog at all.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void updateOfferDownloadsApkOrIsCancelledForThatVersion() throws Exception {
		Intent toMain = LoginTest.signIn("zhao", "secret3");
		ActivityMain main = start(ActivityMain.class, toMain);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent install = nextStarted(main);
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The update APK is saved under its version name.
		assertEquals(30000, new File(downloads(), "2.2.apk").length());

		ShadowAlertDialog.reset();
		main = start(ActivityMain.class, toMain);
		click(dialog().getButton(DialogInterface.BUTTON_NEGATIVE));
		// Cancelling stores the declined version, and the next start with the same extras offers
		// nothing.
		assertEquals("2.2", LoginTest.prefs().getString("lastversioncancel", null));
		ShadowAlertDialog.reset();
		start(ActivityMain.class, toMain);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void versionNewerByNumberIsOfferedAndAFailedDownloadSaysSoAndEnds() throws Exception {
		// Only extras are given, with no sign-in. Version 10.0 must still be offered, though it
		// would rank below a single-digit version if compared as text, and its download fails.
		Intent toMain = new Intent().putExtra("lastversion", "10.0").putExtra("lastupdate", "新版")
				.putExtra("lasturl", "http://api.service.example/missing.apk").putExtra("lastlength", 100);
		start(ActivityMain.class, toMain);
		acceptedDownloadFailsAndEnds("升级失败：");
	}

	/**
	 * Lists the main-screen buttons in the same order as the screens they open in the normal-mode
	 * test.
	 */
	static final int[] BUTTONS = { R.id.btn_announce, R.id.btn_coursetry, R.id.btn_myclass, R.id.btn_qacenter,
			R.id.btn_download_manage, R.id.btn_study_history, R.id.btn_setting };

	@Test
	public void eachModeOpensItsScreensAndRefusesTheRest() throws Exception {
		Class<?>[] normal = { ActivityNewsList.class, ActivityCourseTryList.class, ActivityMyCourses.class,
				ActivityTopicList.class, ActivityDownloadManage.class, ActivityStudyHistory.class, ActivityUserSetting.class };
		// commit writes the mode before the screen starts, so the screen reads the mode chosen
		// here.
		LoginTest.prefs().edit().putInt("loginmode", AppConfig.LOGIN_MODE_NORMAL).commit();
		ActivityMain main = start(ActivityMain.class, null);
		for (int i = 0; i < BUTTONS.length; i++) {
			main.findViewById(BUTTONS[i]).performClick();
			assertEquals(normal[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		assertEquals(R.drawable.main_button_bg_left, resId(main.findViewById(R.id.btn_myclass).getBackground()));

		freshProcess();
		LoginTest.prefs().edit().putInt("loginmode", AppConfig.LOGIN_MODE_ANONYMOUS).commit();
		main = start(ActivityMain.class, null);
		// A guest is refused btn_myclass with a toast and a disabled background, while the
		// announcements still open.
		main.findViewById(R.id.btn_myclass).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("游客登录不能使用此功能", latestToast());
		assertEquals(R.drawable.main_button_bg_left_disabled, resId(main.findViewById(R.id.btn_myclass).getBackground()));
		main.findViewById(R.id.btn_announce).performClick();
		assertEquals(ActivityNewsList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		freshProcess();
		LoginTest.prefs().edit().putInt("loginmode", AppConfig.LOGIN_MODE_LOCAL).commit();
		main = start(ActivityMain.class, null);
		// Offline mode refuses btn_coursetry in the same way, while the study history still opens.
		main.findViewById(R.id.btn_coursetry).performClick();
		assertEquals("离线登录不能使用此功能", latestToast());
		assertEquals(R.drawable.main_button_bg_right_disabled, resId(main.findViewById(R.id.btn_coursetry).getBackground()));
		main.findViewById(R.id.btn_study_history).performClick();
		assertEquals(ActivityStudyHistory.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@SuppressWarnings("removal")
	public void backAsksThenLogsOutAndEnds() throws Exception {
		LoginTest.signIn("sun", "secret4");
		ActivityMain main = start(ActivityMain.class, null);
		main.onBackPressed();
		// A one-element array lets the SecurityManager's method record the exit status.
		int[] exitStatus = { -1 };
		SecurityManager before = System.getSecurityManager();
		// The manager allows every permission but stops System.exit, recording its status and
		// throwing instead, so the test JVM keeps running.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exitStatus[0] = status;
				throw new SecurityException("exit");
			}
		});
		try {
			click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
			// Exit may come from this thread, where its exception is caught below, or from
			// another, hence the wait.
			waitFor(() -> exitStatus[0] == 0);
		} catch (SecurityException expected) {
		} finally {
			// Restoring the previous manager keeps the stub from reaching later tests.
			System.setSecurityManager(before);
		}
		assertTrue(main.isFinishing());
		assertEquals(0, exitStatus[0]);
		// Logging out removed the user's token from the backend.
		assertFalse(backend.tokens.containsValue("sun"));
	}
}

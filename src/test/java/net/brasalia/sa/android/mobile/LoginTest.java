/*
 * Covers the login screen: online sign-in against the in-process backend, input checks, local
 * sign-in from the stored account, and guest sign-in. signIn is also the entry point other tests
 * share: addUser registers the account with the backend, typed fills the form, and the click
 * yields the intent for the main screen. Outcomes are checked through the login mode and name in
 * shared preferences, the push alias and the user_login table.
 */
package net.brasalia.sa.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;

import net.brasalia.sa.android.AppConfig;
import net.brasalia.util.Encrypt;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTest {

	/**
	 * The backend's maps are shared with its serving threads, hence the lock. Ids follow the map
	 * size, so the first user added gets 5000 and the next gets 5001.
	 */
	static void addUser(String name, String password) throws Exception {
		synchronized (backend) {
			backend.users.put(name, new JSONObject().put("userid", 5000 + backend.users.size()).put("password", password));
		}
	}

	static ActivityLogin typed(String name, String password) {
		ActivityLogin a = start(ActivityLogin.class, null);
		((EditText) a.findViewById(R.id.login_username)).setText(name);
		((EditText) a.findViewById(R.id.login_userpassword)).setText(password);
		return a;
	}

	static SharedPreferences prefs() {
		// Opens the app's preference file in private mode (0).
		return RuntimeEnvironment.getApplication().getSharedPreferences("net.brasalia.sa.android.mobile", 0);
	}

	/** Signs in online as the program does and returns the main screen's intent. */
	static Intent signIn(String name, String password) throws Exception {
		addUser(name, password);
		ActivityLogin a = typed(name, password);
		a.findViewById(R.id.login_button_login).performClick();
		return nextStarted(a);
	}

	@Test
	public void onlineSignInSavesUserAndOpensMain() throws Exception {
		Intent main = signIn("zhang", "secret1");
		assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
		// Version data from the login answer is handed to the main screen as extras.
		assertEquals("2.2", main.getStringExtra("lastversion"));
		assertTrue(main.getStringExtra("lasturl").endsWith("/app/2.2.apk"));
		assertEquals(AppConfig.LOGIN_MODE_NORMAL, prefs().getInt("loginmode", -1));
		assertEquals("zhang", prefs().getString("loginname", null));
		// The push alias is the backend's user id as text.
		assertEquals(String.valueOf(backend.users.get("zhang").getInt("userid")), JPushInterface.getAlias());

		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("sa.db3").getPath(), null, 0);
		Cursor c = db.rawQuery("select userpwd from user_login where username=?", new String[] { "zhang" });
		assertTrue(c.moveToFirst());
		// The stored password is not the plain text, but it decrypts back to it with Encrypt.
		assertNotEquals("secret1", c.getString(0));
		assertEquals("secret1", Encrypt.decrypt(c.getString(0)));
		c.close();
		db.close();
	}

	@Test
	public void signInErrorsEachGiveTheirToast() throws Exception {
		ActivityLogin a = typed("", "secret1");
		a.findViewById(R.id.login_button_login).performClick();
		assertEquals("请输入用户名", latestToast());
		((EditText) a.findViewById(R.id.login_username)).setText("li");
		((EditText) a.findViewById(R.id.login_userpassword)).setText("12");
		a.findViewById(R.id.login_button_login).performClick();
		assertEquals("请输入密码", latestToast());
		((EditText) a.findViewById(R.id.login_userpassword)).setText("wrongpass");
		a.findViewById(R.id.login_button_login).performClick();
		// A wrong password is only known once the server answers, hence the wait for the toast,
		// and the screen stays open.
		waitForToast("用户名或密码错误");
		assertFalse(a.isFinishing());
	}

	@Test
	public void localAndGuestSignInAndRememberedPassword() throws Exception {
		signIn("wang", "secret2");
		// After a restart, the form is refilled with the remembered name and password.
		freshProcess();
		ActivityLogin a = start(ActivityLogin.class, null);
		assertEquals("wang", ((EditText) a.findViewById(R.id.login_username)).getText().toString());
		assertEquals("secret2", ((EditText) a.findViewById(R.id.login_userpassword)).getText().toString());

		((EditText) a.findViewById(R.id.login_userpassword)).setText("other");
		// Local sign-in checks the stored account without the server, and a wrong password and an
		// unknown name each get their own toast.
		a.findViewById(R.id.login_button_login_local).performClick();
		assertEquals("密码错误", latestToast());
		((EditText) a.findViewById(R.id.login_username)).setText("nobody");
		a.findViewById(R.id.login_button_login_local).performClick();
		assertEquals("没有找到用户名", latestToast());
		((EditText) a.findViewById(R.id.login_username)).setText("wang");
		((EditText) a.findViewById(R.id.login_userpassword)).setText("secret2");
		a.findViewById(R.id.login_button_login_local).performClick();
		assertEquals(ActivityMain.class.getName(), nextStarted(a).getComponent().getClassName());
		assertEquals(AppConfig.LOGIN_MODE_LOCAL, prefs().getInt("loginmode", -1));

		freshProcess();
		a = start(ActivityLogin.class, null);
		((CheckBox) a.findViewById(R.id.cb_save_password)).setChecked(false);
		a.findViewById(R.id.login_button_login_anonymous).performClick();
		assertEquals(ActivityMain.class.getName(), nextStarted(a).getComponent().getClassName());
		assertEquals(AppConfig.LOGIN_MODE_ANONYMOUS, prefs().getInt("loginmode", -1));

		freshProcess();
		a = start(ActivityLogin.class, null);
		assertEquals("wang", ((EditText) a.findViewById(R.id.login_username)).getText().toString());
		assertEquals("", ((EditText) a.findViewById(R.id.login_userpassword)).getText().toString());
	}
}

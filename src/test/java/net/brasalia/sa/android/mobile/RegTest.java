/*
 * Drives registration through the screens. One test goes from the login screen to registration,
 * fills every field, asks for an SMS code, reads that code from the backend's record of sent
 * codes, registers, and then signs in with the new account. The other gives each field a bad value
 * and then a good one. While an earlier field is bad, the later fields are still empty, so each
 * expected toast also shows that the checks run in field order.
 */
package net.brasalia.sa.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;

public class RegTest extends AppTest {

	static void fill(ActivityReg a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void registeredUserCanSignIn() throws Exception {
		ActivityLogin login = start(ActivityLogin.class, null);
		login.findViewById(R.id.btn_reg).performClick();
		ActivityReg a = start(ActivityReg.class, shadowOf(login).getNextStartedActivity());
		fill(a, R.id.reg_username, "chen");
		fill(a, R.id.reg_userpassword, "pass1234");
		fill(a, R.id.reg_userpassword2, "pass1234");
		fill(a, R.id.reg_realname, "陈明");
		fill(a, R.id.reg_mobile, "13800000001");
		Button send = (Button) a.findViewById(R.id.btn_sendvcode);
		send.performClick();
		assertFalse(send.isEnabled());
		// The wait needs two things: a code recorded under the mobile number, and the button label
		// turned into digits. Only then can the line below read the code.
		waitFor(() -> backend.smsCodes.containsKey("13800000001") && send.getText().toString().matches("\\d+"));
		fill(a, R.id.reg_vcode, backend.smsCodes.get("13800000001"));
		a.findViewById(R.id.btn_reg).performClick();
		waitForToast("注册成功！请返回登录。");
		assertTrue(a.isFinishing());
		// The mobile number, the password and the name go over TLS.
		assertTrue(backend.overTls.containsAll(java.util.List.of("/api/mobile/verifycodebysms.jsp", "/api/mobile/userreg.jsp")));

		ActivityLogin again = LoginTest.typed("chen", "pass1234");
		again.findViewById(R.id.login_button_login).performClick();
		assertEquals(ActivityMain.class.getName(), nextStarted(again).getComponent().getClassName());
	}

	@Test
	public void eachFieldCheckGivesItsToast() throws Exception {
		ActivityReg a = start(ActivityReg.class, null);
		// Each row holds an R.id field name, the text to type, and the toast expected on submit,
		// or null for a valid value that is typed without submitting. For example, username x
		// fails the two-character minimum before the still-empty password is looked at.
		String[][] steps = {
				{ "reg_username", "x", "用户名至少2个字符" }, { "reg_username", "xiaoming", null },
				{ "reg_userpassword", "123", "密码至少4个字符" }, { "reg_userpassword", "1234", null },
				{ "reg_userpassword2", "9999", "两次密码输入不一致" }, { "reg_userpassword2", "1234", null },
				{ "reg_realname", "王", "姓名至少2个字" }, { "reg_realname", "王五", null },
				{ "reg_mobile", "2380000000", "请输入正确的手机号码" }, { "reg_mobile", "13800000002", null },
				{ "reg_vcode", "12", "请输入短信验证码" }, { "reg_vcode", "000000", null } };
		for (String[] s : steps) {
			// The view id is looked up by reflection on the generated R.id class, so a renamed id
			// fails here with NoSuchFieldException.
			fill(a, R.id.class.getField(s[0]).getInt(null), s[1]);
			if (s[2] != null) {
				a.findViewById(R.id.btn_reg).performClick();
				assertEquals(s[2], latestToast());
			}
		}
		a.findViewById(R.id.btn_reg).performClick();
		// The code 000000 passes every local check, so this refusal comes from the backend.
		waitForToast("注册失败：验证码错误");
		((EditText) a.findViewById(R.id.reg_mobile)).setText("123");
		// The send-code button checks the mobile number on its own, so a three-digit number is
		// refused with the same toast as on submit.
		a.findViewById(R.id.btn_sendvcode).performClick();
		assertEquals("请输入正确的手机号码", latestToast());
	}
}

/*
 * Covers buying course suites against the shared backend. The tests list paid courses, order a
 * suite and pay on the payment page, reach prepay for an existing unpaid order, and check the
 * refusals when suites are too few or unknown. Orders are created by the app or by
 * backend.buySuite and are marked paid only through markPaid. Both helpers hold the backend's lock
 * while they change its orders. loadedBuy is the common way into the buy screen and returns once
 * the screen has either loaded its suites or finished.
 */
package net.brasalia.sa.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ShopTest extends AppTest {

	/** Billing never pays; only a test marks an order paid. */
	static void markPaid(String user, int type) throws Exception {
		synchronized (backend) {
			// Every order of this user and suite type changes. Orderstatus 1 is what these tests
			// treat as paid and 0 as unpaid.
			for (JSONObject o : backend.orders.values())
				if (o.getString("user").equals(user) && o.getInt("type") == type)
					o.put("orderstatus", 1);
		}
	}

	static void paidOrder(String user, int type) throws Exception {
		synchronized (backend) {
			// The lock is released before markPaid, which takes it again for its own loop.
			backend.buySuite(type, user);
		}
		markPaid(user, type);
	}

	static ActivityBuy loadedBuy(Intent intent) throws Exception {
		ActivityBuy buy = start(ActivityBuy.class, intent);
		// Returns when the suites are loaded (buy.ok), or when the screen finishes with no dialog
		// created since the last reset; the caller must tell these apart. That is why callers
		// reset ShadowAlertDialog first, so a dialog left by an earlier screen does not count.
		waitFor(() -> buy.ok || ShadowAlertDialog.getLatestAlertDialog() == null && buy.isFinishing());
		return buy;
	}

	@Test
	public void myCoursesListsPaidCoursesWithThumbnails() throws Exception {
		LoginTest.signIn("qian", "secret5");
		paidOrder("qian", 2);
		ActivityMyCourses a = start(ActivityMyCourses.class, null);
		ListView lv = TrialNewsTest.loadedList(a, R.id.listview_mycourses);
		// The paid type-2 suite gives one course, id 3, whose thumbnail lands in the files folder
		// as 3.png. Clicking its row starts the video list with that class id and name.
		assertEquals(1, lv.getAdapter().getCount());
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "3.png").length() > 0);
		lv.performItemClick(null, 0, 3);
		Intent videos = shadowOf(a).getNextStartedActivity();
		assertEquals(3, videos.getIntExtra("classid", 0));
		assertEquals("税法", videos.getStringExtra("classname"));

		// Without courses in the seed, the backend's answer is invalid, so the screen toasts
		// invalid data and its worker must end. The finally restores the shared seed for later
		// tests.
		org.json.JSONArray courses = backend.seed.getJSONArray("courses");
		backend.seed.remove("courses");
		try {
			java.util.Set<Thread> before = threads();
			start(ActivityMyCourses.class, null);
			waitForToast(a.getString(R.string.http_result_invalid_data));
			workersEnded(before);
		} finally {
			backend.seed.put("courses", courses);
		}
	}

	@Test
	public void newOrderIsPaidThroughThePaymentPageAndListReloads() throws Exception {
		LoginTest.signIn("sunli", "secret6");
		ActivityMyCourses courses = start(ActivityMyCourses.class, null);
		// With nothing bought yet, the course list asks to buy, and confirming starts the buy
		// screen.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		Intent toBuy = shadowOf(courses).getNextStartedActivity();

		ShadowAlertDialog.reset();
		ActivityBuy buy = loadedBuy(toBuy);
		assertEquals("基础套餐", ((TextView) buy.findViewById(R.id.namea)).getText().toString());
		assertEquals("价格：300", ((TextView) buy.findViewById(R.id.pricet)).getText().toString());
		click(buy.findViewById(R.id.suitea));
		// Confirming creates an unpaid order (orderstatus 0) and starts the pay screen with that
		// order's id.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		Intent toPay = nextStarted(buy);
		int orderid = toPay.getIntExtra("orderid", 0);
		assertEquals(0, backend.orders.get(orderid).getInt("orderstatus"));

		ActivityPay pay = start(ActivityPay.class, toPay);
		assertEquals("https://learning.example/api/mobile/pay.jsp?orderid=" + orderid,
				shadowOf((WebView) pay.findViewById(R.id.web_pay)).getLastLoadedUrl());
		// The order is marked paid before payok is called on a JsObj built for the pay screen.
		// Payok then sets result 1000.
		markPaid("sunli", 1);
		new JsObj(pay).payok(orderid);
		assertEquals(1000, shadowOf(pay).getResultCode());
		// Result 1000 is passed back by hand at each step. The buy screen finishes on it, and the
		// course list reloads, now with two courses from suite 1.
		shadowOf(buy).receiveResult(toPay, 1000, null);
		assertTrue(buy.isFinishing());
		shadowOf(courses).receiveResult(toBuy, 1000, null);
		ListView lv = (ListView) courses.findViewById(R.id.listview_mycourses);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);

		ShadowAlertDialog.reset();
		// Once suite a is paid, tapping it again only toasts. The latest dialog is still the
		// progress dialog, so no confirm dialog opened.
		buy = loadedBuy(null);
		click(buy.findViewById(R.id.suitea));
		assertEquals("您已购买了该套餐", latestToast());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog);
	}

	@Test
	public void unpaidSuiteTwoOrderGoesThroughPrepay() throws Exception {
		LoginTest.signIn("zhou", "secret7");
		ActivityBuy buy = loadedBuy(null);
		click(buy.findViewById(R.id.suiteb));
		// The first tap creates an unpaid order for suite b. On a fresh buy screen, the same tap
		// goes straight to prepay for that order without asking again.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		nextStarted(buy);
		ShadowAlertDialog.reset();
		buy = loadedBuy(null);
		click(buy.findViewById(R.id.suiteb));
		Intent toPrepay = shadowOf(buy).getNextStartedActivity();
		assertEquals(ActivityPrepay.class.getName(), toPrepay.getComponent().getClassName());
		ActivityPrepay prepay = start(ActivityPrepay.class, toPrepay);
		click(prepay.findViewById(R.id.alipay_mobile_page));
		Intent toPay = shadowOf(prepay).getNextStartedActivity();
		// Prepay passes its order id on to the pay screen, then hands result 1000 back to its
		// caller and finishes.
		assertEquals(toPrepay.getIntExtra("orderid", -1), toPay.getIntExtra("orderid", 0));
		shadowOf(prepay).receiveResult(toPay, 1000, null);
		assertEquals(1000, shadowOf(prepay).getResultCode());
		assertTrue(prepay.isFinishing());

		click(buy.findViewById(R.id.btn_intro));
		assertEquals(ActivityCourseIntro.class.getName(), shadowOf(buy).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void fewerThanThreeSuitesIgnoreTapsAndRefusedOrderToasts() throws Exception {
		LoginTest.signIn("wu", "secret8");
		org.json.JSONArray suites = backend.seed.getJSONArray("suites");
		// With only two suites, the load is reported as failed, and a tap on suite a neither opens
		// a confirm dialog nor starts a screen.
		backend.seed.put("suites", new org.json.JSONArray().put(suites.get(0)).put(suites.get(1)));
		try {
			ActivityBuy buy = start(ActivityBuy.class, null);
			waitForToast("套餐信息下载失败");
			click(buy.findViewById(R.id.suitea));
			assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog);
			assertNull(shadowOf(buy).getNextStartedActivity());
		} finally {
			backend.seed.put("suites", suites);
		}
		ActivityBuy buy = loadedBuy(null);
		// Changing the third suite's type to 9 after the screen loaded makes the order name a type
		// the backend does not know. Type 3 is put back in the finally.
		backend.seed.getJSONArray("suites").getJSONObject(2).put("type", 9);
		try {
			click(buy.findViewById(R.id.suitet));
			click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
			waitForToast("购买失败：套餐不存在");
		} finally {
			backend.seed.getJSONArray("suites").getJSONObject(2).put("type", 3);
		}
	}
}

/*
 * Checks the first-start guide. The splash opens ActivityHelpFlipper, whose three pages are walked
 * by left flings while the indicator dots and the start button follow the page. The start button
 * leads to login, and a later splash start goes straight to login.
 */
package net.brasalia.sa.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GuideTest extends AppTest {

	/**
	 * Calls onFling directly with a touch moving from x 400 to x 50 at a velocity of -2000, a
	 * fling to the left that advances one page.
	 */
	static void swipeLeft(ActivityHelpFlipper a) {
		a.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 100, 0),
				MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 50, 100, 0), -2000, 0);
	}

	static int dot(ActivityHelpFlipper a, int id) {
		return resId(((ImageView) a.findViewById(id)).getDrawable());
	}

	@Test
	public void firstStartShowsGuideOnceThenLogin() throws Exception {
		ActivitySplash splash = start(ActivitySplash.class, null);
		Intent guide = shadowOf(splash).getNextStartedActivity();
		assertEquals(ActivityHelpFlipper.class.getName(), guide.getComponent().getClassName());

		ActivityHelpFlipper a = Robolectric.buildActivity(ActivityHelpFlipper.class, guide).setup().get();
		View startButton = a.findViewById(R.id.btn_start);
		assertEquals(View.GONE, startButton.getVisibility());
		assertEquals(R.drawable.ic_switcher_focused, dot(a, R.id.ic_switcher_0));
		assertEquals(R.drawable.a1, resId(((ImageView) a.vs.getCurrentView()).getDrawable()));
		swipeLeft(a);
		assertEquals(R.drawable.ic_switcher_focused, dot(a, R.id.ic_switcher_1));
		assertEquals(R.drawable.ic_switcher_unfocused, dot(a, R.id.ic_switcher_0));
		assertEquals(View.GONE, startButton.getVisibility());
		swipeLeft(a);
		assertEquals(R.drawable.ic_switcher_focused, dot(a, R.id.ic_switcher_2));
		// The start button appears only once the third page is reached.
		assertEquals(View.VISIBLE, startButton.getVisibility());
		startButton.performClick();
		assertEquals(ActivityLogin.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// The guide has been seen, so the second splash start skips it.
		splash = start(ActivitySplash.class, null);
		assertEquals(ActivityLogin.class.getName(), nextStarted(splash).getComponent().getClassName());
		// The timer's thread finishes the splash after starting login; let it end inside this test.
		waitFor(splash::isFinishing);
	}
}

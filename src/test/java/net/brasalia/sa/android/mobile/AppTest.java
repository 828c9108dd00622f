package net.brasalia.sa.android.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Each test is a fresh start of the app's process against the one backend stand-in. */
@RunWith(RobolectricTestRunner.class)
// Conscrypt, installed first, breaks the JDK's TLS in the backend stand-in's server, sharing the JVM.
@ConscryptMode(ConscryptMode.Mode.OFF)
// One graphics mode for all, so every test shares one sandbox and the one backend; pictures decode for real.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
	static Backend backend;
	static final List<ActivityController<?>> started = new ArrayList<>();

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = Backend.start();
	}

	@Before
	public void freshProcess() throws Exception {
		for (Class<?> c : new Class<?>[] { net.brasalia.sa.android.AppConfig.class, net.brasalia.JsonHttpClient.class }) {
			for (java.lang.reflect.Field f : c.getDeclaredFields()) {
				if (f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	/** Ends the process: its activities are destroyed, so no player's timer ticks into the next test. */
	@After
	public void endProcess() {
		for (ActivityController<?> c : started)
			c.close();
		started.clear();
	}

	/** Destroys an activity that start() began, as leaving it does. */
	static void destroy(Activity a) {
		for (ActivityController<?> c : started)
			if (c.get() == a) {
				started.remove(c);
				c.close();
				return;
			}
	}

	/** Runs the main looper until the condition holds, while background threads work. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the activity to start another one and returns its intent. */
	static Intent nextStarted(Activity a) throws InterruptedException {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The threads alive now, so that a later check can tell which ones a step started. */
	static Set<Thread> threads() {
		return new HashSet<>(Thread.getAllStackTraces().keySet());
	}

	/** Waits until every worker thread started since then has ended, as each should once its answer is shown. */
	static void workersEnded(Set<Thread> before) throws InterruptedException {
		waitFor(() -> threads().stream().allMatch(t -> before.contains(t) || !t.getName().startsWith("Thread-")));
	}

	static void click(android.view.View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String waitForToast(String text) throws InterruptedException {
		waitFor(() -> ShadowToast.showedToast(text));
		return text;
	}

	static String latestToast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? null : ShadowToast.getTextOfLatestToast();
	}

	static int resId(android.graphics.drawable.Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		Intent i = intent == null ? new Intent(RuntimeEnvironment.getApplication(), cls) : intent.setClass(RuntimeEnvironment.getApplication(), cls);
		ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
		started.add(c);
		return c.get();
	}
}

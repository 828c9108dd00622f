package net.brasalia.sa.android.mobile;


import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part for the README's start command: launches ActivitySplash as the launcher would,
 * then follows the app's own flow, printing each screen and saving a PNG of it under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AppTest {

	@Test
	public void launch() throws Exception {
		Activity a = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		for (int screen = 1; a != null; screen++) {
			System.out.println("screen " + screen + ": " + a.getClass().getSimpleName());
			View root = a.getWindow().getDecorView();
			Bitmap bm = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bm));
			try (FileOutputStream out = new FileOutputStream(new File("target", "screen" + screen + "-" + a.getClass().getSimpleName() + ".png"))) {
				bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			if (a instanceof ActivityLogin)
				break;
			if (a instanceof ActivityHelpFlipper) {
				// The first start's guide waits for the user: swipe through its pages, then start.
				GuideTest.swipeLeft((ActivityHelpFlipper) a);
				GuideTest.swipeLeft((ActivityHelpFlipper) a);
				a.findViewById(R.id.btn_start).performClick();
			}
			Intent next = nextStarted(a);
			a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
	}
}

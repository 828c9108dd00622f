/*
 * Loads an image from a URL into a Drawable, naming it after the given file string, and returns
 * null after logging when the stream cannot be opened or read.
 */
package net.brasalia;

import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class BrasaliaUtil {
	private static Drawable loadImageFromNetwork(String imageUrl, String localfile) {
		Drawable drawable = null;
		try (InputStream is = new URL(imageUrl).openStream()) {
			drawable = Drawable.createFromStream(is, localfile);
		} catch (IOException e) {
			Log.e("BrasaliaUtil.loadImageFromNetwork", e.toString());
		}
		return drawable;
	}
	
}

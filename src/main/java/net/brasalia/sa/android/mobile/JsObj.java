/*
 * Lets page JavaScript call payok, which sets result code 1000 and closes the host activity.
 */
package net.brasalia.sa.android.mobile;

import android.app.Activity;
import android.webkit.JavascriptInterface;

public class JsObj {
	
	private Activity context;

	public JsObj(Activity con){
		context = con;
	}

	@JavascriptInterface
	public void payok(int oid){
		context.setResult(1000);
		context.finish();
	}
	
}

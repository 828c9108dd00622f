/*
 * Loads an order's payment page in a WebView with JavaScript on and a JsObj bridge exposed, so the
 * page can call back into this activity. The back button finishes without this class setting any
 * result itself. Pauses and resumes are reported to the analytics agent.
 */
package net.brasalia.sa.android.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

/**
 * The payment page of the order in the extra "orderid". The page calls JsObj.payok when the order
 * is paid, which returns result 1000 and closes this screen.
 */
public class ActivityPay extends Activity {
	Resources rs;

	private void setWindowTitle() {
		TextView tv_title = (TextView) findViewById(R.id.title_text);
		if (tv_title != null) {
			tv_title.setText(rs.getString(R.string.title_activity_pay));
		}
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		rs = getResources();
		setWindowTitle();

		findViewById(R.id.btn_goback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Defaults to 0 when the caller passed no orderid, and that 0 is still sent in the query.
		int orderid = getIntent().getIntExtra("orderid", 0);
		WebView wv = (WebView) findViewById(R.id.web_pay);
		// Both of these steps must come before loadUrl. An added interface is only visible to
		// pages loaded after it, and the page's script needs JavaScript enabled.
		wv.getSettings().setJavaScriptEnabled(true);
		wv.addJavascriptInterface(new JsObj(this), "JsObj");
		wv.setWebViewClient(new WebViewClient());
		wv.loadUrl("https://learning.example/api/mobile/pay.jsp?orderid=" + orderid);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}

/*
 * Shows a help page inside a WebView under a title bar. The back button finishes the activity, and
 * pauses and resumes are reported to the analytics agent.
 */
package net.brasalia.sa.android.mobile;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

/**
 * The help page: api_url_mobile_help shown in a WebView.
 */
public class ActivityHelp extends Activity {
	Resources rs;

	private void setWindowTitle() {
		TextView tv_title = (TextView) findViewById(R.id.title_text);
		// Null when the layout has no title_text view; the title is then skipped instead of
		// throwing.
		if (tv_title != null) {
			tv_title.setText(rs.getString(R.string.title_activity_help));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		// rs must be set before setWindowTitle runs, because that method reads the title string
		// through it.
		rs = getResources();
		setWindowTitle();

		findViewById(R.id.btn_goback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		WebView wv = (WebView) findViewById(R.id.wv_help_content);
		// A plain WebViewClient keeps links tapped in the page loading inside this WebView instead
		// of handing them to another app.
		wv.setWebViewClient(new WebViewClient());
		wv.loadUrl(rs.getString(R.string.api_url_mobile_help));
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

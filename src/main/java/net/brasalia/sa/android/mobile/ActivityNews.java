/*
 * Shows one news page in a WebView under a title bar. The back button finishes the activity, and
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
 * One news item: the page named by the extra "URL" shown in a WebView.
 */
public class ActivityNews extends Activity {
	Resources rs;

	private void setWindowTitle() {
		TextView tv_title = (TextView) findViewById(R.id.title_text);
		if (tv_title != null) {
			tv_title.setText(rs.getString(R.string.title_activity_news));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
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

		WebView wv = (WebView) findViewById(R.id.wv_news_detail);
		// A plain WebViewClient keeps links tapped in the article loading inside this WebView
		// instead of handing them to another app.
		wv.setWebViewClient(new WebViewClient());
		// The address comes only from the caller's intent; this screen builds no URL of its own.
		wv.loadUrl(getIntent().getStringExtra("URL"));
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

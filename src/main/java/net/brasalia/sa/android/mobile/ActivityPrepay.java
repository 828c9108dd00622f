/*
 * Lets the user pick a payment route for an order and passes a completed payment back to whoever
 * started this screen. The mobile-page button starts ActivityPay for a result with the same
 * orderid. The back button finishes without setting a result. Pauses and resumes are reported to
 * the analytics agent.
 */
package net.brasalia.sa.android.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

/**
 * Payment choice for an unpaid order (extra "orderid"): the mobile page opens ActivityPay, whose
 * result 1000 is handed back to the caller.
 */
public class ActivityPrepay extends Activity {
	Resources rs;
	int orderid;

	private void setWindowTitle() {
		TextView tv_title = (TextView) findViewById(R.id.title_text);
		if (tv_title != null) {
			tv_title.setText(rs.getString(R.string.title_activity_pay));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prepay);
		rs = getResources();
		setWindowTitle();
		// Read once here and passed on unchanged; it is 0 if the caller gave none.
		orderid = getIntent().getIntExtra("orderid", 0);

		findViewById(R.id.btn_goback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.alipay_mobile_page).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityPrepay.this, ActivityPay.class);
				intent.putExtra("orderid", orderid);
				// Request code 1000 is sent, but onActivityResult below checks only the result
				// code.
				startActivityForResult(intent, 1000);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as the cancel result when the pay screen is left with back, keeps
		// this screen open for another try.
		if (resultCode == 1000) {
			// setResult must come before finish, or the caller would not receive 1000.
			setResult(1000);
			finish();
		}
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

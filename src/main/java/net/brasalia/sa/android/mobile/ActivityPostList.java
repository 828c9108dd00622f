/*
 * Shows a forum topic and its replies in a list, with a reply box as the list footer. Fetching and
 * posting run through JsonHttpClient on plain worker threads. Each worker dismisses the shared
 * progress dialog and then either signals the main-thread handler by code (1319 after a load, 1320
 * after a saved reply) or toasts the server's detail or an invalid-data message. Loaded JSON
 * reaches the handler through the jo field. A saved reply clears the box and triggers a fresh
 * load.
 */
package net.brasalia.sa.android.mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.brasalia.JsonHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One topic (the Integer extra "tid") with its replies, and a box to post a reply.
 */
public class ActivityPostList extends Activity {
	Resources rs;
	int tid;
	ListView lv;
	EditText reply;
	/**
	 * Written by the load worker before it sends 1319, then read on the main thread when that
	 * message arrives; each later load overwrites it.
	 */
	JSONObject jo;
	ProgressDialog pd;
	Handler handler;

	private void setWindowTitle() {
		TextView tv_title = (TextView) findViewById(R.id.title_text);
		if (tv_title != null) {
			tv_title.setText(rs.getString(R.string.title_activity_postlist));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_list);
		rs = getResources();
		setWindowTitle();
		// 0 when the extra is missing; the value is sent as is in both the list query and the
		// reply.
		tid = getIntent().getIntExtra("tid", 0);

		findViewById(R.id.btn_goback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		lv = (ListView) findViewById(R.id.post_list);
		View footer = LayoutInflater.from(this).inflate(R.layout.view_reply, null);
		// The footer is not selectable, so taps on the reply area do not count as list item
		// clicks.
		lv.addFooterView(footer, null, false);
		reply = (EditText) footer.findViewById(R.id.reply_post_content);
		footer.findViewById(R.id.reply_post_button_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Whitespace-only text is rejected, but accepted text is sent untrimmed, e.g. "
				// ok " is posted with its spaces.
				if (reply.getText().toString().trim().length() == 0) {
					Toast.makeText(getApplication(), R.string.tips_reply_post_no_content, Toast.LENGTH_SHORT).show();
				} else {
					saveReply(reply.getText().toString());
				}
			}
		});

		// Created in onCreate, so it is bound to the main looper and its handleMessage may touch
		// views that the workers must not.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1319) {
					showPosts(jo);
				} else if (msg.what == 1320) {
					Toast.makeText(getApplication(), R.string.tips_reply_post_save_ok, Toast.LENGTH_SHORT).show();
					reply.setText("");
					// Reloading after a save is what makes the new reply appear in the list.
					loadData();
				}
			}
		};
		loadData();
	}

	private void showPosts(JSONObject data) {
		ArrayList<HashMap<String, Object>> arr = new ArrayList<HashMap<String, Object>>();
		// The topic, if present, becomes the first row, followed by each entry of results in
		// order; absent keys become empty strings through optString.
		JSONObject topic = data.optJSONObject("topic");
		if (topic != null) {
			arr.add(row(topic));
		}
		JSONArray ja = data.optJSONArray("results");
		for (int i = 0; ja != null && i < ja.length(); i++) {
			arr.add(row(ja.optJSONObject(i)));
		}
		// A new adapter is set on every load. The footer stays because it belongs to the ListView,
		// not to the adapter.
		lv.setAdapter(new SimpleAdapter(this, arr, R.layout.view_post_list,
				new String[] { "title", "content", "author", "datetime" },
				new int[] { R.id.post_list_item_title, R.id.post_list_item_content, R.id.post_author, R.id.post_postdate }));
	}

	private HashMap<String, Object> row(JSONObject o) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// The server's subject fills the title column; the other three keys keep their names.
		map.put("title", o.optString("subject"));
		map.put("content", o.optString("content"));
		map.put("author", o.optString("author"));
		map.put("datetime", o.optString("datetime"));
		return map;
	}

	/**
	 * Loads the topic and its replies off the main thread. An already showing progress dialog is
	 * reused.
	 */
	private void loadData() {
		if (pd == null || !pd.isShowing()) {
			// The dialog is indeterminate and cancelable: back dismisses it, but the worker keeps
			// running and its result still arrives.
			pd = ProgressDialog.show(this, null, rs.getString(R.string.progressdialog_processing_tips), true, true);
		}
		new Thread() {
			public void run() {
				JsonHttpClient jhc = JsonHttpClient.getInstance(getApplication());
				// The topic id is appended as a query parameter, e.g. tid 57 gives the post list
				// URL followed by ?tid=57.
				jo = jhc.get(rs.getString(R.string.api_url_post_list) + "?tid=" + tid);
				// Dismissed before the result is handled, whatever that result is.
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				if (jo != null) {
					// Only the exact result "success" counts; any other value toasts the detail
					// text the server sent.
					if ("success".equals(jo.optString("result"))) {
						handler.sendEmptyMessage(1319);
					} else {
						final String detail = jo.optString("detail");
						// The toast goes through runOnUiThread because this code runs on the
						// worker thread. detail is copied into a final local first so the Runnable
						// can use it.
						runOnUiThread(new Runnable() { public void run() { Toast.makeText(getApplication(), detail, Toast.LENGTH_SHORT).show(); } });
					}
				} else {
					// A null response gets the generic invalid-data message.
					runOnUiThread(new Runnable() { public void run() { Toast.makeText(getApplication(), rs.getString(R.string.http_result_invalid_data), Toast.LENGTH_SHORT).show(); } });
				}
			}
		}.start();
	}

	/** Posts the reply off the main thread; on success the list is loaded again. */
	private void saveReply(final String content) {
		if (pd == null || !pd.isShowing()) {
			pd = ProgressDialog.show(this, null, rs.getString(R.string.progressdialog_processing_tips), true, true);
		}
		new Thread() {
			public void run() {
				JsonHttpClient jhc = JsonHttpClient.getInstance(getApplication());
				Map<String, String> map = new HashMap<String, String>();
				// The reply is posted as form fields, with the topic id as text under QuestionID.
				map.put("QuestionID", "" + tid);
				map.put("Content", content);
				JSONObject ret = jhc.post(rs.getString(R.string.api_url_reply_question), map);
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				if (ret != null) {
					if ("success".equals(ret.optString("result"))) {
						// The handler then clears the box and reloads the list.
						handler.sendEmptyMessage(1320);
					} else {
						runOnUiThread(new Runnable() { public void run() { Toast.makeText(getApplication(), ret.optString("detail"), Toast.LENGTH_SHORT).show(); } });
					}
				} else {
					runOnUiThread(new Runnable() { public void run() { Toast.makeText(getApplication(), rs.getString(R.string.http_result_invalid_data), Toast.LENGTH_SHORT).show(); } });
				}
			}
		}.start();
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

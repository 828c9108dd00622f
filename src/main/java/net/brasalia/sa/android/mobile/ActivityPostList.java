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
		tid = getIntent().getIntExtra("tid", 0);

		findViewById(R.id.btn_goback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		lv = (ListView) findViewById(R.id.post_list);
		View footer = LayoutInflater.from(this).inflate(R.layout.view_reply, null);
		lv.addFooterView(footer, null, false);
		reply = (EditText) footer.findViewById(R.id.reply_post_content);
		footer.findViewById(R.id.reply_post_button_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (reply.getText().toString().trim().length() == 0) {
					Toast.makeText(getApplication(), R.string.tips_reply_post_no_content, Toast.LENGTH_SHORT).show();
				} else {
					saveReply(reply.getText().toString());
				}
			}
		});

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1319) {
					showPosts(jo);
				} else if (msg.what == 1320) {
					Toast.makeText(getApplication(), R.string.tips_reply_post_save_ok, Toast.LENGTH_SHORT).show();
					reply.setText("");
					loadData();
				} else if (msg.what == 1321) {
					Toast.makeText(getApplication(), (String) msg.obj, Toast.LENGTH_SHORT).show();
				}
			}
		};
		loadData();
	}

	private void showPosts(JSONObject data) {
		ArrayList<HashMap<String, Object>> arr = new ArrayList<HashMap<String, Object>>();
		JSONObject topic = data.optJSONObject("topic");
		if (topic != null) {
			arr.add(row(topic));
		}
		JSONArray ja = data.optJSONArray("results");
		for (int i = 0; ja != null && i < ja.length(); i++) {
			arr.add(row(ja.optJSONObject(i)));
		}
		lv.setAdapter(new SimpleAdapter(this, arr, R.layout.view_post_list,
				new String[] { "title", "content", "author", "datetime" },
				new int[] { R.id.post_list_item_title, R.id.post_list_item_content, R.id.post_author, R.id.post_postdate }));
	}

	private HashMap<String, Object> row(JSONObject o) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("title", o.optString("subject"));
		map.put("content", o.optString("content"));
		map.put("author", o.optString("author"));
		map.put("datetime", o.optString("datetime"));
		return map;
	}

	/** Runs a request off the main thread; a success sends what, anything else the error text. */
	private void request(final String url, final Map<String, String> params, final int what) {
		if (pd == null || !pd.isShowing()) {
			pd = ProgressDialog.show(this, null, rs.getString(R.string.progressdialog_processing_tips), true, true);
		}
		new Thread() {
			public void run() {
				JsonHttpClient jhc = JsonHttpClient.getInstance(getApplication());
				JSONObject ret = params == null ? jhc.get(url) : jhc.post(url, params);
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				if (ret != null && "success".equals(ret.optString("result"))) {
					jo = params == null ? ret : jo;
					handler.sendEmptyMessage(what);
				} else {
					String text = ret != null ? ret.optString("detail") : rs.getString(R.string.http_result_invalid_data);
					handler.obtainMessage(1321, text).sendToTarget();
				}
			}
		}.start();
	}

	private void loadData() {
		request(rs.getString(R.string.api_url_post_list) + "?tid=" + tid, null, 1319);
	}

	private void saveReply(String content) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("QuestionID", "" + tid);
		map.put("Content", content);
		request(rs.getString(R.string.api_url_reply_question), map, 1320);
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

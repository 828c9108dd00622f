/*
 * Shows a paged list of forum topics fetched from the server and opens a topic's post list when a
 * row is tapped. loadData runs the HTTP request on a worker thread, stores the reply in the shared
 * jo field, and on success posts a message to handler. On the main thread, handler reads the
 * next-page URL, updates the footer, and replaces or extends the arr rows behind the
 * SimpleAdapter. The loading, moredata, hasmoredata and isLastRow flags drive scroll-triggered
 * paging so one request runs at a time. A popup under the title switches between all topics and
 * the user's own, and a rightward fling closes the screen.
 */
package net.brasalia.sa.android.mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import net.brasalia.JsonHttpClient;
import net.brasalia.sa.android.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 活动，帖子列表
 */
public class ActivityTopicList extends Activity implements GestureDetector.OnGestureListener {
	
	SAApplication app;
	Resources rs;
	/**
	 * Latest server reply, written by the worker thread in loadData and read by handler after the
	 * success message.
	 */
	JSONObject jo;
	JSONArray ja;
	ArrayList<HashMap<String, Object>> arr;
	
	TextView tv_title;
	SimpleAdapter sa;
	
	ProgressDialog pd;
	ListView lv;
	View footerloading;
	Handler handler;
	/**
	 * URL for the next request: the first page, the self-filtered first page, or the next URL from
	 * the last reply.
	 */
	String loadurl = null;
	boolean moredata = false; // 是否是增加数据
	boolean hasmoredata = false; // 列表是否还有数据可供增加
	boolean isLastRow = false; // 滚动列表，是否到底
	boolean loading = false; // 是否处于加载数据状态
	
	View popview;
	PopupWindow popwnd;
	
	Drawable img_down;
	Drawable img_up;
	
	private void setWindowTitle()
	{
		tv_title = (TextView)findViewById(R.id.title_text);
		if (tv_title != null)
		{
			tv_title.setText( rs.getString(R.string.title_activity_topiclist));
		}
	}
	 
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_list);
        
		rs = getResources();
		setWindowTitle();
		app = (SAApplication)getApplication();
		loadurl = rs.getString(R.string.api_url_topic_list);
		
		img_down = rs.getDrawable(R.drawable.img_down);
		img_up = rs.getDrawable(R.drawable.img_up);
		// Compound drawables are drawn only once bounds are set, so each arrow gets its minimum
		// size here.
		img_down.setBounds(0, 0, img_down.getMinimumWidth(), img_down.getMinimumHeight());
		img_up.setBounds(0, 0, img_up.getMinimumWidth(), img_up.getMinimumHeight());
		tv_title.setCompoundDrawables(null, null, img_down, null);
		
		LayoutInflater pi;
		pi = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		popview = pi.inflate(R.layout.view_topic_popup_func, null);
		Button btn_all = (Button)popview.findViewById(R.id.btn_all_questions);
		Button btn_my = (Button)popview.findViewById(R.id.btn_my_questions);
		btn_all.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{	
				// Resetting moredata makes the reply replace the list instead of appending to it.
				loadurl = rs.getString(R.string.api_url_topic_list);
				moredata = false;
				loadData();
				closepopmenu();
			}
		});
		
		btn_my.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{	
				// Same endpoint with the self query parameter added; paging then follows whatever
				// next URL the server returns.
				loadurl = rs.getString(R.string.api_url_topic_list) + "?self=1";
				moredata = false;
				loadData();
				closepopmenu();
			}
		});
		
		// 标题单击事件
		tv_title.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				AppConfig ac = AppConfig.getInstance(ActivityTopicList.this);
				DisplayMetrics dm = ac.getDisplay();
				
				// Created on the first title click and reused afterwards.
				if (popwnd == null)
				{
					// Size is given in density-independent units; e.g. at density 2.0 the popup is
					// 280 by 200 pixels.
					int w = (int)(140.0f * dm.density);
					int h = (int)(100.0f * dm.density);
					popwnd = new PopupWindow(popview, w, h);
					popwnd.setFocusable(true);  
					popwnd.setOutsideTouchable(true);
					// A background drawable is set together with outside-touchable so that touches
					// outside the popup close it.
					popwnd.setBackgroundDrawable(new ColorDrawable(0));  
					 // 设置消失事件
					popwnd.setOnDismissListener(new PopupWindow.OnDismissListener() 
					{
						@Override
						public void onDismiss() 
						{
							tv_title.setCompoundDrawables(null, null, img_down, null);
						}
					});
				}
				popwnd.showAsDropDown(tv_title, (int)(-20.0f * dm.density), (int)(10.0f * dm.density));
				// The arrow points up while the popup is open; the dismiss listener turns it back
				// down however the popup closes.
				tv_title.setCompoundDrawables(null, null, img_up, null);
			}
		});
		
		lv = (ListView)findViewById(R.id.topic_list);
		
		footerloading = LayoutInflater.from(this).inflate(R.layout.view_listview_more_data_loading, null);
		
		handler = new Handler(){
			
			public void handleMessage(Message msg)
			{
				int flag = msg.what;
				// Only the success message is handled here; error replies are reported by loadData
				// itself.
				if (flag == 1319)
				{	
					// A JSON null next reads back as the text null and ends paging; any other
					// value is kept as the URL for the next load and shows the loading footer,
					// added at most once.
					if (!"null".equals(jo.optString("next")))
					{
						loadurl = jo.optString("next");
						hasmoredata = true;
						// 添加尾巴视图
						if (lv.getFooterViewsCount() == 0)
						{
							lv.addFooterView(footerloading);
						}
					}
					else
					{
						// 删除尾巴视图
						if (lv.getFooterViewsCount() > 0)
						{
							lv.removeFooterView(footerloading);
						}
						hasmoredata = false;
					}	
					// Cleared for every answer, so a page without results doesn't stop later loads.
					loading = false;
					ja = jo.optJSONArray("results");
					if (ja != null)
					{
						// A first-page load starts a fresh list; with moredata the rows are
						// appended to the list the current adapter already holds.
						if (!moredata)
						{
							// 清除原有数据
							arr = new ArrayList<HashMap<String,Object>>();
						}
						for (int i=0;i<ja.length();i++)
						{
							JSONObject o = ja.optJSONObject(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("title", o.optString("subject"));
							map.put("tid", o.optInt("QuestionID"));
							map.put("author", o.optString("author"));
							map.put("replies", o.optInt("replies"));
							map.put("datetime", o.optString("datetime"));
							arr.add(map);
						}
						// A replaced list needs a new adapter because the old one still refers to
						// the old list; appending only needs a change notice.
						if (!moredata)
						{
							sa = new SimpleAdapter(ActivityTopicList.this, arr,
									R.layout.view_topic,
									new String[] { "title", "author", "replies","datetime" },
									new int[] { R.id.topic_item_title, R.id.topic_author, R.id.topic_replies, R.id.topic_postdate });
							lv.setAdapter(sa);
						}
						else
						{
							sa.notifyDataSetChanged();
						}	
						// Cleared so another page is requested only after the last row is seen
						// again.
						isLastRow = false;
					}
				}
			}
		};
		
		// 设置帖子单击事件
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) 
			{	
				// 尾巴视图不对应帖子
				if (arr == null || position >= arr.size())
					return;
				HashMap<String, Object> hm = arr.get(position);
				if (hm != null)
				{
					// 启动帖子详细信息界面
					Intent intent = new Intent(ActivityTopicList.this, ActivityPostList.class);
					intent.putExtra("tid", (Integer)hm.get("tid"));//传递帖子ID
					startActivity(intent);
				}
			}
		});
		
		// 设置滚动事件
		lv.setOnScrollListener(new AbsListView.OnScrollListener() 
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{
				// Requests the next page when the scroll state changes after the last row came
				// into view and the server reported a next page; loadData ignores the call while a
				// request runs.
				if (isLastRow && hasmoredata)
				{
					// 增加数据
					moredata = true;
					loadData();	
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) 
			{
				// The footer counts as an item: e.g. 20 topics plus the footer give a total of 21,
				// and with items 12 to 20 visible, 12 + 9 = 21 marks the bottom.
				if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0)
				{
					isLastRow = true;
				}
			}
		});
		
		// 设置返回按钮事件
		Button btn_back = (Button)findViewById(R.id.btn_goback);
		btn_back.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		// 设置新帖子添加事件
		Button btn_new_post = (Button)findViewById(R.id.btn_new_post);
		btn_new_post.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(ActivityTopicList.this, ActivityNewPost.class);
				startActivity(intent);
			}
		});
		
		loadData();
		
		// 生成手势检测对象
		detector = new GestureDetector(this, this);
		lv.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// List touches also go to the detector, so the fling-to-close gesture works over
				// the rows.
				return detector.onTouchEvent(event);
			}
		});
	}
	
	/**
	 * 关闭弹出窗口
	 */
	private void closepopmenu()
	{
		if (popwnd != null && popwnd.isShowing())
		{
			popwnd.dismiss();
		}
	}
	
	/**
	 * 加载数据方法，从网络加载服务器数据
	 */
	private void loadData()
	{
		// Only one request runs at a time. The flag is cleared on the main thread once the answer is in.
		if (loading) return;
		loading = true;
		// The dialog can be cancelled by the user; the worker closes it once the request returns.
		pd = ProgressDialog.show(this, null, rs.getString(R.string.progressdialog_processing_tips), true, true);
		new Thread()
		{
			public void run()
			{
				//加载服务器数据
				JsonHttpClient jhc = JsonHttpClient.getInstance(getApplication());
				// Blocking network call, which is why it runs on a worker thread; null means no
				// usable reply.
				jo = jhc.get(loadurl);
				
				if (pd != null && pd.isShowing())
					pd.dismiss();
				
				if (jo != null)
				{
					String result = jo.optString("result");
					if ("success".equals(result))
					{
						// Success continues in handler on the main thread, which also clears
						// loading.
						handler.sendEmptyMessage(1319);
					}
					else
					{
						// Server-reported failure: the detail text is shown and loading is cleared
						// so a later scroll or button can retry.
						final String detail = jo.optString("detail");
						runOnUiThread(new Runnable() { public void run() { loading = false; Toast.makeText(getApplication(), detail, Toast.LENGTH_SHORT).show(); } });
					}
				}
				else
				{
					runOnUiThread(new Runnable() { public void run() { loading = false; Toast.makeText(getApplication(), rs.getString(R.string.http_result_invalid_data), Toast.LENGTH_SHORT).show(); } });
				}
			}									
		}.start();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) 
    {
		return detector.onTouchEvent(event);
	}
	
	GestureDetector detector;
	
	@Override
	public boolean onDown(MotionEvent e) 
	{		
		// Returning true keeps the detector receiving the rest of the gesture so onFling can fire.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
	{
		// e.g. with a fling width of 120, a swipe from x=10 to x=100 travels only 90 and is
		// ignored; it must also stay under the fling height vertically.
		AppConfig ac = AppConfig.getInstance(this);
		if ( (e1 != null) && (e2 != null)  && 
			(e2.getX() - e1.getX() > ac.getFlingBackWidth()) && 
		    (Math.abs(e2.getY() - e1.getY()) < ac.getFlingBackHeight()) )
		{
			finish();
			return true;
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) 
	{		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) 
	{	
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) 
	{		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) 
	{	
		return false;
	}
	
	protected void onDestroy()
	{
		// The popup is dismissed so it does not outlive the activity's window.
		if (popwnd != null && popwnd.isShowing())
		{
			popwnd.dismiss();
		}
		super.onDestroy();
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

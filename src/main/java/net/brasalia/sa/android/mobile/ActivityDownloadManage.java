/*
 * Manages offline course videos on one screen. It shows a flat list of items still in the
 * application's download queue with their percentage, an expandable list of finished downloads
 * grouped by class, and the free space at the save location. loaddata rebuilds both adapters and
 * the storage line. While the queue is non-empty, loadDownloading schedules a one-shot timer that
 * posts message 1319, and the handler calls loadDownloading again, so polling repeats every two
 * seconds until the queue empties and rebuilds the finished list whenever the queue shrinks.
 * Tapping a row opens a function menu for cancel, play or delete, and a right fling closes the
 * activity.
 */
package net.brasalia.sa.android.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.brasalia.DownloadItem;
import net.brasalia.sa.android.AppConfig;
import net.brasalia.sa.android.db.SADB;
import net.brasalia.sa.android.db.UserSetting;
import net.brasalia.sa.android.db.VideoLog;

public class ActivityDownloadManage extends Activity implements GestureDetector.OnGestureListener{
	/**
	 * 下载中功能
	 * 1、显示当前下载项目
	 * 2、检测当前下载项目状态
	 * 3、更新完成项目到简介列表
	 * 
	 * 下载完成
	 * 1、以课程分组显示
	 * 2、删除已下载文件 
	 */
	private String TAG = "ActivityDownloadManage";

	DownloadingAdapter downloadingAdapter;
	DownloadedAdapter downloadedAdapter;
	
	SAApplication app;
	ListView lv_downloading;
	ExpandableListView lv_downloaded;
	TextView tv_downloaded_title;
	TextView tv_downloading_title;
	TextView storage_stat;
	
	SADB sadb;
	SQLiteDatabase db;
	
	Resources rs;
	
	GestureDetector detector; //手势处理
	
	Handler handler;
	Timer timer;
	
	/**
	 * Id of the downloading row last tapped, held so the menu callback, which runs later, knows
	 * which task to cancel.
	 */
	long downloadingid;
	
	/**
	 * Finished video last tapped, kept for the play and delete callbacks of the menu opened on it.
	 */
	VideoLog downloadeditem;
	
	private void setWindowTitle(){
		Resources rs = getResources();
        TextView tv_title = (TextView) findViewById(R.id.title_text);
        if(tv_title!=null){
        	tv_title.setText( rs.getString(R.string.title_download_manage) );
        }
	}
	
	/**
	 * Largest queue size seen since the last drop; DownloadingAdapter raises it and the handler
	 * lowers it, and a lowering is the signal to rebuild the finished list.
	 */
	int downloadingCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_manage);
		rs = getResources();
		setWindowTitle();
		
		app = (SAApplication) getApplication();
		AppConfig ac = AppConfig.getInstance(this);
		sadb = new SADB(getApplicationContext(), ac.getDbName(), ac.getDbVersion());
		db = sadb.getReadableDatabase();
		storage_stat = (TextView) findViewById(R.id.storage_stat);
		
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				// Only the poll message is handled. Example: with downloadingCount 3 and a queue
				// that now holds 2, 2 < 3, so the count becomes 2 and the finished list reloads to
				// pick up the item that left the queue.
				if(msg.what == 1319){
					loadDownloading();
					if(downloadingAdapter.getCount()<downloadingCount){
						downloadingCount = downloadingAdapter.getCount();
						loadDownloaded();
					}
				}
			}
			
		};
		
		lv_downloaded = (ExpandableListView)findViewById(R.id.downloaded_list);
		lv_downloading = (ListView)findViewById(R.id.downloading_list);
		tv_downloading_title = (TextView)findViewById(R.id.list_title_downloading);
		
		Button btn_back = (Button)findViewById(R.id.btn_goback);
		btn_back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		Button btn_refresh = (Button)findViewById(R.id.btn_refresh);
		btn_refresh.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				loaddata();
			}
			
		});
		
		lv_downloading.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long itemid) {
				downloadingid = itemid;
				// Menu item 0 is the only one acted on: it asks the application to cancel the task
				// by its id and then reloads every list.
				AlertDialog.Builder builder= new AlertDialog.Builder(ActivityDownloadManage.this)
        		.setTitle( rs.getString(R.string.title_courseware_select_function))
        		.setItems(R.array.arr_downloading_function, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						switch(which){
						case 0:
							Log.d("cancel task:", "id="+downloadingid);
							app.cancelTask(downloadingid);
							loaddata();
							break;
						}
					}
					
				});
				
				AlertDialog alert = builder.create();
				alert.setCanceledOnTouchOutside(true);
				alert.show();
			}
			
		});
		
		lv_downloaded.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Stored in a field because the menu callbacks below fire after this method has
				// returned.
				downloadeditem = downloadedAdapter.getChild(groupPosition, childPosition);
				
				AlertDialog.Builder builder= new AlertDialog.Builder(ActivityDownloadManage.this)
        		.setTitle( rs.getString(R.string.title_courseware_select_function))
        		.setItems(R.array.arr_downloaded_function, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						switch(which){
							// Items 0 and 2 both play the video by its id and differ only in the
							// player activity started; item 1 deletes after a confirmation dialog.
							case 0:
							case 2:
								//系统自带播放器和Vitamio播放器
								Intent playintent;
								if(which == 0){
									playintent = new Intent(ActivityDownloadManage.this, ActivityCoursewarePlay.class);
								}else{
									playintent = new Intent(ActivityDownloadManage.this, ActivityCoursewarePlayVitamio.class);
								}

								playintent.putExtra("videoid", downloadeditem.getVideoID());
								startActivity(playintent);
								break;
							case 1:
								AlertDialog alert = new AlertDialog.Builder(ActivityDownloadManage.this)
								.setTitle("确认")
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setMessage( rs.getString(R.string.tips_confirm_delete_downloaded_media) )
								.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener(){

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										// Deleting before loaddata lets the rebuilt lists and the
										// storage line reflect the removal.
										downloadeditem.deleteDownloaded();
										loaddata();
									}
									
								})
								.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener(){

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
									
								})
								.create();
								// Touching outside does not dismiss this confirmation, so deletion
								// needs an explicit button choice.
								alert.setCanceledOnTouchOutside(false);
								alert.show();
								
								break;
						}
					}
					
				});
				
				AlertDialog alert = builder.create();
				alert.setCanceledOnTouchOutside(true);
				alert.show();
				// Returning false reports the click as not handled.
				return false;
			}
			
		});
		
		loaddata();
		/**
		 * 手势事件
		 */
		detector = new GestureDetector(this, this);
		// 设置手势事件
		lv_downloaded.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}
			
		});
		lv_downloading.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}
			
		});
		
	}

	private void loadDownloading(){
		downloadingAdapter = new DownloadingAdapter();
		// An empty queue hides both the section title and the list.
		if(downloadingAdapter.getCount()==0){
			tv_downloading_title.setVisibility(View.GONE);
			lv_downloading.setVisibility(View.GONE);
		}else{
			tv_downloading_title.setVisibility(View.VISIBLE);
			lv_downloading.setVisibility(View.VISIBLE);
			lv_downloading.setAdapter(downloadingAdapter);
		}
		//再次装载
		if(downloadingAdapter.getCount()>0){
			if(timer!=null) timer.cancel();
			timer = new Timer();
			timer.schedule(new TimerTask(){

				@Override
				public void run() {
					handler.sendEmptyMessage(1319);
				}
				
			}, 2000);
		}
	}
	
	private void loadDownloaded(){
		downloadedAdapter = new DownloadedAdapter();
		lv_downloaded.setAdapter(downloadedAdapter);
		//展开所有分组内容
		int groupcount = lv_downloaded.getCount();
		for(int i=0; i<groupcount; i++){
			lv_downloaded.expandGroup(i);
		}
	}
	
	private void loaddata(){
		//正在下载
		loadDownloading();
		//下载完成
		loadDownloaded();
		
		//统计可用存储空间
		File path = Environment.getExternalStorageDirectory();
		UserSetting us = new UserSetting(getApplication(), db);
		String savepath = us.getSetting(UserSetting.DOWNLOAD_SAVE_PATH);
		// Without a saved download path, the external storage root is measured instead.
		if(savepath==null){	savepath = path.getPath();	}
		if(savepath!=null){
			Log.d(TAG, "savepath="+savepath);
			StatFs stat = new StatFs(savepath);
			long blockSize = stat.getBlockSize();
			long total = stat.getBlockCount();
			long av = stat.getAvailableBlocks();
			
			NumberFormat nf = NumberFormat.getInstance();
			nf.setGroupingUsed(true);
			// Blocks times block size gives bytes, and two divisions by 1024 give whole megabytes;
			// for example 262144 blocks of 4096 bytes show as 1,024M, with grouping separators
			// from the default locale.
			storage_stat.setText("存储总空间："+nf.format(total*blockSize/1024/1024)+"M，剩余空间："+nf.format(av*blockSize/1024/1024)+"M");
		}
		
	}
	
	@Override
	protected void onDestroy() {
		// No poll runs once the page is gone.
		if(timer!=null) timer.cancel();
		// A timer task may already have posted a poll before the cancel, so the queued message is
		// removed too; the database is closed after that.
		handler.removeMessages(1319);
		if(db!=null&&db.isOpen()) db.close();
		if(sadb!=null) sadb.close();
		super.onDestroy();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 将该activity上的触碰事件交给GestureDetector处理
		return detector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean result = false;
		AppConfig ac = AppConfig.getInstance(this);
		// Closes only on a rightward move longer than the configured width whose vertical drift
		// stays under the configured height; null start or end events never close the page.
		if (e1 != null && e2 != null&& (e2.getX() - e1.getX() > ac.getFlingBackWidth())
						&& (Math.abs(e2.getY() - e1.getY()) < ac.getFlingBackHeight())) {
			//向右滑动关闭页面
			finish();
			result = true;
		}
		return result;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

    
	/**
	 * Adapter over the application's download queue, or over an empty list when the application
	 * has none; item ids are the download item ids later passed to cancelTask.
	 */
	class DownloadingAdapter extends BaseAdapter{

		private ArrayList<DownloadItem> queue;
		
		public DownloadingAdapter(){
			if(app.getDownloadQueue()!=null){
				queue = app.getDownloadQueue();
			}else{
				queue = new ArrayList<DownloadItem>();
			}
			// Only raises the count; lowering it is left to the handler, so a drop between polls
			// can be detected.
			if(queue.size()>downloadingCount){
				downloadingCount = queue.size(); 
			}
		}
		
		@Override
		public int getCount() {
			return queue.size();
		}

		@Override
		public DownloadItem getItem(int position) {
			return queue.get(position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).getID();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.view_downloading_items, null);
			TextView title = (TextView) view.findViewById(R.id.downloading_item_title);
			TextView status = (TextView) view.findViewById(R.id.downloading_item_status);
			DownloadItem di = getItem(position);
			title.setText(di.getItemName());
			int pct = 0;
			// Progress is a truncated integer percentage: 512 of 2048 bytes shows 25%. A total of
			// zero or less shows 0% and avoids dividing by zero.
			if(di.getTotalBytes()>0){
				pct = (int) (100*di.getDownloadedBytes()/di.getTotalBytes());
			}
			status.setText(pct + "%");
			return view;
		}

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Reports the page's pause and resume to the Umeng analytics agent for page-session
		// statistics.
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	/**
	 * Expandable adapter of finished downloads, one group per class as returned by
	 * getClassGroupedDownloadedList, with entries whose file is absent filtered out at
	 * construction.
	 */
	class DownloadedAdapter extends BaseExpandableListAdapter{

		ArrayList<ArrayList<VideoLog>> vlss;
		
		public DownloadedAdapter(){
			VideoLog vl = new VideoLog(getApplication(), db);
			vlss = vl.getClassGroupedDownloadedList();
			
			for(int i=0;i<vlss.size(); i++){
				ArrayList<VideoLog> vls = vlss.get(i);
				for(int j=0; j<vls.size(); j++){
					VideoLog vlt = vls.get(j);
					// A null or missing file drops the entry; j-- steps back so the element that
					// shifted into slot j is checked next instead of skipped.
					File df = vlt.getDownloadedFile();
					if(df==null||!df.exists()){
						vls.remove(j);
						j--;
					}
				}
				//清除多余分组
				if(vls.size()==0){
					vlss.remove(i);
					i--;
				}
			}
		}
		
		@Override
		public VideoLog getChild(int groupPosition, int childPosition) {
			return vlss.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Child ids are video ids, the same value passed as the videoid extra when playback
			// starts.
			return vlss.get(groupPosition).get(childPosition).getVideoID();
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.view_downloaded_items, null);
			TextView title = (TextView) view.findViewById(R.id.downloaded_item_title);
			TextView size = (TextView) view.findViewById(R.id.downloaded_item_size);
			VideoLog vl = getChild(groupPosition, childPosition);
			title.setText(vl.getVideoName());
			size.setText(vl.getFileSize());
			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			ArrayList<VideoLog> vls = getGroup(groupPosition);
			return vls.size();
		}

		@Override
		public ArrayList<VideoLog> getGroup(int groupPosition) {
			Log.d("getGroup:", String.valueOf(groupPosition));
			return vlss.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return vlss.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Group ids are simply positions.
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.view_downloaded_items_classtitle, null);
			TextView title = (TextView) view.findViewById(R.id.downloaded_item_class_title);
			// The class name is taken from the first child, since a group is only a list of
			// VideoLog entries.
			VideoLog vl = this.getChild(groupPosition, 0);
			title.setText(vl.getClassName());
			return view;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
	}
}

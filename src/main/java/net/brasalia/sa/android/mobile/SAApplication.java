/*
 * Keeps an application-wide queue of video downloads and runs them one at a time through a
 * background task. downloadMp4 adds an item and starts the task only when the queue was empty.
 * Each task, when it finishes or is cancelled, removes its item, clears its notification and
 * starts the new head. The task writes to a ".tmp" file and resumes a partial file with an HTTP
 * Range request. It stores the first chunk encrypted in the database, writes zeros to the file in
 * its place, and renames the file on success. The queue and the current-task field are shared by
 * all these methods.
 */
package net.brasalia.sa.android.mobile;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.brasalia.DownloadItem;
import net.brasalia.sa.android.AppConfig;
import net.brasalia.sa.android.db.SADB;
import net.brasalia.sa.android.db.VideoLog;
import net.brasalia.util.Encrypt;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SAApplication extends Application{

	/**
	 * The head of the list is the item being downloaded; items leave only through removeTask.
	 */
	private ArrayList<DownloadItem>	downloadqueue	= null;
	
	private AppConfig ac = null;
	
	@Override
	public void		onCreate()
	{
		super.onCreate();
		
		if (downloadqueue == null ) {
			downloadqueue = new ArrayList<DownloadItem>();
		}
		
	}
	
	public ArrayList<DownloadItem>	getDownloadQueue() {
		return this.downloadqueue;
	}
	
	/**
	 * Capped at 10 items, and an item whose ID is already queued is rejected with a toast. Adding
	 * to an empty list (size becomes 1) starts processing at once; otherwise the running task
	 * picks the item up after the current one ends.
	 */
	public void	downloadMp4(DownloadItem di, Activity act) {
		ac = AppConfig.getInstance(act);
		if (downloadqueue != null) {
			if (downloadqueue.size() < 10 ) {
				boolean	inqueue = false;
				for (int i=0; i < downloadqueue.size(); i++){
					DownloadItem ditemp = downloadqueue.get(i);
					if (ditemp.getID() == di.getID()) {
						inqueue = true;
						Toast.makeText(getApplicationContext(),
								R.string.error_already_in_queue,
								Toast.LENGTH_SHORT).show();
					}
				}
				if (!inqueue) {
					downloadqueue.add(di);
					if (downloadqueue.size() == 1 ) {
						processNextTask();
					}
				}
			}
			else {
				Toast.makeText(getApplicationContext(),
						R.string.error_max_exceeded_in_queue,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Starts a task for the head without removing it, so the head stays queued while it downloads;
	 * dt is replaced by the new task.
	 */
	public void	processNextTask() {
		if (downloadqueue == null ) {
			return;
		}
		if (downloadqueue.size() > 0 ) {
			dt = new DownloadTask();
			dt.di = downloadqueue.get(0);
			dt.execute(dt.di);
		}
	}
	
	/**
	 * Removes only the first matching ID, and cancels the notification posted under that ID even
	 * when no item matched.
	 */
	public void	removeTask(long id) {
		if ( downloadqueue != null ) {
			for (int i=0; i < downloadqueue.size();i++){
				DownloadItem ditemp = downloadqueue.get(i);
				if ( ditemp.getID() == id ) {
					downloadqueue.remove(i);
					break;
				}
			}
		}
		NotificationManager nm = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel((int)id);
	}
	
	/**
	 * Stops the running task only if it is downloading this ID; a cancelled task's onCancelled
	 * also removes its item and starts the next.
	 */
	public void cancelTask(long id){
		if (dt != null) {
			if ( dt.di.getID() == id)
				dt.cancel(true);
			}
		if (downloadqueue != null) {
			for (int i=0; i < downloadqueue.size();i++){
				DownloadItem ditemp = downloadqueue.get(i);
				if ( ditemp.getID() == id ) {
					removeTask(id);
					break;
				}
			}
		}
	}
	
	public void cancelAllTask(){
		if (dt != null) {
			dt.cancel(true);
		}
		if (downloadqueue != null) {
			// removeTask shrinks the queue, so always take the head
			while (!downloadqueue.isEmpty()) {
				DownloadItem ditemp = downloadqueue.get(0);
				removeTask(ditemp.getID());
			}
		}
	}
	
	/**
	 * Most recently started task; null until the first download begins.
	 */
	DownloadTask dt;
	class	DownloadTask extends AsyncTask<DownloadItem, Long, String>
	{
		long	starttime;
		//Downloaditem
		DownloadItem	di ;
		/**
		 * Set at the end of doInBackground from the status code; onPostExecute reads it to choose
		 * between the rename and the failure toast.
		 */
		boolean success	= false;
		
		@Override
		protected String	doInBackground(DownloadItem... params)
		{
				FileOutputStream fos = null;
				BufferedOutputStream bos = null;
				di = params[0];
				starttime = System.currentTimeMillis();
				HttpClient hc = new DefaultHttpClient();
				HttpGet hg = null;
				
				try
				{
					hg = new HttpGet(di.getUrl());
					
					//Check if has the tmp file
					boolean				resume			= false;
					long				range			= 0;
					File	tmpfile = new File(di.getSavePath() + ".tmp");
					// A partial file of 1024 bytes or less is ignored, so the download restarts
					// from zero; a 5000-byte file instead sends "bytes=5000-".
					if ((tmpfile.exists()) && (tmpfile.length() > 1024)) {
						range = tmpfile.length();
					}
					if (range > 0 )
					{
						hg.addHeader("Range", "bytes=" + range + "-");
					}
					
					hg.addHeader("Accept", "*/*");
					
					HttpResponse		hr				= hc.execute(hg);
					
					int					statusCode		= hr.getStatusLine().getStatusCode();
					// Only a 206 reply counts as a resume; a 200 reply to a Range request rewrites
					// the file from the start.
					if (statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
						resume = true;
					}
					
					Log.d("Download Status Code = ", statusCode + "");
					// Only 200 and a resume's 206 carry the video; an error page is not saved.
					boolean video = resume || statusCode == HttpStatus.SC_OK;
					HttpEntity he = hr.getEntity();
					if (he != null && video)
					{
						if (resume) 
						{
							// Content length covers only the remaining bytes, so the existing
							// length is added: 95000 remaining plus a 5000-byte file gives 100000.
							// Append mode keeps the bytes already saved.
							di.setTotalBytes(he.getContentLength() + range);
							fos = new FileOutputStream(di.getSavePath()+ ".tmp", true);
						}
						else
						{
							di.setTotalBytes(he.getContentLength());
							fos = new FileOutputStream(di.getSavePath()+ ".tmp");
						}
						bos = new BufferedOutputStream(fos);
						byte[] buf = new byte[1024];
						InputStream is = he.getContent();
						int len = 0;
						int k = 0;
						//For download with breakpoint
						boolean	saveheader	= false;
						//Save the first 1Kb byte to database
						
						di.setDownloadedBytes(0L);
						// On resume the first chunk was handled in an earlier run, so the header
						// branch is skipped and the count starts at the file length.
						if (resume) {
							saveheader = true;
							di.addDownloadedBytes(range);
						}
						
						while ((len = is.read(buf)) > 0)
						{
							// Returning here leaves success false, and because the task is
							// cancelled, onCancelled runs instead of onPostExecute.
							if (isCancelled())
							{
								//Release connection
								hc.getConnectionManager().closeExpiredConnections();
								hc.getConnectionManager().closeIdleConnections(1, TimeUnit.SECONDS);
								bos.close();
								hg.abort();
								return "已取消";
							}
							// Header already saved, write the data as is
							if (saveheader)
							{
								bos.write(buf, 0, len);
								di.addDownloadedBytes(len);
								// Progress is published about once every 200 reads rather than
								// once per chunk, so the notification is rebuilt far less often.
								if (k > 200)
								{
									publishProgress(di.getDownloadedBytes());
									k = 0;
								}
								k++;
							}
							else
							{	
								//Update progress
								publishProgress(di.getDownloadedBytes());
								//Save buf to database and encrypt it
								try {
									// Only the first read chunk, up to 1024 bytes, takes this
									// path. It is Base64-encoded, encrypted and stored as the
									// download key of the video's row. The row is updated if one
									// exists for this ID, otherwise a new one is added.
									SADB	sadb	= new SADB(getApplicationContext(),
											ac.getDbName(),
											ac.getDbVersion());
									SQLiteDatabase db = sadb.getReadableDatabase();
									byte[]	bufheader = new byte[len];
									System.arraycopy(buf, 0, bufheader, 0, len);
									String	encheader	= Encrypt.encrypt(Base64.encodeToString(bufheader, Base64.DEFAULT));
									VideoLog vl		= new VideoLog(SAApplication.this,db);
									if (vl.get(di.getID())) {
										vl.setDownloadDate(new Date());
										vl.setDownloadKey(encheader);
										vl.setClassid(di.getClassid());
										vl.setClassName(di.getClassname());
										if (di.getTotalBytes() > 0) {
											// Integer division in whole MiB: 5242880 bytes gives
											// "5M", and anything below 1 MiB gives "0M".
											vl.setFileSize(di.getTotalBytes()/1024/1024 + "M");
										}
										vl.setSavePath(di.getSavePath());
										vl.update();
									}
									else
									{
										vl.setVideoID(di.getID());
										vl.setVideoName(di.getItemName());
										vl.setLastDate(null);
										vl.setLastPosition(0);
										vl.setDownloadDate(new Date());
										vl.setDownloadKey(encheader);
										vl.setClassid(di.getClassid());
										vl.setClassName(di.getClassname());
										if (di.getTotalBytes() > 0) {
											vl.setFileSize(di.getTotalBytes()/1024/1024 + "M");
										}
										vl.setSavePath(di.getSavePath());
										vl.add();
									}
									db.close();
									sadb.close();
								}catch (Exception e) {
									//Failed to save the header
									Log.e("save header", e.toString(), e);
									bos.close();
									// A failed save cancels the task, so onCancelled shows its
									// toast and moves on to the next item.
									cancel(true);
								}
								// Clean up buf
								for (int j=0; j < len; j++)
								{
									// Zeros replace the header bytes in the file, so the file
									// lacks the first chunk's content while its length still
									// matches the stream for a later Range resume.
									buf[j]	= 0;
								}
								//Write the zeroed header to the file
								bos.write(buf, 0, len);
								di.addDownloadedBytes(len);
								publishProgress(di.getDownloadedBytes());
								saveheader	= true;
							}
							
							
							
						}
						bos.flush();
						bos.close();
						fos.close();
					}
					// Follows the status code and is reached only when no exception was thrown.
					success	= video;
				}
				catch (Exception e)
				{
					if (hg != null)
					{
						hg.abort();
					}
					Log.e("SAApplication.DownloadTask", e.toString());
					try {
						if (bos !=null)
							bos.close();
						if (fos !=null)
							fos.close();
					} catch (Exception exp) {
						
					}
					// Cancelling sends completion to onCancelled, which removes the item and
					// starts the next.
					cancel(true);
				}
				
				//Release connection
				hc.getConnectionManager().closeExpiredConnections();
				hc.getConnectionManager().closeIdleConnections(10, TimeUnit.SECONDS);
				
			return null;
		}

		
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			
			Toast.makeText(SAApplication.this,
					R.string.error_save_header_to_db,
					Toast.LENGTH_SHORT).show();
			// Removal must come before processNextTask, which starts whatever is at the head;
			// otherwise the same item would be downloaded again.
			removeTask(di.getID());
			processNextTask();
		
		}


		@Override
		protected void onPostExecute(String result)
		{
			// Same order as in onCancelled, so the next head is a different item before the result
			// is handled.
			removeTask(di.getID());
			processNextTask();
			if (!isCancelled()) {
				if (success) {
					//Change name
					File	f	= new File(di.getSavePath());
					f.delete();
					File		fd	= new File(di.getSavePath() + ".tmp");
					fd.renameTo(f);
					Toast.makeText(getApplicationContext(),
							di.getItemName() + "下载完成！",
							Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(getApplicationContext(),
							di.getItemName() + "下载失败！",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
		
		
		@Override
		protected void onPreExecute()
		{

		}


		@Override
		protected void onProgressUpdate(Long... values)
		{
			if (!isCancelled()) {
				NotificationManager	nm	= (NotificationManager) SAApplication.this
						.getSystemService(Context.NOTIFICATION_SERVICE);
				NotificationCompat.Builder	mBuilder = new NotificationCompat.Builder(getApplicationContext());
				int					progress	= 0;
				// The percentage uses the known total, so 25000 of 100000 gives 25; when the total
				// is 0 or negative the bar stays at 0.
				if (di.getTotalBytes() > 0) {
					progress = (int) (di.getDownloadedBytes() * 100 / di
							.getTotalBytes());
				}
				mBuilder.setContentTitle(di.getItemName())
				.setContentText(
						"正在下载..." + di.getDownloadedBytes() / 1000 + "/"
								+ di.getTotalBytes() / 1000 + "K")
						.setProgress(100, progress, false)
								.setOngoing(true).setWhen(starttime)
								.setSmallIcon(R.drawable.brasalia_icon);
				Intent	intent = new Intent(getApplicationContext(),
						ActivityDownloadManage.class);
				PendingIntent	in	= PendingIntent.getActivity(
						getApplicationContext(), 0, intent, 0);
				mBuilder.setContentIntent(in);
				Notification	n	= mBuilder.build();
				// The item ID is the notification ID, which removeTask cancels when the item
				// leaves the queue.
				nm.notify(di.getID(), n);
			}
		}
	}

}

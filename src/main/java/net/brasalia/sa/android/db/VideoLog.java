/*
 * Stores and reads per-video playback and download records in the SQLite table video_log, with one
 * VideoLog instance serving as both a row and the object that reads and writes it. A VideoLog is
 * built with a context and database, then filled by get(videoid) or by the list queries, which
 * copy the database handle into every row they return so that update, updatePosition and
 * deleteDownloaded work on those rows too. Dates are written and parsed as text in the pattern
 * yyyy-MM-dd HH:mm:ss. Download paths come from a user setting, falling back to the app's external
 * movies directory.
 */
package net.brasalia.sa.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class VideoLog {
	private SQLiteDatabase db;
	private Context context;
	/**
	 * Shared formatter for every date column; rows made by the private constructor start with it
	 * null, so formatdate creates it on first use.
	 */
	private SimpleDateFormat sdf;

	public String getSavePath() {
		return SavePath;
	}
	public void setSavePath(String savePath) {
		SavePath = savePath;
	}
	public int getStudySeconds() {
		return StudySeconds;
	}
	public void setStudySeconds(int studySeconds) {
		StudySeconds = studySeconds;
	}
	public String getFileSize() {
		return FileSize;
	}
	public void setFileSize(String fileSize) {
		FileSize = fileSize;
	}
	public int getVideoID() {
		return VideoID;
	}
	public void setVideoID(int videoID) {
		VideoID = videoID;
	}
	public String getVideoName() {
		return VideoName;
	}
	public void setVideoName(String videoName) {
		VideoName = videoName;
	}
	public int getClassid() {
		return Classid;
	}
	public void setClassid(int classid) {
		Classid = classid;
	}
	public String getClassName() {
		return ClassName;
	}
	public void setClassName(String className) {
		ClassName = className;
	}
	public long getLastPosition() {
		return LastPosition;
	}
	public void setLastPosition(long lastPosition) {
		LastPosition = lastPosition;
	}
	public Date getLastDate() {
		return LastDate;
	}
	public void setLastDate(Date lastDate) {
		LastDate = lastDate;
	}
	public String getDownloadKey() {
		return DownloadKey;
	}
	public void setDownloadKey(String downloadKey) {
		DownloadKey = downloadKey;
	}
	public Date getDownloadDate() {
		return DownloadDate;
	}
	public void setDownloadDate(Date downloadDate) {
		DownloadDate = downloadDate;
	}


	private int VideoID;
	private String VideoName;
	private int Classid;
	private String ClassName;
	private long LastPosition;
	private Date LastDate;
	private int StudySeconds;
	private String DownloadKey;
	private Date DownloadDate;
	private String FileSize;
	private String SavePath;
	
	/**
	 * Used only for rows built by the list queries; fillData then copies the database handle and
	 * context into them.
	 */
	private VideoLog() {
		
	}
	public VideoLog(Context context,SQLiteDatabase db) {
		this.db = db;
		this.context = context;
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}
	/**
	 * Turns a null date into null so the column is stored as SQL NULL instead of text.
	 */
	private String formatdate(Date dt) {
        if (dt == null) return null;
        if (sdf == null)
        	sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(dt);
    }
	/**
	 * Copies every column of the cursor's current row into vl; vl may be this object itself, as in
	 * get.
	 */
	private void fillData(Cursor cur,VideoLog vl) {
		vl.db = this.db;
		vl.context = this.context;
		vl.setVideoID(cur.getInt(cur.getColumnIndex("videoid")));
		vl.setVideoName(cur.getString(cur.getColumnIndex("videoname")));
		vl.setClassid(cur.getInt(cur.getColumnIndex("classid")));
		vl.setClassName(cur.getString(cur.getColumnIndex("classname")));
		vl.setLastPosition(cur.getLong(cur.getColumnIndex("lastposition")));
		// A null column and text that fails to parse both leave the date null, so a malformed
		// stored value reads the same as no date.
		if(!cur.isNull(cur.getColumnIndex("lastdate"))){
	        try{
				vl.setLastDate(sdf.parse(cur.getString(cur.getColumnIndex("lastdate"))));
	        }catch(Exception e){ 
	        	vl.setLastDate(null);
	        }
		}else{ 
        	vl.setLastDate(null);
        }
		vl.setDownloadKey(cur.getString(cur.getColumnIndex("downloadkey")));
		if(!cur.isNull(cur.getColumnIndex("downloaddate"))){
	        try{
				vl.setDownloadDate(sdf.parse(cur.getString(cur.getColumnIndex("downloaddate"))));
	        }catch(Exception e){ 
	        	vl.setDownloadDate(null);
	        }
		}else{ 
        	vl.setDownloadDate(null);
        }
		vl.setFileSize(cur.getString(cur.getColumnIndex("filesize")));
		vl.setStudySeconds(cur.getInt(cur.getColumnIndex("studyseconds")));
		vl.setSavePath(cur.getString(cur.getColumnIndex("savepath")));
	}
	/**
	 * Loads the row for videoid into this object and returns true; when there is no row or the
	 * query throws, it returns false and the fields keep their previous values.
	 */
	public boolean get(int videoid) {
		boolean got = false;
		Cursor cur = null;
		try{
			String sql = "select * from video_log where videoid=?";
			cur = db.rawQuery(sql, new String[]{videoid+""});
			if (cur.moveToFirst()) {
				fillData(cur,this);
				got = true;
			}
			cur.close();
		} catch (Exception e) {
			Log.d("VideoLog.get", e.toString());
		}finally{
			if(cur != null && !cur.isClosed()) cur.close();
		}
		return got;
	}
	public ArrayList<VideoLog> getStudyHistoryList() {
		ArrayList<VideoLog> vls = new ArrayList<VideoLog>();
		Cursor cur = null;
		try{
			// The zero-padded date text sorts in time order, so this gives the 20 most recently
			// watched videos, newest first.
			String sql = "select * from video_log where lastdate is not null order by lastdate desc limit 0,20";
			cur = db.rawQuery(sql,null);
			while(cur.moveToNext()){
				VideoLog vl = new VideoLog();
				fillData(cur,vl);
				vls.add(vl);
			}
			cur.close();
		} catch (Exception e) {
			Log.d("VideoLog.getStudyHistoryList", e.toString(),e);
		}finally{
			if(cur != null && !cur.isClosed()) cur.close();
		}
		return vls;
	}
	public ArrayList<VideoLog> getDownloadedList() {
		ArrayList<VideoLog> vls = new ArrayList<VideoLog>();
		Cursor cur = null;
		try{
			// length(null) is NULL, so rows with a null or empty download key are both left out.
			String sql = "select * from video_log where length(downloadkey) > 0 order by videoid asc";
			cur = db.rawQuery(sql,null);
			while(cur.moveToNext()){
				VideoLog vl = new VideoLog();
				fillData(cur,vl);
				vls.add(vl);
			}
			cur.close();
		} catch (Exception e) {
			Log.d("VideoLog.getDownloadedList", e.toString());
		}finally{
			if(cur != null && !cur.isClosed()) cur.close();
		}
		return vls;
	}
	public ArrayList<ArrayList<VideoLog>> getClassGroupedDownloadedList() {
		ArrayList<ArrayList<VideoLog>> vlss = new ArrayList<ArrayList<VideoLog>>();
		Cursor cur = null;
		try{
			// Grouping depends on this ordering. A new inner list starts with the first row and
			// whenever classid differs from the previous row, so each inner list holds exactly one
			// classid.
			String sql = "select * from video_log where length(downloadkey) > 0 order by classid asc,videoid asc";
			cur = db.rawQuery(sql,null);
			int currentclassid=0;
			ArrayList<VideoLog> vls = null;
			while(cur.moveToNext()){
				VideoLog vl = new VideoLog();
				fillData(cur,vl);
				// The vls null test makes the first row open a group even when its classid equals
				// the starting value 0. For example, classids 3,3,5 give [[3,3],[5]].
				if (vls == null || vl.getClassid()!=currentclassid){
					vls = new ArrayList<VideoLog>();
					vlss.add(vls);
					currentclassid=vl.getClassid();
				}
				vls.add(vl);
			}
			cur.close();
		} catch (Exception e) {
			Log.e("VideoLog.getClassGroupedDownloadedList", e.toString(),e);
		}finally{
			if(cur != null && !cur.isClosed()) cur.close();
		}
		return vlss;
	}
	/**
	 * Writes every column except studyseconds back to the row with this VideoID; if no row
	 * matches, nothing is changed.
	 */
	public void update() {
		try {
			String sql = "update video_log set videoname=?,classid=?,classname=?,lastposition=?,lastdate=?,downloadkey=?,downloaddate=?,filesize=?,savepath=? where videoid = ?";
			db.execSQL(sql, new Object[]{VideoName,Classid,ClassName,LastPosition,formatdate(LastDate),DownloadKey,formatdate(DownloadDate),FileSize,SavePath,VideoID});
		} catch (Exception e) {
			Log.d("VideoLog.update", e.toString(),e);
		}
	}
	public void add() {
		try {
			// lastposition is always inserted as 0, whatever LastPosition holds, and studyseconds
			// is left to the table's default.
			String sql="insert into video_log(videoid,videoname,classid,classname,lastposition,lastdate,downloadkey,downloaddate,filesize,savepath) values(?,?,?,?,0,?,?,?,?,?)";
			db.execSQL(sql, new Object[]{VideoID,VideoName,Classid,ClassName,formatdate(LastDate),DownloadKey,formatdate(DownloadDate),FileSize,SavePath});
		}catch(Exception e) {
			Log.e("VideoLog.add", e.toString());
		}
	}
	
	public void updatePosition() {
		try{
			String sql = "update video_log set lastposition=?,lastdate=? where videoid = ?";
			// Stamps lastdate with the current time, not with the LastDate field, and leaves that
			// field unchanged.
			db.execSQL(sql, new Object[]{LastPosition,formatdate(new Date()),VideoID});
		} catch (Exception e) {
			Log.d("VideoLog.updatePosition", e.toString());
		}
	}
	
	/**
	 * Clears the download columns before deleting the files; an SQL failure here propagates,
	 * because this method has no catch.
	 */
	public void deleteDownloaded() {
		String sql = "update video_log set downloadkey=null,downloaddate=null,savepath=null where videoid = ?";
		db.execSQL(sql, new Object[]{VideoID});
		if (SavePath!=null && SavePath.length()>0){
			File savedFile = new File(SavePath);
			if(savedFile.exists()) savedFile.delete();
			// Also removes the partial file that a download writes next to the target with a .tmp
			// suffix.
			File tmpFile=new File(SavePath+".tmp");
			if(tmpFile.exists()) tmpFile.delete();
		}
	}
	
	public File getDownloadSavePath(Context context,int videoid) {
		UserSetting userSetting=new UserSetting(context,db);
		String savepath=userSetting.getSetting(UserSetting.DOWNLOAD_SAVE_PATH);
		// A null setting falls back to the app's external movies directory, and an empty setting
		// returns null. For video 42 the result is <dir>/42.mp4.
		if (savepath == null){
			File dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
			if (dir!=null) return new File(dir + "/" + videoid + ".mp4");
		}else if (savepath.length()>0){
			File dir = new File(savepath);
			if (dir!=null) return new File(dir + "/" + videoid + ".mp4");
		}
		return null;
	}
	public File getDownloadedFile() {
		File file = null;
		if (SavePath != null && SavePath.length() > 0) {
			file = new File(SavePath);
			if (file != null && file.exists()) {
				return file;
			}
		}
        // Returns a File whenever SavePath is non-empty, even if the file does not exist, so
        // callers must check exists() themselves.
        return file;
	}
	

	
}

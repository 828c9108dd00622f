/*
 * Holds the state of one queued download as plain mutable fields with getters and setters: what
 * the item is, where it is fetched from and saved to, and its progress as an expected byte count
 * and a received byte count. No value is checked and nothing is synchronized, so callers that
 * share an item across threads have to order access themselves.
 */
package net.brasalia;

/**
 * One video in SAApplication's download queue: where it comes from, where it goes and how far it
 * has got.
 */
public class DownloadItem {
	private int ID;
	private String ItemName;
	private String Url;
	private String SavePath;
	private int Classid;
	private String Classname;
	private long TotalBytes;
	private long DownloadedBytes;
	private boolean Cancel;

	public int getID() {
		return ID;
	}

	public void setID(int id) {
		ID = id;
	}

	public String getItemName() {
		return ItemName;
	}

	public void setItemName(String itemName) {
		ItemName = itemName;
	}

	public String getUrl() {
		return Url;
	}

	public void setUrl(String url) {
		Url = url;
	}

	public String getSavePath() {
		return SavePath;
	}

	public void setSavePath(String savePath) {
		SavePath = savePath;
	}

	public int getClassid() {
		return Classid;
	}

	public void setClassid(int classid) {
		Classid = classid;
	}

	public String getClassname() {
		return Classname;
	}

	public void setClassname(String classname) {
		Classname = classname;
	}

	public long getTotalBytes() {
		return TotalBytes;
	}

	public void setTotalBytes(long totalBytes) {
		TotalBytes = totalBytes;
	}

	public long getDownloadedBytes() {
		return DownloadedBytes;
	}

	public void setDownloadedBytes(long downloadedBytes) {
		DownloadedBytes = downloadedBytes;
	}

	/**
	 * Adds to the running count instead of replacing it: after setDownloadedBytes(0), adding 4096
	 * and then 1024 leaves 5120.
	 */
	public void addDownloadedBytes(long bytes) {
		DownloadedBytes += bytes;
	}

	public void setCancel(boolean cancel) {
		Cancel = cancel;
	}
}

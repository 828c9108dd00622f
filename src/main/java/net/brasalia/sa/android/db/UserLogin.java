/*
 * Maps one row of user_login to fields. get() loads the login with the latest lastdate,
 * get(username) loads a named one, add inserts the fields and update rewrites the row with this
 * name. Passwords pass through Encrypt when written and when read, and dates are stored as
 * "yyyy-MM-dd HH:mm:ss" text. Every error is only logged, so the get methods return false and add
 * or update leave the table unchanged.
 */
package net.brasalia.sa.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.brasalia.util.Encrypt;

public class UserLogin {
	private String UserName;
	private String UserPwd;
	private Date LastDate;
	private SQLiteDatabase db;
	private SimpleDateFormat sdf;
	private Context context;

	public String getUserName() {
		return UserName;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}

	public String getUserPwd() {
		return UserPwd;
	}

	public void setUserPwd(String userPwd) {
		UserPwd = userPwd;
	}

	public Date getLastDate() {
		return LastDate;
	}

	public void setLastDate(Date lastDate) {
		LastDate = lastDate;
	}

	public UserLogin(Context context, SQLiteDatabase db) {
		this.db = db;
		this.context = context;
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}
	
	private String formatdate(Date dt) {
		// A null date is stored as SQL NULL.
		return dt == null ? null : sdf.format(dt);
	}
	
	public boolean get() {
		boolean got = false;
		Cursor cur = null;
		String sql;
		try {
			// The fixed-width, year-first date text makes string order match time order, so the
			// first row is the most recent login.
			sql = "select * from user_login order by lastdate desc";
			cur = db.rawQuery(sql, null);
			
	    	
			if (cur.moveToFirst()) {
				this.setUserName(cur.getString(cur.getColumnIndex("username")));
				this.setUserPwd(Encrypt.decrypt(cur.getString(cur.getColumnIndex("userpwd"))));
				String datestr = cur.getString(cur.getColumnIndex("lastdate"));
				// A row without a date gets the current time rather than a null.
				if (datestr != null) {
					this.setLastDate(sdf.parse(datestr));
				} else {
					this.setLastDate(new Date());
				}
				got = true;
			}
			
			cur.close();
			
		} catch (Exception e) {
			Log.d("UserLogin.get", e.toString());
		} finally {
			if (cur != null && !cur.isClosed())
				cur.close();
		}
		
		return got;
	}
	
	public boolean get(String username) {
		boolean got = false;
		Cursor cur = null;
		String sql;
		try {
			sql = "select * from user_login where username = ?";
			cur = db.rawQuery(sql, new String[] { username });
			
			if (cur.moveToFirst()) {
				this.setUserName(cur.getString(cur.getColumnIndex("username")));
				this.setUserPwd(Encrypt.decrypt(cur.getString(cur.getColumnIndex("userpwd"))));
				String datestr = cur.getString(cur.getColumnIndex("lastdate"));
				if (datestr != null) {
					this.setLastDate(sdf.parse(datestr));
				} else {
					this.setLastDate(new Date());
				}
				got = true;
			}
			
			cur.close();
		} catch (Exception e) {
			Log.d("UserLogin.get2", e.toString());
		} finally {
			if (cur != null && !cur.isClosed())
				cur.close();
		}
		
		return got;
	}
	
	public void add() {
		try {
			String sql = "insert into user_login(username,userpwd,lastdate) values(?,?,?)";
			// username is the primary key, so inserting a name that already exists fails and is
			// only logged; an existing row needs update instead.
			db.execSQL(sql, new Object[] {UserName, Encrypt.encrypt(UserPwd), formatdate(LastDate) });
			
		} catch (Exception e) {
			Log.d("UserLogin.add", e.toString());
		}
	}
	
	public void update() {
		try {
			String sql = "update user_login set userpwd=?,lastdate=? where username = ?";
			// If no row has this name, nothing changes and no error is raised.
			db.execSQL(sql, new Object[] {Encrypt.encrypt(UserPwd), formatdate(LastDate), UserName});
		} catch (Exception e) {
			Log.d("UserLogin.update", e.toString());
		}
	}
}

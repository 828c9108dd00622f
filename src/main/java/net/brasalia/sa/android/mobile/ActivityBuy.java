/*
 * Lists three purchasable course suites and leads the user through buying or paying for one. On
 * create, SuiteTask fetches the suite list in the background while a progress dialog blocks the
 * screen, then fills the three panels and sets ok. Tapping a panel opens payment for an unpaid
 * existing order, reports an already bought suite, or asks for confirmation and runs BuyTask,
 * which posts the suite type and opens payment for the returned order id. Both tasks share the
 * progress dialog pd, and result code 1000 from a payment screen is passed on to this activity's
 * caller before it closes.
 */
package net.brasalia.sa.android.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import net.brasalia.JsonHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityBuy extends Activity {

	private TextView namea;
	private TextView detaila;
	private TextView pricea;
	private View suitea;
	private TextView nameb;
	private TextView detailb;
	private TextView priceb;
	private View suiteb;
	private TextView namet;
	private TextView detailt;
	private TextView pricet;
	private View suitet;
	private TextView tv_tips;

	private Resources rs;
	private int order0;
	private int order1;
	private JSONArray ja;
	private ProgressDialog pd;

	
	/**
	 * The null check covers layouts that have no title_text view.
	 */
	private void setWindowTitle(){
		TextView tv_title = (TextView) findViewById(R.id.title_text);
		if (tv_title != null) {
			tv_title.setText(rs.getString(R.string.title_activity_buy));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy);
		rs = this.getResources();
		setWindowTitle();
		
		namea = (TextView)findViewById(R.id.namea);
		detaila = (TextView)findViewById(R.id.detaila);
		pricea = (TextView)findViewById(R.id.pricea);
		suitea = findViewById(R.id.suitea);
		nameb = (TextView)findViewById(R.id.nameb);
		detailb = (TextView)findViewById(R.id.detailb);
		priceb = (TextView)findViewById(R.id.priceb);
		suiteb = findViewById(R.id.suiteb);
		namet = (TextView)findViewById(R.id.namet);
		detailt = (TextView)findViewById(R.id.detailt);
		pricet = (TextView)findViewById(R.id.pricet);
		suitet = findViewById(R.id.suitet);
		tv_tips = (TextView)findViewById(R.id.tv_tips);
		
		// pd is null here on creation; buysuite reuses this dialog for the purchase request.
		if (pd == null) {
			pd = new ProgressDialog(ActivityBuy.this,R.style.dialog);
	        pd.setIndeterminate(true);//设置进度条是否不明确 
	        pd.setCancelable(false);
	     }
		 pd.setMessage("正在下载套餐信息，请稍候...");
    	 SuiteTask st=new SuiteTask();
    	 st.execute();
    	 // The dialog cannot be cancelled, so it stays until onPostExecute dismisses it.
    	 pd.show();
    	 
    	 findViewById(R.id.btn_goback).setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				ActivityBuy.this.finish();
    			}
    		});
    	 suitea.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// Ignores taps until SuiteTask has loaded at least three suites, since ja is
    				// null before then.
    				if(!ok) return;
    				JSONObject jo=ja.optJSONObject(0);
    				// A missing orderid reads as 0, which means no order exists yet and leads to a
    				// new purchase.
    				if(jo.optInt("orderid")>0){
    					// Order status 0 is taken as an unpaid order, so the user is sent to pay
    					// it with the existing order id.
    					if (jo.optInt("orderstatus")==0){
    						Intent intent=new Intent(ActivityBuy.this,ActivityPay.class);
    						intent.putExtra("orderid", jo.optInt("orderid"));
    						ActivityBuy.this.startActivityForResult(intent, 1000);
    					}else{
			                Toast.makeText(getApplication(), "您已购买了该套餐", Toast.LENGTH_LONG).show();		    				
    					}
    				}else{
    					buysuite(0);
    				}
    			}
    	 });
    	 suiteb.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				if(!ok) return;
    				JSONObject jo=ja.optJSONObject(1);
    				if(jo.optInt("orderid")>0){
    					if (jo.optInt("orderstatus")==0){
    						Intent intent=new Intent(ActivityBuy.this,ActivityPrepay.class);
    						intent.putExtra("orderid", jo.optInt("orderid"));
    						ActivityBuy.this.startActivityForResult(intent, 1000);
    					}else{
			                Toast.makeText(getApplication(), "您已购买了该套餐", Toast.LENGTH_LONG).show();		    				
    					}
    				}else{
    					buysuite(1);
    				}
    			}
    	 });
    	 suitet.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				if(!ok) return;
    				JSONObject jo=ja.optJSONObject(2);
    				if(jo.optInt("orderid")>0){
    					if (jo.optInt("orderstatus")==0){
    						Intent intent=new Intent(ActivityBuy.this,ActivityPrepay.class);
    						intent.putExtra("orderid", jo.optInt("orderid"));
    						ActivityBuy.this.startActivityForResult(intent, 1000);
    					}else{
			                Toast.makeText(getApplication(), "您已购买了该套餐", Toast.LENGTH_LONG).show();		    				
    					}
    				}else{
    					buysuite(2);
    				}
    			}
    	 });
    	 
    	 findViewById(R.id.btn_intro).setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				Intent intent = new Intent(ActivityBuy.this, ActivityCourseIntro.class);
		            ActivityBuy.this.startActivity(intent);
    			}
    	 });
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked, so any child that returns 1000 makes this screen return
		// 1000 and close.
		if (resultCode == 1000) {
			setResult(1000);
			finish();
		}
	}


	/**
	 * Set true only by SuiteTask.onPostExecute once the list has more than two entries; every
	 * click path tests it first.
	 */
	boolean ok = false;
	public class SuiteTask extends AsyncTask<Void, Integer, Void> {
		private JSONObject jo;

		@Override
		protected Void doInBackground(Void... params) {
			JsonHttpClient jhc = JsonHttpClient.getInstance(ActivityBuy.this);
			jo = jhc.get("https://learning.example/api/mobile/suites.jsp");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// 刷新视图列表
			if (jo != null) {
				tv_tips.setText(jo.optString("tips"));
				ja = jo.optJSONArray("suites");
				// Fewer than three suites counts as failure, because the panels read indexes 0 to
				// 2 without further bounds checks.
				if (ja!=null && ja.length()>2){
					JSONObject j;
					j = ja.optJSONObject(0);
					if (j != null) {
						namea.setText(j.optString("name"));
						detaila.setText(j.optString("detail"));
						// optInt returns 0 for a missing or non-numeric price, so such a suite
						// shows a price of 0.
						pricea.setText("价格：" + j.optInt("price"));
					}
					j = ja.optJSONObject(1);
					if (j != null) {
						nameb.setText(j.optString("name"));
						detailb.setText(j.optString("detail"));
						priceb.setText("价格：" + j.optInt("price"));
					}
					j = ja.optJSONObject(2);
					if (j != null) {
						namet.setText(j.optString("name"));
						detailt.setText(j.optString("detail"));
						pricet.setText("价格：" + j.optInt("price"));
					}
					ok=true;
				}
			}
			if (!ok)  
				Toast.makeText(ActivityBuy.this, "套餐信息下载失败", Toast.LENGTH_LONG).show();
			// Runs on both success and failure, so the dialog never stays over the screen after
			// the request ends.
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
		}
	}
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Dismissing here keeps a dialog that is still showing from outliving the destroyed
    	// activity's window.
    	dismisspd();
    }
	private void dismisspd(){
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}
	
	private AlertDialog ad;
	@SuppressLint("NewApi")
	private void buysuite(int idx) {
		if (!ok) return;
		final JSONObject jo=ja.optJSONObject(idx);
        AlertDialog.Builder ab = null;
		// The Builder constructor that takes a theme exists only from Honeycomb on; older devices
		// get the default style.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ab =  new AlertDialog.Builder(ActivityBuy.this,R.style.AlertDialogCustom);
		}else{
			ab =  new AlertDialog.Builder(ActivityBuy.this);
		}
        ab.setTitle("提示")
        .setMessage("确定要购买"+jo.optString("name")+"，价格"+jo.optInt("price")+"元吗？");
        ab.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
        ab.setPositiveButton("确定",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
	    		// The server identifies the suite by its type field, not by its position in the
	    		// list.
	    		int t=jo.optInt("type");
    			if(pd==null){
    				pd = new ProgressDialog(ActivityBuy.this,R.style.dialog);
    		        pd.setIndeterminate(true);
    		        pd.setCancelable(false);
    		     }
    			pd.setMessage("正在提交购买信息，请稍候...");
		    	BuyTask bt=new BuyTask();
		    	// show() runs after execute(), but onPostExecute is posted to the same UI thread,
		    	// so it cannot run before this.
		    	bt.execute(t);
			       pd.show();
			}
		});
        ad=ab.create();
        ad.show();
	}

	/**
	 * Posts the chosen suite type and returns the new order id, or 0 on failure, with msg holding
	 * the server's message or a fallback text.
	 */
	public class BuyTask extends AsyncTask<Integer, Integer, Integer> {
		private String msg;
		@Override
		protected Integer doInBackground(Integer... params) {
			msg="";
			JsonHttpClient jhc = JsonHttpClient.getInstance(ActivityBuy.this);
			Map<String,String> param = new HashMap<String,String>();
			param.put("type", ""+params[0]);
			JSONObject jo = jhc.post("https://learning.example/api/mobile/buysuite.jsp",param);
			int ret=0;
			if (jo!=null){
				// A response without orderid gives 0, which onPostExecute treats as a failed
				// purchase.
				ret = jo.optInt("orderid");
				msg= jo.optString("msg");
			}else{
				msg="未知错误";
			}
			return ret;
		}
		@Override
		protected void onPostExecute(Integer result) {
			// A new order always opens ActivityPay with request code 1000, so its result goes
			// through onActivityResult.
			if (result>0){
				Intent intent=new Intent(ActivityBuy.this,ActivityPay.class);
				intent.putExtra("orderid", result);
				ActivityBuy.this.startActivityForResult(intent, 1000);
			} else {
                Toast.makeText(getApplication(), "购买失败："+msg, Toast.LENGTH_SHORT).show();
			}
			dismisspd();
		}
	}

}

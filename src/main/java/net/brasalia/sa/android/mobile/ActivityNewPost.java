/*
 * Lets the user compose a post with a title, body text and an optional picture, then sends it to
 * the server on a worker thread. A picture comes from the gallery or the camera through
 * startActivityForResult. onActivityResult passes its file path to processPhoto, which shrinks it
 * into iv_bm and sets imageloaded, and the rotate buttons replace iv_bm in place. savePost reads
 * the text fields, imageloaded and iv_bm, posts them, and on success signals handler, which closes
 * the screen on the main thread. A rightward fling also closes it.
 */
package net.brasalia.sa.android.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.util.Base64;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.brasalia.JsonHttpClient;
import net.brasalia.sa.android.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ActivityNewPost extends Activity implements OnGestureListener {
	EditText title;
	EditText content;
	ProgressDialog pd;
	JSONObject jo;
	JSONArray ja;
	Resources rs;
	/**
	 * True only after processPhoto has produced iv_bm. Picking or taking a new picture clears it
	 * first, so if that load fails or is cancelled, savePost attaches no image.
	 */
	boolean imageloaded = false;
	Handler handler;
	/**
	 * Picture shown in iv_pic. processPhoto creates it, each rotate button swaps in a rotated copy
	 * and recycles the old one, and savePost encodes it when imageloaded is true.
	 */
	Bitmap iv_bm;
	/**
	 * Base64 text of the picture most recently attached by savePost.
	 */
	String imagecontent;
	GestureDetector detector;
	
	private void setWindowTitle()
	{
		TextView tv_title = (TextView)findViewById(R.id.title_text);
		if (tv_title != null)
			tv_title.setText(rs.getString(R.string.title_activity_new_post));
	}
	
	@SuppressLint("InlinedApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_post);
		// rs must be set before setWindowTitle, which reads its string from it.
		rs = this.getResources();
		setWindowTitle();
		Button btn_back = (Button)findViewById(R.id.btn_goback);
		btn_back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finishActivity();
			}			
		});
		
		title = (EditText)findViewById(R.id.new_post_title);
		content = (EditText)findViewById(R.id.new_post_content);
		Button btn_save = (Button)findViewById(R.id.new_post_button_save);
		btn_save.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// A title shorter than two characters, such as "A", blocks the save and shows a
				// hint instead of posting.
				if (title.getText().toString().length() < 2) {
					Toast.makeText(ActivityNewPost.this.getApplication(), R.string.tips_new_post_no_title,
							Toast.LENGTH_SHORT).show();
				}
				else
					savePost();
			}
			
		});
		
		Button btn_cancel = (Button)findViewById(R.id.new_post_button_cancel);
		btn_cancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Confirmation is asked only when the title or body holds more than one character;
				// otherwise the screen closes at once.
				if (title.getText().toString().length() > 1 || 
						content.getText().toString().length() > 1){
					AlertDialog alert = new AlertDialog.Builder(ActivityNewPost.this)
					.setTitle(R.string.title_dialog_confirm)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.tips_new_post_cancel)
					.setPositiveButton(R.string.button_text_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									finishActivity();
								}
							})
					.setNegativeButton(R.string.button_text_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
					alert.setCanceledOnTouchOutside(false);
					alert.show();			
				}
				else {
					finishActivity();
				}				
			}
		});
		
		Button btn_choose_picture = (Button)findViewById(R.id.btn_choose_picture);
		btn_choose_picture.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				AlertDialog ad = new AlertDialog.Builder(ActivityNewPost.this)
										.setItems(R.array.arr_select_picture_function,
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,
															int which) {
														// Item 0 of the picture-function array opens the
														// gallery and item 1 the camera; any other index
														// does nothing.
														switch (which) {
														case 0:
															selectPicture();
															break;
														case 1:
															takePicture();
															break;
														default:
															break;
														}
													}															
												}
										).create();
				ad.setCanceledOnTouchOutside(true);
				ad.show();
			}			
		});
		
		final ImageButton l = (ImageButton)findViewById(R.id.btn_rotate_left);
		final ImageButton r = (ImageButton)findViewById(R.id.btn_rotate_right);
		
		// Each rotate button builds a 90-degree matrix (negative for left), makes a rotated copy
		// of iv_bm, recycles the old bitmap and shows the copy, so a 600x450 picture becomes
		// 450x600. Both buttons rely on iv_bm having been set by processPhoto.
		l.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Matrix matrix = new Matrix();
				matrix.postRotate(-90);
				ImageView iv = (ImageView)findViewById(R.id.iv_pic);
				
				Bitmap newbm = Bitmap.createBitmap(iv_bm,
						0, 0, iv_bm.getWidth(),
						iv_bm.getHeight(), matrix, true);
				iv_bm.recycle();
				iv_bm = newbm;
				iv.setImageBitmap(iv_bm);
			}
		});
		r.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				ImageView iv = (ImageView)findViewById(R.id.iv_pic);
				
				Bitmap newbm = Bitmap.createBitmap(iv_bm,
						0, 0, iv_bm.getWidth(),
						iv_bm.getHeight(), matrix, true);
				iv_bm.recycle();
				iv_bm = newbm;
				iv.setImageBitmap(iv_bm);
			}
		});
		
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				// 1319 is sent only by savePost's worker thread after a "success" result. Handling
				// it here keeps the toast and finish() on the main thread.
				if (msg.what == 1319)
				{					
					Toast.makeText(ActivityNewPost.this.getApplication(), R.string.tips_new_post_save_ok,
							Toast.LENGTH_SHORT).show();
					ActivityNewPost.this.finish();
				}
			}			
		};
		
		detector = new GestureDetector(this, this);
	}

	private void showRotateIcon() {
		final ImageButton l = (ImageButton)findViewById(R.id.btn_rotate_left);
		final ImageButton r = (ImageButton)findViewById(R.id.btn_rotate_right);
		// The rotate buttons are visible only while a processed picture is loaded.
		if (imageloaded) {
			l.setVisibility(View.VISIBLE);
			r.setVisibility(View.VISIBLE);
		} else {
			l.setVisibility(View.GONE);
			r.setVisibility(View.GONE);
		}
	}

	private void selectPicture()
	{
		imageloaded = false;
		showRotateIcon();
		Intent intent = new Intent(Intent.ACTION_PICK, Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, 819);
	}
	
	private void takePicture()
	{
		imageloaded = false;
		showRotateIcon();
		// getExternalFilesDir returns null when shared storage is unavailable. In that case the
		// camera cannot be given a file, so a hint is shown instead.
		File path = this.getExternalFilesDir(Environment.DIRECTORY_DCIM);
		if (path != null) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes to photo.jpg in the app's DCIM files folder, the same path
			// onActivityResult reads back for request 820.
			Uri photoUri = Uri.fromFile(new File(path,"photo.jpg"));
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			startActivityForResult(intent, 820);
		} else {
			Toast.makeText(ActivityNewPost.this.getApplication(),R.string.error_no_sdcard_to_take_photo,  Toast.LENGTH_SHORT).show();
		}
	}
	
	private void processPhoto(String imgPath)
	{
		ImageView iv = (ImageView)findViewById(R.id.iv_pic);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass decodes only the bounds, which fills outWidth and outHeight without
		// allocating pixels.
		options.inJustDecodeBounds= true;
		Bitmap bit = BitmapFactory.decodeFile(imgPath, options);
		int w = options.outWidth;
		int h = options.outHeight;
		double m = 600.0;
		double r = 1.0;
		// inSampleSize is the longer side divided by 600, rounded up; dividing by 1.0 first keeps
		// the division floating-point. A 4000x3000 photo gives ceil(6.67) = 7, and a 500x400 one
		// keeps 1.
		options.inSampleSize = 1;
		if (w > h) {
			if (w > m) {
				options.inSampleSize = (int)Math.ceil(w/1.0/m);				
			}
		} else {
			if (h > m) {
				options.inSampleSize = (int)Math.ceil(h/1.0/m);			
			}
		}
		Log.d("图片尺寸和计算收缩比:",w+"x"+h+":"+options.inSampleSize);
		options.inJustDecodeBounds = false;
		// The second pass decodes the pixels. The decoder may round the sample size down to a
		// power of two, so the result can still exceed 600, for example 1000x750 in the case
		// above.
		bit = BitmapFactory.decodeFile(imgPath, options);		
		w = bit.getWidth();
		h = bit.getHeight();
		
		// r is the factor that brings the longer side down to 600: 1000x750 gives r = 0.6. r stays
		// 1.0 when the picture already fits.
		if (w > h) {
			if (w > m) {
				r= m/w;
			}
		} else {
			if (h > m) {
				r= m/h;
			}
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Re-encoding as JPEG at quality 60 and decoding back makes iv_bm carry that compression.
		// It is then scaled by r (1000x750 becomes 600x450), and the intermediate bitmap is
		// recycled.
		if(bit.compress(CompressFormat.JPEG, 60, baos)) {
			byte[] arr = baos.toByteArray();
			iv_bm = BitmapFactory.decodeByteArray(arr,0,arr.length);
			if (r < 1.0) {
				Bitmap bmtemp = Bitmap.createScaledBitmap(iv_bm, (int)(w*r), (int)(h*r), true);
				iv_bm.recycle();
				iv_bm = bmtemp;
			}						
			iv.setImageBitmap(iv_bm);
			Log.d("新图片尺寸：", iv_bm.getWidth()+"x"+iv_bm.getHeight());
			imageloaded = true;
		} else {
			Toast.makeText(ActivityNewPost.this.getApplication(),R.string.error_load_picture,  Toast.LENGTH_SHORT).show();
		}
		bit.recycle();
		showRotateIcon();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored. Request codes 819 and 820 match the ones
		// passed in selectPicture and takePicture.
		if (resultCode == RESULT_OK){
			if (requestCode == 819) {
				ContentResolver resolver = getContentResolver();
				try {
					// The second column of the gallery row is used as the file path. Any failure
					// here, including a missing column or a null cursor, ends in the load-error
					// toast.
					Cursor cursor = resolver.query(data.getData(), null, null, null, null);
					cursor.moveToFirst();
					cursor.getString(0);
					String imgPath = cursor.getString(1);
					cursor.getString(2);
					cursor.getString(3);
					cursor.close();
					processPhoto(imgPath);
				} catch (Exception e) {
					Toast.makeText(ActivityNewPost.this.getApplication(),R.string.error_load_picture,  Toast.LENGTH_SHORT).show();
				}				
			} else if (requestCode == 820) {
			 //拍照
				try {
					// The same photo.jpg path that takePicture gave the camera is checked, so its
					// absence shows that no photo was written.
					File path = this.getExternalFilesDir(Environment.DIRECTORY_DCIM);
					if (path != null) {
						File imgPath = new File(path,"photo.jpg");
						if (imgPath.exists()){
							processPhoto(imgPath.getAbsolutePath());					
						} else {
							Toast.makeText(ActivityNewPost.this.getApplication(),R.string.error_load_picture,  Toast.LENGTH_SHORT).show();				
						}
					} else {
						Toast.makeText(ActivityNewPost.this.getApplication(),R.string.error_no_sdcard_to_take_photo,  Toast.LENGTH_SHORT).show();						
					}			
				} catch (Exception e) {
					Toast.makeText(ActivityNewPost.this.getApplication(),R.string.error_load_picture,  Toast.LENGTH_SHORT).show();
				}				
			}
		}		
	}
	
	private void finishActivity()
	{
		finish();
	}		
	
	public void savePost()
	{
		final Resources rs = getResources();
		// A new progress dialog is opened only if none is showing, so repeated taps reuse the same
		// one.
		if(pd == null || !pd.isShowing()) {
			pd = ProgressDialog.show(this,
					null,
					rs.getString(R.string.progressdialog_processing_tips), true,
					true);
		}
		// The network call runs off the main thread. Results reach the UI only through handler or
		// runOnUiThread.
		Thread t = new Thread() {
			@Override
			public void run() {
				JsonHttpClient jhc = JsonHttpClient.getInstance(ActivityNewPost.this
						.getApplication());
				Map<String,String> map = new HashMap<String,String>();
				map.put("Subject", title.getText().toString());
				map.put("Content", content.getText().toString());
				// The post is sent as a form map with a fixed SubjectType of "1" and the package
				// name as appname.
				map.put("SubjectType", "1");
				map.put("appname", ActivityNewPost.this.getPackageName());
				// The picture is attached only when imageloaded is true, as Base64 of a
				// quality-100 JPEG of iv_bm, so any rotations are included.
				if (imageloaded) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					if(iv_bm.compress(CompressFormat.JPEG, 100, baos)) {
						byte[] buff = baos.toByteArray();
						imagecontent = Base64.encodeToString(buff, Base64.DEFAULT);
						map.put("imagedata", imagecontent);
					}										
				}
				jo = jhc.post(rs.getString(R.string.api_url_new_post),map);
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				// A null response shows the invalid-data message; a non-success result shows the
				// server's "detail" text.
				if (jo != null) {
					if ("success".equals(jo.optString("result"))) {
						handler.sendEmptyMessage(1319);
					} else {
						final String detail = jo.optString("detail");
						runOnUiThread(new Runnable() { public void run() { Toast.makeText(ActivityNewPost.this.getApplication(), detail, Toast.LENGTH_SHORT).show(); } });
					}
				} else {
					runOnUiThread(new Runnable() { public void run() { Toast.makeText(ActivityNewPost.this.getApplication(), rs.getString(R.string.http_result_invalid_data), Toast.LENGTH_SHORT).show(); } });
				}
			}
		};
		t.start();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches that child views do not consume go to the gesture detector, which drives
		// onFling.
		return detector.onTouchEvent(event);
	}
	
	//手势监听
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean isfling = false;
		// Closes the screen on a mainly rightward fling: horizontal travel must exceed the
		// configured fling-back width, and vertical drift must stay below the fling-back height.
		// With a width of 100 and a height of 50, a 300px right swipe drifting 20px closes it; a
		// leftward swipe never does.
		AppConfig ac = AppConfig.getInstance(this);
		if (e1 != null && e2!= null)
		{
			float deltaX = e2.getX() - e1.getX();
			if ( deltaX> ac.getFlingBackWidth() &&
					Math.abs(e2.getY() - e1.getY()) < ac.getFlingBackHeight()){
				finish();
				isfling = true;
			}
		}
		return isfling;
	}
	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// MobclickAgent.onPause and onResume are called from the matching lifecycle callbacks so
		// the analytics session follows this screen.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
}

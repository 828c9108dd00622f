/*
 * Shows three help images in a ViewSwitcher, one page at a time, and lets the user move between
 * them by flinging horizontally, with a row of indicator images marking the current page. `idx` is
 * the state shared between `show` and `onFling`, and each page change follows the same order.
 * First `show` loads the image into the switcher's hidden view, then `showNext` brings that view
 * forward. Pressing the start button on the last page, or flinging left past it, calls
 * `finish_play`. That method records the app version in shared preferences and hands over to
 * `ActivityLogin`.
 */
package net.brasalia.sa.android.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.umeng.analytics.MobclickAgent;

import net.brasalia.sa.android.AppConfig;

/**
 * Only `onFling` reacts to gestures; the other listener callbacks do nothing or return false.
 */
public class ActivityHelpFlipper extends Activity implements GestureDetector.OnGestureListener {
	// 定义手势监听器
	GestureDetector detector;
	// 指示当前图片位置的ImageView数组
	private ImageView[] ics;
	ImageButton btn_start;
	ViewSwitcher vs;

	// 定义三幅图片
	private int[] imgs = new int[] { R.drawable.a1, R.drawable.a2, R.drawable.a3 };

	// 定义当前显示哪一幅图片
	private int idx = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_helpflipper);

		// The indicator order must match `imgs`, because `show` uses the same index `n` for both
		// arrays.
		ics = new ImageView[]{
				(ImageView) findViewById(R.id.ic_switcher_0),
				(ImageView) findViewById(R.id.ic_switcher_1),
				(ImageView) findViewById(R.id.ic_switcher_2)
		};

		vs = (ViewSwitcher) findViewById(R.id.viewswitcher);
		// The factory builds the two children that the switcher alternates between. `show` casts
		// `getNextView()` to `ImageView`, so the inflated layout's root has to be an `ImageView`.
		vs.setFactory(new ViewSwitcher.ViewFactory() {
			public View makeView() {
				View view = LayoutInflater.from(ActivityHelpFlipper.this).inflate(R.layout.view_switcher, null);
				return view;
			}
		});

		btn_start = (ImageButton) findViewById(R.id.btn_start);
		btn_start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ActivityHelpFlipper.this.finish_play();
			}
		});

		// 显示第一幅图片
		show(0);
		// `show(0)` filled the hidden view, so `showNext` is needed to make the first image
		// visible.
		vs.showNext();

		// 创建手势检测器
		detector = new GestureDetector(this, this);
		vs.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}
		});
	}

	// 定义显示第幾幅图片的函数
	private void show(int n) {
		// An index outside 0..2 is ignored, leaving `idx` and the display unchanged.
		if (n < 0 || n > 2)
			return;
		// The start button appears only on the last page.
		if( n == 2){
			btn_start.setVisibility(View.VISIBLE);
		}else{
			btn_start.setVisibility(View.GONE);
		}
		Log.d("show", "" + n);
		// The image goes into the view that is not yet shown, ready for the caller's `showNext`.
		ImageView iv = (ImageView) vs.getNextView();
		idx = n;
		iv.setImageResource(imgs[n]);

		// 设置当前移动条显示的图案
		for (int i = 0; i < ics.length; i++) {
			if (i == n)
				ics[i].setImageResource(R.drawable.ic_switcher_focused);
			else
				ics[i].setImageResource(R.drawable.ic_switcher_unfocused);
		}
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	// 在这里实现图片的切换
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// The horizontal travel must exceed half of `getFlingBackWidth()`. For example, a width of
		// 480 needs more than 240 px of finger movement.
		AppConfig ac = AppConfig.getInstance(this);
		if (e1 != null && e2 != null) {
			// 从左向右滑动, 抬起手指的坐标-按下手指的坐标
			if (e2.getX() - e1.getX() > ac.getFlingBackWidth() / 2) {
				// On the first page a rightward fling falls through and returns false.
				if (idx > 0) {
					vs.setInAnimation(this, android.R.anim.slide_in_left);
					vs.setOutAnimation(this, android.R.anim.slide_out_right);
					show(idx - 1);
					vs.showNext();
					return true;
				}
			} else if (e1.getX() - e2.getX() > ac.getFlingBackWidth() / 2) {
				// A leftward fling on the last page ends the help instead of paging.
				if (idx >= 2) {
					finish_play();
					return true;
				} else {
					vs.setInAnimation(this, R.anim.slide_in_right);
					vs.setOutAnimation(this, R.anim.slide_out_left);
					show(idx + 1);
					vs.showNext();
					return true;
				}
			}
		}
		return false;
	}

	// 结束播放
	private void finish_play() {
		// The current `app_version` is saved under "version" in preferences named after the
		// package; `commit` writes it synchronously before the next screen starts.
		SharedPreferences sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("version", this.getResources().getString(R.string.app_version));
		edit.commit();
		Intent intent = new Intent(this, ActivityLogin.class);
		startActivity(intent);
		// Finishing removes the help screen from the back stack.
		ActivityHelpFlipper.this.finish();
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches outside the switcher also reach the detector, so a fling anywhere on the screen
		// can change pages.
		return detector.onTouchEvent(event);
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

/*
 * Covers the trial video list, trial playback and the news list against the shared backend.
 * network sets the shadow connectivity so that one network type is connected, which decides
 * whether a trial plays at once or asks first. player builds a prepared MediaPlayer of a given
 * length for the tests to pass into the view's listeners by hand. loadedList waits until a list
 * has an adapter. Each list is also checked to toast invalid data and end its worker when its seed
 * entry is missing.
 */
package net.brasalia.sa.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

public class TrialNewsTest extends AppTest {

	static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both types are set on every call, so the one not asked for is switched off. A type that
		// is neither leaves both disconnected.
		for (int t : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			boolean on = t == type;
			shadowOf(cm).setNetworkInfo(t, ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
					t, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		}
	}

	/** A prepared player of the given length, as the platform hands to the listeners. */
	static MediaPlayer player(int duration) throws Exception {
		DataSource ds = DataSource.toDataSource("test://" + duration);
		ShadowMediaPlayer.addMediaInfo(ds, new ShadowMediaPlayer.MediaInfo(duration, 0));
		MediaPlayer mp = new MediaPlayer();
		mp.setDataSource("test://" + duration);
		mp.prepare();
		return mp;
	}

	static ListView loadedList(android.app.Activity a, int id) throws Exception {
		ListView lv = (ListView) a.findViewById(id);
		waitFor(() -> lv.getAdapter() != null);
		return lv;
	}

	@Test
	public void trialVideoPlaysWithControlsAndEndPicture() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		ActivityCourseTryList list = start(ActivityCourseTryList.class, null);
		ListView lv = loadedList(list, R.id.coursetrylist_list);
		// Two trials are seeded. Clicking row 0 passes its video URL and name to the play screen.
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("试听：会计入门", lv.getAdapter().getItem(0));
		lv.performItemClick(null, 0, 0);
		Intent play = shadowOf(list).getNextStartedActivity();
		assertEquals("http://api.service.example/videos/901.mp4", play.getStringExtra("resource"));
		assertEquals("试听：会计入门", play.getStringExtra("videoname"));

		ActivityCourseTry a = start(ActivityCourseTry.class, play);
		VideoView vv = (VideoView) a.findViewById(R.id.course_study_videoview);
		assertEquals("http://api.service.example/videos/901.mp4", shadowOf(vv).getVideoURIString());
		MediaPlayer mp = player(80000);
		// The prepared callback is called with the 80000 ms player. Playback starts, and the
		// control bar shows the total as 1'20'' (80 s is 1 minute 20 seconds).
		shadowOf(vv).getOnPreparedListener().onPrepared(mp);
		assertTrue(vv.isPlaying());
		android.view.View bar = a.popview;
		assertEquals("试听：会计入门", ((TextView) bar.findViewById(R.id.mediacontroller_file_name)).getText().toString());
		assertEquals("1'20''", ((TextView) bar.findViewById(R.id.mediacontroller_time_total)).getText().toString());
		bar.findViewById(R.id.mediacontroller_play_pause).performClick();
		assertTrue(!vv.isPlaying());

		// Completion shows a popup with an ad image. The first tap switches its picture to
		// video_book and keeps the screen open; the second tap finishes it.
		shadowOf(vv).getOnCompletionListener().onCompletion(mp);
		PopupWindow end = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		end.getContentView().findViewById(R.id.image_ad).performClick();
		assertEquals(R.drawable.video_book, resId(((android.widget.ImageView) end.getContentView().findViewById(R.id.image_ad)).getDrawable()));
		assertTrue(!a.isFinishing());
		end.getContentView().findViewById(R.id.image_ad).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void mobileDataAsksBeforePlaying() throws Exception {
		network(ConnectivityManager.TYPE_MOBILE);
		ActivityCourseTryList list = start(ActivityCourseTryList.class, null);
		// On mobile data, a tap asks in a dialog and starts nothing; confirming starts row 1's
		// video.
		loadedList(list, R.id.coursetrylist_list).performItemClick(null, 1, 1);
		assertEquals(null, shadowOf(list).getNextStartedActivity());
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("http://api.service.example/videos/902.mp4", shadowOf(list).getNextStartedActivity().getStringExtra("resource"));
	}

	@Test
	public void noValidAnswerGivesInvalidDataToastAndItsWorkerEnds() throws Exception {
		String invalid = RuntimeEnvironment.getApplication().getString(R.string.http_result_invalid_data);
		for (Class<? extends android.app.Activity> list : java.util.List.of(ActivityCourseTryList.class, ActivityNewsList.class)) {
			// Each screen's seed entry is removed in turn and restored in the finally. Toasts are
			// reset after each pass so the second screen cannot pass on the first one's toast.
			String name = list == ActivityNewsList.class ? "news" : "trials";
			JSONArray saved = backend.seed.getJSONArray(name);
			backend.seed.remove(name);
			try {
				java.util.Set<Thread> before = threads();
				start(list, null);
				waitForToast(invalid);
				workersEnded(before);
			} finally {
				backend.seed.put(name, saved);
			}
			org.robolectric.shadows.ShadowToast.reset();
		}
	}

	@Test
	public void newsListOpensTheItemsPage() throws Exception {
		ActivityNewsList list = start(ActivityNewsList.class, null);
		// Row 1 is the second news item, and clicking it loads that item's page into the news
		// screen's web view.
		ListView lv = loadedList(list, R.id.newslist_list);
		assertEquals("考试报名通知", lv.getAdapter().getItem(1));
		lv.performItemClick(null, 1, 1);
		ActivityNews news = start(ActivityNews.class, shadowOf(list).getNextStartedActivity());
		assertEquals("http://api.service.example/news/2.html", shadowOf((WebView) news.findViewById(R.id.wv_news_detail)).getLastLoadedUrl());
	}
}

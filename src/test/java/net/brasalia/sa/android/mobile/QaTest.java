/*
 * Exercises the question-and-answer screens against the in-process backend: the topic list with
 * paging on scroll and its all/mine switch, the reply thread of one topic, and posting a new
 * question with an optional picture. topic seeds a question straight into the backend, newPost
 * opens the editor the way the list's new-post button does, and type fills a text field. Several
 * tests take a thread snapshot before a server call, so workersEnded can check that the call's
 * worker finished after a refused request.
 */
package net.brasalia.sa.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;

public class QaTest extends AppTest {

	/**
	 * Adds a question with no replies under the backend's lock, since its serving threads read the
	 * same list.
	 */
	static void topic(int id, String subject, String author) throws Exception {
		synchronized (backend) {
			backend.topics.add(new JSONObject().put("id", id).put("subject", subject).put("content", "内容").put("author", author)
					.put("datetime", "2026-12-01 10:00:00").put("replies", new JSONArray()));
		}
	}

	static ActivityNewPost newPost() throws Exception {
		ActivityTopicList list = start(ActivityTopicList.class, null);
		click(list.findViewById(R.id.btn_new_post));
		return start(ActivityNewPost.class, shadowOf(list).getNextStartedActivity());
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void topicsPageOnScrollSwitchToMineAndOpenToBeAnswered() throws Exception {
		LoginTest.signIn("gao", "secret17");
		topic(9001, "我的问题", "gao");
		ActivityTopicList list = start(ActivityTopicList.class, null);
		ListView lv = (ListView) list.findViewById(R.id.topic_list);
		waitFor(() -> lv.getAdapter() != null);
		// The count includes a footer row, hence rows plus 1, and the seeded question is shown
		// first.
		assertEquals(2 + 1, lv.getAdapter().getCount());
		assertEquals("我的问题", ((java.util.Map<?, ?>) lv.getAdapter().getItem(0)).get("title"));
		AbsListView.OnScrollListener scroll = shadowOf(lv).getOnScrollListener();
		// Reports three of three rows visible from row 0, the end of the list, then an idle scroll
		// state, which loads the next page.
		scroll.onScroll(lv, 0, 3, 3);
		scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Four topic rows are expected, plus the footer only if the backend holds more than four
		// topics; five topics, for example, give 4 + 1 = 5.
		int secondPage = 4 + (backend.topics.size() > 4 ? 1 : 0);
		waitFor(() -> lv.getAdapter().getCount() == secondPage);

		click(list.findViewById(R.id.title_text));
		assertTrue(list.popwnd.isShowing());
		click(list.popview.findViewById(R.id.btn_my_questions));
		assertFalse(list.popwnd.isShowing());
		// Mine shows only the user's own question and drops the footer.
		waitFor(() -> lv.getAdapter().getCount() == 1);
		assertEquals(0, lv.getFooterViewsCount());
		lv.performItemClick(null, 0, 0);
		Intent open = shadowOf(list).getNextStartedActivity();
		// Opening a row passes its topic id as tid.
		assertEquals(9001, open.getIntExtra("tid", 0));

		ActivityPostList posts = start(ActivityPostList.class, open);
		ListView pl = (ListView) posts.findViewById(R.id.post_list);
		waitFor(() -> pl.getAdapter() != null);
		assertEquals(1 + 1, pl.getAdapter().getCount());
		// An empty reply is refused before anything is sent.
		click(posts.findViewById(R.id.reply_post_button_save));
		assertEquals(posts.getString(R.string.tips_reply_post_no_content), latestToast());
		type(posts, R.id.reply_post_content, "我来回答");
		android.widget.ListAdapter before = pl.getAdapter();
		click(posts.findViewById(R.id.reply_post_button_save));
		// A saved reply reloads the thread into a new adapter, which is what the wait watches for,
		// and the reply then sits at position 1.
		waitFor(() -> pl.getAdapter() != before);
		assertEquals(posts.getString(R.string.tips_reply_post_save_ok), latestToast());
		assertEquals(2 + 1, pl.getAdapter().getCount());
		assertEquals("我来回答", ((java.util.Map<?, ?>) pl.getAdapter().getItem(1)).get("content"));
	}

	@Test
	public void refusedLoadLeavesTheTopicsFreeToLoadAgain() throws Exception {
		ActivityTopicList list = start(ActivityTopicList.class, null);
		ListView lv = (ListView) list.findViewById(R.id.topic_list);
		waitFor(() -> lv.getAdapter() != null);
		click(list.findViewById(R.id.title_text));
		java.util.Set<Thread> before = threads();
		click(list.popview.findViewById(R.id.btn_my_questions));
		// Without a sign-in the server refuses the mine list. Once its worker has ended, choosing
		// all questions must still load a new adapter.
		waitForToast("请先登录");
		workersEnded(before);
		android.widget.ListAdapter shown = lv.getAdapter();
		click(list.findViewById(R.id.title_text));
		click(list.popview.findViewById(R.id.btn_all_questions));
		waitFor(() -> lv.getAdapter() != shown);
	}

	@Test
	public void questionIsPostedWithAPickedPictureRotatedAndScaled() throws Exception {
		LoginTest.signIn("lin", "secret18");
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo-lin.jpg");
		// The photo is 1200 x 900, wider than tall, so a quarter turn shows up as swapped sides in
		// the upload.
		Bitmap big = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
		big.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			big.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}

		ActivityNewPost a = newPost();
		type(a, R.id.new_post_title, "发票问题");
		type(a, R.id.new_post_content, "增值税发票怎么开？");
		click(a.findViewById(R.id.btn_choose_picture));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The gallery answers with its own content URI, its file path in column 1.
		Uri picked = Uri.parse("content://gallery.example/images/7");
		RoboCursor gallery = new RoboCursor();
		gallery.setColumnNames(java.util.Arrays.asList("_id", "_data", "title", "mime_type"));
		gallery.setResults(new Object[][] { { "7", photo.getPath(), "photo", "image/jpeg" } });
		// The picked URI resolves to this cursor, whose _data column points at the photo file.
		shadowOf(a.getContentResolver()).setCursor(picked, gallery);
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		// The preview is the photo at half size, 600 x 450.
		assertEquals(600, a.iv_bm.getWidth());
		assertEquals(450, a.iv_bm.getHeight());
		click(a.findViewById(R.id.btn_rotate_right));
		click(a.findViewById(R.id.new_post_button_save));
		waitFor(a::isFinishing);
		assertEquals(a.getString(R.string.tips_new_post_save_ok), latestToast());

		JSONObject posted = backend.topics.get(backend.topics.size() - 1);
		assertEquals("发票问题", posted.getString("subject"));
		assertEquals("lin", posted.getString("author"));
		byte[] jpeg = Base64.decode(posted.getString("imagedata"), 0);
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, size);
		// After a right rotation the uploaded JPEG is 450 wide and 600 high, the preview's sides
		// swapped.
		assertEquals(450, size.outWidth);
		assertEquals(600, size.outHeight);
	}

	@Test
	public void shortTitleCancelWithTextAndServerFailureEachAnswer() throws Exception {
		ActivityNewPost a = newPost();
		// A one-character title is refused with the no-title toast.
		type(a, R.id.new_post_title, "问");
		type(a, R.id.new_post_content, "写了内容");
		click(a.findViewById(R.id.new_post_button_save));
		assertEquals(a.getString(R.string.tips_new_post_no_title), latestToast());

		click(a.findViewById(R.id.new_post_button_cancel));
		// With text entered, cancel asks first, and the negative button keeps the editor open.
		assertFalse(a.isFinishing());
		assertEquals(a.getString(R.string.tips_new_post_cancel), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
		assertFalse(a.isFinishing());

		// Not signed in: the server refuses and its detail is shown.
		type(a, R.id.new_post_title, "问题标题");
		java.util.Set<Thread> before = threads();
		click(a.findViewById(R.id.new_post_button_save));
		waitForToast("请先登录");
		workersEnded(before);
		assertFalse(a.isFinishing());
		click(a.findViewById(R.id.new_post_button_cancel));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		// Confirming the cancel closes the editor.
		assertTrue(a.isFinishing());

		ActivityNewPost empty = newPost();
		click(empty.findViewById(R.id.new_post_button_cancel));
		// An editor with nothing typed closes on cancel without asking.
		assertTrue(empty.isFinishing());
	}
}

/*
 * Tests the more screen, whose list rows open about, the new-user guide, the FAQ, feedback and an
 * update check, and whose button quits the app. It works through the click, opened, waitUntil and
 * guarded helpers of ToolsMoreBase and against the stub catalog server. Feedback is checked
 * against what the server stored, and the update offer against the requests recorded by
 * DownloadManager. tearDown sets the server's app version back to null after each test, so a
 * version set by one test does not leak into the next.
 */
package com.android.solrano.toolsmore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.Toast;

import com.android.solrano.LxunUsualProblemActivity;
import com.android.solrano.R;
import com.android.solrano.SolranoAboutActivity;
import com.android.solrano.SolranoNewUserActivity;
import com.android.solrano.SolranoSelfSettingActivity;
import com.android.solrano.SolranoUserAdvicesActivity;
import com.android.solrano.service.SolranoDownLoadServer;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.CatalogServer;

@RunWith(RobolectricTestRunner.class)
public class MoreTest extends ToolsMoreBase {

	private SolranoSelfSettingActivity more;
	private ListView list;

	@Before
	public void setUp() {
		// The server runs before the activity is built.
		CatalogServer.start();
		more = Robolectric.buildActivity(SolranoSelfSettingActivity.class).setup().get();
		list = more.findViewById(R.id.one_key_tool_more_list);
	}

	@After
	public void tearDown() {
		CatalogServer.setAppVersion(null);
	}

	@Test
	public void listOpensAboutGuideAndFaq() throws Exception {
		// Row 4 is the update check; rows 0 to 3 open about, the guide, the FAQ and feedback.
		assertEquals("检查更新", text(row(list, 4), R.id.more_title));
		click(list, 0);
		SolranoAboutActivity about = opened(more, SolranoAboutActivity.class);
		// The about screen shows version 1.0, and each of its two link buttons starts a view
		// intent for a web address.
		assertEquals("版本：1.0", text(about, R.id.about_version));
		about.findViewById(R.id.goto_shuaji).performClick();
		assertTrue(shadowOf(about).getNextStartedActivity().getDataString().startsWith("http://forum.vendor.example/"));
		about.findViewById(R.id.goto_shuaji_web).performClick();
		Intent web = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.vendor.example/", web.getDataString());

		click(list, 1);
		SolranoNewUserActivity guide = opened(more, SolranoNewUserActivity.class);
		Gallery gallery = guide.findViewById(R.id.main_gallery);
		// Jumping to the last guide page reveals start_enter, and tapping it finishes the guide
		// without starting another activity.
		gallery.setSelection(gallery.getCount() - 1);
		idle();
		assertEquals(View.VISIBLE, guide.findViewById(R.id.start_enter).getVisibility());
		guide.findViewById(R.id.start_enter).performClick();
		assertTrue(guide.isFinishing());
		assertNull(shadowOf(guide).getNextStartedActivity());

		click(list, 2);
		LxunUsualProblemActivity faq = opened(more, LxunUsualProblemActivity.class);
		String[] questions = faq.getResources().getStringArray(R.array.one_key_tool_usual_problem);
		String[] answers = faq.getResources().getStringArray(R.array.one_key_tool_usual_answer);
		ListView problems = faq.findViewById(R.id.one_key_tool_usual_problem_list);
		// Opening question 1 puts it at position 0, with its answer shown.
		click(problems, 1);
		View open = row(problems, 0);
		assertEquals(questions[1], text(open, R.id.one_key_tool_ususal_title));
		assertEquals(answers[1], text(open, R.id.pop_text));
		assertEquals(View.VISIBLE, open.findViewById(R.id.popView).getVisibility());
		// Tapping the open row closes it. The list keeps one row per question, and row 1 shows no
		// answer.
		click(problems, 0);
		assertEquals(questions.length, problems.getAdapter().getCount());
		assertEquals(View.GONE, row(problems, 1).findViewById(R.id.popView).getVisibility());
		click(problems, 2);
		// Back with an answer open is handled by the screen: it does not finish, and the first row
		// shows question 0 again.
		faq.onBackPressed();
		assertFalse(faq.isFinishing());
		assertEquals(questions[0], text(row(problems, 0), R.id.one_key_tool_ususal_title));
	}

	/**
	 * Row 3 opens the feedback screen.
	 */
	private SolranoUserAdvicesActivity openFeedback() {
		click(list, 3);
		return opened(more, SolranoUserAdvicesActivity.class);
	}

	/**
	 * On this screen the view with id one_key_btn_quit_sys is the send button.
	 */
	private static void send(SolranoUserAdvicesActivity a, String contact, String message) {
		((EditText) a.findViewById(R.id.user_name)).setText(contact);
		((EditText) a.findViewById(R.id.user_context)).setText(message);
		a.findViewById(R.id.one_key_btn_quit_sys).performClick();
	}

	/**
	 * Reads the title view of the latest toast's own layout. It returns null when there is no
	 * toast, no custom view or no toast_title, which lets waitUntil keep polling.
	 */
	private static String toastTitle() {
		Toast t = ShadowToast.getLatestToast();
		View title = t == null || t.getView() == null ? null : t.getView().findViewById(R.id.toast_title);
		return title == null ? null : ((android.widget.TextView) title).getText().toString();
	}

	@Test
	public void feedbackIsSentInThreeCallsAndStored() throws Exception {
		SolranoUserAdvicesActivity a = openFeedback();
		send(a, "", "很好用");
		// An empty contact is refused before an empty message is checked.
		assertEquals("请填写联系方式", ShadowToast.getTextOfLatestToast());
		send(a, "qq 12345", "");
		assertEquals("请填写您的意见", ShadowToast.getTextOfLatestToast());
		send(a, "qq 12345", "希望支持更多机型");
		waitUntil(() -> toastTitle() != null);
		assertEquals("提交成功，谢谢！", toastTitle());
		// In the last stored feedback, key 1 holds the contact and key 2 the message; the contact
		// field is cleared after success.
		List<Map<Integer, String>> stored = CatalogServer.feedbacks();
		Map<Integer, String> last = stored.get(stored.size() - 1);
		assertEquals("qq 12345", last.get(1));
		assertEquals("希望支持更多机型", last.get(2));
		assertEquals("", text(a, R.id.user_name));
	}

	@Test
	public void feedbackRefusedByTheServerOrUnansweredShowsItsError() throws Exception {
		// fid 1 is also the success code: a toast made from insertfeedback's answer would say success
		CatalogServer.clearFeedbacks();
		final SolranoUserAdvicesActivity a = openFeedback();
		// A contact made only of spaces gets past the screen's empty check, and the result shown
		// is the failure title.
		send(a, "   ", "空白的联系方式");
		waitUntil(() -> toastTitle() != null);
		assertEquals("提交失败", toastTitle());

		// With the request run under guarded(false, ...), the screen shows its network error in
		// send_text.
		guarded(false, () -> {
			send(a, "qq 1", "没有网络");
			waitUntil(() -> a.findViewById(R.id.send_text).getVisibility() == View.VISIBLE);
			return null;
		});
		assertEquals("网络错误，请稍后再试", text(a, R.id.send_text));
	}

	@Test
	public void updateCheckShowsNewVersionLatestOrError() throws Exception {
		final View status = more.findViewById(R.id.update_text);
		click(list, 4);
		// With the default version the check reports the app as already the latest version.
		waitUntil(() -> status.getVisibility() == View.VISIBLE);
		assertEquals("已是最新版本", text(more, R.id.update_text));

		// After 3 s of looper time the status line hides again.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		assertEquals(View.GONE, status.getVisibility());
		// Run under guarded(false, ...), the same check shows the update-check failure text.
		guarded(false, () -> {
			click(list, 4);
			waitUntil(() -> status.getVisibility() == View.VISIBLE);
			return null;
		});
		assertEquals("检查更新失败", text(more, R.id.update_text));

		// With the server version at 1.1, a dialog offers the new version. Confirming it queues
		// one DownloadManager request for the apk url.
		CatalogServer.setAppVersion("1.1");
		click(list, 4);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_yes) != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本 1.1", text(d, R.id.dialog_title));
		d.findViewById(R.id.dialog_yes).performClick();
		DownloadManager dm = (DownloadManager) more.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());
		assertEquals("http://downloads.example/update/OneKeyTool.apk",
				shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
	}

	@Test
	public void quitAsksThenStopsTheDownloadServiceAndExits() throws Exception {
		// Quitting asks for confirmation first. Confirming under guarded(true, ...) is expected to
		// throw a SecurityException with the message exit 0; if nothing is thrown, fail ends the
		// test. Afterwards the download service has been stopped and the activity is finishing.
		more.findViewById(R.id.one_key_btn_quit_sys).performClick();
		final Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("确定退出吗？", text(d, R.id.dialog_title));
		try {
			guarded(true, () -> d.findViewById(R.id.dialog_yes).performClick());
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		}
		assertEquals(SolranoDownLoadServer.class.getName(),
				shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertTrue(more.isFinishing());
	}
}

/*
 * Drives the rom detail screen with Robolectric against the stub catalog server. It opens rom 101
 * and checks the intro tab, then moves to the two-shot gallery and waits out its timed advance and
 * its wrap back to the first shot. It pages the comment list from 5 to 7 rows, posts a comment and
 * checks both the list and the server's stored copy. Finally it pauses and destroys the activity
 * and checks that the gallery timer thread ends. Every wait goes through waitFor, which idles the
 * main looper between checks so that results posted by background loading and the timer get
 * delivered.
 */
package com.android.solrano.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.solrano.R;
import com.android.solrano.RomDetailActivity;
import com.android.solrano.entity.UserMessageUntity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.CatalogServer;

public class DetailScreenTest extends DownloadsBase {

	/**
	 * Returns the resource id that the view's background drawable was created from, as
	 * Robolectric's drawable shadow records it. The assertions compare this id with R.drawable ids
	 * to tell which image an indicator point or score view shows.
	 */
	private static int drawableOf(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void showsIntroAutoAdvancingShotsPagedCommentsAndPostsAComment() throws Exception {
		// setup() takes the activity through create, start and resume; the romId extra 101 picks
		// the rom whose data the screen loads.
		ActivityController<RomDetailActivity> c = Robolectric.buildActivity(RomDetailActivity.class,
				new Intent().putExtra("romId", 101)).setup();
		final RomDetailActivity detail = c.get();
		waitFor("the intro", () -> text(detail.findViewById(R.id.rom_detail_main_view), R.id.one_key_tool_rom_name)
				.equals("晨光 2.3.5 稳定版"));
		assertTrue(text(detail.findViewById(R.id.user_scorll_id), R.id.rom_detail_message_id).contains("深度优化"));

		// The second tab button brings up the screenshot gallery; the first wait needs both shots
		// loaded and the first one selected.
		detail.findViewById(R.id.down_load_click_2).performClick();
		final Gallery gallery = (Gallery) detail.findViewById(R.id.image_wall_gallery);
		final LinearLayout points = (LinearLayout) detail.findViewById(R.id.gallery_point_linear);
		waitFor("two shots", () -> gallery.getCount() == 2 && gallery.getSelectedItemPosition() == 0);
		// This wait, like every waitFor, fails after 20 s, so the automatic advance has to happen
		// within that limit.
		waitFor("the 5 s advance", () -> gallery.getSelectedItemPosition() == 1);
		// Once position 1 is selected, point 1 carries y54 and point 0 carries y55, so the
		// indicator row follows the gallery selection.
		assertEquals(R.drawable.y54, drawableOf(points.getChildAt(1)));
		assertEquals(R.drawable.y55, drawableOf(points.getChildAt(0)));
		// With only two shots, the next advance from position 1 goes back to position 0.
		waitFor("the wrap to the first shot", () -> gallery.getSelectedItemPosition() == 0);

		detail.findViewById(R.id.down_load_click_3).performClick();
		final ListView comments = (ListView) detail.findViewById(R.id.one_key_tool_message_list);
		// The first page of comments holds five rows.
		waitFor("page 1 of comments", () -> comments.getAdapter().getCount() == 5);
		// Bringing row 4, the last row of page one, into view is what the next wait expects to
		// load page two, which raises the count from 5 to 7.
		row(comments, 4);
		waitFor("page 2 of comments", () -> comments.getAdapter().getCount() == 7);

		detail.findViewById(R.id.send_message_btn).performClick();
		assertEquals("评论内容不能为空", toast());
		((EditText) detail.findViewById(R.id.send_message)).setText("刷完信号很好");
		((CheckBox) detail.findViewById(R.id.radio_3)).performClick();
		// Clicking the third score box must leave the first one checked as well.
		assertTrue(((CheckBox) detail.findViewById(R.id.radio_1)).isChecked());
		detail.findViewById(R.id.send_message_btn).performClick();
		// The reloaded list may hold five or more rows; the check only requires the new comment to
		// be item 0.
		waitFor("the stored comment on top", () -> comments.getAdapter().getCount() >= 5
				&& "刷完信号很好".equals(((UserMessageUntity) comments.getAdapter().getItem(0)).getContent()));
		// The success message sits in the toast_title view of the toast's own layout, so it is
		// read from that view rather than from the toast text.
		assertEquals("评论成功", text(ShadowToast.getLatestToast().getView(), R.id.toast_title));
		// On the server, the new comment must be the first entry stored for rom 101.
		assertEquals("刷完信号很好", CatalogServer.comments(101).get(0));
		View top = row(comments, 0);
		// With score 3 chosen, the top row's gold_3 view shows y51 and its gold_4 view shows y52.
		assertEquals(R.drawable.y51, drawableOf(top.findViewById(R.id.user_message_gold_3)));
		assertEquals(R.drawable.y52, drawableOf(top.findViewById(R.id.user_message_gold_4)));
		c.pause();
		// A one-element array lets the lambda store the found thread, because a lambda can only
		// capture effectively final locals.
		final Thread[] timer = new Thread[1];
		waitFor("the paused gallery timer", () -> (timer[0] = waitingGalleryTimer()) != null);
		c.stop().destroy();
		// join waits at most 5 s, after which isAlive tells whether destroying the activity let
		// the paused timer end.
		timer[0].join(5000);
		assertFalse("destroy releases the paused gallery timer", timer[0].isAlive());
	}

	/**
	 * Returns the first thread that is in the WAITING state with a stack frame in
	 * RomDetailActivity$ImageTimerTask, or null when there is none, so that waitFor keeps polling.
	 * The iteration order of getAllStackTraces is not defined, so when several threads match,
	 * which one is returned is unspecified.
	 */
	private static Thread waitingGalleryTimer() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement f : t.getValue()) {
				if (t.getKey().getState() == Thread.State.WAITING && f.getClassName().endsWith("RomDetailActivity$ImageTimerTask")) {
					return t.getKey();
				}
			}
		}
		return null;
	}
}

/*
 * Follows app start from the splash screen. A first start goes through the guide pages to
 * MainActivity with the root tab open, a second start goes straight to MainActivity, and the guide
 * returns once the stored open time is more than a day old. nextScreenOfSplash() builds a fresh
 * splash on each call and returns the first screen it starts.
 */
package com.android.solrano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.Gallery;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.android.solrano.download.DownLoadDBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import stubs.CatalogServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		CatalogServer.start();
	}

	@Test
	public void firstStartGoesThroughGuideToMainWithRootTab() throws Exception {
		Intent next = nextScreenOfSplash();
		assertEquals(SolranoNewUserActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("lodingFlag", 0));

		Activity guide = Robolectric.buildActivity(SolranoNewUserActivity.class, next).setup().get();
		Gallery gallery = (Gallery) guide.findViewById(R.id.main_gallery);
		// Moves to the last guide page and idles before the enter button is clicked.
		gallery.setSelection(gallery.getCount() - 1);
		idle();
		guide.findViewById(R.id.start_enter).performClick();
		next = shadowOf(guide).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals(MainActivity.ONE_KEY_ROOT_SPEC, main.getTabHost().getCurrentTabTag());
		TabHost.TabSpec root = shadowOf(main.getTabHost()).getCurrentTabSpec();
		// The tab's content is read through its shadow as the intent it would start, and that
		// intent is then built by hand.
		Intent rootTab = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(root)).getContentAsIntent();
		assertEquals(SolranoRootActivity.class.getName(), rootTab.getComponent().getClassName());
		assertNotNull(Robolectric.buildActivity(SolranoRootActivity.class, rootTab).setup().get()
				.findViewById(R.id.one_key_btn_start_root));
	}

	@Test
	public void laterStartShowsGuideOnlyAfterADay() throws Exception {
		// The first splash records this start, so the next splash skips the guide.
		nextScreenOfSplash();
		assertEquals(MainActivity.class.getName(), nextScreenOfSplash().getComponent().getClassName());

		ContentValues old = new ContentValues();
		// 25 hours ago, just past one day, written into the openParam row of the param table.
		old.put("value", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
		new DownLoadDBHelper(RuntimeEnvironment.getApplication()).update("param", old, "paramName=?",
				new String[] { "openParam" });
		assertEquals(SolranoNewUserActivity.class.getName(), nextScreenOfSplash().getComponent().getClassName());
	}

	@Test
	public void tabChosenByRadioButtonLetsTheFirstTabViewReopenIt() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		RadioButton radio = new RadioButton(main);
		radio.setId(R.id.radio_button1);
		// Calls the listener directly, as if radio_button1 had been checked, which selects tab 1.
		main.onCheckedChanged(radio, true);
		assertEquals(1, main.getTabHost().getCurrentTab());
		main.findViewById(R.id.tab_1).performClick();
		assertEquals(0, main.getTabHost().getCurrentTab());
	}

	private static Intent nextScreenOfSplash() throws InterruptedException {
		Activity splash = Robolectric.buildActivity(LodingActivity.class).setup().get();
		// Up to 200 rounds of 50 ms, about 10 seconds, idling the main looper so the splash's
		// delayed start can run.
		for (int i = 0; i < 200; i++) {
			idle();
			Intent next = shadowOf(splash).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(50);
		}
		// Fails with this message when no screen was started in time; the return after it is never
		// reached.
		assertNotNull("the splash opened no screen", null);
		return null;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}

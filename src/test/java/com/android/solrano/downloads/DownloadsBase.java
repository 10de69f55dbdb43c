/*
 * Base class for the download tests. Before each test it starts the stub catalog server, nulls
 * three singleton fields by reflection and calls destory on DownLoadManager. It also offers
 * helpers that poll while idling the Robolectric main looper, scroll a list row into view and read
 * view and toast text. Work posted to the main looper by background threads runs only while the
 * looper is idled, so tests call waitFor whenever they expect such results.
 */
package com.android.solrano.downloads;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.solrano.download.DownLoadDBHelper;
import com.android.solrano.download.DownLoadManager;
import com.android.solrano.mutidownLoad.MutiDownLoadManager;
import com.solrano.lexunfiledownload.SQLAdapter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.CatalogServer;

/** Server up, and the app's singletons as a fresh process has them (they outlive a test's Application). */
@RunWith(RobolectricTestRunner.class)
public abstract class DownloadsBase {

	/**
	 * Set in freshProcess before every test.
	 */
	protected Application app;

	@Before
	public void freshProcess() throws Exception {
		CatalogServer.start();
		app = RuntimeEnvironment.getApplication();
		// Each pair names a class and one of its static fields. field.set(null, null) writes null
		// into that static field, because the target object is ignored for static fields.
		for (Object[] f : new Object[][] { { SQLAdapter.class, "INSTANCE" }, { DownLoadDBHelper.class, "mInstance" },
				{ MutiDownLoadManager.class, "mMutiDownLoadManager" } }) {
			Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
		// DownLoadManager is reset through its own destory call, made after the three fields have
		// been cleared.
		DownLoadManager.getInstance(app).destory();
	}

	/** One thread held until gate opens: the download parts queue up behind it. */
	protected static ThreadPoolExecutor heldExecutor(final CountDownLatch gate) {
		// One core thread and an unbounded queue mean that, once the blocker holds the thread,
		// every later execute waits in the queue, so getQueue().size() counts the waiting parts.
		ThreadPoolExecutor held = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		held.execute(() -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
			}
		});
		return held;
	}

	/** Runs the main looper (and frames) until cond holds; background work runs meanwhile. */
	protected static void waitFor(String what, Callable<Boolean> cond) throws Exception {
		// The 20 s deadline counts from the first check.
		long end = System.currentTimeMillis() + 20000;
		while (!cond.call()) {
			if (System.currentTimeMillis() > end) {
				// fail throws an AssertionError, which ends the loop.
				fail("timed out waiting for " + what);
			}
			// idleFor advances Robolectric's clock by 20 ms and runs the main-looper work that is
			// due. The real sleep gives background threads time to make progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		// One more idle after the condition holds handles work posted at that moment before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** The laid-out row at adapter position pos (scrolled into view). */
	protected static View row(final ListView list, final int pos) throws Exception {
		// setSelection scrolls pos into view. The wait then needs pos to be at or after the first
		// visible position and to have a laid-out child. The child index is pos minus the first
		// visible position; with the first visible position 3, pos 4 is child 1.
		list.setSelection(pos);
		waitFor("row " + pos, new Callable<Boolean>() {
			public Boolean call() {
				return list.getFirstVisiblePosition() <= pos && list.getChildAt(pos - list.getFirstVisiblePosition()) != null;
			}
		});
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	/**
	 * Throws ClassCastException when the view is not a TextView, and NullPointerException when no
	 * view has that id.
	 */
	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}

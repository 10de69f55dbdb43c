package com.android.solrano.toolsmore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Helpers of the tools and more tab tests. */
abstract class ToolsMoreBase {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(20);
		}
		idle();
		assertTrue("timed out", done.getAsBoolean());
	}

	/** The activity `from` just started, checked to be cls, built and shown. */
	static <T extends Activity> T opened(Activity from, Class<T> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(android.app.Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** The row views of a list, freshly bound by its adapter. */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** Position of the row whose view `id` reads `value`; -1 when none. */
	static int find(ListView list, int id, String value) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (value.equals(text(row(list, i), id))) {
				return i;
			}
		}
		return -1;
	}

	static void click(ListView list, int position) {
		assertTrue(position >= 0);
		list.performItemClick(null, position, position);
		idle();
	}

	static File write(File f, int size) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[size]);
		return f;
	}

	/** The root shell stand-in's log (stubs/bin/su). */
	static File suLog() {
		String p = System.getenv("SOLRANO_SU_LOG");
		return new File(p != null ? p : "target/su.log");
	}

	/** What was written to the su log after `from` bytes. */
	static String suSince(long from) {
		try (RandomAccessFile f = new RandomAccessFile(suLog(), "r")) {
			byte[] b = new byte[(int) Math.max(0, f.length() - from)];
			f.seek(from);
			f.readFully(b);
			return new String(b, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/** Runs `body` with connections to port 80 refused and System.exit turned into an exception. */
	static <T> T guarded(boolean network, Callable<T> body) throws Exception {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkConnect(String host, int port) {
				if (!network && port == 80) {
					throw new SecurityException("no network");
				}
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			return body.call();
		} finally {
			System.setSecurityManager(null);
		}
	}
}

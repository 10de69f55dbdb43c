/*
 * Drives the root tab, ROM chooser, device screen and flash screen under Robolectric against one
 * shared storage root, checking both what the screens show and what the app asks su to run. Before
 * each test, setUp empties the storage root, the cached chooser list and the finish list, and
 * records where the su log ends, so suLog() reports only that test's commands. zip(), sms() and
 * call() create the inputs, and waitFor() awaits background work by idling the main looper while
 * it polls.
 */
package com.android.solrano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Solrano.Shuaji.API.Constant;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.solrano.download.DownLoadManager;
import com.android.solrano.download.DownLoadTask;
import com.android.solrano.entity.SolranoRomEntity;
import com.android.solrano.util.ContactInfo;
import com.android.solrano.util.FileUtil;
import com.android.solrano.util.SystemUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.CatalogServer;
import stubs.DeviceProviders;

/** Root tab, choose ROM, device info and the one-key flash, with the su and catalog stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class FlashTest {
	/**
	 * Path of the file su commands are appended to, taken from SOLRANO_SU_LOG when it is set;
	 * suLog() reads it.
	 */
	private static final File SU_LOG = new File(System.getenv("SOLRANO_SU_LOG") != null ? System.getenv("SOLRANO_SU_LOG") : "target/su.log");
	/**
	 * While this file holds the test's process id, su is refused for it;
	 * unrootedPhoneShowsNoRootView writes it.
	 */
	private static final File SU_DENY = new File(System.getenv("SOLRANO_SU_DENY") != null ? System.getenv("SOLRANO_SU_DENY") : "target/su.deny");
	private File root;
	/**
	 * Byte length of the su log at setUp; suLog() skips everything before it.
	 */
	private long logStart;

	@Before
	public void setUp() throws Exception {
		CatalogServer.start();
		DeviceProviders.install();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// One storage root for the app and the flash library, as on a phone (Robolectric moves it per test).
		root = new File(SystemUtil.getSolranoBaseSDCardPath());
		// The flash library's path constant must name the same root with a trailing slash, because
		// the flash test builds solrano.zip's path by plain concatenation.
		Constant.SolranoRootPath = root.getPath() + "/";
		// Deleted, then recreated, so files from an earlier test never show up in a chooser scan.
		FileUtil.deleteFile(root.getPath());
		root.mkdirs();
		// The chooser keeps its ROM list in a static field, and nulling it forces the next chooser
		// to scan afresh instead of reusing an earlier test's list.
		Field f = SolranoChooseRomActivity.class.getDeclaredField("romList");
		f.setAccessible(true);
		f.set(null, null);
		// The finish list is static too, and the chooser offers finished downloads, so it is
		// emptied for each test.
		DownLoadManager.getmFinishList().clear();
		logStart = SU_LOG.length();
	}

	@After
	public void tearDown() {
		// Removing the deny file keeps a refused su from reaching later tests.
		SU_DENY.delete();
	}

	@Test
	public void rootTabShowsCountChoicesAndStartsOnlyWithRom() throws Exception {
		// One inbox and one sent message, so the message count later expected is 2.
		sms("inbox", "hi");
		sms("sent", "yo");
		SolranoRootActivity tab = rootTab();
		assertEquals(VISIBLE, tab.findViewById(R.id.one_key_tool_root_view_id).getVisibility());
		assertFalse(tab.findViewById(R.id.one_key_btn_start_root).isEnabled());
		// Before any connectivity broadcast the devices text shows the base 12000; after one, the
		// test expects 12000 plus CatalogServer.rootTotal().
		assertEquals("12000", text(tab, R.id.one_key_tool_root_devices_text));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> text(tab, R.id.one_key_tool_root_devices_text).equals("" + (12000 + CatalogServer.rootTotal())));

		File rom = zip("a.zip", true);
		choose(tab, rom);
		waitFor(() -> text(tab, R.id.one_key_tool_mms_count).equals("2"));
		assertEquals("a.zip", text(tab, R.id.one_key_tool_rom_text));
		assertEquals(VISIBLE, tab.findViewById(R.id.one_key_tool_bottom).getVisibility());
		// One click on the app-backup option; the start intent then carries backapp 0, while
		// backmms stays 1 and backall 0.
		tab.findViewById(R.id.one_key_back_app_id).performClick();
		tab.findViewById(R.id.one_key_btn_start_root).performClick();
		Intent start = started(tab);
		assertEquals(SolranoRootDetailActivity.class.getName(), start.getComponent().getClassName());
		assertEquals(rom.getPath(), start.getStringExtra("filepath"));
		assertEquals("a.zip", start.getStringExtra("fileName"));
		assertEquals(0, start.getIntExtra("backall", -1));
		assertEquals(0, start.getIntExtra("backapp", -1));
		assertEquals(1, start.getIntExtra("backmms", -1));
	}

	@Test
	public void unrootedPhoneShowsNoRootView() throws Exception {
		// The runtime name has the form pid@host on common JVMs, so the part before '@' is this
		// process's id.
		Files.write(SU_DENY.toPath(), ManagementFactory.getRuntimeMXBean().getName().split("@")[0].getBytes());
		SolranoRootActivity tab = rootTab();
		assertEquals(VISIBLE, tab.findViewById(R.id.one_key_tool_no_root_view_id).getVisibility());
		assertFalse(tab.findViewById(R.id.one_key_btn_start_root).isEnabled());
	}

	@Test
	public void noSdCardGivesToast() throws Exception {
		SolranoRootActivity tab = rootTab();
		// The card is unmounted only after the tab is built, so the check under test is the one
		// made when choose is clicked.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		tab.findViewById(R.id.one_key_tool_btn_choose).performClick();
		assertEquals(tab.getString(R.string.one_key_tool_sdcard_unmount), ShadowToast.getTextOfLatestToast());
		assertNull(started(tab));
	}

	@Test
	public void chooseRomListsValidZipsAndFinishedDownloads() throws Exception {
		SolranoRootActivity tab = rootTab();
		SolranoChooseRomActivity chooser = openChooser(tab);
		assertEquals(VISIBLE, chooser.findViewById(R.id.rom_empty_view).getVisibility());
		chooser.findViewById(R.id.one_key_tool_goto_download_center).performClick();
		// The root tab's host (Robolectric's TabHost does not host tab activities itself).
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With the host attached, the chooser's OK result, delivered to the tab, must switch
		// MainActivity to tab 1.
		shadowOf(tab).setParent(main);
		shadowOf(tab).receiveResult(shadowOf(tab).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		assertEquals(1, main.getTabHost().getCurrentTab());

		// Valid, invalid and app-path zips plus a finished download are written; the refresh is
		// expected to list three of them, a.zip among them.
		zip("a.zip", true);
		zip("sub/b.zip", true);
		zip("bad.zip", false);
		zip("solrano.zip", true);
		zip("solrano/download/skipped.zip", true);
		DownLoadTask done = new DownLoadTask(null, DownLoadTask.DOWNLOADFINISH, 7, "http://downloads.example/7.zip", "rom7", 10, "", "", "1", 10);
		// Stripping the root and its slash from getLocalPath() assumes the finished file lies
		// under root.
		zip(done.getLocalPath().substring(root.getPath().length() + 1), true);
		DownLoadManager.getmFinishList().add(done);
		// Detached again, so openChooser looks for the chooser request on the tab itself.
		shadowOf(tab).setParent(null);
		chooser = openChooser(tab);
		chooser.findViewById(R.id.one_key_tool_fresh).performClick();
		SolranoChooseRomActivity c = chooser;
		waitFor(() -> text(c, R.id.one_key_tool_rom_count).equals(c.getString(R.string.one_key_tool_rom_count_format, 3)));
		assertEquals(GONE, chooser.findViewById(R.id.rom_empty_view).getVisibility());
		assertEquals(VISIBLE, chooser.findViewById(R.id.one_key_tool_rom_count).getVisibility());
		ListView list = (ListView) chooser.findViewById(R.id.one_key_tool_rom_list);
		// a ends as the row that holds a.zip.
		int a = -1, chosen = 0;
		for (int i = 0; i < 3; i++) {
			a = rom(list, i).getmFileName().equals("a.zip") ? i : a;
		}
		// A click on another row and then on a.zip's row must leave the choose flags summing to 1,
		// so the second click clears the first choice.
		list.performItemClick(null, (a + 1) % 3, 0);
		list.performItemClick(null, a, 0);
		for (int i = 0; i < 3; i++) {
			chosen += rom(list, i).getmChoose();
		}
		assertEquals(1, chosen);
		chooser.findViewById(R.id.one_key_tool_sub).performClick();
		Intent result = shadowOf(chooser).getResultIntent();
		assertEquals("a.zip", result.getStringExtra("filename"));
		assertEquals(new File(root, "a.zip").getPath(), result.getStringExtra("filepath"));
	}

	@Test
	public void refreshTappedTwiceListsAZipOnceAndDeletedZipsGo() throws Exception {
		File a = zip("a.zip", true);
		SolranoChooseRomActivity c = Robolectric.buildActivity(SolranoChooseRomActivity.class).setup().get();
		ListView list = (ListView) c.findViewById(R.id.one_key_tool_rom_list);
		waitFor(() -> list.getAdapter().getCount() == 1);
		// the first refresh's scan waits at the card until the second one has finished
		final CountDownLatch waiting = new CountDownLatch(1), go = new CountDownLatch(1);
		final Thread[] first = new Thread[1];
		final Thread main = Thread.currentThread();
		// checkRead parks the first non-main thread that reads root until go is counted down and
		// records that thread; checkPermission allows everything, so installing and removing the
		// manager are not refused.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkRead(String file) {
				if (file.equals(root.getPath()) && Thread.currentThread() != main && first[0] == null) {
					first[0] = Thread.currentThread();
					waiting.countDown();
					try {
						go.await();
					} catch (InterruptedException e) {
					}
				}
			}
		});
		try {
			c.findViewById(R.id.one_key_tool_fresh).performClick();
			// Returns once the first refresh's scan is parked at the card.
			waiting.await();
			idle();
			c.findViewById(R.id.one_key_tool_fresh).performClick();
			waitFor(() -> c.findViewById(R.id.one_key_tool_rom_count).getVisibility() == VISIBLE);
			// The first scan is released only after the second refresh has finished; once it is
			// joined, its late result must not list a.zip a second time.
			go.countDown();
			first[0].join();
		} finally {
			// Removed in finally, so a failing step never leaves the hook installed.
			System.setSecurityManager(null);
		}
		idle();
		assertEquals(1, list.getAdapter().getCount());

		// After the file is deleted, a refresh must drop its row and show the empty view.
		a.delete();
		c.findViewById(R.id.one_key_tool_fresh).performClick();
		waitFor(() -> c.findViewById(R.id.rom_empty_view).getVisibility() == VISIBLE);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void devicesScreenShowsModelRootAndStorage() throws Exception {
		// 1000 blocks with 250 free; at Robolectric's 4096-byte blocks that is 4096000 bytes in
		// all and 3072000 used.
		ShadowStatFs.registerStats(root, 1000, 250, 250);
		ShadowStatFs.registerStats(Environment.getRootDirectory(), 1000, 0, 0);
		SolranoRootActivity tab = rootTab();
		tab.findViewById(R.id.one_key_tool_devices_id).performClick();
		Activity dev = Robolectric.buildActivity(SolranoDevicesActivity.class, started(tab)).setup().get();
		assertEquals(Build.MODEL, text(dev, R.id.device_name));
		assertEquals(Build.VERSION.RELEASE, text(dev, R.id.device_version));
		assertEquals("是", text(dev, R.id.device_root_id));
		// 4096000 / 1048576 is 3.906 and 3072000 / 1048576 is 2.929, so both are cut, not rounded,
		// to two places; 750 of 1000 used gives progress 75.
		assertEquals("已用2.92MB / 共3.90MB", text(dev, R.id.device_sdcard_size_text));
		assertEquals(75, ((ProgressBar) dev.findViewById(R.id.one_key_tool_device_sdcard_process)).getProgress());
		// The system root has no free blocks, so the phone bar is full.
		assertEquals(100, ((ProgressBar) dev.findViewById(R.id.one_key_tool_device_phone_process)).getProgress());
	}

	@Test
	public void flashBacksUpChosenDataThenInstallsRomThroughRecovery() throws Exception {
		// One message and one call, so exactly one sms and one call log backup are expected.
		sms("inbox", "hi");
		call("10086");
		// The space checks that the name survives into the recovery command.
		File rom = zip("my rom.zip", true);
		SolranoRootActivity tab = rootTab();
		choose(tab, rom);
		tab.findViewById(R.id.one_key_back_app_id).performClick();
		tab.findViewById(R.id.one_key_btn_start_root).performClick();
		// Read before the flash, so the later total can be compared with one added.
		int total = CatalogServer.rootTotal();
		Activity detail = Robolectric.buildActivity(SolranoRootDetailActivity.class, started(tab)).setup().get();
		waitFor(() -> suLog().contains("reboot recovery"));
		// Recovery is pointed at a copy named solrano.zip in the root; the copy must match the ROM
		// byte for byte, and the command must be written before the reboot.
		String zip = Constant.SolranoRootPath + "solrano.zip";
		assertTrue(suLog().contains("echo '--update_package=" + zip + "' > /cache/recovery/command"));
		assertTrue(suLog().indexOf("update_package") < suLog().indexOf("reboot recovery"));
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(rom.toPath()), Files.readAllBytes(new File(zip).toPath())));
		assertEquals(total + 1, CatalogServer.rootTotal());
		assertEquals(detail.getString(R.string.one_key_tool_root_finish_message), text(detail, R.id.root_label_id));
		String[] backups = new File(ContactInfo.BACKUPDATAPATH).list();
		// Sorting puts the call log backup before the sms backup.
		java.util.Arrays.sort(backups);
		assertEquals(2, backups.length);
		assertTrue(backups[0].matches("calllog_backup_\\d+\\.csv") && backups[1].matches("sms_backup_\\d+\\.csv"));
	}

	@Test
	public void badZipStopsAtPrepareWithErrorTip() throws Exception {
		Activity detail = detail(zip("bad.zip", false));
		waitFor(() -> text(detail, R.id.root_label_id).equals(detail.getString(R.string.one_key_tool_root_rom_error_tips)));
		assertEquals(detail.getString(R.string.one_key_tool_root_back_text), text(detail, R.id.one_key_root_canncel));
		assertFalse(suLog().contains("solrano.zip"));
		// The error comes before any backup, so no backup directory exists.
		assertFalse(new File(ContactInfo.BACKUPDATAPATH).exists());
	}

	@Test
	public void cancelStopsBeforeFlash() throws Exception {
		sms("inbox", "hi");
		Activity detail = detail(zip("a.zip", true));
		// The reboot tip shows before flashing starts, and cancel is pressed at that point.
		waitFor(() -> text(detail, R.id.root_label_id).equals(detail.getString(R.string.one_key_tool_root_reboot_tips)));
		int total = CatalogServer.rootTotal();
		detail.findViewById(R.id.one_key_root_canncel).performClick();
		assertTrue(detail.isFinishing());
		// Gives any background step three seconds to go on after finishing, so the checks below
		// would catch a flash that was not stopped.
		Thread.sleep(3000);
		assertFalse(suLog().contains("solrano.zip"));
		assertFalse(new File(Constant.SolranoRootPath + "solrano.zip").exists());
		assertEquals(total, CatalogServer.rootTotal());
	}

	/**
	 * Same values as View.VISIBLE and View.GONE.
	 */
	private static final int VISIBLE = 0, GONE = 8;

	private SolranoRootActivity rootTab() {
		return Robolectric.buildActivity(SolranoRootActivity.class).setup().get();
	}

	private static Intent started(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	private SolranoChooseRomActivity openChooser(SolranoRootActivity tab) {
		tab.findViewById(R.id.one_key_tool_btn_choose).performClick();
		// Peeked, not taken, so the caller can still deliver a result for this request.
		Intent i = shadowOf(tab).peekNextStartedActivityForResult().intent;
		assertEquals(SolranoChooseRomActivity.class.getName(), i.getComponent().getClassName());
		SolranoChooseRomActivity c = Robolectric.buildActivity(SolranoChooseRomActivity.class, i).setup().get();
		// Lets work posted while the chooser is created run before it is returned.
		idle();
		return c;
	}

	/** What the chooser returns for rom, delivered to the root tab. */
	private static void choose(SolranoRootActivity tab, File rom) {
		// The click creates the for-result request, and the result is delivered for that request's
		// intent, so it reaches the tab as an answer to the chooser.
		tab.findViewById(R.id.one_key_tool_btn_choose).performClick();
		Intent data = new Intent().putExtra("filename", rom.getName()).putExtra("filepath", rom.getPath());
		shadowOf(tab).receiveResult(shadowOf(tab).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
	}

	/** The flash screen as the download manager's flash button starts it. */
	private static Activity detail(File rom) {
		// backall is 1 with an empty fileName, and no backapp or backmms extra is set.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SolranoRootDetailActivity.class).putExtra("filepath", rom.getPath())
				.putExtra("fileName", "").putExtra("backall", 1);
		return Robolectric.buildActivity(SolranoRootDetailActivity.class, i).setup().get();
	}

	private File zip(String name, boolean valid) throws Exception {
		File f = new File(root, name);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		if (valid) {
			// A valid ROM holds one updater-script entry whose content is the file's own name, so
			// each zip made here has different bytes.
			ZipOutputStream z = new ZipOutputStream(out);
			z.putNextEntry(new ZipEntry("META-INF/com/google/android/updater-script"));
			z.write(name.getBytes());
			z.close();
		} else {
			// Plain text, so reading it as a zip fails.
			out.write("not a zip".getBytes());
		}
		out.close();
		return f;
	}

	private static void sms(String box, String body) {
		ContentValues v = new ContentValues();
		v.put("address", "10086");
		v.put("body", body);
		v.put("date", 1L);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/" + box), v);
	}

	private static void call(String number) {
		ContentValues v = new ContentValues();
		v.put(android.provider.CallLog.Calls.NUMBER, number);
		v.put(android.provider.CallLog.Calls.DATE, 1L);
		RuntimeEnvironment.getApplication().getContentResolver().insert(android.provider.CallLog.Calls.CONTENT_URI, v);
	}

	/** What su was asked during this test. */
	private String suLog() throws Exception {
		// No log file yet means su was never run.
		if (!SU_LOG.exists()) {
			return "";
		}
		byte[] all = Files.readAllBytes(SU_LOG.toPath());
		return new String(all, (int) logStart, all.length - (int) logStart, "UTF-8");
	}

	private static SolranoRomEntity rom(ListView list, int pos) {
		return (SolranoRomEntity) list.getItemAtPosition(pos);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(Callable<Boolean> cond) throws Exception {
		// Polls up to 1000 times with 20 ms sleeps, about 20 seconds, and idles the main looper
		// each round so posted results reach the views; the final assert fails the test if the
		// condition never held.
		for (int i = 0; i < 1000 && !cond.call(); i++) {
			idle();
			Thread.sleep(20);
		}
		idle();
		assertTrue(cond.call());
	}
}

/*
 * Robolectric tests of the tools tab. Each test starts from a freshly built tools screen and
 * drives the app manager, the system app backup manager, the system cleaner, the cache cleaner and
 * FileUtil.deleteFile through their views. Apps are faked by writing APK files under a per-test
 * temporary folder and registering them with the shadow package manager. Root commands are checked
 * by reading the su log only from the byte offset taken just before an action.
 * SolranoRootActivity.isRootable is static, so tests set it before opening a screen and tearDown
 * resets it.
 */
package com.android.solrano.toolsmore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.android.solrano.ManageAppActivity;
import com.android.solrano.R;
import com.android.solrano.SolranoBackupAppManageActivity;
import com.android.solrano.SolranoClearActivity;
import com.android.solrano.SolranoRootActivity;
import com.android.solrano.SolranoUseFulToolActivity;
import com.android.solrano.download.DownLoadDBHelper;
import com.android.solrano.download.DownLoadManager;
import com.android.solrano.download.DownLoadTask;
import com.android.solrano.util.AppUtil;
import com.android.solrano.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest extends ToolsMoreBase {

	/**
	 * A fresh folder for each test, deleted after it. Faked APKs and download zips go here so
	 * tests do not see each other's files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private SolranoUseFulToolActivity tools;

	@Before
	public void setUp() {
		// Set before the activity is built, because the screens check storage when they act. One
		// test unmounts it midway to reach the no-SD-card path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		tools = Robolectric.buildActivity(SolranoUseFulToolActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		// The flag is static and outlives the test. Resetting it keeps later tests from taking the
		// rooted path by accident.
		SolranoRootActivity.isRootable = false;
	}

	/**
	 * Registers a package whose sourceDir points to a real 3000-byte file, so any copy, size or rm
	 * command has a file to work on. The 3000 bytes reappear in the backup list as 2.92KB (3000 /
	 * 1024 = 2.93). The system flag decides which of the manager's lists the app falls in.
	 */
	private File install(String pkg, String label, String path, boolean system) throws Exception {
		File apk = write(new File(tmp.getRoot(), path), 3000);
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.nonLocalizedLabel = label;
		pi.applicationInfo.sourceDir = apk.getPath();
		pi.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(app().getPackageManager()).installPackage(pi);
		return apk;
	}

	/**
	 * The manager scans apps off the main thread. Waiting for the list to become visible means the
	 * scan has finished and the adapter is filled.
	 */
	private ManageAppActivity openManager() throws Exception {
		tools.findViewById(R.id.one_key_app_manage_id).performClick();
		final ManageAppActivity m = opened(tools, ManageAppActivity.class);
		waitUntil(() -> m.findViewById(R.id.one_key_tool_app_list).getVisibility() == View.VISIBLE);
		return m;
	}

	/**
	 * Returns the newest dialog and checks that it is showing. Calling it again after a button
	 * opens a follow-up dialog returns that second dialog, not the first.
	 */
	private static Dialog confirm() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d;
	}

	@Test
	public void userAppsUninstallThroughSuWhenRootedElseThroughTheSystemScreen() throws Exception {
		install("com.example.notes", "记事本", "data/app/notes.apk", false);
		ManageAppActivity m = openManager();
		ListView list = m.findViewById(R.id.one_key_tool_app_list);
		Button uninstall = m.findViewById(R.id.one_key_btn_start_unInstall);
		// The uninstall button stays disabled until a row is checked, and its label then carries
		// the count.
		assertFalse(uninstall.isEnabled());
		click(list, find(list, R.id.one_key_tool_app_name, "记事本"));
		assertEquals("卸载(1)", uninstall.getText().toString());

		SolranoRootActivity.isRootable = true;
		// The su log is shared across tests and only grows, so the offset taken here limits the
		// check to this uninstall's commands.
		long from = suLog().length();
		uninstall.performClick();
		waitUntil(() -> "卸载完成".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(suSince(from).contains("pm uninstall com.example.notes"));

		SolranoRootActivity.isRootable = false;
		// The same selection without root must not touch su. It falls back to the system's delete
		// screen for the package.
		uninstall.performClick();
		Intent delete = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals(Uri.parse("package:com.example.notes"), delete.getData());
	}

	@Test
	public void appRescanChangesTheListOnlyWhenItIsShown() throws Exception {
		ManageAppActivity m = openManager();
		ListView list = m.findViewById(R.id.one_key_tool_app_list);
		int shown = list.getAdapter().getCount();
		install("com.example.maps", "地图", "data/app/maps.apk", false);
		List<Runnable> scans = new ArrayList<Runnable>();
		// Scan tasks are queued instead of run, so the test can run the background part itself and
		// see what happens before the main looper delivers the result.
		ShadowPausedAsyncTask.overrideExecutor(scans::add);
		app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.maps")));
		idle();
		// The first queued task is the rescan started by the package broadcast.
		scans.get(0).run();
		assertEquals("the adapter changes only with the list told", shown, list.getAdapter().getCount());
		// Only after the main looper runs the posted result does the adapter show the new app
		// (shown + 1).
		idle();
		assertEquals(shown + 1, list.getAdapter().getCount());
	}

	@Test
	public void deleteFileStopsAtAFileThatCannotBeDeleted() throws Exception {
		File kept = write(new File(tmp.getRoot(), "d/kept"), 1);
		File gone = write(new File(tmp.getRoot(), "d/gone"), 1);
		// chattr +i makes the file immutable, so deleting it fails. The exit code 0 proves the
		// flag was set; without it the test would prove nothing.
		assertEquals(0, new ProcessBuilder("chattr", "+i", kept.getPath()).start().waitFor());
		try {
			FileUtil.deleteFile(kept.getParent());
		} finally {
			// The flag is cleared in finally so the temporary folder can still be removed if
			// deleteFile throws.
			new ProcessBuilder("chattr", "-i", kept.getPath()).start().waitFor();
		}
		assertTrue(kept.exists());
		assertFalse(gone.exists());
	}

	@Test
	public void systemAppsAreMarkedByKeyListsAndRoundTripThroughTheBackupFolder() throws Exception {
		File browser = install("com.android.browser", "浏览器", "system/app/Browser.apk", true);
		install("com.android.fonts", "字体", "system/app/Fonts.apk", true);
		install("com.android.systemui", "系统界面", "system/app/SystemUI.apk", true);
		install("android.fw", "框架", "system/framework/framework-res.apk", true);
		SolranoRootActivity.isRootable = true;
		final ManageAppActivity m = openManager();
		// After this click the list holds system apps. The four installs cover one removable app,
		// one to keep, and two that must not be listed at all.
		m.findViewById(R.id.down_load_click_1).performClick();
		final ListView list = m.findViewById(R.id.one_key_tool_app_list);
		assertEquals("可卸载", text(row(list, find(list, R.id.one_key_tool_app_name, "浏览器")), R.id.one_key_tool_type));
		assertEquals("建议保留", text(row(list, find(list, R.id.one_key_tool_app_name, "字体")), R.id.one_key_tool_type));
		assertEquals(-1, find(list, R.id.one_key_tool_app_name, "系统界面"));
		assertEquals(-1, find(list, R.id.one_key_tool_app_name, "框架"));

		click(list, find(list, R.id.one_key_tool_app_name, "浏览器"));
		m.findViewById(R.id.one_key_btn_start_unInstall).performClick();
		// A system uninstall asks first, with the app's label as the dialog title.
		assertEquals("浏览器", text(confirm(), R.id.dialog_title));
		long from = suLog().length();
		confirm().findViewById(R.id.dialog_yes).performClick();
		waitUntil(() -> "卸载完成".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(suSince(from).contains("rm -f \"" + browser.getPath() + "\""));
		// With storage mounted, the APK is backed up under its own file name before removal, with
		// the same 3000 bytes.
		File backup = new File(AppUtil.SYSTEMBACKPATH, "Browser.apk");
		assertEquals(3000, backup.length());

		shadowOf(app().getPackageManager()).removePackage("com.android.browser");
		// Removing the package alone does not change the list; the broadcast triggers the rescan
		// that drops the row.
		app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.android.browser")));
		waitUntil(() -> find(list, R.id.one_key_tool_app_name, "浏览器") == -1);

		m.findViewById(R.id.one_key_tool_backup).performClick();
		final SolranoBackupAppManageActivity b = opened(m, SolranoBackupAppManageActivity.class);
		final ListView backups = b.findViewById(R.id.one_key_tool_app_list);
		waitUntil(() -> backups.getVisibility() == View.VISIBLE);
		// Backups are listed by file name without the .apk extension.
		int pos = find(backups, R.id.one_key_tool_app_name, "Browser");
		assertEquals("2.92KB", text(row(backups, pos), R.id.one_key_tool_size_name));
		click(backups, pos);
		b.findViewById(R.id.one_key_tool_restore_app).performClick();
		from = suLog().length();
		confirm().findViewById(R.id.dialog_yes).performClick();
		// The empty view appears once the restored app has left the backup list. The restore
		// copies the backup into /system/app, sets mode 644 and deletes the backup file.
		waitUntil(() -> b.findViewById(R.id.one_key_empty_view).getVisibility() == View.VISIBLE);
		String su = suSince(from);
		assertTrue(su.contains("cp \"" + backup.getPath() + "\" \"/system/app/Browser.apk\""));
		assertTrue(su.contains("chmod 644 \"/system/app/Browser.apk\""));
		assertFalse(backup.exists());
	}

	@Test
	public void systemUninstallWithoutStorageWarnsAndKeepsNoBackup() throws Exception {
		File music = install("com.android.music", "音乐", "system/app/Music.apk", true);
		SolranoRootActivity.isRootable = true;
		ManageAppActivity m = openManager();
		m.findViewById(R.id.down_load_click_1).performClick();
		ListView list = m.findViewById(R.id.one_key_tool_app_list);
		click(list, find(list, R.id.one_key_tool_app_name, "音乐"));
		m.findViewById(R.id.one_key_btn_start_unInstall).performClick();
		// Storage is unmounted after the confirmation opens but before it is accepted, so the
		// storage check runs on the yes click and brings up a second warning dialog.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		confirm().findViewById(R.id.dialog_yes).performClick();
		Dialog warning = confirm();
		assertTrue(text(warning, R.id.dialog_message_1).startsWith("未检测到SD卡"));
		long from = suLog().length();
		warning.findViewById(R.id.dialog_yes).performClick();
		waitUntil(() -> "卸载完成".equals(ShadowToast.getTextOfLatestToast()));
		// Accepting the warning still removes the APK, but no backup file is written.
		assertTrue(suSince(from).contains("rm -f \"" + music.getPath() + "\""));
		assertFalse(new File(AppUtil.SYSTEMBACKPATH, "Music.apk").exists());
	}

	@Test
	public void backedUpAppsAreCheckedAllAndRemovedForever() throws Exception {
		// Backups are placed straight in the backup folder, so the backup screen lists them
		// without any uninstall.
		File a = write(new File(AppUtil.SYSTEMBACKPATH, "Email.apk"), 10);
		File c = write(new File(AppUtil.SYSTEMBACKPATH, "Maps.apk"), 20);
		final SolranoBackupAppManageActivity b = Robolectric.buildActivity(SolranoBackupAppManageActivity.class)
				.setup().get();
		final ListView list = b.findViewById(R.id.one_key_tool_app_list);
		waitUntil(() -> list.getVisibility() == View.VISIBLE);
		assertEquals(2, list.getAdapter().getCount());
		Button remove = b.findViewById(R.id.one_key_tool_remove_forever);
		assertFalse(remove.isEnabled());
		CheckBox all = b.findViewById(R.id.app_check_all);
		// Checking all enables the remove button and checks every row, here including the last one
		// (position 1).
		all.performClick();
		idle();
		assertTrue(remove.isEnabled());
		assertTrue(((CheckBox) row(list, 1).findViewById(R.id.app_check)).isChecked());
		remove.performClick();
		Dialog d = confirm();
		// The message carries the number of checked backups (2).
		assertEquals("确定永久删除这2个应用的备份吗？", text(d, R.id.dialog_message_1));
		assertEquals("a dialog that sets no title shows none", "", text(d, R.id.dialog_title));
		d.findViewById(R.id.dialog_yes).performClick();
		// The toast and the file deletion are asserted right after the click, so both must happen
		// on the main thread before it returns. Only the list refresh is waited for.
		assertEquals("删除完成", ShadowToast.getTextOfLatestToast());
		assertFalse(a.exists() || c.exists());
		waitUntil(() -> b.findViewById(R.id.one_key_empty_view).getVisibility() == View.VISIBLE);
	}

	@Test
	public void clearSystemShowsTheGarbageAndClearsIt() throws Exception {
		// One file in the app cache and a 1024-byte image in the image cache. The summary shows
		// the image size as 1.00KB (1024 / 1024).
		File cache = write(new File(app().getCacheDir(), "page.tmp"), 2048);
		File image = write(new File(AppUtil.getImageCachePath(), "rom.png"), 1024);
		tools.findViewById(R.id.one_key_clear_id).performClick();
		final SolranoClearActivity c = opened(tools, SolranoClearActivity.class);
		waitUntil(() -> c.findViewById(R.id.one_key_tool_text_desc).getVisibility() == View.VISIBLE);
		assertTrue(text(c, R.id.one_key_tool_text_desc).endsWith("图片缓存 1.00KB"));
		c.findViewById(R.id.one_key_btn_quit_sys).performClick();
		waitUntil(() -> c.findViewById(R.id.one_key_tool_tips_message).getVisibility() == View.VISIBLE);
		assertEquals("清理完成", ShadowToast.getTextOfLatestToast());
		assertEquals("没有需要清理的垃圾", text(c, R.id.one_key_tool_tips_message));
		assertFalse(cache.exists() || image.exists());
		// Once nothing is left to clear, the tips message replaces the summary and the clear
		// button is disabled.
		assertFalse(c.findViewById(R.id.one_key_btn_quit_sys).isEnabled());
	}

	@Test
	public void clearCacheRemovesFinishedDownloadsAfterConfirming() throws Exception {
		File zip = write(tmp.newFile("77.zip"), 100);
		File cache = write(new File(app().getCacheDir(), "img.tmp"), 10);
		// The clear must remove a finished download in three places at once: its zip on disk, its
		// downloadinfo row and the manager's finish list. This sets up all three with the same
		// romId 77.
		final DownLoadDBHelper db = new DownLoadDBHelper(app());
		android.content.ContentValues row = new android.content.ContentValues();
		row.put("romId", 77);
		row.put("romState", 6);
		row.put("romLocalpath", zip.getPath());
		db.insert("downloadinfo", null, row);
		// The task carries the same id and state value as the database row and points to the same
		// zip.
		DownLoadTask task = new DownLoadTask(db, 6, 77, "http://downloads.example/77.zip", "ROM", 100, "", "", "1", 100);
		task.setLocalPath(zip.getPath());
		// getInstance runs before the finish list is read, so the list belongs to an initialised
		// manager.
		DownLoadManager.getInstance(app());
		DownLoadManager.getmFinishList().add(task);

		tools.findViewById(R.id.one_key_tool_root_id).performClick();
		// The cache cleaner asks for confirmation before deleting anything.
		confirm().findViewById(R.id.dialog_yes).performClick();
		waitUntil(() -> "清理完成".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(zip.exists() || cache.exists());
		assertEquals(0, db.getQueryCount("select * from downloadinfo where romId=?", new String[] { "77" }));
		assertTrue(DownLoadManager.getmFinishList().isEmpty());
	}
}

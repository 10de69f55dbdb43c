/*
 * End-to-end tests of the rom download path. The download center queues a rom, and the multi-part
 * engine fetches it from the stub catalog server. DownLoadManager then moves the task from its
 * downloading list to its finished list, while the downloadinfo table records the state. The
 * manager screen pauses, resumes, opens, flashes and deletes a rom, and the splash screen starts
 * SolranoDownLoadServer, which rebuilds both lists from saved rows. Each test starts from the
 * singletons that DownloadsBase resets. A held executor lets a test stop a download before any
 * part runs.
 */
package com.android.solrano.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.android.solrano.LodingActivity;
import com.android.solrano.R;
import com.android.solrano.RomDetailActivity;
import com.android.solrano.SolranoDownLoadCenterActivity;
import com.android.solrano.SolranoDownLoadManageActivity;
import com.android.solrano.SolranoRootDetailActivity;
import com.android.solrano.download.DownLoadDBHelper;
import com.android.solrano.download.DownLoadManager;
import com.android.solrano.download.DownLoadTask;
import com.android.solrano.mutidownLoad.MutiDownLoadManager;
import com.android.solrano.service.SolranoDownLoadServer;
import com.android.solrano.util.SystemUtil;
import com.solrano.lexunfiledownload.CDownLoadManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.CatalogServer;

public class DownloadFlowTest extends DownloadsBase {

	/**
	 * This is the folder under the base SD card path where downloaded files are written;
	 * EngineRulesTest uses it too.
	 */
	static final String DIR = SystemUtil.getSolranoBaseSDCardPath() + "/solrano/download";

	/**
	 * Counts the downloadinfo rows for romId that also meet the extra condition in where. The
	 * values fill that condition's ? placeholders after the romId. For example, rows(111, " and
	 * romState = ? and romDownLoadSize = ?", "6", "900") queries with args {"111", "6", "900"}.
	 * When no values are given, where must contain no placeholder.
	 */
	private long rows(int romId, String where, String... values) {
		// The extra slot puts romId first, matching the order of the placeholders in the built
		// query.
		String[] args = new String[values.length + 1];
		args[0] = "" + romId;
		System.arraycopy(values, 0, args, 1, values.length);
		return DownLoadDBHelper.getInstance(app).getQueryCount("select romId from downloadinfo where romId = ?" + where, args);
	}

	@Test
	public void centerDownloadsAWholeZipInPartsAndToastsRepeats() throws Exception {
		SolranoDownLoadCenterActivity center = Robolectric.buildActivity(SolranoDownLoadCenterActivity.class).setup().get();
		final ListView list = (ListView) center.findViewById(R.id.one_key_tool_rom_list);
		// The list is filled asynchronously, so the test waits until more than ten roms are shown.
		waitFor("the list", () -> list.getAdapter().getCount() > 10);
		View first = row(list, 0);
		View second = row(list, 1);
		// The counter is read before the click, so the later check demands exactly one more
		// download of rom 111.
		final int before = CatalogServer.downCount(111);
		first.findViewById(R.id.one_key_tool_rom_down_load_btn).performClick();
		assertEquals("已加入下载列表", toast());
		// A second tap on the same row is refused as a repeat. A tap on another row is refused
		// while a download is running.
		first.findViewById(R.id.one_key_tool_rom_down_load_btn).performClick();
		assertEquals("该刷机包已在下载列表中", toast());
		second.findViewById(R.id.one_key_tool_rom_down_load_btn).performClick();
		assertEquals("已有刷机包正在下载，请稍后", toast());

		final LinkedList<DownLoadTask> finished = DownLoadManager.getmFinishList();
		// Both conditions must hold: the task sits in the finished list, and the server has
		// counted one more download.
		waitFor("the finished task", () -> finished.size() == 1 && CatalogServer.downCount(111) == before + 1);
		DownLoadTask task = finished.get(0);
		byte[] zip = CatalogServer.romFile(111);
		assertEquals(111, task.getRomId());
		assertTrue(DownLoadManager.getmDownLoadList().isEmpty());
		// The saved file must equal the server's zip byte for byte and open as a zip with 3
		// entries, so the parts were joined in order; the row then holds state 6 and the full
		// length.
		assertArrayEquals(zip, Files.readAllBytes(new File(task.getLocalPath()).toPath()));
		assertEquals(3, new ZipFile(task.getLocalPath()).size());
		assertEquals(1, rows(111, " and romState = ? and romDownLoadSize = ?", "6", "" + zip.length));
	}

	@Test
	public void managerPausesResumesThenShowsDetailFlashesAndDeletesTheFinishedRom() throws Exception {
		String url = "http://files.example/rom/101.zip";
		final byte[] zip = CatalogServer.romFile(101);
		final DownLoadTask task = new DownLoadTask(DownLoadDBHelper.getInstance(app), DownLoadTask.DOWNLOADING, 101, url,
				"晨光 2.3.5 稳定版", zip.length, "2012-05-02 10:00:00", "http://img.example/rom/prev/101.png", "Android 2.3", 0L);
		// The task is handed to DownLoadManager first; the engine is then started separately for
		// the same url on the held executor.
		DownLoadManager.getInstance(app).excuteTask(task);
		// the 9 parts wait behind a held thread, so the pause comes before any byte
		final CountDownLatch gate = new CountDownLatch(1);
		final ThreadPoolExecutor held = heldExecutor(gate);
		MutiDownLoadManager.getInstance().addNewMutiDownLoadTask(DIR, "101.zip", url, app, held, app);
		// Nine queued parts plus one downloadinfo row mean that the download is registered but its
		// parts have not run yet.
		waitFor("the started download", () -> held.getQueue().size() == 9 && rows(101, "") == 1);

		SolranoDownLoadManageActivity manage = Robolectric.buildActivity(SolranoDownLoadManageActivity.class).setup().get();
		ListView list = (ListView) manage.findViewById(R.id.one_key_tool_rom_list);
		// Switches to the tab that lists the running task; its row label reads pause while the
		// task downloads.
		manage.findViewById(R.id.down_load_click_2).performClick();
		View r = row(list, 0);
		assertEquals("暂停", text(r, R.id.one_key_tool_rom_down_load_btn));
		r.findViewById(R.id.one_key_tool_download_manage_btn).performClick();
		assertTrue(task.isPuse());
		// The tap flips the task to paused, and the label on the same view changes before any
		// redraw.
		assertEquals("the label offers the next action at once", "下载", text(r, R.id.one_key_tool_rom_down_load_btn));
		final ListView rows = list;
		// The later redraw builds a new child view, and the wait checks that it keeps the paused
		// label.
		waitFor("the redrawn paused row", () -> "下载".equals(text(rows.getChildAt(0), R.id.one_key_tool_rom_down_load_btn)));
		// Opening the gate lets the nine queued parts run after the pause; they must all end
		// without a merged file being written.
		gate.countDown();
		waitFor("the held parts to stop", () -> held.getActiveCount() == 0 && held.getQueue().isEmpty());
		assertFalse(new File(task.getLocalPath()).exists());

		r = row(list, 0);
		// The row is fetched again because the redraw replaced the old view; this tap resumes the
		// task.
		r.findViewById(R.id.one_key_tool_download_manage_btn).performClick();
		assertTrue(task.isDownLoading());
		assertEquals("暂停", text(r, R.id.one_key_tool_rom_down_load_btn));
		// The wait ends only when the engine has completed and DownLoadManager has moved the task
		// to the finished list.
		waitFor("the finished download", () -> DownLoadManager.getmFinishList().contains(task));
		// the finished row stays on screen until the next redraw, and a tap on it does nothing
		list.performItemClick(r, 0, 0);
		assertArrayEquals(zip, Files.readAllBytes(new File(task.getLocalPath()).toPath()));

		// a newly shown manager lists the finished rom at once
		manage = Robolectric.buildActivity(SolranoDownLoadManageActivity.class).setup().get();
		list = (ListView) manage.findViewById(R.id.one_key_tool_rom_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals("共1个", text(manage.getWindow().getDecorView(), R.id.down_load_rom_count));
		// An item click expands the row so that its manage_main_view and its buttons show.
		list.performItemClick(row(list, 0), 0, 0);
		r = row(list, 0);
		assertEquals(View.VISIBLE, r.findViewById(R.id.manage_main_view).getVisibility());
		// rom_look opens the detail screen for rom 101, while the manage button on a finished row
		// opens SolranoRootDetailActivity with the file path and backall 1.
		r.findViewById(R.id.rom_look).performClick();
		Intent next = shadowOf(manage).getNextStartedActivity();
		assertEquals(RomDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(101, next.getIntExtra("romId", 0));
		r.findViewById(R.id.one_key_tool_download_manage_btn).performClick();
		next = shadowOf(manage).getNextStartedActivity();
		assertEquals(SolranoRootDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(task.getLocalPath(), next.getStringExtra("filepath"));
		assertEquals(1, next.getIntExtra("backall", 0));

		// The row is expanded again, delete is tapped, and the dialog is confirmed. The wait needs
		// both the file and its database row to be gone, and afterwards the finished list and the
		// engine's file records are empty and the empty tip shows.
		list.performItemClick(row(list, 0), 0, 0);
		row(list, 0).findViewById(R.id.rom_del).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes).performClick();
		final File file = new File(task.getLocalPath());
		waitFor("the deleted rom", () -> !file.exists() && rows(101, "") == 0);
		assertTrue(DownLoadManager.getmFinishList().isEmpty());
		assertTrue(new CDownLoadManager().getAllDownLoadedFile(app, app).isEmpty());
		assertEquals("没有已下载的刷机包", text(manage.getWindow().getDecorView(), R.id.one_key_tool_download_rom_tips_view));
	}

	@Test
	public void managerMovesAFinishedTaskOnTheMainThreadAndDeletesTheChosenRow() throws Exception {
		final LinkedList<DownLoadTask> loading = DownLoadManager.getmDownLoadList();
		for (int id = 301; id <= 303; id++) {
			// Three paused tasks, 301 to 303, go straight into the downloading list, without rows
			// or files.
			loading.add(new DownLoadTask(DownLoadDBHelper.getInstance(app), DownLoadTask.DOWNLOADPAUSE, id, "http://files.example/rom/"
					+ id + ".zip", "rom " + id, 100, "2012-05-02 10:00:00", "http://img.example/rom/prev/101.png", "Android 2.3", 0L));
		}
		final DownLoadTask first = loading.get(0), last = loading.get(2);
		SolranoDownLoadManageActivity manage = Robolectric.buildActivity(SolranoDownLoadManageActivity.class).setup().get();
		ListView list = (ListView) manage.findViewById(R.id.one_key_tool_rom_list);
		manage.findViewById(R.id.down_load_click_2).performClick();
		// The second row, task 302, is expanded, and its delete button opens a confirmation dialog
		// that stays open while the lists change.
		list.performItemClick(row(list, 1), 1, 1);
		row(list, 1).findViewById(R.id.rom_del).performClick();
		// Task 301 is marked finished while the dialog is open.
		first.setFinish();
		// the timer fires every 2 s, but the lists change only while the main looper runs
		Thread.sleep(2500);
		// After 2.5 s of real time without the looper running, task 301 is still in the
		// downloading list, so the move happens only on the main thread.
		assertTrue(loading.contains(first));
		// waitFor idles the looper, which lets the timer move the finished task.
		waitFor("the moved task", () -> DownLoadManager.getmFinishList().contains(first));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes).performClick();
		// After the move the list is 302, 303. Confirming must delete 302, the row chosen before
		// the move, and not whatever now sits at position 1, so only 303 is left.
		assertEquals("the chosen row is deleted", Arrays.asList(last), loading);
	}

	@Test
	public void serviceStartedBySplashReloadsDownloadRowsIntoTheTwoLists() throws Exception {
		// Four saved rows cover the finished, downloading, paused and failed states.
		int[][] saved = { { 201, DownLoadTask.DOWNLOADFINISH }, { 202, DownLoadTask.DOWNLOADING },
				{ 203, DownLoadTask.DOWNLOADPAUSE }, { 204, DownLoadTask.DOWNLOADFAIL } };
		for (int[] s : saved) {
			ContentValues v = new ContentValues();
			v.put("romId", s[0]);
			v.put("romUrl", "http://files.example/rom/" + s[0] + ".zip");
			v.put("romState", s[1]);
			v.put("romLocalpath", DIR + "/" + s[0] + ".zip");
			DownLoadDBHelper.getInstance(app).insert("downloadinfo", null, v);
		}
		Robolectric.buildActivity(LodingActivity.class).setup();
		// Robolectric records startService without running the service, so the test reads the
		// recorded intent and creates the service itself.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(SolranoDownLoadServer.class.getName(), start.getComponent().getClassName());
		Robolectric.buildService(SolranoDownLoadServer.class, start).create();

		LinkedList<DownLoadTask> finished = DownLoadManager.getmFinishList();
		LinkedList<DownLoadTask> loading = DownLoadManager.getmDownLoadList();
		// The finished row goes to the finished list, and the other three go to the downloading
		// list in insertion order. The downloading and paused rows come back waiting, while the
		// failed one stays failed.
		assertEquals(1, finished.size());
		assertEquals(DIR + "/201.zip", finished.get(0).getLocalPath());
		assertEquals(3, loading.size());
		assertTrue(loading.get(0).isWaitForDownLoading() && loading.get(1).isWaitForDownLoading());
		assertTrue(loading.get(2).isDownLoadFail());
	}
}

/*
 * Checks DownLoadManager's static download and finish lists and its task database rows. Running a
 * task again does not duplicate it, and a finished task moves to the finish list only after the
 * main looper runs. closeAllTask pauses running tasks, and a task keeps writing its row after the
 * helper is closed. tearDown runs both before and after each test and calls destory() to empty the
 * lists.
 */
package com.android.solrano.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownLoadManagerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * getInstance returns the shared manager, so every test works on the same lists.
	 */
	private final DownLoadManager manager = DownLoadManager.getInstance(context);

	// The lists are static: another test class's tasks go before each test too.
	@Before
	@After
	public void tearDown() {
		manager.destory();
	}

	/**
	 * Uses a real database helper; the romId keeps each task's url and name distinct.
	 */
	private DownLoadTask task(int romId, int state) {
		return new DownLoadTask(new DownLoadDBHelper(context), state, romId, "http://romserver.example/rom/" + romId
				+ ".zip", "rom" + romId, 100, "2013-01-01", null, "1.0", 0);
	}

	@Test
	public void finishedTaskLeavesDownloadListWithoutBreakingTheLoopOverIt() {
		for (int id = 1; id <= 3; id++) {
			manager.excuteTask(task(id, DownLoadTask.DOWNLOADING));
		}
		// Executing a task that is already listed adds no second entry.
		manager.excuteTask(DownLoadManager.getmDownLoadList().get(0));
		assertEquals(3, DownLoadManager.getmDownLoadList().size());

		List<Integer> seen = new ArrayList<Integer>();
		// Removing rom 1 inside this loop must not throw or skip items: all three are seen,
		// because the removal waits for the main looper.
		for (DownLoadTask item : DownLoadManager.getmDownLoadList()) {
			seen.add(item.getRomId());
			if (item.getRomId() == 1) {
				item.setFinish();
				DownLoadManager.remove(item);
			}
		}
		assertEquals(3, seen.size());
		// Running the main looper applies the removal, so rom 1 moves to the finish list.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, DownLoadManager.getmDownLoadList().size());
		assertEquals(1, DownLoadManager.getmFinishList().get(0).getRomId());
		// isExistRom looks in both lists: rom 1 is finished, rom 3 is still downloading, and rom 4
		// was never added.
		assertTrue(manager.isExistRom(1));
		assertTrue(manager.isExistRom(3));
		assertFalse(manager.isExistRom(4));
	}

	@Test
	public void closeAllTaskPausesRunningTasksAndCountsFollowStates() {
		DownLoadTask running = task(1, DownLoadTask.DOWNLOADING);
		DownLoadTask failed = task(2, DownLoadTask.DOWNLOADFAIL);
		DownLoadManager.getmDownLoadList().add(running);
		DownLoadManager.getmDownLoadList().add(failed);
		// The counts follow each task's state: one downloading, one failed.
		assertEquals(1, manager.getDownLoadThreadNum());
		assertEquals(1, manager.getDownLoadFailThreadNum());

		manager.closeAllTask();
		// A failed task stays failed and is not paused.
		assertTrue(running.isPuse());
		assertTrue(failed.isDownLoadFail());
		assertEquals(0, manager.getDownLoadThreadNum());

		manager.destory();
		assertTrue(DownLoadManager.getmDownLoadList().isEmpty());
		// destory empties the list but leaves the executor running, so the shared manager can take
		// new tasks.
		assertFalse(manager.getExecutor().isShutdown());
	}

	@Test
	public void downloadRowsKeepOneRowPerRomAndSurviveAClosedHelper() {
		DownLoadDBHelper helper = new DownLoadDBHelper(context);
		DownLoadTask task = task(7, DownLoadTask.DOWNLOADWAIT);
		// A second init_record for the same rom keeps a single row.
		task.init_record();
		task.init_record();
		String sql = "select romId from downloadinfo where romId = ?";
		assertEquals(1, helper.getQueryCount(sql, new String[] { "7" }));

		// Closing the database and the helper before the writes checks that they still reach the
		// table.
		helper.getReadableDatabase().close();
		helper.close();
		task.setDownSize(40);
		task.setPuse();
		// Pausing stores state 4 together with the new size 40.
		assertEquals(1, helper.getQueryCount(sql + " and romState = ? and romDownLoadSize = ?", new String[] { "7", "4", "40" }));

		ContentValues values = new ContentValues();
		values.put("romId", 7);
		// A second row with romId 7 is refused, so insert returns -1; delete then removes the one
		// row.
		assertEquals(-1, helper.insert("downloadinfo", null, values));
		assertEquals(1, helper.delete("downloadinfo", "romId = ?", new String[] { "7" }));
		assertEquals(0, helper.getQueryCount(sql, new String[] { "7" }));
	}
}

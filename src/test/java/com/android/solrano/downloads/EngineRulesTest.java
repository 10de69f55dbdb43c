package com.android.solrano.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.solrano.download.DownLoadDBHelper;
import com.android.solrano.download.DownLoadManager;
import com.android.solrano.download.DownLoadTask;
import com.android.solrano.mutidownLoad.MutiDownLoadManager;
import com.android.solrano.mutidownLoad.SolranoDownLoadCallBack;
import com.solrano.lexunfiledownload.CDownLoadFile;
import com.solrano.lexunfiledownload.CDownLoadPart;
import com.solrano.lexunfiledownload.CDownloadDB;
import com.solrano.lexunfiledownload.SolranoFileDownLoad;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;

import stubs.CatalogServer;

public class EngineRulesTest extends DownloadsBase {

	private final CDownloadDB db = new CDownloadDB();

	@Test
	public void aResumedPartAsksOnlyForItsMissingRangeAndTheFileComesOutWhole() throws Exception {
		final String url = "http://files.example/rom/102.zip";
		MutiDownLoadManager dm = MutiDownLoadManager.getInstance();
		final CountDownLatch gate = new CountDownLatch(1);
		final ThreadPoolExecutor held = heldExecutor(gate);
		dm.addNewMutiDownLoadTask(DownloadFlowTest.DIR, "102.zip", url, app, held, app);
		waitFor("9 waiting parts", () -> held.getQueue().size() == 9);
		SolranoFileDownLoad stopped = dm.getDownLoadTaskByUrl(url);
		stopped.stopdownload();
		gate.countDown();
		waitFor("the stopped parts", () -> held.getActiveCount() == 0 && held.getQueue().isEmpty());

		// part 5 was cut off halfway: its temp file holds the first half of its range
		byte[] zip = CatalogServer.romFile(102);
		CDownLoadFile file = db.getDownLoadFileinfo(app, url);
		CDownLoadPart part = db.getDownLoadFilePartList(app, file.fileid).get(4);
		int half = (int) part.partTotal / 2;
		RandomAccessFile tmp = new RandomAccessFile(part.partTempSavePath + part.partTempfilename, "rw");
		tmp.write(zip, (int) part.startPosition, half);
		tmp.close();
		db.updatePartInfoSize(app, file.fileid, part.partId, half);

		dm.removMutiTask(stopped);
		dm.addNewMutiDownLoadTask(DownloadFlowTest.DIR, "102.zip", url, app, DownLoadManager.getInstance(app).getExecutor(), app);
		waitFor("the finished file", () -> db.getDownLoadFileinfo(app, url).state == 4);
		assertArrayEquals(zip, Files.readAllBytes(new File(DownloadFlowTest.DIR, "102.zip").toPath()));
	}

	@Test
	public void callbackStatesDriveTheTaskAndAFailedSizeProbeEndsFailedNotFinished() throws Exception {
		final String url = "http://files.example/rom/999.zip";
		final DownLoadTask task = new DownLoadTask(DownLoadDBHelper.getInstance(app), DownLoadTask.DOWNLOADWAIT, 999, url,
				"缺失的包", 0, "2012-01-01", null, "Android 2.3", 0L);
		DownLoadManager.getInstance(app).excuteTask(task);
		MutiDownLoadManager dm = MutiDownLoadManager.getInstance();
		SolranoDownLoadCallBack cb = dm.mSolranoDownLoadCallBack;
		cb.onDwonLoad(url, 1, 10, 100, 7, 1);
		assertTrue(task.isDownLoading());
		assertEquals(10, task.getDownSize());
		assertEquals(100, task.getRomSize());
		assertEquals(7, task.mSpeed);
		cb.onDwonLoad(url, 2, 10, 100, 0, 1);
		assertTrue(task.isPuse());
		cb.onDwonLoad(url, 3, 10, 100, 0, 1);
		assertTrue(task.isWaitForDownLoading());

		// the server has no such file: the size probe fails
		dm.addNewMutiDownLoadTask(DownloadFlowTest.DIR, "999.zip", url, app, DownLoadManager.getInstance(app).getExecutor(), app);
		waitFor("the started task's row", () -> DownLoadDBHelper.getInstance(app).getQueryCount(
				"select romId from downloadinfo where romId = ?", new String[] { "999" }) == 1);
		assertTrue(task.isDownLoadFail());
		assertEquals(1, DownLoadDBHelper.getInstance(app).getQueryCount(
				"select romId from downloadinfo where romId = ? and romState = ?", new String[] { "999", "3" }));
		assertEquals(5, db.getDownLoadFileinfo(app, url).state);
		assertTrue(DownLoadManager.getmDownLoadList().contains(task));
		assertTrue(DownLoadManager.getmFinishList().isEmpty());

		cb.onDwonLoad(url, 4, 100, 100, 0, 1);
		assertTrue(task.isFinish());
		waitFor("the move to the finished list", () -> DownLoadManager.getmFinishList().contains(task));
		assertTrue(DownLoadManager.getmDownLoadList().isEmpty());
		assertEquals(null, dm.getDownLoadTaskByUrl(url));
	}
}

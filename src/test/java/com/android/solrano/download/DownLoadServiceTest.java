/*
 * Loads stored download rows through the two download services, and checks that
 * SolranoDownLoadService's loop thread ends when the service is destroyed. The app and waitFor
 * come from DownloadsBase.
 */
package com.android.solrano.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.android.solrano.downloads.DownloadsBase;
import com.android.solrano.service.SolranoDownLoadServer;
import com.android.solrano.service.SolranoDownLoadService;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class DownLoadServiceTest extends DownloadsBase {

	@Test
	public void aStoredRowWithoutLocalPathDoesNotStopTheLoad() throws Exception {
		// A real file for the finished row; the other row has no local path at all.
		File kept = File.createTempFile("rom", ".zip");
		kept.deleteOnExit();
		for (Object[] row : new Object[][] { { 9101, 3, null }, { 9102, 6, kept.getPath() } }) {
			ContentValues v = new ContentValues();
			v.put("romId", (Integer) row[0]);
			v.put("romState", (Integer) row[1]);
			v.put("romLocalpath", (String) row[2]);
			DownLoadDBHelper.getInstance(app).insert("downloadinfo", null, v);
		}
		// Creating SolranoDownLoadServer loads both rows: 9101 into the download list and 9102
		// into the finish list.
		Robolectric.buildService(SolranoDownLoadServer.class).create();
		assertEquals(9101, DownLoadManager.getmDownLoadList().get(0).getRomId());
		assertEquals(9102, DownLoadManager.getmFinishList().get(0).getRomId());

		// this service keeps only rows whose file is there
		ServiceController<SolranoDownLoadService> service = Robolectric.buildService(SolranoDownLoadService.class).create();
		assertTrue(DownLoadManager.getmDownLoadList().isEmpty());
		assertEquals(9102, DownLoadManager.getmFinishList().get(0).getRomId());
		service.destroy();
	}

	@Test
	public void destroyEndsTheWaitingLoopThreadAtOnce() throws Exception {
		ServiceController<SolranoDownLoadService> service = Robolectric.buildService(SolranoDownLoadService.class).create();
		// The loop thread is read from the private MainThread field.
		Field field = SolranoDownLoadService.class.getDeclaredField("MainThread");
		field.setAccessible(true);
		Thread loop = (Thread) field.get(service.get());
		// Destroy is called only once the loop is parked waiting, so destroy has to end a waiting
		// thread.
		waitFor("the waiting loop", () -> loop.getState() == Thread.State.WAITING);
		long start = System.currentTimeMillis();
		service.destroy();
		// The loop must end within two seconds of destroy.
		assertTrue(System.currentTimeMillis() - start < 2000);
		assertFalse(loop.isAlive());
	}
}

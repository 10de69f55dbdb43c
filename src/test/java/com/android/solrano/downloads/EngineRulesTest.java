/*
 * Tests the file download engine directly. SolranoFileDownLoad and MutiDownLoadManager run against
 * the stub catalog server or a small loopback socket server that sends scripted replies. The
 * engine's file and part records are checked through CDownloadDB, renames and clean-up through
 * CDownLoadManager, and the callback states that DownLoadManager applies to a DownLoadTask by
 * feeding them straight in. An outcome is judged by the states passed to onDwonLoad.
 */
package com.android.solrano.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.solrano.download.DownLoadDBHelper;
import com.android.solrano.download.DownLoadManager;
import com.android.solrano.download.DownLoadTask;
import com.android.solrano.mutidownLoad.MutiDownLoadManager;
import com.android.solrano.mutidownLoad.SolranoDownLoadCallBack;
import com.solrano.lexunfiledownload.CDownLoadFile;
import com.solrano.lexunfiledownload.CDownLoadManager;
import com.solrano.lexunfiledownload.CDownLoadPart;
import com.solrano.lexunfiledownload.CDownloadDB;
import com.solrano.lexunfiledownload.SolranoFileDownLoad;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;

import stubs.CatalogServer;

public class EngineRulesTest extends DownloadsBase {

	/**
	 * Reads the engine's file and part records for the assertions.
	 */
	private final CDownloadDB db = new CDownloadDB();
	/**
	 * A 206 reply whose 5-byte body matches its Content-Length; each connection consumes one
	 * reply.
	 */
	private static final String OK = "HTTP/1.1 206 Partial Content\r\nContent-Length: 5\r\n\r\nhello";

	/** A server on 127.0.0.1 that answers its n-th connection with replies[n] after the request head, then closes it. */
	private static String serve(String name, final String... replies) throws Exception {
		// Port 0 picks a free port; the socket is bound to loopback with a backlog of 9.
		final ServerSocket server = new ServerSocket(0, 9, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			// Replies are used in connection order, one per accepted connection. For error.zip
			// this means the first connection gets the good reply and the second gets the 404.
			// Once the list is used up the thread ends, and later connections get no answer.
			for (String reply : replies) {
				try (Socket s = server.accept()) {
					InputStream in = s.getInputStream();
					// Reads the request byte by byte, shifting each byte into an int that holds
					// the last four. The loop stops at CR LF CR LF, the end of an HTTP request
					// head (0x0d0a0d0a), or at end of stream.
					for (int head = 0, b; (b = in.read()) >= 0 && (head = head << 8 | b) != 0x0d0a0d0a; ) {
					}
					// ISO-8859-1 turns each char into one byte, so the body length matches the
					// Content-Length in the reply.
					s.getOutputStream().write(reply.getBytes("ISO-8859-1"));
				} catch (Exception e) {
					// Any socket error ends the server thread without a report.
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return "http://127.0.0.1:" + server.getLocalPort() + "/" + name;
	}

	/** The states the engine reports for url, up to finished (4) or failed (5). */
	private List<Object> download(String url, String name) throws Exception {
		final List<Object> states = new CopyOnWriteArrayList<Object>();
		// A dynamic proxy implements the callback. Only onDwonLoad calls are recorded, keeping
		// their second argument, the state. The list is copy-on-write because worker threads add
		// to it while the test polls.
		SolranoDownLoadCallBack cb = (SolranoDownLoadCallBack) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SolranoDownLoadCallBack.class }, (proxy, m, a) -> {
					if (m.getName().equals("onDwonLoad")) {
						states.add(a[1]);
					}
					return null;
				});
		// Nothing is called after the constructor, so building the SolranoFileDownLoad is all that
		// is done before the test waits for an outcome.
		new SolranoFileDownLoad(DownloadFlowTest.DIR, name, url, app, DownLoadManager.getInstance(app).getExecutor(), app, cb);
		waitFor(name, () -> states.contains(4) || states.contains(5));
		return states;
	}

	private static String read(String name) throws Exception {
		// Decoding as ISO-8859-1 keeps one char per byte, so the file compares exactly with the
		// reply strings.
		return new String(Files.readAllBytes(new File(DownloadFlowTest.DIR, name).toPath()), "ISO-8859-1");
	}

	@Test
	public void aUrlWithItsPortAndALowercaseLengthHeaderDownloadWhole() throws Exception {
		// A url with an explicit :80 port must still be fetched whole from the catalog server.
		assertFalse(download("http://files.example:80/rom/103.zip", "103.zip").contains(5));
		assertEquals(new String(CatalogServer.romFile(103), "ISO-8859-1"), read("103.zip"));
		// Only the header name's case changes; the body "hello" must still come through.
		String lower = OK.replace("Content-Length", "content-length");
		assertFalse(download(serve("lower.zip", lower, lower), "lower.zip").contains(5));
		assertEquals("hello", read("lower.zip"));
	}

	@Test
	public void aCutHeadAnErrorStatusACutPartAndAFailedMergeEndFailedNotFinished() throws Exception {
		// This reply head never ends with a blank line, so the header is cut off.
		assertFalse(download(serve("head.zip", "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n"), "head.zip").contains(4));
		assertFalse(download(serve("error.zip", OK, "HTTP/1.1 404 Not Found\r\nContent-Length: 5\r\n\r\nerror"), "error.zip").contains(4));
		// The second reply drops its last 3 chars, leaving 2 of the 5 bytes promised.
		assertFalse(download(serve("cut.zip", OK, OK.substring(0, OK.length() - 3)), "cut.zip").contains(4));
		// a folder of the file's name is in the way of the merge
		new File(DownloadFlowTest.DIR, "merge.zip/in").mkdirs();
		assertFalse(download(serve("merge.zip", OK, OK), "merge.zip").contains(4));
	}

	@Test
	public void aRenameMovesTheFileOrKeepsTheNameAndClearingFinishedFilesKeepsAPausedOne() throws Exception {
		CDownLoadFile f = new CDownLoadFile();
		f.fileUrl = "http://files.example/rom/r.zip";
		f.fileName = "r1.zip";
		f.SavePath = DownloadFlowTest.DIR;
		// The record is saved with state 2; the later checks show that it is not counted among
		// state 4 records.
		f.state = 2;
		db.DownLoadFile_save(app, f);
		int id = db.getFileidByDownLoadFileUrl(app, f.fileUrl);
		new File(DownloadFlowTest.DIR).mkdirs();
		new File(DownloadFlowTest.DIR, "r1.zip").createNewFile();
		new File(DownloadFlowTest.DIR, "r3.zip").createNewFile();
		CDownLoadManager m = new CDownLoadManager();
		// The first rename moves r1.zip to r2.zip on disk.
		assertTrue(m.RenameFile(app, app, id, "r2.zip"));
		assertTrue(new File(DownloadFlowTest.DIR, "r2.zip").exists());
		// Renaming to r3.zip, a name already on disk, is refused, and the record keeps r2.zip.
		assertFalse(m.RenameFile(app, app, id, "r3.zip"));
		assertEquals("r2.zip", db.getDownLoadFileinfo(app, id).fileName);
		assertEquals(0, db.getDownLoadFileList(app, 4).size());
		// With false passed, clearing finished files leaves the state 2 record in place.
		m.deleteAllDownLoadedFile(app, false, app);
		assertEquals(1, db.getDownLoadFileList(app, 2).size());
	}

	@Test
	public void aResumedPartAsksOnlyForItsMissingRangeAndTheFileComesOutWhole() throws Exception {
		final String url = "http://files.example/rom/102.zip";
		MutiDownLoadManager dm = MutiDownLoadManager.getInstance();
		final CountDownLatch gate = new CountDownLatch(1);
		final ThreadPoolExecutor held = heldExecutor(gate);
		dm.addNewMutiDownLoadTask(DownloadFlowTest.DIR, "102.zip", url, app, held, app);
		// All nine parts sit in the queue, so stopping now happens before any part has fetched a
		// byte.
		waitFor("9 waiting parts", () -> held.getQueue().size() == 9);
		SolranoFileDownLoad stopped = dm.getDownLoadTaskByUrl(url);
		stopped.stopdownload();
		gate.countDown();
		waitFor("the stopped parts", () -> held.getActiveCount() == 0 && held.getQueue().isEmpty());

		// part 5 was cut off halfway: its temp file holds the first half of its range
		byte[] zip = CatalogServer.romFile(102);
		CDownLoadFile file = db.getDownLoadFileinfo(app, url);
		// get(4) is the fifth part. half uses integer division, so a part total of 1001 gives 500.
		CDownLoadPart part = db.getDownLoadFilePartList(app, file.fileid).get(4);
		int half = (int) part.partTotal / 2;
		RandomAccessFile tmp = new RandomAccessFile(part.partTempSavePath + part.partTempfilename, "rw");
		// The temp file gets the half of the part's range that starts at startPosition, written
		// from offset 0, and the database is told that half bytes are done.
		tmp.write(zip, (int) part.startPosition, half);
		tmp.close();
		db.updatePartInfoSize(app, file.fileid, part.partId, half);

		// The stopped task is removed so that a new task for the same url can be added, this time
		// on the real executor.
		dm.removMutiTask(stopped);
		dm.addNewMutiDownLoadTask(DownloadFlowTest.DIR, "102.zip", url, app, DownLoadManager.getInstance(app).getExecutor(), app);
		waitFor("the finished file", () -> db.getDownLoadFileinfo(app, url).state == 4);
		// The file equals the server's zip only if part 5 fetched just its missing range and
		// appended it after the kept half.
		assertArrayEquals(zip, Files.readAllBytes(new File(DownloadFlowTest.DIR, "102.zip").toPath()));
	}

	@Test
	public void callbackStatesDriveTheTaskAndAFailedSizeProbeEndsFailedNotFinished() throws Exception {
		final String url = "http://files.example/rom/999.zip";
		// The catalog server has no rom 999. The task starts in the wait state with size 0.
		final DownLoadTask task = new DownLoadTask(DownLoadDBHelper.getInstance(app), DownLoadTask.DOWNLOADWAIT, 999, url,
				"缺失的包", 0, "2012-01-01", null, "Android 2.3", 0L);
		DownLoadManager.getInstance(app).excuteTask(task);
		MutiDownLoadManager dm = MutiDownLoadManager.getInstance();
		// The callback is called directly. State 1 sets downloading with 10 of 100 bytes done at
		// speed 7, state 2 pauses, and state 3 returns the task to waiting.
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
		// The failure shows in three places: the task, a downloadinfo row with state 3, and an
		// engine record with state 5. The task stays in the downloading list.
		assertTrue(task.isDownLoadFail());
		assertEquals(1, DownLoadDBHelper.getInstance(app).getQueryCount(
				"select romId from downloadinfo where romId = ? and romState = ?", new String[] { "999", "3" }));
		assertEquals(5, db.getDownLoadFileinfo(app, url).state);
		assertTrue(DownLoadManager.getmDownLoadList().contains(task));
		assertTrue(DownLoadManager.getmFinishList().isEmpty());

		// State 4 finishes the task at once, but the move to the finished list comes later, hence
		// the wait. After the move no engine task is registered for the url.
		cb.onDwonLoad(url, 4, 100, 100, 0, 1);
		assertTrue(task.isFinish());
		waitFor("the move to the finished list", () -> DownLoadManager.getmFinishList().contains(task));
		assertTrue(DownLoadManager.getmDownLoadList().isEmpty());
		assertEquals(null, dm.getDownLoadTaskByUrl(url));
	}
}

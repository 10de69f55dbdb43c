/*
 * Runs DownLoadTask.download() against a small HTTP server on a loopback socket. The server cuts
 * its first answer after 100000 of 300000 bytes, and the test checks that the task resumes with a
 * Range request to the same encoded URL and ends with the exact bytes.
 */
package com.android.solrano.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownLoadTaskTest {

	@Test
	public void aFirstAttemptCutHalfwayIsResumedAtAUrlWithPortAndQuery() throws Exception {
		final byte[] rom = new byte[300000];
		// A fixed seed makes the content repeat between runs.
		new Random(5).nextBytes(rom);
		final List<String> asked = new CopyOnWriteArrayList<String>();
		// Port 0 takes any free port, with a backlog of 10.
		final ServerSocket server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		Thread serve = new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
					String request = in.readLine();
					int from = 0;
					// Headers end at the empty line; the value bytes=N- is cut between its prefix
					// and its trailing dash.
					for (String h; !(h = in.readLine()).isEmpty();) {
						if (h.startsWith("Range: bytes=")) {
							from = Integer.parseInt(h.substring(13, h.length() - 1));
						}
					}
					asked.add(request + " from " + from);
					// Only the first request is cut.
					boolean cut = asked.size() == 1;
					OutputStream out = s.getOutputStream();
					// Content-Length always announces the rest of the file from the offset, so the
					// cut answer falls short of what it promised.
					out.write(("HTTP/1.1 " + (from == 0 ? "200 OK" : "206 Partial Content") + "\r\nContent-Length: "
							+ (rom.length - from) + "\r\n\r\n").getBytes("ISO-8859-1"));
					out.write(rom, from, cut ? 100000 : rom.length - from);
					out.flush();
					// the network drops the first answer halfway: the client sees a reset
					s.setSoLinger(cut, 0);
					s.close();
				}
			} catch (IOException e) {
			}
		});
		// Daemon thread; after server.close() the blocked accept throws, and the catch ends the
		// loop.
		serve.setDaemon(true);
		serve.start();
		DownLoadTask task = new DownLoadTask(null, DownLoadTask.DOWNLOADING, 9001, "http://127.0.0.1:" + server.getLocalPort()
				+ "/rom/a b.zip?id=9001&v=2", "rom", rom.length, "", null, "1", 0);
		task.setRomUpLoad(1);
		try {
			task.download();
		} finally {
			server.close();
		}
		assertTrue(task.isFinish());
		assertArrayEquals(rom, Files.readAllBytes(new File(task.getLocalPath()).toPath()));
		assertEquals(2, asked.size());
		// The space is sent as %20 and the query is kept as it is.
		assertEquals("GET /rom/a%20b.zip?id=9001&v=2 HTTP/1.1 from 0", asked.get(0));
		// The resume offset must equal the file length minus getDownCount(), for example 100000 if
		// every byte before the cut was kept.
		assertEquals("GET /rom/a%20b.zip?id=9001&v=2 HTTP/1.1 from " + (rom.length - task.getDownCount()), asked.get(1));
	}
}

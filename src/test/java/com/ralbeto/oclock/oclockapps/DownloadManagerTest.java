/*
 * Serves a fixed 5000-byte body from a JDK HttpServer on the loopback interface and runs
 * DownloadManager against it. download waits for the task and the work it posts, then returns the
 * latest toast, which is how success and failure are told apart.
 */
package com.ralbeto.oclock.oclockapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** DownloadManager fetches a file from a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

	private static String download(String url) throws Exception {
		// Reset first, so a toast left from the previous download cannot be read as this one's.
		ShadowToast.reset();
		new DownloadManager(RuntimeEnvironment.getApplication(), false).execute(url).get();
		Host.settle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void servedFileArrivesWholeAndAMissingOneFails() throws Exception {
		final byte[] apk = new byte[5000];
		for (int i = 0; i < apk.length; i++) {
			// i * 31 wraps through the byte values, so a shifted or truncated copy does not match.
			apk[i] = (byte) (i * 31);
		}
		// Port 0 lets the system choose a free port, which is read back for the base URL.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/app.apk", exchange -> {
			exchange.sendResponseHeaders(200, apk.length);
			OutputStream body = exchange.getResponseBody();
			body.write(apk);
			body.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		new File("/sdcard/").mkdirs();
		File file = new File("/sdcard/FIH_01.apk");
		// Removed first, so a file left by an earlier run cannot pass the byte check.
		file.delete();
		try {
			assertEquals("Download completely in /sdcard/", download(base + "app.apk"));
			assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
			// Only /app.apk has a handler, so this path gets an error status and the task reports
			// failure.
			assertEquals("Failed to download...", download(base + "missing.apk"));
		} finally {
			server.stop(0);
			file.delete();
		}
	}
}

/*
 * Serves a 20000-byte image from a local HttpServer and runs DownloadTask against it. It then
 * idles the main looper until a broadcast appears. The test passes if the success action was among
 * the broadcasts and the saved file equals the served bytes.
 */
package com.meltelio.sdk.ble.keepfit.service.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.meltelio.sdk.ble.keepfit.service.ApacheHttpRunner;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(ApacheHttpRunner.class)
public class DownloadTaskTest {
	@Test
	public void downloadsToFileThenBroadcasts() throws Exception {
		byte[] image = new byte[20000];
		for (int i = 0; i < image.length; i++) {
			// i * 7 truncated to a byte gives a varying pattern, for example i = 37 gives 259,
			// stored as 3, so a lost or reordered chunk shows in the comparison.
			image[i] = (byte) (i * 7);
		}
		// Port 0 lets the system pick a free port, read back below through getAddress().getPort().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/fw/band.bin", exchange -> {
			exchange.sendResponseHeaders(200, image.length);
			exchange.getResponseBody().write(image);
			exchange.close();
		});
		server.start();
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "band.bin");
			new DownloadTask(activity, "http://127.0.0.1:" + server.getAddress().getPort() + "/fw/band.bin",
					file.getPath()).execute();
			// At most 500 rounds of 10 ms, about 5 s. Each round runs whatever the task has posted
			// to the main looper.
			for (int i = 0; i < 500 && shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty(); i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(
					i -> "WANNAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS".equals(i.getAction())));
			assertArrayEquals(image, Files.readAllBytes(file.toPath()));
		} finally {
			// Stopped with no delay, whether or not the assertions held.
			server.stop(0);
		}
	}
}

/*
 * Checks CrashApplication from two sides. First, that a crash on any thread is written to
 * crash.log under the logs directory and then passed on to whatever default handler was set before
 * onCreate. Second, that the log calls always reach logcat but reach data.log only while logToFile
 * is set.
 */
package com.meltelio.sdk.ble.keepfit.service.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Log;

import com.meltelio.sdk.ble.keepfit.service.ApacheHttpRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(ApacheHttpRunner.class)
public class CrashApplicationTest {
	private final File logs = new File(Environment.getExternalStorageDirectory(), "jy/logs");

	@Test
	public void onCreateInstallsHandlerThatRecordsAndHandsOn() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof CrashApplication);
		// Robolectric has already run onCreate at this point, so the CrashHandler singleton is the
		// installed default.
		assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

		List<Throwable> handedOn = new ArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
		// onCreate runs again after the recorder is set, so the handler it installs finds the
		// recorder as the one to hand crashes on to; handedOn proves that hand-on.
		RuntimeEnvironment.getApplication().onCreate();
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("band went away");
		}, "worker");
		worker.start();
		// The uncaught handler runs on the dying worker before join returns, so crash.log is
		// complete when it is read.
		worker.join();

		String crash = new String(Files.readAllBytes(new File(logs, "crash.log").toPath()));
		assertTrue(crash, crash.contains("[crash]com.meltelio.sdk.ble.keepfit.service thread worker:"
				+ "java.lang.IllegalStateException: band went away"));
		assertEquals("band went away", handedOn.get(0).getMessage());
	}

	@Test
	public void logsGoToLogcatAndToFileWhenAsked() throws Exception {
		CrashApplication.logInfo("T", "one");
		assertFalse(new File(logs, "data.log").exists());
		try {
			CrashApplication.logToFile = true;
			CrashApplication.logDebug("T", "two");
			CrashApplication.logWarn("T", "three");
			CrashApplication.logError("T", "four");
		} finally {
			// logToFile is static, so it is reset even on failure to keep other tests at the
			// default.
			CrashApplication.logToFile = false;
		}
		assertEquals("I:one D:two W:three E:four", ShadowLog.getLogsForTag("T").stream()
				.map(l -> "?VDIWE".charAt(l.type - 1) + ":" + l.msg).collect(Collectors.joining(" ")));
		List<String> lines = Files.readAllLines(new File(logs, "data.log").toPath());
		// Three lines, not four, because logInfo ran before logToFile was set.
		assertEquals(3, lines.size());
		assertTrue(lines.get(0).endsWith(" [debug]T:two"));
		assertTrue(lines.get(1).endsWith(" [warn]T:three"));
		assertTrue(lines.get(2).endsWith(" [error]T:four"));
	}
}

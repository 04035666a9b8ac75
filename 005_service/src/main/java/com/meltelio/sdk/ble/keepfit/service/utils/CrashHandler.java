package com.meltelio.sdk.ble.keepfit.service.utils;

import android.app.Application;
import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The app's default uncaught-exception handler: writes the exception with its stack trace to
 * /jy/logs/crash.log under external storage, then hands it on to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final CrashHandler instance = new CrashHandler();
	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context, Application application) {
		this.context = context;
		// Without this check a second init would save this handler as its own predecessor, and
		// uncaughtException would then call itself endlessly.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		// init must have run first, because context is used here.
		FileLogger.writeLog("[crash]" + context.getPackageName() + " thread " + thread.getName() + ":" + trace,
				"/jy/logs/", "crash.log");
		// Handing on means whatever handler was installed before still runs after the log line is
		// written.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}

/*
 * Sends every line to logcat at its level. Only while enabled is true, it also appends the line
 * with a millisecond timestamp to the log file, reopening the file for each line.
 */
package com.meltelio.sdk.ble.keepfit.service.util;

import android.os.Environment;
import android.util.Log;

import com.meltelio.sdk.ble.keepfit.service.LeServiceConstants;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The service's log: every line goes to logcat and, while enabled (openSDKLog), is appended to
 * LeServiceConstants.logFileName in LeServiceConstants.logDirectory under external storage.
 */
public class Logger {
    public static boolean enabled = false;

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
        write("V", tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
        write("D", tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
        write("I", tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
        write("W", tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
        write("E", tag, msg);
    }

    /**
     * Synchronized so that lines written from several threads don't interleave in the file; each
     * line reads like "time E/Tag: message".
     */
    private static synchronized void write(String level, String tag, String msg) {
        if (!enabled) {
            return;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), LeServiceConstants.logDirectory);
        // Creates the directory when it is missing. The result is ignored, so a failure shows up
        // as the IOException below.
        dir.mkdirs();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date());
        try (FileWriter out = new FileWriter(new File(dir, LeServiceConstants.logFileName), true)) {
            out.write(time + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            // Uses Log directly rather than Logger.error, which would call write again and fail
            // the same way.
            Log.e("Logger", "cannot write the log file: " + e);
        }
    }
}

package com.meltelio.sdk.ble.keepfit.service.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log lines to a file under external storage, and the byte, bit and phone helpers the service
 * reports with.
 */
public class FileLogger {
	public static final String SDK_VERSION = "1.0";

	/** Appends one line, stamped with the time, to external storage + dir + fileName. */
	public static synchronized void writeLog(String content, String dir, String fileName) {
		try {
			// dir is joined by string concatenation, so it must start with a slash, as "/jy/logs/"
			// does.
			File folder = new File(Environment.getExternalStorageDirectory() + dir);
			folder.mkdirs();
			// Append mode: existing lines stay, and each call adds one.
			FileWriter writer = new FileWriter(new File(folder, fileName), true);
			try {
				// Locale.ENGLISH keeps the stamp's digits ASCII whatever the device locale.
				String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date());
				writer.write(time + " " + content + "\n");
			} finally {
				writer.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** "0A 1B ..." */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// %X formats a byte as its unsigned value, so -1 prints as FF. trim then drops the
			// last space.
			sb.append(String.format("%02X ", b));
		}
		return sb.toString().trim();
	}

	/** The eight low bits of value, bit 0 first. */
	public static boolean[] intToBits(int value) {
		boolean[] bits = new boolean[8];
		for (int i = 0; i < 8; i++) {
			// Example: 5 gives true, false, true, then five false. Bits above 7 are ignored.
			bits[i] = ((value >> i) & 1) == 1;
		}
		return bits;
	}

	/** first followed by second. */
	public static boolean[] mergeBits(boolean[] first, boolean[] second) {
		boolean[] all = new boolean[first.length + second.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		return all;
	}

	/** The SDK's version, sent with every request to the vendor. */
	public static String getAppVersion() {
		return SDK_VERSION;
	}

	public static String getPhoneId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getPhoneName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String getPhoneOs(Context context) {
		return "Android " + Build.VERSION.RELEASE;
	}
}

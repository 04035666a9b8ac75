/*
 * Copies the body of an HTTP response into the file at fileName in 8 KB chunks. The file, the
 * stream and the connection are closed in finally blocks. Any failure is logged through
 * CrashApplication.logError and never thrown, so a caller cannot tell a failed download from a
 * finished one.
 */
package com.meltelio.sdk.ble.keepfit.service.utils;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL over HTTP into a file (fileName is its path).
 */
public class FileDownloader {
	public static void download(String url, String fileName) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(fileName);
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			CrashApplication.logError("FileDownloader", "download " + url + " failed: " + e);
		}
	}
}

/*
 * AsyncTask that downloads one URL to a file name off the main thread, then broadcasts a fixed
 * action through the given activity once doInBackground returns. The result string passed along is
 * always empty.
 */
package com.meltelio.sdk.ble.keepfit.service.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

public class DownloadTask extends AsyncTask<String, String, String> {

	String url;
	String fileName;
	Activity activity;
	
	public DownloadTask(Activity activity, String url, String filename){
		this.activity = activity;
		this.url = url;
		this.fileName = filename;
	}
	
	@Override
    protected String doInBackground(String... arg0) {
        String result = "";
        FileDownloader.download(url, fileName);
        return result;
    }
    @Override
    protected void onPostExecute(String result) {
        notifyDownloadSuccess(result);
    }

	protected void notifyDownloadSuccess(String result) {
		Intent intent = new Intent("WANNAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS");
        activity.sendBroadcast(intent);
		
		
	}
}

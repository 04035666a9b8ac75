package com.meltelio.sdk.ble.keepfit.service;

import android.content.Context;
import android.util.Xml;

import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the SDK settings file from the app's assets: each element under the root becomes a key
 * with its text as value (JySDK.xml: vid, appid, secret).
 */
public class SdkConfigParser {
	private Context context;

	public SdkConfigParser(Context context) {
		this.context = context;
	}

	public HashMap<String, String> readConfig(String fileName) {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			InputStream in = context.getAssets().open(fileName);
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, "UTF-8");
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					// Depth 2 means direct children of the root, and deeper elements are skipped.
					// A repeated key keeps its last value.
					if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
						map.put(parser.getName(), parser.nextText().trim());
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Never null. It is empty when the file is missing or unreadable, and holds only the keys
		// read before the error when parsing stops partway.
		return map;
	}
}

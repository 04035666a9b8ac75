package com.meltelio.sdk.ble.keepfit.service.util;

import android.content.Context;
import android.util.Xml;

import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a flat XML file from the app's assets (such as JySDK.xml: vid, appid, secret) into a map
 * of element name to text. A missing file gives an empty map.
 */
public class ConfigReader {
    private final Context context;

    public ConfigReader(Context context) {
        this.context = context;
    }

    public HashMap<String, String> readConfig(String fileName) {
        HashMap<String, String> values = new HashMap<>();
        // Any failure (missing file, bad XML) is logged, and the entries read up to that point are
        // still returned.
        try (InputStream in = context.getAssets().open(fileName)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            String name = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    name = parser.getName();
                    // An element with no text still gets an entry, as "".
                    values.put(name, "");
                } else if (event == XmlPullParser.TEXT && name != null) {
                    // Text is trimmed and goes to the innermost open element. Text after an end
                    // tag and before the next start tag is dropped. A repeated name keeps its last
                    // value.
                    values.put(name, parser.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    name = null;
                }
            }
        } catch (Exception e) {
            Logger.error("ConfigReader", "cannot read " + fileName + ": " + e);
        }
        return values;
    }
}

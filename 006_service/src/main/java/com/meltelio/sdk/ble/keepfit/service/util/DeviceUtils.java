package com.meltelio.sdk.ble.keepfit.service.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * What the service tells the vendor's servers about the phone, and the byte and bit helpers of
 * its wire protocol.
 */
public class DeviceUtils {
    /** Version of the request format sent to the vendor's servers. */
    public static String getVersion() {
        return "1.0";
    }

    public static String getPhoneId(Context context) {
        // Android's per-device identifier. Its value can differ between app signing keys and
        // users.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getPhoneName() {
        return Build.MODEL;
    }

    public static String getPhoneOs(Context context) {
        return "Android " + Build.VERSION.RELEASE;
    }

    /** "0A 1B ..." */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // A negative byte prints as its unsigned value: -1 gives FF.
            sb.append(String.format("%02X ", b));
        }
        // Drops the trailing space; an empty array gives "".
        return sb.toString().trim();
    }

    /** The eight bits of a byte, lowest first. */
    public static boolean[] parseBits(int value) {
        boolean[] bits = new boolean[8];
        for (int i = 0; i < 8; i++) {
            // Only the low 8 bits are read: 0x05 gives true, false, true, then five false.
            bits[i] = ((value >> i) & 1) != 0;
        }
        return bits;
    }

    /**
     * Joins the parts in argument order, so two parseBits results make 16 bits with the first
     * byte's bits first.
     */
    public static boolean[] mergeBits(boolean[]... parts) {
        int length = 0;
        for (boolean[] part : parts) {
            length += part.length;
        }
        boolean[] all = new boolean[length];
        int at = 0;
        for (boolean[] part : parts) {
            System.arraycopy(part, 0, all, at, part.length);
            at += part.length;
        }
        return all;
    }
}

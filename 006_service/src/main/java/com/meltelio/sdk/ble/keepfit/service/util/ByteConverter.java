package com.meltelio.sdk.ble.keepfit.service.util;

/** The band's integers are little-endian, as the service reads its replies. */
public class ByteConverter {
    /**
     * Lowest byte first: 0x01020304 gives 04 03 02 01.
     */
    public static byte[] toBytes(int value) {
        return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }
}

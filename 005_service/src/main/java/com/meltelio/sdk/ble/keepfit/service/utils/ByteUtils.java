package com.meltelio.sdk.ble.keepfit.service.utils;

/**
 * Byte helpers for the band's packets.
 */
public class ByteUtils {

	/** The four bytes of an int, least significant first, as the band reads its numbers. */
	public static byte[] toBytes(int value) {
		// Example: 0x12345678 gives the bytes 78 56 34 12.
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	/** A byte from its bits written out, most significant first: "00000101" gives 5. */
	public static byte toByte(String bits) {
		// Values 128 to 255 wrap to negative bytes, so "11111111" gives -1. Longer strings keep
		// only the low 8 bits.
		return (byte) Integer.parseInt(bits, 2);
	}
}

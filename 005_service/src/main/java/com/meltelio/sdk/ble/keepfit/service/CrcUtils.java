package com.meltelio.sdk.ble.keepfit.service;

/**
 * CRC-32 (IEEE 802.3, reflected polynomial 0xEDB88320) over the low byte of each value, starting
 * from the given seed instead of 0xFFFFFFFF, with the usual final inversion.
 */
public class CrcUtils {
	public static long calcCrc(long seed, long[] values) {
		// Masking to 32 bits makes a negative seed act as its unsigned value.
		long crc = seed & 0xFFFFFFFFL;
		for (long value : values) {
			// Only the low 8 bits of each value count, so 0x1FF and 0xFF give the same CRC.
			crc ^= value & 0xFF;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xEDB88320L : crc >>> 1;
			}
		}
		// ~ on a long also sets the upper 32 bits, and the mask brings the result back into
		// 0..0xFFFFFFFF.
		return ~crc & 0xFFFFFFFFL;
	}
}

package com.meltelio.sdk.ble.keepfit.service.util;

/**
 * CRC-32 (reflected, polynomial 0xEDB88320) over a run of byte values, starting from the given
 * register value; the band checks its packets the same way.
 */
public class Crc {
    public static long calculate(long seed, long[] values) {
        // Only the low 32 bits of the seed and the low 8 bits of each value take part. No final
        // XOR is applied, so the raw register is returned.
        long crc = seed & 0xFFFFFFFFL;
        for (long value : values) {
            crc ^= value & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xEDB88320L : crc >>> 1;
            }
        }
        return crc;
    }
}

package com.meltelio.sdk.ble.keepfit.service.util;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Reads the AD structures (length, type, data) of an LE advertisement. */
public class AdvertisementParser {
    private static final int FLAGS = 0x01, UUIDS_128_SOME = 0x06, UUIDS_128_ALL = 0x07,
            NAME_SHORT = 0x08, NAME_COMPLETE = 0x09;

    /**
     * True when the record is well formed and, where asked, lists the 128-bit service UUID and
     * has a discoverable flag.
     */
    public static boolean isCompatible(byte[] record, String serviceUuid, boolean discoverableOnly) {
        if (record == null) {
            return false;
        }
        // A check that was not asked for (null serviceUuid, discoverableOnly false) counts as
        // passed from the start.
        boolean hasService = serviceUuid == null, discoverable = !discoverableOnly;
        // Each structure is a length byte followed by that many bytes (type, then data). A zero
        // length ends the data, so zero padding after it is skipped.
        for (int i = 0; i < record.length && record[i] != 0; i += (record[i] & 0xFF) + 1) {
            int length = record[i] & 0xFF;
            // The structure's last byte is at i + length. If that lies past the record, the record
            // is truncated and is refused as a whole.
            if (i + length >= record.length) {
                return false;
            }
            int type = record[i + 1] & 0xFF;
            if (type == FLAGS) {
                // Bits 0 and 1 are the limited and general discoverable modes.
                discoverable |= (record[i + 2] & 0x03) != 0;
            } else if ((type == UUIDS_128_SOME || type == UUIDS_128_ALL) && serviceUuid != null) {
                // The data runs from i + 2 to i + length. Each full 16 bytes is one UUID, and a
                // shorter tail is ignored.
                for (int at = i + 2; at + 16 <= i + length + 1; at += 16) {
                    hasService |= UUID.fromString(serviceUuid).equals(uuidAt(record, at));
                }
            }
        }
        return hasService && discoverable;
    }

    /** The complete or shortened local name, or "" when the record carries none. */
    public static String parseDeviceName(byte[] record) {
        for (int i = 0; i + 1 < record.length && record[i] != 0; i += (record[i] & 0xFF) + 1) {
            int length = record[i] & 0xFF, type = record[i + 1] & 0xFF;
            if ((type == NAME_COMPLETE || type == NAME_SHORT) && i + length < record.length) {
                // The length includes the type byte, so the name is length - 1 bytes.
                return new String(record, i + 2, length - 1, StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    /** A 128-bit UUID field, stored little-endian. */
    private static UUID uuidAt(byte[] record, int at) {
        long lsb = 0, msb = 0;
        // Reading from the highest byte down turns the little-endian field around: the first 8
        // bytes become the low half.
        for (int i = 7; i >= 0; i--) {
            lsb = (lsb << 8) | (record[at + i] & 0xFF);
            msb = (msb << 8) | (record[at + 8 + i] & 0xFF);
        }
        return new UUID(msb, lsb);
    }
}

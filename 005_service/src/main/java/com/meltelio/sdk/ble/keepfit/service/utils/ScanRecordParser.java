package com.meltelio.sdk.ble.keepfit.service.utils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Reads a BLE advertisement: a run of AD structures, each a length byte, a type byte and
 * length - 1 bytes of data, ended by a zero length or the end of the record.
 */
public class ScanRecordParser {
	/**
	 * AD type values follow the Bluetooth assigned numbers. Only flags and the two name types are
	 * named; 0x02 to 0x07 are tested as ranges below.
	 */
	private static final int FLAGS = 0x01;
	private static final int SHORT_NAME = 0x08;
	private static final int COMPLETE_NAME = 0x09;
	private static final UUID BASE_UUID = UUID.fromString("00000000-0000-1000-8000-00805f9b34fb");

	/**
	 * True when the record is well formed, lists uuid among its 16-, 32- or 128-bit service UUIDs
	 * (any UUID when null) and, if discoverableRequired, has a flags byte saying general or limited
	 * discoverable.
	 */
	public static boolean matchesScanRecord(byte[] record, UUID uuid, boolean discoverableRequired) {
		boolean uuidFound = uuid == null;
		boolean discoverable = !discoverableRequired;
		int pos = 0;
		while (pos < record.length && record[pos] != 0) {
			int length = record[pos] & 0xff;
			// The structure's last byte is at pos + length. A record cut short inside a structure
			// is rejected as a whole.
			if (pos + length >= record.length) {
				return false;
			}
			int type = record[pos + 1] & 0xff;
			// Bit 0 is limited and bit 1 is general discoverable; either one counts. A flags entry
			// with no data byte is ignored.
			if (type == FLAGS && length > 1 && (record[pos + 2] & 0x03) != 0) {
				discoverable = true;
			} else if (type >= 0x02 && type <= 0x07 && uuid != null) {
				// 0x02/0x03 hold 16-bit UUIDs, 0x04/0x05 hold 32-bit and 0x06/0x07 hold 128-bit,
				// as incomplete and complete lists.
				int size = type <= 0x03 ? 2 : type <= 0x05 ? 4 : 16;
				// Only whole UUIDs are read; trailing bytes shorter than one UUID are skipped.
				for (int i = pos + 2; i + size <= pos + 1 + length; i += size) {
					uuidFound |= uuid.equals(toUuid(record, i, size));
				}
			}
			pos += length + 1;
		}
		return uuidFound && discoverable;
	}

	/** The device name the record carries (complete or shortened), or null. */
	public static String parseScanRecord(byte[] record) {
		int pos = 0;
		// pos + 1 must be inside the record so the type byte exists. A name entry that runs past
		// the end is skipped, which ends the loop.
		while (pos + 1 < record.length && record[pos] != 0) {
			int length = record[pos] & 0xff;
			int type = record[pos + 1] & 0xff;
			if ((type == COMPLETE_NAME || type == SHORT_NAME) && pos + length < record.length) {
				// A length of 1 gives an empty name.
				return new String(record, pos + 2, length - 1, StandardCharsets.UTF_8);
			}
			pos += length + 1;
		}
		return null;
	}

	/** A little-endian UUID of 2, 4 or 16 bytes; the short ones sit in the Bluetooth base UUID. */
	private static UUID toUuid(byte[] record, int start, int size) {
		long msb = 0, lsb = 0;
		for (int i = size - 1; i >= 0; i--) {
			int b = record[start + i] & 0xff;
			// The bytes are little-endian, so the highest index comes first. For 16 bytes, bytes
			// 15..8 fill msb and bytes 7..0 fill lsb.
			if (size == 16 && i < 8) {
				lsb = (lsb << 8) | b;
			} else {
				msb = (msb << 8) | b;
			}
		}
		if (size < 16) {
			// A short UUID goes into the top 32 bits, so 0x180D becomes
			// 0000180d-0000-1000-8000-00805f9b34fb.
			return new UUID(BASE_UUID.getMostSignificantBits() | (msb << 32), BASE_UUID.getLeastSignificantBits());
		}
		return new UUID(msb, lsb);
	}
}

package com.meltelio.sdk.ble.keepfit.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for the first-generation band's firmware (a device, not rebuilt here): its side of the
 * first-generation wire protocol, played through {@link Band}. Every packet is 20 bytes, opcode
 * first, numbers least significant byte first, times in the phone's local seconds since 1970 (as the
 * phone sets them with 0x01). The band acknowledges a setting by echoing its opcode; data requests
 * get their data packets, taken from the public fields below, which the caller sets.
 */
public class FirstGenerationBand implements Band.Protocol {
    public int battery = 80, batteryState = 0;
    public int steps = 4321, distance = 2900, calories = 180, sleepMinutes = 420;
    public int version = 0x0105, vendor = 0x0001, product = 0x0002;
    /** The three feature bytes of 0x20, bit 0 of the first byte first. */
    public int[] functions = {0x0f, 0x01, 0x80};
    public int heartRate = 72, sleepState = 1;
    public int systolic = 118, diastolic = 76, oxygen = 98, fatigue = 30;
    /** Per-minute values of a day's end: steps for 0x10 (ending 23:59), activity for 0x25 (ending 23:54). */
    public int[] history = {};
    /** Per-minute heart rates of a day's end for 0x16 (ending 23:59), two minutes to a packet. */
    public int[] heartRates = {};
    public int sportMode = 1;
    /** The band's clock as the phone set it last (local seconds). */
    public volatile long time = (System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis())) / 1000;

    @Override
    public void onWrite(Band band, Band.Link link, UUID characteristic, byte[] value) {
        UUID rx = link.table.notifying.get(0);
        for (byte[] reply : answer(band, value)) {
            link.notify(rx, reply);
        }
    }

    private List<byte[]> answer(Band band, byte[] in) {
        List<byte[]> out = new ArrayList<>();
        int op = in[0] & 0xff;
        switch (op) {
            case 0x01:
                time = le(in, 1, 4);
                out.add(packet(op));
                break;
            case 0x02: case 0x04: case 0x05: case 0x07: case 0x08: case 0x09: case 0x0d: case 0x0e: case 0x15:
            case 0x19: case 0x1a: case 0x1b: case 0x1d: case 0x21: case 0x22: case 0x26:
                out.add(packet(op));
                break;
            case 0x12: // each part of a notification: opcode, part count, part number
                out.add(packet(op, in[1], in[2]));
                break;
            case 0x23:
                out.add(packet(op));
                if (in[1] == 1) {
                    out.add(packet(0x24, heartRate, systolic, diastolic, oxygen, fatigue));
                }
                break;
            case 0x03:
                out.add(put(put(put(put(packet(op), 1, time, 4), 5, steps, 4), 9, distance, 4), 13, calories, 4));
                put(out.get(0), 17, sleepMinutes, 3);
                break;
            case 0x0b:
                out.add(packet(op, battery, batteryState));
                break;
            case 0x0c: {
                byte[] p = put(packet(op), 1, version, 2);
                String[] mac = band.address.split(":");
                for (int i = 0; i < 6; i++) {
                    p[3 + i] = (byte) Integer.parseInt(mac[i], 16);
                }
                put(put(p, 9, vendor, 2), 11, product, 2);
                out.add(put(p, 16, crc(p), 4));
                break;
            }
            case 0x14:
                out.add(put(packet(op, 0, 0, 0, 0, heartRate, sleepState), 1, time, 4));
                break;
            case 0x16: {
                long start = dayStart(in[1]) + (1440 - heartRates.length) * 60L;
                int count = heartRates.length / 2;
                if (count == 0) {
                    out.add(packet(op, 0xff));
                    break;
                }
                out.add(put(packet(op, 0xf0), 6, 1, 2));
                out.add(put(packet(op, 0xaa, 1), 7, count, 2));
                for (int s = 0; s < count; s++) {
                    byte[] p = put(put(packet(op, 0xa0), 2, start + s * 120L, 4), 6, s, 2);
                    for (int i = 0; i < 12; i++) {
                        p[8 + i] = (byte) heartRates[2 * s + i / 6];
                    }
                    out.add(p);
                }
                break;
            }
            case 0x10:
                out.addAll(history(op, dayStart(in[1]) + (1440 - history.length) * 60L, 15, false));
                if (history.length == 0) {
                    out.add(packet(0x90));
                }
                break;
            case 0x25:
                out.addAll(history(op, dayStart(in[1]) + (1435 - history.length) * 60L, 5, true));
                if (history.length == 0) {
                    out.add(packet(0xa5, 0xff));
                }
                break;
            case 0x20:
                out.add(packet(op, functions[0], functions[1], functions[2]));
                break;
            default: // 0x1c (an alarm's text) and anything else: no answer
        }
        return out;
    }

    /** history in packets of perPacket minutes: 0x10 one byte per minute, 0x25 two (mode, value). */
    private List<byte[]> history(int op, long start, int perPacket, boolean withMode) {
        List<byte[]> out = new ArrayList<>();
        for (int k = 0; k + perPacket <= history.length; k += perPacket) {
            byte[] p = put(packet(op), 1, start + k * 60L, 4);
            for (int i = 0; i < perPacket; i++) {
                int v = history[k + i];
                if (withMode) {
                    p[5 + 2 * i] = (byte) (sportMode | (v & 0x0f) << 4);
                    p[6 + 2 * i] = (byte) (v >> 4);
                } else {
                    p[5 + i] = (byte) v;
                }
            }
            out.add(p);
        }
        return out;
    }

    /** Local midnight, daysAgo days before the band's clock. */
    private long dayStart(int daysAgo) {
        return time - time % 86400 - daysAgo * 86400L;
    }

    private static byte[] packet(int... head) {
        byte[] p = new byte[20];
        for (int i = 0; i < head.length; i++) {
            p[i] = (byte) head[i];
        }
        return p;
    }

    private static byte[] put(byte[] p, int at, long value, int size) {
        for (int i = 0; i < size; i++) {
            p[at + i] = (byte) (value >> (8 * i));
        }
        return p;
    }

    private static long le(byte[] p, int at, int size) {
        long v = 0;
        for (int i = size - 1; i >= 0; i--) {
            v = (v << 8) | (p[at + i] & 0xff);
        }
        return v;
    }

    /** The band's check value over bytes 1-15: the current generation's CRC-32 with its seed, inverted. */
    private static long crc(byte[] p) {
        return ~CurrentGenerationBand.crc(CurrentGenerationBand.INFO_CRC_SEED, p, 1, 15) & 0xFFFFFFFFL;
    }
}

package com.meltelio.sdk.ble.keepfit.stubs;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the band's firmware, current generation (the 006_service protocol): it answers each
 * 20-byte command written to it the way the band does, opcode first, integers little-endian, with
 * the data the caller set in its fields. A failure answer is the opcode with the top bit set.
 * Commands with no answer in this protocol (weather, the phone-side settings 0x40-0x51) are only
 * recorded. Command 0x52 puts it in update mode: it advertises as its address without colons and
 * takes a firmware image on its update service (see OtaManager), then restarts.
 */
public class CurrentGenerationBand implements Band.Protocol {
    /** Seed of the CRC-32 that guards the device-info answer. */
    public static final long INFO_CRC_SEED = 1247391573L;

    private final UUID notify;
    private final Band.Table table;
    private final Band.Table updateTable;
    private final UUID updateControl, updateData;

    public boolean refuse = false;
    public int battery = 80, workStatus = 1;
    public int steps, calories, distance, heartRate;
    public int vendorId = 1;
    public String hardware = "0102", software = "0304";
    public int[] functions = {0, 0, 0, 0};
    public int[] sportMinutes = new int[15], sleepMinutes = new int[15];
    public int[] heartMinutes = new int[0];
    /** 0x25: six minutes of a mode (4 bits) and a value (12 bits). */
    public int[] sportModes = new int[6], sportValues = new int[6];
    public int[] temperatures = new int[3];
    public int sbp, dbp, oxygen;
    public byte[] deviceCode = new byte[18];
    /** The time the band was set to (local seconds); 0 until a time command arrived. */
    public int clock;
    /** The last firmware image received in update mode, once it checked out. */
    public byte[] firmware;

    private String name;
    private ByteArrayOutputStream image;
    private int imageSize;
    private long imageCrc;

    public CurrentGenerationBand(UUID service, UUID write, UUID notify, UUID updateService, UUID updateControl, UUID updateData) {
        this.notify = notify;
        this.updateControl = updateControl;
        this.updateData = updateData;
        table = new Band.Table(service, this).write(write).notify(notify);
        updateTable = new Band.Table(updateService, this).write(updateControl).write(updateData).notify(updateControl);
    }

    public Band.Table table() {
        return table;
    }

    @Override
    public void onWrite(Band band, Band.Link link, UUID characteristic, byte[] v) {
        if (characteristic.equals(updateControl) || characteristic.equals(updateData)) {
            update(band, link, characteristic, v);
            return;
        }
        int op = v[0] & 0xFF;
        List<byte[]> answers = new ArrayList<>();
        switch (op) {
            case 0x01:
                clock = int32(v, 1);
                answers.add(packet(op));
                break;
            case 0x03:
                answers.add(packet(op, le(clock, 4), le(steps, 4), le(calories, 4), le(distance, 4), le(heartRate, 3)));
                break;
            case 0x0B:
                answers.add(packet(op, new int[] {battery, workStatus}));
                break;
            case 0x0C:
                answers.add(deviceInfo(band));
                break;
            case 0x10:
                answers.add(packet(0x10, le(clock, 4), sportMinutes));
                answers.add(packet(0x11, le(clock, 4), sleepMinutes));
                break;
            case 0x14:
                answers.add(packet(op, le(clock, 4), new int[] {heartRate, 0}));
                break;
            case 0x16:
                answers.addAll(heartPages());
                break;
            case 0x1E:
                deviceCode = Arrays.copyOfRange(v, 1, 19);
                answers.add(packet(op));
                break;
            case 0x1F:
                answers.add(packet(op, unsigned(deviceCode)));
                break;
            case 0x12:
                answers.add(packet(op, new int[] {v[1], v[2]}));
                break;
            case 0x20:
                answers.add(packet(op, functions));
                break;
            case 0x23:
                answers.add(packet(op));
                if (v[1] != 0) {
                    answers.add(packet(0x24, new int[] {heartRate, 1, oxygen, sbp, dbp}));
                }
                break;
            case 0x25:
                int[] m = new int[12];
                for (int i = 0; i < 6; i++) {
                    m[i * 2] = (sportModes[i] & 0xF) | (sportValues[i] & 0xF) << 4;
                    m[i * 2 + 1] = sportValues[i] >> 4;
                }
                answers.add(packet(op, le(clock, 4), m));
                answers.add(packet(0xA5, new int[] {0xFF}));
                break;
            case 0x2A:
                answers.add(packet(op, new int[] {v[1]}));
                break;
            case 0x2C:
                answers.add(packet(op, new int[] {v[1] & 0xFF, v[2] & 0xFF, v[3] & 0xFF, v[4] & 0xFF, 1}));
                break;
            case 0x37:
                answers.add(packet(op, new int[] {v[1]}));
                break;
            case 0x39:
                int[] t = new int[12];
                for (int i = 0; i < 3; i++) {
                    t[i * 4] = temperatures[i] & 0xFF;
                    t[i * 4 + 1] = temperatures[i] >> 8;
                }
                answers.add(packet(op, le(clock, 4), t));
                break;
            case 0x52:
                name = band.name();
                band.become(band.address.replace(":", ""), updateTable);
                band.advertise();
                break;
            case 0x02: case 0x04: case 0x05: case 0x07: case 0x08: case 0x09: case 0x0D: case 0x0E: case 0x15: case 0x19:
            case 0x1A: case 0x1B: case 0x1C: case 0x1D: case 0x21: case 0x26: case 0x30: case 0x31: case 0x32: case 0x33:
                answers.add(packet(op));
                break;
            default:
                break;
        }
        for (byte[] answer : answers) {
            if (refuse) {
                answer[0] |= (byte) 0x80;
            }
            link.notify(notify, answer);
        }
    }

    /** 0x0C: vendor id, MAC, hardware and software version, and the CRC of bytes 1 to 15. */
    private byte[] deviceInfo(Band band) {
        int[] mac = new int[6];
        String[] parts = band.address.split(":");
        for (int i = 0; i < 6; i++) {
            mac[i] = Integer.parseInt(parts[i], 16);
        }
        int hw = Integer.parseInt(hardware, 16), sw = Integer.parseInt(software, 16);
        byte[] info = packet(0x0C, le(vendorId, 2), mac, le(hw, 2), le(sw, 2));
        int[] c = le((int) crc(INFO_CRC_SEED, info, 1, 15), 4);
        for (int i = 0; i < 4; i++) {
            info[16 + i] = (byte) c[i];
        }
        return info;
    }

    /** 0x16: the end page (F0), the page header (AA) and two minutes of heart rate per packet (A0). */
    private List<byte[]> heartPages() {
        List<byte[]> out = new ArrayList<>();
        if (heartMinutes.length == 0) {
            out.add(packet(0x16, new int[] {0xFF}));
            return out;
        }
        int packets = (heartMinutes.length + 1) / 2;
        out.add(packet(0x16, new int[] {0xF0, 0, 0, 0, 0, 0, 0}));
        out.add(packet(0x16, new int[] {0xAA, 0, 0, 0, 0, 0}, le(packets, 2)));
        for (int p = 0; p < packets; p++) {
            int[] values = new int[12];
            for (int i = 0; i < 12; i++) {
                int minute = p * 2 + i / 6;
                values[i] = minute < heartMinutes.length ? heartMinutes[minute] : 0;
            }
            out.add(packet(0x16, new int[] {0xA0}, le(clock + p * 120, 4), le(p, 2), values));
        }
        return out;
    }

    private void update(Band band, Band.Link link, UUID characteristic, byte[] v) {
        if (characteristic.equals(updateData)) {
            image.write(v, 0, v.length);
        } else if (v[0] == 0x01) {
            image = new ByteArrayOutputStream();
            imageSize = int32(v, 1);
            imageCrc = int32(v, 5) & 0xFFFFFFFFL;
        } else if (v[0] == 0x02) {
            byte[] received = image.toByteArray();
            boolean ok = received.length == imageSize && crc(0xFFFFFFFFL, received, 0, received.length) == imageCrc;
            link.notify(updateControl, new byte[] {0x02, (byte) (ok ? 0 : 1)});
            if (ok) {
                // the band restarts with the new firmware
                firmware = received;
                band.become(name, table);
                band.dropLinks(19);
            }
        }
    }

    private static int int32(byte[] v, int at) {
        return (v[at] & 0xFF) | (v[at + 1] & 0xFF) << 8 | (v[at + 2] & 0xFF) << 16 | (v[at + 3] & 0xFF) << 24;
    }

    private static int[] le(int value, int size) {
        int[] out = new int[size];
        for (int i = 0; i < size; i++) {
            out[i] = (value >> (8 * i)) & 0xFF;
        }
        return out;
    }

    private static int[] unsigned(byte[] bytes) {
        int[] out = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            out[i] = bytes[i] & 0xFF;
        }
        return out;
    }

    /** A 20-byte packet: the opcode, then the given values, zero-filled. */
    private static byte[] packet(int op, int[]... parts) {
        byte[] p = new byte[20];
        p[0] = (byte) op;
        int at = 1;
        for (int[] part : parts) {
            for (int value : part) {
                p[at++] = (byte) value;
            }
        }
        return p;
    }

    /** The band's CRC-32 (reflected, polynomial 0xEDB88320) from a seed over part of a packet. */
    static long crc(long seed, byte[] bytes, int from, int count) {
        long crc = seed & 0xFFFFFFFFL;
        for (int i = from; i < from + count; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xEDB88320L : crc >>> 1;
            }
        }
        return crc;
    }
}

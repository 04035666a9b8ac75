/*
 * Runs an update through two shared fields: image, filled by the download thread in startOta, and
 * sent, reset by onDeviceFound. onDeviceFound has to follow a finished download, because every
 * GATT callback reads image. Writes are chained: enabling notifications on the control
 * characteristic triggers the start packet, and each completed write triggers the next data packet
 * or the end packet, so one write is pending at a time.
 */
package com.meltelio.sdk.ble.keepfit.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.meltelio.sdk.ble.keepfit.service.model.GattUuids;
import com.meltelio.sdk.ble.keepfit.service.util.ByteConverter;
import com.meltelio.sdk.ble.keepfit.service.util.Crc;
import com.meltelio.sdk.ble.keepfit.service.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * Over-the-air firmware update. startOta fetches the image for the band's vendor id and version
 * from the update server, tells the band to enter update mode (command 0x52) and scans; the
 * service hands over the band found in update mode (advertising its address without colons, or
 * its name) to onDeviceFound, which sends it the image: a start packet (0x01, size, CRC-32) on the
 * control characteristic, the image in 20-byte packets on the data characteristic, an end packet
 * (0x02), and the band answers 0x02 with 0 when the image checked out. Progress and the end go out
 * as "ProgressUpdate" broadcasts ("progress" in percent, then "error").
 */
class OtaManager {
    static final int PROGRESS_UPDATE = 1;
    /** The update ended; the code that comes with it says how. */
    static final int PROGRESS_ERROR = 2;
    /**
     * Codes sent as the "error" extra: 0 when the band accepts the image, 1 when the download
     * throws, 2 when the link drops before the end packet or the OTA service is missing, 3 when
     * the band's answer is non-zero.
     */
    static final int NO_ERROR_CODE = 0;
    static final int ERROR_DOWNLOAD = 1;
    static final int ERROR_CONNECT = 2;
    static final int ERROR_VERIFY = 3;

    /**
     * 16-bit UUIDs 0xFE00 to 0xFE02 written in the Bluetooth base UUID.
     */
    static final UUID OTA_SERVICE = UUID.fromString("0000fe00-0000-1000-8000-00805f9b34fb");
    static final UUID OTA_CONTROL = UUID.fromString("0000fe01-0000-1000-8000-00805f9b34fb");
    static final UUID OTA_DATA = UUID.fromString("0000fe02-0000-1000-8000-00805f9b34fb");
    /**
     * 20 bytes is what one write carries at the default ATT MTU of 23, less its 3-byte header.
     */
    private static final int PACKET = 20;

    /** The vendor's firmware server: a setting, so that a run can point it elsewhere. */
    static String updateServer = "https://ota.sdk-vendor.example/firmware";

    boolean matchByAddress = false;
    boolean matchByName = false;

    private final BluetoothLeService service;
    private final Handler main = new Handler(Looper.getMainLooper());
    private byte[] image;
    /**
     * Counts image bytes written, from 0 to image.length. It becomes image.length + 1 once the end
     * packet is queued, which stops further packets and makes a later disconnect no longer count
     * as a failure.
     */
    private int sent;

    OtaManager(BluetoothLeService service) {
        this.service = service;
    }

    void startOta(final String deviceId, final String version, final int vid) {
        // The download runs off the main thread, where Android refuses network I/O. The band
        // command and the scan are then posted back to the main looper.
        new Thread(() -> {
            try {
                image = download(updateServer + "?vid=" + vid + "&version=" + version);
            } catch (Exception e) {
                Logger.error("OtaManager", "firmware download failed: " + e);
                finish(ERROR_DOWNLOAD);
                return;
            }
            Logger.info("OtaManager", "firmware for " + deviceId + ": " + image.length + " bytes");
            main.post(() -> {
                byte[] bytes = new byte[20];
                // A 20-byte command with 0x52 first and zeros after it, sent over the service's
                // normal link to the band.
                bytes[0] = 0x52;
                service.enqueueCmd(bytes);
                service.scanLeDevice(true);
            });
        }).start();
    }

    void onDeviceFound(BluetoothDevice device) {
        sent = 0;
        device.connectGatt(service, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices();
                } else if (sent <= image.length) {
                    gatt.close();
                    finish(ERROR_CONNECT);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                BluetoothGattService ota = gatt.getService(OTA_SERVICE);
                if (ota == null) {
                    gatt.close();
                    finish(ERROR_CONNECT);
                    return;
                }
                BluetoothGattCharacteristic control = ota.getCharacteristic(OTA_CONTROL);
                // Notifications are enabled both locally and in the client configuration
                // descriptor. Completing that descriptor write starts the transfer in
                // onDescriptorWrite.
                gatt.setCharacteristicNotification(control, true);
                BluetoothGattDescriptor descriptor = control.getDescriptor(UUID.fromString(GattUuids.CLIENT_CONFIG_DESCRIPTOR));
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                long[] values = new long[image.length];
                for (int i = 0; i < image.length; i++) {
                    values[i] = image[i];
                }
                // The start packet is 9 bytes: 0x01, then the image length in bytes 1 to 4, then
                // the CRC-32 in bytes 5 to 8, each from ByteConverter.toBytes.
                byte[] start = new byte[9];
                start[0] = 0x01;
                System.arraycopy(ByteConverter.toBytes(image.length), 0, start, 1, 4);
                System.arraycopy(ByteConverter.toBytes((int) Crc.calculate(0xFFFFFFFFL, values)), 0, start, 5, 4);
                write(gatt, OTA_CONTROL, start);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // For a 45-byte image, the start packet's completion sends bytes 0-19 (progress
                // 44), then 20-39 (88), then 40-44 (100). The next completion sees sent == 45,
                // sets it to 46 and queues 0x02. That write's own completion does nothing.
                if (sent < image.length) {
                    // the next packet goes out once this one is written, from the main thread
                    main.post(() -> {
                        int length = Math.min(PACKET, image.length - sent);
                        byte[] packet = new byte[length];
                        System.arraycopy(image, sent, packet, 0, length);
                        sent += length;
                        write(gatt, OTA_DATA, packet);
                        progress(sent * 100 / image.length);
                    });
                } else if (sent == image.length) {
                    sent++;
                    main.post(() -> write(gatt, OTA_CONTROL, new byte[] {0x02}));
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                byte[] value = characteristic.getValue();
                // Only a notification of at least two bytes starting with 0x02 ends the update: 0
                // in its second byte means success, anything else ERROR_VERIFY. Other
                // notifications are ignored.
                if (value.length > 1 && value[0] == 0x02) {
                    gatt.close();
                    finish(value[1] == 0 ? NO_ERROR_CODE : ERROR_VERIFY);
                }
            }
        });
    }

    private static void write(BluetoothGatt gatt, UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic ch = gatt.getService(OTA_SERVICE).getCharacteristic(characteristic);
        ch.setValue(value);
        gatt.writeCharacteristic(ch);
    }

    private static byte[] download(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 10 s limits for connecting and for each read. Any status but 200 throws, and startOta
        // reports it as ERROR_DOWNLOAD.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        if (connection.getResponseCode() != 200) {
            throw new Exception("HTTP " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private void progress(int percent) {
        service.sendBroadcast(new Intent("ProgressUpdate").putExtra("progress", percent));
    }

    private void finish(int code) {
        service.sendBroadcast(new Intent("ProgressUpdate").putExtra("error", code));
    }
}

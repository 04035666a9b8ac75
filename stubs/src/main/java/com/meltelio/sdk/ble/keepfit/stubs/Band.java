package com.meltelio.sdk.ble.keepfit.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the fitness band itself (a device, not rebuilt here). Through Robolectric's
 * Bluetooth shadows it advertises to LE scans, accepts GATT connections, shows its GATT table and
 * answers what is written to it with notifications, as its {@link Protocol} says a band would.
 * It advertises once a second. Advertisements, connections and notifications are
 * posted to the main looper, so a test idles it to let them in.
 */
public class Band {
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** How a band answers: called for every packet written to one of its characteristics. */
    public interface Protocol {
        void onWrite(Band band, Link link, UUID characteristic, byte[] value);
    }

    /** A GATT table: one primary service with writable and notifying characteristics. */
    public static class Table {
        final UUID service;
        final List<UUID> writable = new ArrayList<>();
        final List<UUID> notifying = new ArrayList<>();
        final Protocol protocol;

        public Table(UUID service, Protocol protocol) {
            this.service = service;
            this.protocol = protocol;
        }

        public Table write(UUID characteristic) {
            writable.add(characteristic);
            return this;
        }

        public Table notify(UUID characteristic) {
            notifying.add(characteristic);
            return this;
        }
    }

    public final String address;
    private String name;
    private Table table;
    /**
     * Fixed at -60 in this stub, unlike a real radio link, where RSSI varies.
     */
    private final int rssi = -60;
    private BluetoothAdapter adapter;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Link> links = Collections.synchronizedList(new ArrayList<>());
    /** Every packet written to the band, in order, whatever the characteristic. */
    public final List<byte[]> written = Collections.synchronizedList(new ArrayList<>());
    /** The characteristic each of those packets was written to. */
    private final List<UUID> writtenOn = new ArrayList<>();

    public Band(String name, String address, Table table) {
        this.name = name;
        this.address = address;
        this.table = table;
    }

    /** Switches the phone's Bluetooth on and puts the band in its reach. */
    public Band powerOn(Context context) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(device()).setGattConnectionInterceptor(this::onConnect);
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                advertise();
                main.postDelayed(this, 1000);
            }
        }, 1000);
        return this;
    }

    public BluetoothDevice device() {
        return adapter.getRemoteDevice(address);
    }

    public String name() {
        return name;
    }

    /** The name that the next advertisements carry, and the table that the next connection finds. */
    public void become(String name, Table table) {
        this.name = name;
        this.table = table;
        advertise();
    }

    /** Advertises once to every scan running then, by either scan API. */
    public void advertise() {
        main.post(() -> {
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                callback.onLeScan(device(), rssi, advertisement());
            }
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                            new ScanResult(device(), ScanRecord.parseFromBytes(advertisement()), rssi, System.nanoTime()));
                }
            }
        });
    }

    /** Advertising data: flags, the complete local name and the 128-bit service UUID. */
    public byte[] advertisement() {
        // This stub puts no limit on the length, unlike legacy BLE advertising, which is capped at
        // 31 bytes. With 23 fixed bytes, a name over 8 bytes would not fit.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        out.write(n.length + 1);
        out.write(0x09);
        out.write(n, 0, n.length);
        out.write(17);
        out.write(0x07);
        long lsb = table.service.getLeastSignificantBits(), msb = table.service.getMostSignificantBits();
        for (int i = 0; i < 8; i++) {
            out.write((int) (lsb >>> (8 * i)));
        }
        for (int i = 0; i < 8; i++) {
            out.write((int) (msb >>> (8 * i)));
        }
        return out.toByteArray();
    }


    /** The links that central devices have opened to the band, oldest first. */
    public List<Link> links() {
        synchronized (links) {
            return new ArrayList<>(links);
        }
    }

    /** The newest open link, or null. */
    public Link link() {
        List<Link> all = links();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).open()) {
                return all.get(i);
            }
        }
        return null;
    }

    public boolean isConnected() {
        return link() != null;
    }

    /** Sends a notification of the band's own on the newest link's first notifying characteristic. */
    public void push(byte[] value) {
        Link link = link();
        if (link != null) {
            link.notify(link.table.notifying.get(0), value);
        }
    }

    /** Drops every open link, as a band going out of range or restarting does. */
    public void dropLinks(int status) {
        for (Link link : links()) {
            if (link.open()) {
                main.post(() -> link.drop(status));
            }
        }
    }

    /** The packets written to one characteristic, in order. */
    public List<byte[]> writtenTo(UUID characteristic) {
        List<byte[]> out = new ArrayList<>();
        synchronized (written) {
            for (int i = 0; i < written.size(); i++) {
                if (writtenOn.get(i).equals(characteristic)) {
                    out.add(written.get(i));
                }
            }
        }
        return out;
    }

    private void onConnect(BluetoothGatt gatt) {
        Link link = new Link(gatt, table);
        links.add(link);
        main.post(link::connect);
    }

    /** One GATT connection to the band: the central's callback sits behind it. */
    public class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final Table table;
        final BluetoothGattCallback central;
        final BluetoothGattService service;
        volatile boolean connected;

        Link(BluetoothGatt gatt, Table table) {
            this.gatt = gatt;
            this.table = table;
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            central = shadow.getGattCallback();
            shadow.setGattCallback(this);
            shadow.setRssi(rssi);
            service = new BluetoothGattService(table.service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            List<UUID> all = new ArrayList<>(table.writable);
            for (UUID uuid : table.notifying) {
                if (!all.contains(uuid)) {
                    all.add(uuid);
                }
            }
            for (UUID uuid : all) {
                int properties = 0;
                if (table.writable.contains(uuid)) {
                    properties |= BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
                }
                if (table.notifying.contains(uuid)) {
                    properties |= BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ;
                }
                BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid, properties,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                if (table.notifying.contains(uuid)) {
                    ch.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                    shadow.allowCharacteristicNotification(ch);
                }
                service.addCharacteristic(ch);
            }
            shadow.addDiscoverableService(service);
        }

        public boolean closed() {
            return shadowOf(gatt).isClosed();
        }

        /** Connected, and the central has not closed its client. */
        boolean open() {
            return connected && !closed();
        }

        void connect() {
            if (!closed() && !connected) {
                connected = true;
                shadowOf(gatt).notifyConnection(address);
            }
        }

        void drop(int status) {
            connected = false;
            central.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
        }

        /** Sends a notification on one of the band's characteristics. */
        public void notify(UUID characteristic, byte[] value) {
            main.post(() -> {
                if (open()) {
                    BluetoothGattCharacteristic ch = service.getCharacteristic(characteristic);
                    ch.setValue(value.clone());
                    central.onCharacteristicChanged(gatt, ch);
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            central.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            central.onServicesDiscovered(g, status);
        }

        /** The band confirms a descriptor write a moment later, as a real link does. */
        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            main.post(() -> central.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
            central.onReadRemoteRssi(g, value, status);
        }

        /** A write reached the band: the central hears it went out, then the band answers. */
        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            byte[] value = ch.getValue().clone();
            synchronized (written) {
                writtenOn.add(ch.getUuid());
                written.add(value);
            }
            central.onCharacteristicWrite(g, ch, status);
            table.protocol.onWrite(Band.this, this, ch.getUuid(), value);
        }
    }
}

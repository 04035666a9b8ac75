package com.meltelio.sdk.ble.keepfit.service.model;

/** The band's GATT UUIDs (lower case, as UUID.toString gives them). */
public class GattUuids {
    /** The band notifies its replies here. */
    public static final String READ_CHARACTERISTIC = "0000fff1-0000-1000-8000-00805f9b34fb";
    /** Commands are written here. */
    public static final String WRITE_CHARACTERISTIC = "0000fff2-0000-1000-8000-00805f9b34fb";
    /**
     * The standard client characteristic configuration descriptor; writing it turns a
     * characteristic's notifications on or off.
     */
    public static final String CLIENT_CONFIG_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * The standard heart rate measurement characteristic.
     */
    public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
}

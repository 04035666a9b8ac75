package com.meltelio.sdk.ble.keepfit.service;

import java.util.HashMap;

/**
 * The GATT UUIDs of the first-generation band. bleType 1 bands carry SERVICE with TX (the phone
 * writes) and RX (the band notifies); bleType 2 bands carry SERVICE_2 with TX_2 and RX_2.
 */
public class GattUuids {
	public static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
	public static final String RX_CHARACTERISTIC = "0000fff1-0000-1000-8000-00805f9b34fb";
	public static final String TX_CHARACTERISTIC = "0000fff2-0000-1000-8000-00805f9b34fb";
	public static final String SERVICE_2 = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
	public static final String TX_CHARACTERISTIC_2 = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
	public static final String RX_CHARACTERISTIC_2 = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
	/**
	 * Standard Bluetooth UUIDs, built on the base UUID with the assigned numbers 2A37 and 2A19.
	 */
	public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
	public static final String BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";
	/**
	 * The standard descriptor through which notifications or indications are switched on for a
	 * characteristic.
	 */
	public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

	/**
	 * Keys are the lowercase constants. lookupName lowercases its argument so that uppercase input
	 * still matches.
	 */
	private static final HashMap<String, String> names = new HashMap<String, String>();
	static {
		names.put(SERVICE, "Band Service");
		names.put(RX_CHARACTERISTIC, "Band RX");
		names.put(TX_CHARACTERISTIC, "Band TX");
		names.put(SERVICE_2, "Band Service 2");
		names.put(RX_CHARACTERISTIC_2, "Band RX 2");
		names.put(TX_CHARACTERISTIC_2, "Band TX 2");
		names.put(HEART_RATE_MEASUREMENT, "Heart Rate Measurement");
		names.put(BATTERY_LEVEL, "Battery Level");
		names.put(CLIENT_CHARACTERISTIC_CONFIG, "Client Characteristic Configuration");
	}

	/** The name of a known UUID (any case), else defaultName. */
	public static String lookupName(String uuid, String defaultName) {
		// A null uuid throws NullPointerException here.
		String name = names.get(uuid.toLowerCase());
		return name == null ? defaultName : name;
	}
}

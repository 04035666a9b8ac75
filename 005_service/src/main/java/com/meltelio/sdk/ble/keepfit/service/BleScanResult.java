package com.meltelio.sdk.ble.keepfit.service;

/**
 * A band seen by a scan: its name, address and signal strength (dBm).
 */
public class BleScanResult {
	private String name;
	private String address;
	/**
	 * Signal strength in dBm is negative. Values nearer zero are stronger, so -50 beats -90.
	 */
	private int rssi;

	public BleScanResult(String name, String address, int rssi) {
		this.name = name;
		this.address = address;
		this.rssi = rssi;
	}

	public int getRssi() {
		return rssi;
	}
}

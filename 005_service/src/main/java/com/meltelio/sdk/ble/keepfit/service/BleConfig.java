package com.meltelio.sdk.ble.keepfit.service;

/**
 * How the service talks to the band. bleType picks the GATT table (1: SERVICE, 2: SERVICE_2 of
 * GattUuids); sessionType 2 makes the service wait for the band's answer after each f1-ff command,
 * any other value only after c4, fc and fd.
 */
public class BleConfig {
	/**
	 * Static, so one value applies to every connection in the process.
	 */
	public static int bleType = 1;
	public static int sessionType = 1;
}

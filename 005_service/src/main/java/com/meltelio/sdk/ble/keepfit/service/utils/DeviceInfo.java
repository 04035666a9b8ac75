package com.meltelio.sdk.ble.keepfit.service.utils;

/**
 * Holds a device's name and MAC address as given. Neither value is checked or normalised.
 */
public class DeviceInfo {
	private String name;
	private String macAddress;
	public DeviceInfo(String deviceName, String deviceMacAddr) {
		this.name = deviceName;
		this.macAddress = deviceMacAddr;
	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param mName the name to set
	 */
	public void setName(String mName) {
		this.name = mName;
	}
	/**
	 * @return the macAddress
	 */
	public String getMacAddress() {
		return macAddress;
	}
	/**
	 * @param mMacAddress the macAddress to set
	 */
	public void setMacAddress(String mMacAddress) {
		this.macAddress = mMacAddress;
	}
	
	
}

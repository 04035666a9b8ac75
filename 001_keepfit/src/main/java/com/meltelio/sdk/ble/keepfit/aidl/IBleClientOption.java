/*
 * Declares one method that implementers use to hand out a BleClientOption.
 */
package com.meltelio.sdk.ble.keepfit.aidl;

public interface IBleClientOption {
	public BleClientOption getBleClientOption();

}

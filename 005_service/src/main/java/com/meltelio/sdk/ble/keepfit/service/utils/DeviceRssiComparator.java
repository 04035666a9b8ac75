/*
 * Raw-typed comparator, so every element compared must be a BleScanResult or compare throws
 * ClassCastException.
 */
package com.meltelio.sdk.ble.keepfit.service.utils;

import com.meltelio.sdk.ble.keepfit.service.BleScanResult;
import java.util.Comparator;

/**
 * Orders scan results by descending signal strength.
 */
public class DeviceRssiComparator implements Comparator {
	
	/**
	 * For -80 against -50 it returns 1, so the -50 result sorts first; equal RSSI returns 0.
	 */
	public int compareByRssi(BleScanResult arg0, BleScanResult arg1) {
		int rssi1 = arg0.getRssi();
		int rssi2 = arg1.getRssi();
		int result = 0;

		if (rssi1 < rssi2) {
			result = 1;
		}
		if (rssi1 > rssi2) {
			result = -1;
		}
		return result;
	}

	@Override
	public int compare(Object arg0, Object arg1) {
		return compareByRssi((BleScanResult) arg0, (BleScanResult) arg1);
	}
}

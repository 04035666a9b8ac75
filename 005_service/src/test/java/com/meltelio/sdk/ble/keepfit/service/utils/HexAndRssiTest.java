/*
 * Checks that HexUtil.toHex writes numbers as uppercase hex without leading zeros and strings as
 * the hex of their bytes. It also checks that DeviceRssiComparator puts the strongest signal, the
 * least negative RSSI, first.
 */
package com.meltelio.sdk.ble.keepfit.service.utils;

import static org.junit.Assert.assertEquals;

import com.meltelio.sdk.ble.keepfit.service.ApacheHttpRunner;
import com.meltelio.sdk.ble.keepfit.service.BleScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ApacheHttpRunner.class)
public class HexAndRssiTest {
	@Test
	public void toHexOfNumbersAndStrings() {
		assertEquals("0", HexUtil.toHex(0));
		assertEquals("A", HexUtil.toHex(10));
		assertEquals("FF", HexUtil.toHex(255));
		assertEquals("1000", HexUtil.toHex(4096));
		// 'K', 'f' and '1' are the bytes 0x4B, 0x66 and 0x31.
		assertEquals("4B6631", HexUtil.toHex("Kf1"));
		assertEquals("C3A9", HexUtil.toHex("\u00e9")); // bytes from 0x80 up, in Android's UTF-8
	}

	@Test
	public void strongestSignalFirst() {
		List<BleScanResult> found = new ArrayList<>(Arrays.asList(new BleScanResult("a", "A", -70),
				new BleScanResult("b", "B", -40), new BleScanResult("c", "C", -55), new BleScanResult("d", "D", -40)));
		found.sort(new DeviceRssiComparator());
		List<Integer> rssi = new ArrayList<>();
		found.forEach(r -> rssi.add(r.getRssi()));
		// Only the RSSI values are compared, so the order of the two -40 entries is not checked.
		assertEquals(Arrays.asList(-40, -40, -55, -70), rssi);
	}
}

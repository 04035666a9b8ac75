package com.meltelio.sdk.ble.keepfit.service.utils;

/**
 * Robolectric takes this "Test"-prefixed class in place of the manifest's CrashApplication. Robolectric
 * calls onTerminate after every test (a device never does), and CrashApplication's ends the process
 * with System.exit, which would end the test JVM; everything else is CrashApplication's own.
 */
public class TestCrashApplication extends CrashApplication {
	/**
	 * Left empty on purpose; calling super here would reach System.exit again.
	 */
	@Override
	public void onTerminate() {
	}
}

package com.meltelio.sdk.ble.keepfit.service;

import com.meltelio.sdk.ble.keepfit.aidl.BleClientOption;
import com.meltelio.sdk.ble.keepfit.aidl.DeviceProfile;
import com.meltelio.sdk.ble.keepfit.aidl.UserProfile;
import com.meltelio.sdk.ble.keepfit.stubs.Band;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Starts the first-generation service under Robolectric and uses it as a client app would: binds it,
 * registers a callback that prints what comes back ("<-"), scans for and connects to the band
 * stand-in, sends a few settings and requests ("->"). Run:
 * mvn -B -q -pl 005_service test -Dtest=FirstGenerationExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(ApacheHttpRunner.class)
public class FirstGenerationExample {
	private Client client;

	/**
	 * This prints what the command returns and, when an answer prefix is given, waits for that
	 * callback.
	 */
	private void send(String what, Callable<Object> call, String answer) throws Exception {
		System.out.println("-> " + what + " = " + call.call());
		if (answer != null) {
			client.await(answer);
		}
	}

	@Test
	public void run() throws Exception {
		// The old stderr is kept so finally can put it back.
		PrintStream err = System.err;
		// Robolectric prints every broadcast to stderr, and the service prints stack traces there
		System.setErr(new PrintStream(OutputStream.nullOutputStream()));
		try {
			System.out.println("-> bind BluetoothLeService, registerCallback");
			client = new Client(true);
			Band band = client.band("KF-Band", "C0:11:22:33:44:55");
			// This waits for the SDK check, which runs on registerCallback, before going on.
			client.await("onAuthSdkResult(");
			client.protocol.battery = 64;
			client.protocol.steps = 7250;

			System.out.println("-> scanDevice(true), connectBt");
			client.connect(band);
			client.await("onAuthDeviceResult(");
			System.out.println("   isConnectBt = " + client.remote.isConnectBt() + ", getConnectedDevice = "
					+ client.remote.getConnectedDevice());

			send("setOption", () -> client.remote.setOption(new BleClientOption(new UserProfile(172, 68, 75, 1, 0, 34),
					new DeviceProfile(true, true, false, 23, 7, 0, 0, true), null, null)), null);
			send("setUserInfo", client.remote::setUserInfo, "onSetUserInfo(");
			send("setGoalStep(10000)", () -> client.remote.setGoalStep(10000), "onSetGoalStep(");
			send("sendVibrationSignal(2)", () -> client.remote.sendVibrationSignal(2), "onSendVibrationSignal(");
			send("getDeviceBatery", client.remote::getDeviceBatery, "onGetDeviceBatery(");
			send("getDeviceInfo", client.remote::getDeviceInfo, "onGetDeviceInfo(");
			send("getCurSportData", client.remote::getCurSportData, "onGetCurSportData(");
			send("setNotify", () -> client.remote.setNotify("1", 1, "Mail", "Lunch at noon?"), "onSetNotify(");

			client.remote.disconnectBt(true);
			// Idling lets the disconnect take effect before isConnectBt is read.
			client.idle();
			System.out.println("-> disconnectBt(true); isConnectBt = " + client.remote.isConnectBt());
			client.close();
		} finally {
			System.setErr(err);
		}
	}
}

/*
 * Runs the Bluetooth LE service end to end under Robolectric through the Client's remote
 * interface, against a Band stub named KF-Band with a fixed MAC. Tests check three things: the
 * callbacks the client records as strings, the packets the band receives, and the broadcasts and
 * logs the service leaves. Waits go through client.await and client.until. Scan retries, timeouts
 * and reconnects are stepped by idling the main looper, not by sleeping. The expect helper issues
 * one command and returns the callbacks recorded, once its packets and answers have been seen.
 */
package com.meltelio.sdk.ble.keepfit.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.meltelio.sdk.ble.keepfit.aidl.AlarmInfoItem;
import com.meltelio.sdk.ble.keepfit.aidl.BleClientOption;
import com.meltelio.sdk.ble.keepfit.aidl.DeviceProfile;
import com.meltelio.sdk.ble.keepfit.aidl.UserProfile;
import com.meltelio.sdk.ble.keepfit.aidl.Weather;
import com.meltelio.sdk.ble.keepfit.service.utils.CrashApplication;
import com.meltelio.sdk.ble.keepfit.stubs.Band;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

@RunWith(ApacheHttpRunner.class)
public class BluetoothLeServiceTest {
	private static final String MAC = "C0:11:22:33:44:55";
	private Client client;
	private Band band;

	@Before
	public void bind() throws Exception {
		client = new Client(false);
		band = client.band("KF-Band", MAC);
	}

	@After
	public void unbind() {
		// Closing the client after every test keeps a service or link from one test from leaking
		// into the next.
		client.close();
	}

	@Test
	public void registerCallbackValidatesSdkWithVendor() throws Exception {
		// the vendor's host can't be reached: the service reports its starting state, 200
		assertEquals("onAuthSdkResult(200)", client.await("onAuthSdkResult("));
		// The validate_sdk request must be logged with an empty appid and the secret shown only as
		// ***.
		assertTrue(ShadowLog.getLogsForTag("BluetoothLeService").stream()
				.anyMatch(l -> l.msg.contains("\"action_cmd\":\"validate_sdk\"") && l.msg.contains("\"appid\":\"\"")
						&& l.msg.contains("\"secret\":\"***\"")));
	}

	@Test
	public void scanFindsBandThenRetriesAndTimesOut() throws Exception {
		// 200 means the command was accepted, the same value expect requires of every command.
		assertEquals(200, client.remote.scanDevice(true));
		band.advertise();
		assertEquals("onScanCallback(KF-Band, " + MAC + ", -60)", client.await("onScanCallback("));
		// Four 10 s steps of the main looper run through the retry schedule. The log must show
		// retry 3, then the timeout broadcast, and no LE scan callback may be left registered.
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		}
		assertTrue(ShadowLog.getLogsForTag("BluetoothLeService").stream()
				.anyMatch(l -> l.msg.equals("retry scan ble device at times [3].")));
		assertTrue(shadowOf(client.app).getBroadcastIntents().stream()
				.anyMatch(i -> "WANNAFIT.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT".equals(i.getAction())));
		assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());

		// a later scan gets its retries again
		client.remote.scanDevice(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// Two such lines, one from each scan, show that the retry count started again at 1.
		assertEquals(2, ShadowLog.getLogsForTag("BluetoothLeService").stream()
				.filter(l -> l.msg.equals("retry scan ble device at times [1].")).count());
	}

	private BluetoothAdapter adapter() {
		return ((BluetoothManager) client.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	@Test
	public void status133ScansForFiveSeconds() throws Exception {
		client.connect(band);
		BluetoothGatt gatt = shadowOf(band.device()).getBluetoothGatts().get(0);
		BluetoothGattCallback link = shadowOf(gatt).getGattCallback();
		// GATT callbacks come on a binder thread, which has no looper
		Thread binder = new Thread(() -> link.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
		binder.start();
		binder.join();
		assertFalse(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void connectSyncsTimeAndDisconnects() throws Exception {
		client.connect(band);
		assertTrue(client.calls.contains("onConnectStateChanged(2)"));
		// The first packet after connecting starts with byte 1, the same first byte setDeviceTime
		// writes in the settings test.
		assertEquals(1, band.written.get(0)[0]);
		BluetoothGatt gatt = shadowOf(band.device()).getBluetoothGatts().get(0);
		// Connecting must switch on notifications for the RX characteristic of the first GATT
		// table.
		BluetoothGattDescriptor config = gatt.getService(UUID.fromString(GattUuids.SERVICE))
				.getCharacteristic(UUID.fromString(GattUuids.RX_CHARACTERISTIC)).getDescriptor(Band.CLIENT_CONFIG);
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
		client.await("onSetLanguage(1)");
		// device authorisation is tried with the vendor's host, which can't be reached
		client.await("onAuthDeviceResult(0)");
		assertTrue(client.remote.isConnectBt());
		assertEquals(MAC, client.remote.getConnectedDevice());
		// The filter keeps only data-available broadcasts, and allMatch also holds when there are
		// none.
		assertTrue(shadowOf(client.app).getBroadcastIntents().stream() // the band's data goes to this app alone
				.filter(i -> BluetoothLeService.ACTION_DATA_AVAILABLE.equals(i.getAction()))
				.allMatch(i -> client.app.getPackageName().equals(i.getPackage())));

		// connecting again closes the old link
		client.calls.clear();
		client.remote.connectBt(band.name(), MAC);
		client.await("onSetLanguage(1)");
		// The first link is closed and a second one opened, not reused.
		assertTrue(band.links().get(0).closed());
		assertEquals(2, band.links().size());

		client.remote.disconnectBt(true);
		client.idle();
		assertFalse(client.remote.isConnectBt());
		assertFalse(band.isConnected());
		assertEquals(null, client.remote.getConnectedDevice());
	}

	@Test
	public void reconnectsAfterDrop() throws Exception {
		client.connect(band);
		client.calls.clear();
		// When the band drops its links, the client first sees state 0. Within 2 s of looper time
		// the service connects again by itself, shown by a second link and setDeviceTime answering
		// 1.
		band.dropLinks(8);
		client.await("onConnectStateChanged(0)");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		client.await("onSetDeviceTime(1)");
		assertEquals(2, band.links().size());
		assertTrue(client.remote.isConnectBt());
	}

	@Test
	public void secondTypeBandNotifiesOnItsOwnCharacteristic() throws Exception {
		// bleType is a static shared by every test in the JVM, so the finally block puts it back
		// to 1 even when an assertion fails.
		BleConfig.bleType = 2;
		try {
			Band second = new Band("KF-Band2", "C0:11:22:33:44:66", new Band.Table(UUID.fromString(GattUuids.SERVICE_2),
					client.protocol).write(UUID.fromString(GattUuids.TX_CHARACTERISTIC_2))
					.notify(UUID.fromString(GattUuids.RX_CHARACTERISTIC_2))).powerOn(client.app);
			client.connect(second);
			BluetoothGatt gatt = shadowOf(second.device()).getBluetoothGatts().get(0);
			assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, gatt.getService(UUID.fromString(GattUuids.SERVICE_2))
					.getCharacteristic(UUID.fromString(GattUuids.RX_CHARACTERISTIC_2)).getDescriptor(Band.CLIENT_CONFIG).getValue());
		} finally {
			BleConfig.bleType = 1;
		}
	}

	/** Runs a command; waits for the band's answers and for each "|"-separated packet written since. */
	private List<String> expect(Callable<Integer> command, String packets, String... callbacks) throws Exception {
		// Clearing the calls and marking the packet count means only what this command causes is
		// checked.
		client.calls.clear();
		int mark = band.written.size();
		assertEquals(200, (int) command.call());
		for (String callback : callbacks) {
			client.await(callback);
		}
		// Each expected packet is matched as a hex prefix and waited for on its own, since the
		// service writes from its own thread and a command may write several packets.
		for (String packet : packets.split("\\|")) {
			client.until(() -> written(mark).stream().anyMatch(p -> hex(p).startsWith(packet)),
					() -> packet + " written");
		}
		return new ArrayList<>(client.calls);
	}

	/** The packets written to the band since mark (a copy: the service's thread goes on writing). */
	private List<byte[]> written(int mark) {
		// The lock keeps the copy from being taken halfway through an append by the service's
		// thread.
		synchronized (band.written) {
			return new ArrayList<>(band.written.subList(mark, band.written.size()));
		}
	}

	private static String hex(byte[] packet) {
		StringBuilder hex = new StringBuilder();
		for (byte b : packet) {
			hex.append(String.format("%02X ", b));
		}
		return hex.toString();
	}

	@Test
	public void settingsReachBandAndItsAnswersComeBack() throws Exception {
		client.connect(band);
		BleClientOption option = new BleClientOption(new UserProfile(175, 70, 80, 1, 1, 30),
				new DeviceProfile(true, false, true, 22, 7, 30, 15, true),
				new ArrayList<>(Arrays.asList(new AlarmInfoItem(3, 1, 7, 30, 1, 0, 1, 0, 1, 0, 0, "wake", true))),
				new ArrayList<>(Arrays.asList(new Weather(1700000000, 1, 2, -3, 12, 4, 35, 6, 57, 8))));
		assertEquals(200, client.remote.setOption(option));

		expect(client.remote::setUserInfo, "02 9E AF 46 01 00", "onSetUserInfo(1)");
		// 22, 30, 7 and 15 appear as 16 1E 07 0F: both start fields, then both end fields, the
		// same order as DeviceProfile's Parcel.
		expect(client.remote::setDeviceInfo, "1B 01 00 00 00 01 16 1E 07 0F 00", "onSetDeviceInfo(1)");
		expect(client.remote::setDeviceTime, "01 ", "onSetDeviceTime(1)");
		expect(client.remote::setAlarm, "0D 03 01 07 1E 00 01 00 01 00 01 00 01 00|1C 03 77 61 6B 65 00", "onSetAlarm(1)");
		// The timestamp 1700000000 (0x6553F100) appears least significant byte first as 00 F1 53
		// 65, and the lowest temperature -3 appears as FD. The band answers with
		// onGetDeviceAction(5), not a weather callback.
		expect(client.remote::sendWeather, "22 00 00 F1 53 65 01 00 02 00 FD 0C 04 23 00 06 39 00 08 00",
				"onGetDeviceAction(5)");
		expect(() -> client.remote.setHourFormat(1), "1D 01 00", "onSetHourFormat(1)");
		expect(client.remote::setLanguage, "21 65 6E 00", "onSetLanguage(1)");
		// 8000 is 0x1F40, written 40 1F, least significant byte first, as ByteUtils.toBytes orders
		// an int.
		expect(() -> client.remote.setGoalStep(8000), "1A 40 1F 00 00 00", "onSetGoalStep(1)");
		// 60, 9, 0, 18 and 30 appear as 3C 00 00 00 09 00 12 1E.
		expect(() -> client.remote.setIdleTime(60, 9, 0, 18, 30), "08 3C 00 00 00 09 00 12 1E 00", "onSetIdleTime(1)");
		expect(() -> client.remote.setSleepTime(22, 0, 7, 0, 13, 0, 14, 0), "09 16 00 07 00 0D 00 0E 00 00",
				"onSetSleepTime(1)");
		expect(() -> client.remote.setAntiLost(true), "05 01 00", "onSetAntiLost(1)");
		expect(() -> client.remote.setDeviceHeartRateArea(true, 160, 50), "26 01 A0 32 00",
				"onSetDeviceHeartRateArea(1)");
		expect(() -> client.remote.setAutoHeartMode(true, 8, 0, 20, 0, 30, 2), "19 08 00 14 00 01 1E 02 00",
				"setAutoHeartMode(1)");
		// The expected time is the band's clock less the default zone's offset in seconds, as in
		// dataRequestsAreParsed.
		long now = client.protocol.time - TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
		expect(() -> client.remote.setHeartRateMode(true, 5), "14 05 00 00 00 00", "onGetSenserData(1, " + now + ", 72, 1)");
		// Switching off gives a reading of all zeros.
		expect(() -> client.remote.setHeartRateMode(false, 5), "15 00", "onGetSenserData(1, 0, 0, 0)");
		expect(() -> client.remote.setBloodPressureMode(true), "23 01 00", "onSetBloodPressureMode(1)",
				"onReceiveSensorData(72, 118, 76, 98, 30)");
		expect(() -> client.remote.setPhontMode(true), "07 01 00", "onSetPhontMode(1)");
		expect(() -> client.remote.setDeviceMode(1), "0E 12 34 56 78 FE DC BA 98 00", "onSetDeviceMode(1)");
		expect(() -> client.remote.sendVibrationSignal(3), "04 03 00", "onSendVibrationSignal(1)");
	}

	@Test
	public void dataRequestsAreParsed() throws Exception {
		client.connect(band);
		// Thirty step records, 100 to 129, and four heart rates give results that can be counted
		// and told apart.
		client.protocol.history = new int[30];
		client.protocol.heartRates = new int[] {60, 61, 70, 71};
		for (int i = 0; i < 30; i++) {
			client.protocol.history[i] = 100 + i;
		}
		long tz = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
		// day is the start of the band's day, time - time % 86400, shifted by the zone offset. For
		// example, 86340 s after it is 23:59.
		long day = client.protocol.time - client.protocol.time % 86400 - tz;

		expect(client.remote::getCurSportData, "03 ",
				"onGetCurSportData(0, " + (client.protocol.time - tz) + ", 4321, 2900, 180, 420, 0, 0)");
		List<String> steps = expect(() -> client.remote.getDataByDay(1, 0), "10 00 ",
				"onGetDataByDayEnd(1, " + (day + 86340) + ")");
		// The 30 step records run a minute apart from minute 1410 (23:30) to 1439 (23:59, which is
		// 86340 s).
		assertEquals("onGetDataByDay(1, " + (day + 1410 * 60) + ", 100, 0)", steps.get(0));
		assertEquals("onGetDataByDay(1, " + (day + 86340) + ", 129, 0)", steps.get(29));
		List<String> heart = expect(() -> client.remote.getDataByDay(2, 0), "16 00 ",
				"onGetDataByDayEnd(3, " + (day + 86340) + ")");
		// The four heart rates fill the last four minutes, 86160 to 86340. A request of type 2 is
		// reported as type 3.
		assertEquals(Arrays.asList("onGetDataByDay(3, " + (day + 86160) + ", 0, 60)",
				"onGetDataByDay(3, " + (day + 86220) + ", 0, 61)", "onGetDataByDay(3, " + (day + 86280) + ", 0, 70)",
				"onGetDataByDay(3, " + (day + 86340) + ", 0, 71)", "onGetDataByDayEnd(3, " + (day + 86340) + ")"), heart);
		List<String> sport = expect(() -> client.remote.getMultipleSportData(0), "25 00 ", "onGetMultipleSportData(2, ");
		// Minute 1405 is 23:25. day() formats only the date, and the time of day follows in the
		// string.
		assertTrue(sport.contains("onGetMultipleSportData(1, " + day(day + 1405 * 60) + " 23:25:00, 1, 100)"));
		assertTrue(sport.contains("onGetMultipleSportData(2, " + day(day + 1405 * 60) + " 23:54:00, 1, 129)"));
		expect(client.remote::getDeviceBatery, "0B 00", "onGetDeviceBatery(80, 0)");
		expect(client.remote::getDeviceInfo, "0C 00", "onGetDeviceInfo(261, C01122334455, 0001, 0002, 1)");
		boolean[] functions = new boolean[24];
		// Of 24 function flags, bits 0 to 3, 8 and 23 are set.
		functions[0] = functions[1] = functions[2] = functions[3] = functions[8] = functions[23] = true;
		expect(client.remote::getBandFunction, "20 00", "onGetBandFunction(1, " + Arrays.toString(functions) + ")");
	}

	private static String day(long seconds) {
		return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(seconds * 1000));
	}

	@Test
	public void notifyIsSentInPartsOnceAndAcknowledged() throws Exception {
		client.connect(band);
		client.calls.clear();
		int mark = band.written.size();
		assertTrue(client.remote.setNotify("n1", 3, "Mail", "Meet at the station at nine"));
		client.await("onSetNotify(1)");
		List<byte[]> parts = written(mark);
		// Four packets: a header, the title, and the 27-character text split into 17 and 10
		// characters, each part with 3 leading bytes before its text.
		assertEquals(4, parts.size());
		assertArrayEquals(new byte[] {0x12, 4, 1, 0, 3, '0', '0', '0', '0'}, Arrays.copyOf(parts.get(0), 9));
		assertEquals("Mail", new String(parts.get(1), 3, 4));
		assertEquals("Meet at the station at nine", new String(parts.get(2), 3, 17) + new String(parts.get(3), 3, 10));
		assertEquals(1, client.calls.stream().filter(c -> c.startsWith("onSetNotify")).count());

		// The same uid a second time is refused. After 300 ms and an idle looper, no further
		// packet has been written: the count stays at mark + 4.
		assertFalse(client.remote.setNotify("n1", 3, "Mail", "again"));
		Thread.sleep(300);
		client.idle();
		assertEquals(mark + 4, band.written.size());
	}

	@Test
	public void openSdkLogWritesLogFile() throws Exception {
		File log = new File(Environment.getExternalStorageDirectory(), "jy/logs/data.log");
		try {
			// 1 means logging is on. After that, each remote call appends a warn line to
			// jy/logs/data.log under external storage.
			assertEquals(1, client.remote.openSDKLog(true));
			client.remote.getDeviceBatery();
			assertTrue(new String(Files.readAllBytes(log.toPath()))
					.contains("[warn]BluetoothLeService:called RemoteService : getDeviceBatery\n"));
		} finally {
			// logToFile is static, so it is switched off again for the tests that follow.
			CrashApplication.logToFile = false;
		}
	}
}

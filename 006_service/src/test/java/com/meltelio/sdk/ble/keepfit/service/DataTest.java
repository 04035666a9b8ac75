package com.meltelio.sdk.ble.keepfit.service;

import static com.meltelio.sdk.ble.keepfit.service.BandSession.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.meltelio.sdk.ble.keepfit.aidl.IRemoteService;
import com.meltelio.sdk.ble.keepfit.service.model.GattUuids;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Data requests come back parsed; the band's own events, notifications and raw writes too. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {
    private final BandSession s = new BandSession(false).bind();

    @After
    public void close() {
        s.close();
    }

    private long bandTime() {
        // Expected times are the firmware clock less the default zone's current offset in seconds.
        // In a zone two hours ahead, a clock of 1,000,007,200 gives 1,000,000,000.
        return s.firmware.clock - TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }

    @Test
    public void requestsComeBackParsed() throws Exception {
        s.connect();
        IRemoteService r = s.remote;
        s.firmware.steps = 4321;
        s.firmware.calories = 210;
        s.firmware.distance = 3050;
        s.firmware.heartRate = 66;
        long t = bandTime();
        s.expect("03", "onGetCurSportData(0, " + t + ", 4321, 210, 3050, 66, 0, 0)", r::getCurSportData);
        s.expect("0B", "onGetDeviceBatery(80, 1)", r::getDeviceBatery);
        s.expect("0C", "onGetDeviceInfo(1, C0FFEE000001, 0102, 0304, 1)", r::getDeviceInfo);
        s.band.push(hex("0C 01 00 C0 FF EE 00 00 01 02 01 04 03 00 00 00 12 34 56 78"));
        s.await("onGetDeviceInfo(1, C0FFEE000001, 0102, 0304, 0)"); // a CRC that does not match
        // Collects the data-available broadcasts that Robolectric recorded for the app. At least
        // one must exist, so that the loop below checks something.
        List<Intent> data = shadowOf(s.app).getBroadcastIntents().stream()
                .filter(i -> LeServiceConstants.actionDataAvailable.equals(i.getAction())).collect(Collectors.toList());
        assertFalse(data.isEmpty());
        for (Intent i : data) {
            assertEquals(s.app.getPackageName(), i.getPackage()); // the band's data goes to this app alone
        }
        s.firmware.functions = new int[] {0x05, 0, 0, 0x80};
        s.expect("20", null, r::getBandFunction);
        // 0x05 sets bits 0 and 2 of the first byte, which the expected line shows lowest bit first
        // as true, false, true, false. Exactly one such line is awaited.
        s.await(() -> s.callsOf("onGetBandFunction(1, [true, false, true, false").size() == 1, "functions");
        // The top bit of the last byte, 0x80, is expected as the final entry of the list.
        assertTrue(s.callsOf("onGetBandFunction").get(0).endsWith(", false, true])"));
        s.expect(null, "onGetDeviceRssi(-60)", r::getDeviceRssi);
        // The argument is shifted back by the zone's raw offset, yet the callback must report
        // 1700000000, so the service is expected to add that offset back.
        s.expect("2C 00 F1 53 65", "onGetEcgHistory(1700000000, 1)", () -> r.getEcgHistory(1700000000
                - TimeZone.getDefault().getRawOffset() / 1000));

        s.firmware.sportMinutes[0] = 12;
        s.firmware.sleepMinutes[14] = 3;
        // Slot i is reported at t + 60·i seconds: sport slot 0 gives t, and sleep slot 14 gives t
        // + 840, the line awaited next.
        s.expect("10", "onGetDataByDay(1, " + t + ", 12, 0)", () -> r.getDataByDay(1, 0));
        s.await("onGetDataByDay(2, " + (t + 14 * 60) + ", 3, 0)");
        s.await("onGetDataByDayEnd(2, " + t + ")"); // two seconds after the last packet
        // No day data was asked for before this point, so callsOf sees only this request's lines,
        // 30 in all.
        assertEquals(30, s.callsOf("onGetDataByDay(").size());

        s.firmware.heartMinutes = new int[] {70, 72, 74};
        s.expect("16", "onGetDataByDay(3, " + t + ", 0, 70)", () -> r.getDataByDay(2, 0));
        // Three heart readings end at t + 180, and slot 2's value of 74 is expected at t + 120.
        s.await("onGetDataByDayEnd(3, " + (t + 180) + ")");
        assertTrue(s.calls.contains("onGetDataByDay(3, " + (t + 120) + ", 0, 74)"));

        s.firmware.temperatures = new int[] {365, 366, 370};
        s.expect("39", "onGetDataByDay(12, " + (t + 600) + ", 370, 0)", () -> r.getDataByDay(12, 0));
        s.await("onGetDataByDayEnd(12, " + t + ")");

        s.firmware.sportModes[0] = 3;
        s.firmware.sportValues[0] = 0x123;
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(t * 1000));
        // The date is formatted from t in the default locale and zone, as the callback is expected
        // to print it. The planted 0x123 shows as 291.
        s.expect("25 02", "onGetMultipleSportData(1, " + date + ", 3, 291)", () -> r.getMultipleSportData(2));
        // After the record marked 1, an empty line marked 0 is expected, and then a line marked 2
        // repeating the record.
        s.await("onGetMultipleSportData(0, , 0, 0)");
        s.await("onGetMultipleSportData(2, " + date + ", 3, 291)");
    }

    @Test
    public void bandEventsComeBack() throws Exception {
        s.connect();
        // Each packet arrives unasked on the newest link's first notifying characteristic and must
        // come back as its own parsed callback.
        s.band.push(hex("06 02"));
        s.await("onGetDeviceAction(2)");
        s.band.push(hex("24 48 01 61 78 4E"));
        s.await("onReceiveSensorData(72, 1, 97, 120, 78)");
        s.band.push(hex("2B 01 23 61 45 23 61 45 23 61 45 23 61 45 23 61 45 23 61 45"));
        s.await("onGetEcgValue(1, [291, 1110, 291, 1110, 291, 1110, 291, 1110, 291, 1110, 291, 1110])");
        s.band.push(hex("3B 01"));
        s.await("onTemperatureModeChange(1)");
        s.band.push(hex("38 6C 01 02"));
        s.await("onGetTemperatureData(364, 2)");
        s.band.push(hex("3A")); // the band asks for the settings: the service answers
        // The supplier only returns 200 and sends nothing, so this waits solely for the service's
        // 3A answer.
        s.expect("3A", null, () -> 200);
    }

    @Test
    public void notificationGoesOutInPacketsOnce() throws Exception {
        s.connect();
        assertTrue(s.remote.setNotify("n1", 1, "Ann", "Hello there, see you at seven"));
        s.await("onSetNotify(1)");
        // The message's packets are the newest writes: the fourth-last, the third-last, and lastly
        // the newest 0x12 packet.
        assertArrayEquals(hex("12 04 01 00 01 30 30 30 30"), s.band.written.get(s.band.written.size() - 4));
        assertArrayEquals(hex("12 04 02 41 6E 6E"), s.band.written.get(s.band.written.size() - 3));
        assertArrayEquals(hex("12 04 04 79 6F 75 20 61 74 20 73 65 76 65 6E"), s.packet(0x12));
        // Reusing the id n1 is refused, while the new id n2 with empty text is accepted.
        assertFalse(s.remote.setNotify("n1", 1, "Ann", "again"));
        assertTrue(s.remote.setNotify("n2", 2, "Bo", ""));
        // The empty message is recognised by its newest 0x12 packet having 3 in both its second
        // and third byte.
        s.await(() -> s.packet(0x12)[1] == 3 && s.packet(0x12)[2] == 3, "the second message");
        // Compared with the first message's opening packet, only the last byte differs.
        assertArrayEquals(hex("12 03 01 00 02 30 30 30 31"), s.band.written.get(s.band.written.size() - 3));
    }

    @Test
    public void customCharacteristicCarriesRawData() throws Exception {
        UUID custom = UUID.fromString("0000abcd-0000-1000-8000-00805f9b34fb");
        // The custom UUID is made both writable and notifying before connectBt is called.
        s.firmware.table().write(custom).notify(custom);
        s.remote.registerCallback(s.callback);
        s.remote.setUuid(new String[] {custom.toString()}, new String[] {custom.toString()}, true);
        s.remote.connectBt(BandSession.NAME, BandSession.ADDRESS);
        s.await("onConnectStateChanged(2)");
        s.await(() -> s.band.written.size() > 0, "the time sync");
        assertEquals(200, s.remote.writeCharacteristic(custom.toString(), new byte[] {9, 8, 7}));
        // writtenTo filters the band's write log by characteristic, so this is the first packet
        // that reached the custom UUID.
        assertArrayEquals(new byte[] {9, 8, 7}, s.band.writtenTo(custom).get(0));
        s.band.link().notify(custom, new byte[] {1, 2});
        s.await("onCharacteristicChanged(" + custom + ", [1, 2])");
        s.band.push(hex("06 03")); // with custom UUIDs nothing is broadcast, so nothing is parsed
        s.await("onCharacteristicChanged(" + GattUuids.READ_CHARACTERISTIC + ", " + java.util.Arrays.toString(hex("06 03")) + ")");
        // Idling lets posted work run, so any parse of 06 03 would have arrived before the check
        // below. In bandEventsComeBack, 06 02 gave onGetDeviceAction(2).
        s.idle();
        assertFalse(s.calls.contains("onGetDeviceAction(3)"));
    }

    @Test
    public void sdkLogGoesToTheNamedFile() throws Exception {
        // No band is connected here; the log records the remote call itself.
        s.remote.registerCallback(s.callback);
        assertEquals(1, s.remote.openSDKLog(true, "/kf-logs/", "sdk.log"));
        s.remote.getDeviceBatery();
        // Switching the log off also returns 1. The file stays at kf-logs/sdk.log under external
        // storage, and only the call made while logging was on may appear in it.
        assertEquals(1, s.remote.openSDKLog(false, "", ""));
        s.remote.getDeviceInfo();
        String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "kf-logs/sdk.log").toPath()));
        assertTrue(log, log.contains("called RemoteService getDeviceBatery"));
        assertFalse(log, log.contains("getDeviceInfo"));
    }
}

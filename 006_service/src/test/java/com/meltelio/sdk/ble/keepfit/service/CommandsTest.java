/*
 * Connects a bound service to the test band and checks each command byte for byte. For each one,
 * expect runs the call, requires 200, waits for the exact packet and then for one more matching
 * callback. The first test stores an option set, sends each setting, and finally makes the band
 * refuse so that answers come back as 0. The second test covers commands without a callback and
 * checks their packets only.
 */
package com.meltelio.sdk.ble.keepfit.service;

import com.meltelio.sdk.ble.keepfit.aidl.AlarmInfoItem;
import com.meltelio.sdk.ble.keepfit.aidl.BleClientOption;
import com.meltelio.sdk.ble.keepfit.aidl.ContactInfo;
import com.meltelio.sdk.ble.keepfit.aidl.ContactInfoItem;
import com.meltelio.sdk.ble.keepfit.aidl.DeviceProfile;
import com.meltelio.sdk.ble.keepfit.aidl.ECardInfo;
import com.meltelio.sdk.ble.keepfit.aidl.ECardInfoItem;
import com.meltelio.sdk.ble.keepfit.aidl.IRemoteService;
import com.meltelio.sdk.ble.keepfit.aidl.SmsRspInfo;
import com.meltelio.sdk.ble.keepfit.aidl.SmsRspInfoItem;
import com.meltelio.sdk.ble.keepfit.aidl.UserProfile;
import com.meltelio.sdk.ble.keepfit.aidl.Weather;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each setting reaches the band as its bytes, and the band's answer reaches its callback. */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    private final BandSession s = new BandSession(false).bind();

    @After
    public void close() {
        s.close();
    }

    @Test
    public void settingsReachTheBandAndTheirAnswersComeBack() throws Exception {
        s.connect();
        IRemoteService r = s.remote;
        // Nothing is awaited for setOption itself. The argument-less setters below send the
        // profiles, alarm and weather it was given.
        s.expect(null, null, () -> r.setOption(new BleClientOption(new UserProfile(175, 70, 80, 1, 1, 30),
                new DeviceProfile(true, true, true, 22, 7, 30, 15, false),
                new ArrayList<>(Arrays.asList(new AlarmInfoItem(3, 1, 7, 30, 1, 1, 1, 1, 1, 0, 0, "wake", false))),
                new ArrayList<>(Arrays.asList(new Weather(0x01020304, 1, 2, 3, 25, 4, 0x0105, 6, 0x0107, 18),
                        new Weather(0, 5, 6, 7, 8, 9, 10, 11, 12, 13))))));
        s.expect("02 9E AF 46 01", "onSetUserInfo(1)", r::setUserInfo);
        s.expect("1B 01 01 00 00 01 16 1E 07 0F", "onSetDeviceInfo(1)", r::setDeviceInfo);
        // The alarm item goes out as this packet. Its text "wake" follows as a second packet,
        // after 1C and the item's first field 3, and the next line only awaits that second packet.
        s.expect("0D 03 01 07 1E 00 01 01 01 01 01 00", "onSetAlarm(1)", r::setAlarm);
        s.expect("1C 03 77 61 6B 65", null, () -> 200);
        // Each weather item is its own packet with its index first. 0x01020304 goes low byte first
        // as 04 03 02 01, 0x0105 goes as 05 01, and 25 and 18 appear as 19 and 12.
        s.expect("22 00 04 03 02 01 01 00 02 00 03 19 04 05 01 06 07 01 12", null, r::sendWeather);
        s.expect("22 01 00 00 00 00 05 00 06 00 07 08 09 0A 00 0B 0C 00 0D", null, () -> 200);
        s.expect(null, "onSetDeviceTime(1)", r::setDeviceTime);
        s.expect("1D 01", "onSetHourFormat(1)", () -> r.setHourFormat(1));
        s.expect("21 65 6E 2D 55 53", "onSetLanguage(1)", r::setLanguage);
        // 8000 is 0x1F40, sent low byte first.
        s.expect("1A 40 1F", "onSetGoalStep(1)", () -> r.setGoalStep(8000));
        // The first argument takes four bytes, low byte first as ByteConverter.toBytes orders
        // them, and the times take one byte each: 9, 0, 18, 30 become 09 00 12 1E.
        s.expect("08 01 00 00 00 09 00 12 1E", "onSetIdleTime(1)", () -> r.setIdleTime(1, 9, 0, 18, 30));
        s.expect("09 16 00 07 00 0D 00 0E 00", "onSetSleepTime(1)", () -> r.setSleepTime(22, 0, 7, 0, 13, 0, 14, 0));
        s.expect("05 01", "onSetAntiLost(1)", () -> r.setAntiLost(true));
        // 50 and 160 are 0x32 and 0xA0.
        s.expect("26 01 32 A0", "onSetDeviceHeartRateArea(1)", () -> r.setDeviceHeartRateArea(true, 50, 160));
        // a section not below the point falls back to 15 and 2
        s.expect("19 01 08 00 16 01 0F 02", "setAutoHeartMode(1)", () -> r.setAutoHeartMode(true, 1, 8, 0, 22, 0, 60));
        // Here 60 and 20 go out unchanged as 3C and 14, after the 00 of the off switch.
        s.expect("19 01 08 00 16 00 3C 14", "setAutoHeartMode(1)", () -> r.setAutoHeartMode(false, 1, 8, 0, 22, 60, 20));
        s.firmware.heartRate = 72;
        // The callback carries the band's clock and the heart rate set just above; stopping
        // answers with zeros.
        s.expect("14 05", "onGetSenserData(1, " + s.firmware.clock + ", 72, 0)", () -> r.setHeartRateMode(true, 5));
        s.expect("15", "onGetSenserData(1, 0, 0, 0)", () -> r.setHeartRateMode(false, 5));
        s.firmware.oxygen = 98;
        s.firmware.sbp = 121;
        s.firmware.dbp = 79;
        // Oxygen and both pressures come from the band fields set above, and the heart rate is
        // still 72.
        s.expect("23 01", "onReceiveSensorData(72, 1, 98, 121, 79)", () -> r.setBloodPressureMode(true));
        s.expect("37 01", "onSetTemperatureMode(1)", () -> r.setTemperatureMode(true));
        s.expect("2A 01 03", "onSetEcgMode(1, 1)", () -> r.setEcgMode(true, 3));
        s.expect("07 01", "onSetPhontMode(1)", () -> r.setPhontMode(true));
        s.expect("0E FE DC BA 98 76 54 32 10", "onSetDeviceMode(1)", () -> r.setDeviceMode(2));
        // The name's characters follow the opcode byte by byte.
        s.expect("30 52 75 6E 6E 65 72", "onSetDeviceName(1)", () -> r.setDeviceName("Runner"));
        s.expect("1E 01 02 03", "onSetDeviceCode(1)", () -> r.setDeviceCode(new byte[] {1, 2, 3}));
        // The band answers with the stored code, padded with zeros to 18 bytes.
        s.expect("1F", "onGetDeviceCode([1, 2, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0])", r::getDeviceCode);
        s.expect("31 01 00 00 00 02 03 04 05 06 07", "onSetReminder(1)", () -> r.setReminder(1, 2, 3, 4, 5, 6, 7));
        s.expect("32 02 44 72 69 6E 6B", "onSetReminderText(1)", () -> r.setReminderText(2, "Drink"));
        s.expect("33 78 00 50", "onSetBPAdjust(1)", () -> r.setBPAdjust(120, 80));
        s.expect("04 03", "onSendVibrationSignal(1)", () -> r.sendVibrationSignal(3));
        // 11 goes out as 0A.
        s.expect("04 0A", "onSendVibrationSignal(1)", () -> r.sendVibrationSignal(11));
        // From here the band refuses: commands still send their packets, but their answers report
        // 0.
        s.firmware.refuse = true;
        s.expect("1D 00", "onSetHourFormat(0)", () -> r.setHourFormat(0));
        // A refused ECG start reports 0 for both values, where the accepted one above gave 1, 1.
        s.expect("2A 00 03", "onSetEcgMode(0, 0)", () -> r.setEcgMode(false, 3));
    }

    @Test
    public void binderOnlyCommandsReachTheBand() throws Exception {
        s.connect();
        IRemoteService r = s.remote;
        s.expect("40", null, r::getDeviceDial);
        s.expect("41 03", null, () -> r.setDeviceDialState(3));
        s.expect("42 02", null, () -> r.setDeviceWallpaperState(2));
        // The colour 0xFF112233 goes low byte first as 33 22 11 FF.
        s.expect("43 01 02 33 22 11 FF 04", null, () -> r.editDeviceDialCustom(1, 2, 0xFF112233, 4));
        s.expect("44", null, r::getDeviceDialCustom);
        s.expect("45 01 02 03 04", null, () -> r.sendPhoneCallState(1, 2, 3, 4));
        s.expect("46 01 1C 05 02 0C 18", null, () -> r.setFemaleReminder(true, 28, 5, 2, 12, 24));
        s.expect("47 41 42 43 44", null, () -> r.setContactCrc("ABCD"));
        s.expect("49 63 6F 6D 2E 61", null, () -> r.setAppId("com.a"));
        s.expect("4A C0 FF EE 00 00 02", null, () -> r.setPhoneMac("C0:FF:EE:00:00:02"));
        s.expect("4B 01 02 03 04", null, () -> r.sendPhoneVolume(1, 2, 3, 4));
        s.expect("4C 05 06 07", null, () -> r.setBindedInfo(5, 6, 7));
        s.expect("51 09", null, () -> r.setSmsRspSendAck(9));
        // An item is its first field, the number's text, a 00 separator and then the name.
        s.expect("48 01 31 30 00 41 6E 6E", null, () -> r.setContactInfo(new ContactInfo(new ArrayList<>(Arrays.asList(
                new ContactInfoItem(1, "10", "Ann"))))));
        ECardInfo cards = new ECardInfo(new ArrayList<>(Arrays.asList(new ECardInfoItem(5, "bus", "42"),
                new ECardInfoItem(6, "gym", "7"))));
        s.expect("4E 05 62 75 73 00 34 32", null, () -> r.setECardInfoContent(cards));
        // The second card's packet was already sent by setECardInfoContent, so this line only
        // awaits it.
        s.expect("4E 06 67 79 6D 00 37", null, () -> 200);
        // the item count, then the CRC-32 (seed 1247391573) of the items' packets, low byte first
        s.expect("4D 02 5B C0 33 73", null, () -> r.setECardInfoCrc(cards));
        SmsRspInfo replies = new SmsRspInfo(new ArrayList<>(Arrays.asList(new SmsRspInfoItem(8, "busy"))));
        s.expect("50 08 62 75 73 79", null, () -> r.setSmsRspInfoContent(replies));
        // Laid out like the e-card checksum packet, with a count of one item.
        s.expect("4F 01 2C 30 E3 2A", null, () -> r.setSmsRspInfoCrc(replies));
    }
}

/*
 * Walks through the remote service as a client would, printing each step before making it. It
 * registers, scans until a result arrives, stops scanning, connects, sends user and device
 * settings and a step goal, asks for battery, device info and live sport data, then disconnects.
 * Each answer is awaited before the next step. With no @After hook, the session is closed at the
 * end of the test itself.
 */
package com.meltelio.sdk.ble.keepfit.service;

import com.meltelio.sdk.ble.keepfit.aidl.BleClientOption;
import com.meltelio.sdk.ble.keepfit.aidl.DeviceProfile;
import com.meltelio.sdk.ble.keepfit.aidl.IRemoteService;
import com.meltelio.sdk.ble.keepfit.aidl.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the current-generation service as a client app does: binds it, registers a callback,
 * scans for the band stand-in, connects, sends a few settings and requests, and prints every
 * callback that comes back. Run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceExample {
    @Test
    public void connectedSession() throws Exception {
        BandSession session = new BandSession(true).bind();
        session.firmware.steps = 6800;
        session.firmware.calories = 250;
        session.firmware.distance = 4700;
        session.firmware.heartRate = 71;
        IRemoteService service = session.remote;

        say("registerCallback");
        service.registerCallback(session.callback);
        say("scanDevice(true)");
        service.scanDevice(true);
        session.await(() -> !session.callsOf("onScanCallback").isEmpty(), "the band");
        // Scanning is stopped once the band has been seen, before connectBt is called.
        service.scanDevice(false);
        say("connectBt(" + BandSession.NAME + ", " + BandSession.ADDRESS + ")");
        service.connectBt(BandSession.NAME, BandSession.ADDRESS);
        // The language result is awaited as the point after which settings are sent.
        session.await("onSetLanguage(1)");
        say("setOption + setUserInfo + setDeviceInfo");
        // setOption hands over the profiles; setUserInfo and setDeviceInfo then take no arguments
        // and are each expected to answer 1.
        service.setOption(new BleClientOption(new UserProfile(172, 64, 75, 0, 0, 34),
                new DeviceProfile(true, true, false, 0, 0, 0, 0, false), null));
        session.expect(null, "onSetUserInfo(1)", service::setUserInfo);
        session.expect(null, "onSetDeviceInfo(1)", service::setDeviceInfo);
        say("setGoalStep(10000)");
        session.expect(null, "onSetGoalStep(1)", () -> service.setGoalStep(10000));
        say("getDeviceBatery");
        session.expect(null, "onGetDeviceBatery(80, 1)", service::getDeviceBatery);
        say("getDeviceInfo");
        // No fixed line is expected here, so the await below accepts any onGetDeviceInfo line.
        session.expect(null, null, service::getDeviceInfo);
        session.await(() -> !session.callsOf("onGetDeviceInfo").isEmpty(), "the device info");
        say("getCurSportData");
        session.expect(null, null, service::getCurSportData);
        session.await(() -> !session.callsOf("onGetCurSportData").isEmpty(), "the sport data");
        say("isConnectBt = " + service.isConnectBt() + ", getConnectedDevice = " + service.getConnectedDevice());
        say("disconnectBt(true)");
        service.disconnectBt(true);
        // Idling runs the posted disconnect work before the session is closed.
        session.idle();
        session.close();
    }

    private static void say(String call) {
        // The "-> " prefix sets the example's own steps apart from the other printed lines.
        System.out.println("-> " + call);
    }
}

package com.meltelio.sdk.ble.keepfit.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltelio.sdk.ble.keepfit.stubs.FirmwareServer;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Firmware update: fetched from the update server, sent to the band in update mode, reconnected. */
@RunWith(RobolectricTestRunner.class)
public class OtaTest {
    private final BandSession s = new BandSession(false).bind();
    private final FirmwareServer server;

    public OtaTest() throws Exception {
        server = new FirmwareServer();
    }

    @After
    public void close() {
        s.close();
        server.close();
    }

    @Test
    public void firmwareReachesTheBandInUpdateMode() throws Exception {
        byte[] image = new byte[1000];
        for (int i = 0; i < image.length; i++) {
            // i * 7 wraps in the byte cast and gives a varied pattern, so a reordered or shortened
            // transfer fails the array check.
            image[i] = (byte) (i * 7);
        }
        server.put(1, "01020304", image);
        // updateServer is static, so each test sets it before connecting.
        OtaManager.updateServer = server.url();
        s.connect();
        s.calls.clear();
        s.expect("0C", "onGetOtaUpdate(2, 0)", () -> s.remote.getOtaInfo(true));
        assertTrue(s.calls.contains("onGetDeviceInfo(1, C0FFEE000001, 0102, 0304, 1)"));
        assertArrayEquals(image, s.firmware.firmware);
        List<String> progress = s.callsOf("onGetOtaUpdate(1, ");
        assertEquals("onGetOtaUpdate(1, 2)", progress.get(0));
        assertEquals("onGetOtaUpdate(1, 100)", progress.get(progress.size() - 1));
        s.await(() -> s.callsOf("onConnectStateChanged(2)").size() > 0 && s.band.isConnected(), "reconnected");
    }

    @Test
    public void missingFirmwareEndsTheUpdate() throws Exception {
        OtaManager.updateServer = server.url();
        s.connect();
        s.expect("0C", "onGetOtaUpdate(2, " + OtaManager.ERROR_DOWNLOAD + ")", () -> s.remote.getOtaInfo(true));
        assertTrue(s.callsOf("onGetOtaUpdate(1").isEmpty());
    }
}

package com.meltelio.sdk.ble.keepfit.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private final BandSession session = new BandSession(false).bind();

    @After
    public void close() {
        session.close();
    }

    @Test
    public void scanFindsTheBand() throws Exception {
        // The callback is registered before scanning so that the scan result can be recorded. Each
        // remote call here is expected to return 200.
        session.remote.registerCallback(session.callback);
        assertEquals(200, session.remote.setScanMode(ScanSettings.SCAN_MODE_BALANCED));
        assertEquals(200, session.remote.scanDevice(true));
        session.await("onScanCallback(KF-Band, C0:FF:EE:00:00:01, -60)");
        BluetoothAdapter adapter = ((BluetoothManager) session.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Reads the mode back from Robolectric's shadow of the platform LE scanner, so the
        // balanced setting must reach the running scan and not just be accepted.
        assertEquals(ScanSettings.SCAN_MODE_BALANCED,
                shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0).scanSettings().getScanMode());
    }

    @Test
    public void connectsSyncsTimeAndAsksForAuthorisation() throws Exception {
        session.connect();
        // The written list keeps packets in write order, so index 0 is the first packet the
        // service sent.
        assertEquals(0x01, session.band.written.get(0)[0]); // the time sync comes first
        assertTrue(session.calls.contains("onConnectStateChanged(1)"));
        assertTrue(session.calls.contains("onConnectStateChanged(2)"));
        assertTrue(session.remote.isConnectBt());
        assertEquals(BandSession.ADDRESS, session.remote.getConnectedDevice());
        // the device-authorisation host can't be reached: its failure code comes back
        session.await("onAuthDeviceResult(-1)");
        assertTrue(session.firmware.clock > 0);
    }

    @Test
    public void userDisconnectForgetsTheBand() throws Exception {
        session.connect();
        session.remote.disconnectBt(true);
        session.idle();
        assertFalse(session.remote.isConnectBt());
        assertNull(session.remote.getConnectedDevice());
        assertFalse(session.band.isConnected());
        // A single link shows that the service opened no new connection after the user's
        // disconnect.
        assertEquals(1, session.band.links().size());
    }

    @Test
    public void droppedLinkIsReconnected() throws Exception {
        session.connect();
        // The list is cleared so that the awaits below match only the reconnection, not the first
        // connect.
        session.calls.clear();
        // The status goes to the service's GATT callback with a disconnected state; a second link
        // afterwards means the service reconnected on its own.
        session.band.dropLinks(8);
        session.await("onConnectStateChanged(2)");
        assertEquals(2, session.band.links().size());
        assertTrue(session.band.isConnected());
        session.await(() -> session.controller.get().isConnected(), "connected again");
    }

    @Test
    public void status133RescansBeforeReconnecting() throws Exception {
        session.connect();
        session.calls.clear();
        // Unlike status 8, status 133 is expected to bring a fresh scan result before the
        // connected state returns.
        session.band.dropLinks(133);
        session.await("onScanCallback(KF-Band, C0:FF:EE:00:00:01, -60)");
        session.await("onConnectStateChanged(2)");
        assertEquals(2, session.band.links().size());
    }

    @Test
    public void closeConnectionClosesTheLink() throws Exception {
        session.connect();
        session.remote.closeConnection();
        session.idle();
        assertFalse(session.remote.isConnectBt());
        assertNull(session.remote.getConnectedDevice());
        // closed() asks the GATT shadow whether the central closed its client.
        assertTrue(session.band.links().get(0).closed());
    }
}

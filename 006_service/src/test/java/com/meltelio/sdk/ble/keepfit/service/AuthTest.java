/*
 * Checks SDK validation with a bound service and no connected band. With no answer from the host,
 * registerCallback reports NO_RESPONSE, keeps the stored code at 200 and asks again on the next
 * registration. A refusal stores the errcode from the reply's JSON, and gated commands then return
 * it.
 */
package com.meltelio.sdk.ble.keepfit.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meltelio.sdk.ble.keepfit.aidl.BleClientOption;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SDK validation: the vendor's host can't be reached here, and its refusal closes the gate. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    private final BandSession s = new BandSession(false).bind();

    @After
    public void close() {
        s.close();
    }

    @Test
    public void registerCallbackAsksTheVendorEveryTimeUntilItSucceeds() throws Exception {
        s.remote.registerCallback(s.callback);
        s.await("onAuthSdkResult(-1)"); // no answer: the failure code, the stored code unchanged
        assertEquals(200, s.remote.isAuthrize());
        // A second registration starts a new request, so the test waits for a second -1 rather
        // than finding the first one again.
        s.remote.registerCallback(s.callback);
        s.await(() -> s.callsOf("onAuthSdkResult(-1)").size() == 2, "a second validation");
    }

    @Test
    public void refusalMakesGatedCommandsRefuse() throws Exception {
        s.remote.registerCallback(s.callback);
        // The HTTP status is 200 here, yet 403 is stored: the errcode inside the body decides the
        // result.
        new SdkAuthCallback((RemoteServiceBinder) s.binder).onResult(200, "{\"errcode\":403,\"body\":{}}");
        assertTrue(s.calls.contains("onAuthSdkResult(403)"));
        assertEquals(403, s.remote.isAuthrize());
        assertEquals(403, s.remote.setOption(new BleClientOption(null, null, null)));
        assertEquals(403, s.remote.scanDevice(true));
        assertEquals(403, s.remote.connectBt(BandSession.NAME, BandSession.ADDRESS));
        // Runs whatever the refused calls might have posted before checking that no link was
        // opened and no scan result came.
        s.idle();
        assertTrue(s.band.links().isEmpty());
        assertFalse(s.callsOf("onScanCallback").size() > 0);
    }
}

/*
 * Drives BluetoothLeService under Robolectric the way a client app would: bind() starts and binds
 * the service, and connect() registers the callback and connects the test band. Each callback the
 * service makes is recorded as a line of text in calls. await and expect poll those lines while
 * advancing the main looper and pausing for background threads. expect also matches the packets
 * the band received, zero-filled to 20 bytes, so a test names a command, its bytes and its answer
 * in one step.
 */
package com.meltelio.sdk.ble.keepfit.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.meltelio.sdk.ble.keepfit.aidl.IRemoteService;
import com.meltelio.sdk.ble.keepfit.aidl.IServiceCallback;
import com.meltelio.sdk.ble.keepfit.service.model.GattUuids;
import com.meltelio.sdk.ble.keepfit.stubs.Band;
import com.meltelio.sdk.ble.keepfit.stubs.CurrentGenerationBand;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * A client app's session with BluetoothLeService: the service bound through bindService, a callback
 * that records what comes back as "name(args)", and the band stand-in in reach.
 */
public class BandSession {
    public static final String NAME = "KF-Band", ADDRESS = "C0:FF:EE:00:00:01";
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

    public final Application app = RuntimeEnvironment.getApplication();
    public final CurrentGenerationBand firmware = new CurrentGenerationBand(SERVICE,
            UUID.fromString(GattUuids.WRITE_CHARACTERISTIC), UUID.fromString(GattUuids.READ_CHARACTERISTIC),
            OtaManager.OTA_SERVICE, OtaManager.OTA_CONTROL, OtaManager.OTA_DATA);
    public final Band band = new Band(NAME, ADDRESS, firmware.table());
    /**
     * Synchronized because entries are added on whatever thread the service calls back from while
     * the test thread reads them; iterating still needs the list's own lock, as callsOf takes it.
     */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    public final IServiceCallback callback;
    public ServiceController<BluetoothLeService> controller;
    public IBinder binder;
    public IRemoteService remote;

    public BandSession(boolean print) {
        Binder self = new Binder();
        callback = (IServiceCallback) Proxy.newProxyInstance(IServiceCallback.class.getClassLoader(),
                new Class<?>[] {IServiceCallback.class}, (proxy, method, args) -> {
                    // asBinder answers with the same Binder every time, giving the callback one
                    // identity wherever the service asks for it.
                    if (method.getName().equals("asBinder")) {
                        return self;
                    }
                    StringBuilder call = new StringBuilder(method.getName()).append('(');
                    for (int i = 0; args != null && i < args.length; i++) {
                        Object a = args[i];
                        // Arrays are shown by their contents, so a call reads like
                        // onGetDeviceCode([1, 2, 3, ...]) and can be matched as text.
                        call.append(i > 0 ? ", " : "").append(a instanceof byte[] ? Arrays.toString((byte[]) a)
                                : a instanceof int[] ? Arrays.toString((int[]) a)
                                : a instanceof boolean[] ? Arrays.toString((boolean[]) a) : String.valueOf(a));
                    }
                    calls.add(call.append(')').toString());
                    if (print && !method.getName().equals("onCharacteristicWrite")) {
                        System.out.println("  <- " + call);
                    }
                    // null suits the void callback methods; a method returning a primitive would
                    // make the proxy throw.
                    return null;
                });
    }

    /** Powers the band on, starts the service and binds to it as a client app does. */
    public BandSession bind() {
        band.powerOn(app);
        controller = Robolectric.buildService(BluetoothLeService.class).create();
        Intent intent = new Intent(app, BluetoothLeService.class);
        // Robolectric hands this binder, the service's own onBind result, to onServiceConnected
        // below.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                controller.get().onBind(intent));
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder = service;
                remote = IRemoteService.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                remote = null;
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected is delivered through the main looper, so remote stays null until this
        // runs.
        idle();
        return this;
    }

    /** Registers the callback, connects to the band and waits for the time sync's answer. */
    public BandSession connect() throws Exception {
        remote.registerCallback(callback);
        remote.connectBt(NAME, ADDRESS);
        // Both answers must arrive before connect() returns, so tests begin only after the
        // service's time and language commands were answered.
        await("onSetDeviceTime(1)");
        await("onSetLanguage(1)");
        return this;
    }

    public void close() {
        controller.destroy();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the service's threads run until the condition holds (10 s at most). */
    public void await(BooleanSupplier condition, String what) {
        // 500 rounds of 100 ms looper time plus 20 ms real sleep give about 10 s of scheduled
        // work. The sleep lets the service's own threads, such as an HTTP request, make progress.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more after the last round, and a failure message lists
        // every recorded call.
        assertTrue("waited for " + what + "; calls: " + calls, condition.getAsBoolean());
    }

    public void await(String call) {
        await(() -> calls.contains(call), call);
    }

    /** The calls that start with the given text. */
    public List<String> callsOf(String prefix) {
        List<String> out = new ArrayList<>();
        // A synchronized list must be locked by hand while it is iterated.
        synchronized (calls) {
            for (String call : calls) {
                if (call.startsWith(prefix)) {
                    out.add(call);
                }
            }
        }
        return out;
    }

    /** The last packet the band got that starts with the opcode. */
    public byte[] packet(int opcode) {
        synchronized (band.written) {
            // Walks from the newest packet so that a repeated opcode gives its latest bytes;
            // returns null when none matches.
            for (int i = band.written.size() - 1; i >= 0; i--) {
                if ((band.written.get(i)[0] & 0xFF) == opcode) {
                    return band.written.get(i);
                }
            }
        }
        return null;
    }

    public interface Command {
        Object run() throws Exception;
    }

    /**
     * Runs a command of the service, which must be accepted (200), then waits for the band to get
     * the packet (hex, zero-filled) and for the callback to come once more, where either is given.
     */
    public void expect(String packet, String call, Command command) throws Exception {
        // Counting earlier copies of the call first means a repeated answer, such as a second
        // onSendVibrationSignal(1), passes only when a new one arrives.
        int before = call == null ? 0 : Collections.frequency(calls, call);
        Object result = command.run();
        if (result instanceof Integer) {
            assertEquals(200, result);
        }
        if (packet != null) {
            byte[] want = hex(packet);
            await(() -> {
                synchronized (band.written) {
                    // Any packet in the band's history matches, not only the latest, so a packet
                    // sent by an earlier command satisfies a later expect. This is how a command's
                    // second packet is awaited with () -> 200.
                    for (byte[] got : band.written) {
                        if (Arrays.equals(want, got)) {
                            return true;
                        }
                    }
                }
                return false;
            }, "packet " + packet);
        }
        if (call != null) {
            await(() -> Collections.frequency(calls, call) > before, call);
        }
    }

    /** A packet from hex bytes, zero-filled to 20. */
    public static byte[] hex(String text) {
        // More than 20 parts overflow the array and throw, and an empty text fails in parseInt.
        // For example, "1A 40 1F" gives 1A, 40, 1F followed by 17 zeros.
        byte[] out = new byte[20];
        String[] parts = text.trim().split(" ");
        for (int i = 0; i < parts.length; i++) {
            out[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return out;
    }
}

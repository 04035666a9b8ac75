package com.meltelio.sdk.ble.keepfit.service;

import static org.junit.Assert.fail;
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
import com.meltelio.sdk.ble.keepfit.stubs.Band;
import com.meltelio.sdk.ble.keepfit.stubs.FirstGenerationBand;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** A client app of the service: binds it, and records (or prints) each callback as "name(args)". */
public class Client {
	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Callbacks come from the service's threads, so the list is synchronized.
	 */
	public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
	public final FirstGenerationBand protocol = new FirstGenerationBand();
	public IRemoteService remote;
	private final ServiceController<BluetoothLeService> controller;
	private boolean print;
	public final IServiceCallback callback = (IServiceCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {IServiceCallback.class}, (proxy, method, args) -> {
				// asBinder is the only method not recorded, and each call gets a new Binder.
				if (method.getName().equals("asBinder")) {
					return new Binder();
				}
				StringBuilder call = new StringBuilder(method.getName()).append('(');
				for (int i = 0; args != null && i < args.length; i++) {
					Object a = args[i];
					// A boolean[] is shown by its contents, which matches Arrays.toString in the
					// tests.
					call.append(i > 0 ? ", " : "").append(a instanceof boolean[] ? Arrays.toString((boolean[]) a) : a);
				}
				calls.add(call.append(')').toString());
				if (print) {
					System.out.println("  <- " + call);
				}
				return null;
			});

	/** The band stand-in with this generation's GATT table, switched on and in reach. */
	public Band band(String name, String address) {
		return new Band(name, address, new Band.Table(UUID.fromString(GattUuids.SERVICE), protocol)
				.write(UUID.fromString(GattUuids.TX_CHARACTERISTIC))
				.notify(UUID.fromString(GattUuids.RX_CHARACTERISTIC))).powerOn(app);
	}

	/** Starts the service and binds it as a client app would; registers the callback. */
	public Client(boolean print) throws Exception {
		this.print = print;
		controller = Robolectric.buildService(BluetoothLeService.class).create();
		// bindService for this component then hands out the service's own binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				controller.get().onBind(null));
		app.bindService(new Intent(app, BluetoothLeService.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				remote = IRemoteService.Stub.asInterface(binder);
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Idling runs onServiceConnected, so remote is set before registerCallback.
		idle();
		remote.registerCallback(callback);
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until done holds (at most 5 s). */
	public void until(BooleanSupplier done, Supplier<String> what) throws InterruptedException {
		// 500 rounds of 10 ms come to about 5 s.
		for (int i = 0; i < 500; i++, Thread.sleep(10)) {
			idle();
			if (done.getAsBoolean()) {
				return;
			}
		}
		fail("no " + what.get());
	}

	/** Waits for a callback starting with prefix; returns it. */
	public String await(String prefix) throws InterruptedException {
		String[] found = new String[1];
		until(() -> {
			// Streaming over a synchronized list needs its lock.
			synchronized (calls) {
				found[0] = calls.stream().filter(c -> c.startsWith(prefix)).findFirst().orElse(null);
			}
			return found[0] != null;
		}, () -> prefix + " in " + calls);
		return found[0];
	}

	/** Scans (legacy LE scan), connects to the band and waits for the answers to the time sync and the language. */
	public void connect(Band band) throws Exception {
		remote.scanDevice(true);
		band.advertise();
		String found = await("onScanCallback(" + band.name());
		// The scan is stopped before connecting.
		remote.scanDevice(false);
		// The address is the second field of "onScanCallback(name, address, rssi)".
		remote.connectBt(band.name(), found.split(", ")[1]);
		await("onSetLanguage(1)");
	}

	public void close() {
		controller.destroy();
	}
}

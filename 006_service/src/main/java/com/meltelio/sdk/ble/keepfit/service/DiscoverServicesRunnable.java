/*
 * When run, starts GATT service discovery on the service's current connection after asking for
 * high connection priority, and logs whether discovery started. It reaches mGatt through its
 * GattCallback when it runs, not when it is built.
 */
package com.meltelio.sdk.ble.keepfit.service;

import android.bluetooth.BluetoothGatt;
import android.os.Build;

class DiscoverServicesRunnable implements Runnable {
    final GattCallback callback;

    DiscoverServicesRunnable(GattCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (this.callback.service.mGatt != null) {
            try {
                // requestConnectionPriority exists from API 21; high priority is requested so
                // discovery runs faster.
                if (Build.VERSION.SDK_INT >= 21) {
                    this.callback.service.mGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
                // discoverServices only starts discovery; the returned flag says whether the
                // request was accepted, and it is only logged.
                boolean ok = this.callback.service.mGatt.discoverServices();
                this.callback.service.infoSafe("BluetoothLeService", "delay 1000ms for discoverServices " + ok);
            } catch (Exception e) {
                this.callback.service.infoSafe("BluetoothLeService", "mGattCallback discoveryServiceHandler exception occured.");
            }
        }
    }
}

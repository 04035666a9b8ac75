/*
 * When run, turns on the Bluetooth adapter, which it reaches through the service held by its
 * GattCallback. A null adapter means nothing happens, and an exception from enable() is logged
 * instead of thrown to the thread running the task.
 */
package com.meltelio.sdk.ble.keepfit.service;

class EnableGattRunnable implements Runnable {
    final GattCallback callback;

    EnableGattRunnable(GattCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (this.callback.service.mBluetoothAdapter != null) {
            try {
                this.callback.service.mBluetoothAdapter.enable();
            } catch (NullPointerException e) {
                this.callback.service.infoSafe("BluetoothLeService", "mGattCallback discoveryServiceHandler NullPointerException occured.");
            } catch (Exception e) {
                this.callback.service.infoSafe("BluetoothLeService", "mGattCallback discoveryServiceHandler exception occured.");
            }
        }
    }
}

/*
 * Turns Android GATT events for the connection held by BluetoothLeService into changes of that
 * service's state, into broadcasts, and into calls on the client callback that the remote stub
 * registered. Connection changes drive the flow. On connect, scanning stops and a
 * service-discovery runnable is posted one second later. On disconnect, the userDisconnected flag
 * decides between closing the connection and trying to recover. Notifications, write completions
 * and RSSI readings go to the callback when one is set. Each write completion also sets the
 * service's write-ready flag again.
 */
package com.meltelio.sdk.ble.keepfit.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.RemoteException;

import com.meltelio.sdk.ble.keepfit.service.model.GattUuids;

class GattCallback extends BluetoothGattCallback {
    final BluetoothLeService service;

    GattCallback(BluetoothLeService service) {
        this.service = service;
    }

    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Any exception from the service calls below is printed and swallowed here, so nothing
        // propagates back into the Bluetooth callback thread.
        try {
            this.service.warnSafe("BluetoothLeService", "onConnectionStateChange status " + status + " state " + newState);
            // Status 257: restart the Bluetooth adapter, re-enabling it after a delay
            if (status == 257) {
                this.service.mBluetoothAdapter.disable();
                // The status check and the newState branches are independent, so a 257 status
                // still goes on to the connected or disconnected handling below after the runnable
                // is posted on mainHandler with a 2000 ms delay.
                BluetoothLeService.mainHandler.postDelayed(new EnableGattRunnable(this), 2000);
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // connectBt sets silentReconnect to true before reconnecting; a successful
                // connection clears it here.
                this.service.silentReconnect = false;
                this.service.scanLeDevice(false);
                this.service.sendBroadcastAction(LeServiceConstants.actionGattConnected);
                this.service.infoSafe("BluetoothLeService", String.format("STATE_CONNECTED state[%1$d] mBleState[%2$d]", this.service.discoveryServiceState, BluetoothLeService.connectState));
                // Discovery is not started inline: DiscoverServicesRunnable is posted on
                // delayHandler with a 1000 ms delay, so it runs after this callback has returned.
                this.service.delayHandler.postDelayed(new DiscoverServicesRunnable(this), 1000);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                this.service.warnSafe("BluetoothLeService", "mUserDisconnected " + this.service.userDisconnected);
                // disconnectBt sets userDisconnected before calling disconnect(), so a requested
                // disconnect closes the connection, while an unexpected drop tries to recover
                // unless the adapter is off.
                if (this.service.userDisconnected) {
                    this.service.closeConnection();
                } else if (this.service.mBluetoothAdapter.getState() != BluetoothAdapter.STATE_OFF) {
                    // Status 133 takes its own path: it marks reconnecting, resets scanTimes to 0
                    // and starts a scan, and the return skips reconnectDevice below.
                    if (status == 133) {
                        this.service.reconnecting = true;
                        this.service.scanTimes = 0;
                        this.service.scanLeDevice(true);
                        this.service.infoSafe("BluetoothLeService", "b133 scanLeDevice");
                        return;
                    }
                    // Any other status, with the adapter not off, reconnects directly; here the
                    // argument is true, whereas connectBt passes false.
                    this.service.reconnectDevice(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            this.service.debugSafe("BluetoothLeService", "onServicesDiscovered " + status);
            this.service.sendBroadcastAction(LeServiceConstants.actionGattServicesDiscovered);
            return;
        }
        // The failing status is stored in the static disconnectReason before the error broadcast,
        // so receivers can read it when the broadcast arrives.
        BluetoothLeService.disconnectReason = status;
        this.service.errorSafe("BluetoothLeService", "onServicesDiscovered " + status);
        this.service.sendBroadcastAction(LeServiceConstants.actionGattServicesDiscoveredError);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        this.service.infoSafe("BluetoothLeService", "onCharacteristicRead " + characteristic.getUuid() + " " + status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.service.debugSafe("BluetoothLeService", "onCharacteristicChanged " + characteristic.getUuid());
        // The raw broadcast is sent only while custom UUIDs are off, but the remote callback below
        // gets every notification, as a UUID string plus the value bytes.
        if (!this.service.useCustomUuids) {
            this.service.broadcastCharacteristic(LeServiceConstants.actionDataAvailable, characteristic);
        }
        if (this.service.callback != null) {
            try {
                this.service.callback.onCharacteristicChanged(characteristic.getUuid().toString(), characteristic.getValue());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        this.service.debugSafe("BluetoothLeService", "onCharacteristicWrite " + characteristic.getUuid() + " " + status);
        try {
            if (this.service.callback != null) {
                this.service.callback.onCharacteristicWrite(characteristic.getUuid().toString(), characteristic.getValue(), status);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // The catch sits inside, so the write-ready flag is reset even when the callback throws,
        // and whatever the write status was.
        this.service.setWriteReady(true);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        this.service.warnSafe("BluetoothLeService", "onDescriptorWrite " + status);
        // Only a descriptor write on the characteristic named by GattUuids.READ_CHARACTERISTIC,
        // compared case-insensitively, pushes the current time to the device; other descriptor
        // writes are only logged.
        if (descriptor.getCharacteristic().getUuid().toString().equalsIgnoreCase(GattUuids.READ_CHARACTERISTIC)) {
            this.service.setDeviceTimeNow();
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        try {
            if (this.service.callback != null) {
                // The RSSI value is forwarded whatever the read status was.
                this.service.callback.onGetDeviceRssi(rssi);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}

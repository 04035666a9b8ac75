package com.meltelio.sdk.ble.keepfit.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.RemoteException;

import com.meltelio.sdk.ble.keepfit.service.gatt.GattUuids;
import com.meltelio.sdk.ble.keepfit.service.util.Logger;

/**
 * Bridges GATT events to broadcasts and to the registered client callback. Runs on a Binder
 * thread, and every callback reads service.callback at call time since it may be cleared
 * concurrently.
 */
class GattCallback extends BluetoothGattCallback {
    final BluetoothLeService service;

    GattCallback(BluetoothLeService svc) {
        super();
        service = svc;
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
        try {
            Logger.debug("BluetoothLeService", "onConnectionStateChange status " + status + " state " + newState);
            // The adapter is switched off and back on after 2 s; the null check guards against the
            // adapter being gone by then.
            if (status == 0x00000101) { // 257 == GATT_FAILURE, restart the adapter
                service.bluetoothAdapter.disable();
                BluetoothLeService.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (service.bluetoothAdapter != null) service.bluetoothAdapter.enable();
                    }
                }, 2000);
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A successful connect ends the silent reconnect attempt and stops scanning.
                service.silentReconnect = false;
                service.scanLeDevice(false);
                service.broadcastUpdate(LeServiceConstants.actionGattConnected);
                Logger.info("BluetoothLeService", String.format("STATE_CONNECTED state[%1$d] mBleState[%2$d]", service.discoveryState, BluetoothLeService.mBleState));

                // requestConnectionPriority exists only from API 21.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    service.bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                boolean discoveryResult = service.bluetoothGatt.discoverServices();
                Logger.info("BluetoothLeService", "discoverServices " + discoveryResult);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.debug("BluetoothLeService", "mUserDisconnected " + service.userDisconnected);
                if (service.userDisconnected) {
                    // 断开连接
                    service.closeConnection();
                } else {
                    // No reconnect is tried while Bluetooth is off.
                    if (service.bluetoothAdapter.getState() != BluetoothAdapter.STATE_OFF) {
                        //正常的连接，断开后做一次重连
                        //返回码是133时不发起连接，而是走重新扫描流程
                        if(status == 133){
                            // needOpenGatt marks that the scan should lead to a fresh GATT open
                            // once the device is found again.
                            service.needOpenGatt = true;
                            service.scanRound = 0;
                            service.scanLeDevice(true);
                            Logger.info("BluetoothLeService", "b133 scanLeDevice");
                        }else {
                            service.openGatt(true);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Logger.verbose("BluetoothLeService", "onServicesDiscovered " + status);
            service.broadcastUpdate(LeServiceConstants.actionGattServicesDiscovered);
        } else {
            // Stored so the discovery failure status can be reported later.
            BluetoothLeService.disconnectReason = status;
            Logger.error("BluetoothLeService", "onServicesDiscovered " + status);
            service.broadcastUpdate(LeServiceConstants.actionGattServicesDiscoveredError);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Logger.info("BluetoothLeService", "onCharacteristicRead " + characteristic.getUuid() + " " + status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Logger.verbose("BluetoothLeService", "onCharacteristicChanged " + characteristic.getUuid());
        //发广播
        if (!service.uuidFlag){
            service.broadcastUpdate(LeServiceConstants.actionDataAvailable, characteristic);
        }

        //回调
        if (service.callback != null) {
            try {
                String uuid = characteristic.getUuid().toString();
                byte[] value = characteristic.getValue();
                service.callback.onCharacteristicChanged(uuid, value);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Logger.verbose("BluetoothLeService", "onCharacteristicWrite " + characteristic.getUuid() + " " + status);
        try {
            if (service.callback != null) {
                service.callback.onCharacteristicWrite(characteristic.getUuid().toString(), characteristic.getValue(), status);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Runs even when the write status is a failure or the callback throws, so the write queue
        // never stalls.
        service.setWriteReady(true);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Logger.debug("BluetoothLeService", "onDescriptorWrite " + status);
        String uuid = descriptor.getCharacteristic().getUuid().toString();
        // Time sync is sent once notifications on the notify characteristic have been enabled.
        if (uuid.equals(GattUuids.notifyCharacteristic)) {
            service.setDeviceTimeNow();
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        try {
            if (service.callback != null) {
                service.callback.onGetDeviceRssi(rssi);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}

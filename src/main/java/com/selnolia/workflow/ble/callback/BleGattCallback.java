package com.selnolia.workflow.ble.callback;

import android.bluetooth.BluetoothGatt;

import com.selnolia.workflow.ble.data.BleDevice;
import com.selnolia.workflow.ble.exception.BleException;

public abstract class BleGattCallback {
    public abstract void onStartConnect();

    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
}

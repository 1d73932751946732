package com.selnolia.workflow.ble.callback;

import com.selnolia.workflow.ble.data.BleDevice;

public interface BleConnectCallback {
    /**
     * The connected printer, or null when none could be connected.
     */
    void onDeviceConnected(BleDevice bleDevice);
}

package com.selnolia.workflow.ble.callback;

import com.selnolia.workflow.ble.data.BleDevice;

/**
 * Scan callbacks of scanAndConnect; the device found is then connected with the GATT callbacks.
 */
public abstract class BleScanAndConnectCallback extends BleGattCallback {
    public abstract void onScanStarted(boolean success);

    public abstract void onScanning(BleDevice bleDevice);

    /**
     * The device that matched the scan rule, or null when none was found in time.
     */
    public abstract void onScanFinished(BleDevice scanResult);
}

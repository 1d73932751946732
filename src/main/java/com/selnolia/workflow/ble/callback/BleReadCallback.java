package com.selnolia.workflow.ble.callback;

import com.selnolia.workflow.ble.exception.BleException;

public abstract class BleReadCallback {
    public abstract void onReadSuccess(byte[] data);

    public abstract void onReadFailure(BleException exception);
}

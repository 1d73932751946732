package com.selnolia.workflow.ble.callback;

import com.selnolia.workflow.ble.exception.BleException;

public abstract class BleWriteCallback {
    /**
     * Packet current of total was written; justWrite holds its bytes.
     */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}

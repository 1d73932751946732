package com.selnolia.workflow.ble.callback;

import com.selnolia.workflow.ble.exception.BleException;

public abstract class BleMtuChangedCallback {
    public abstract void onSetMTUFailure(BleException exception);

    public abstract void onMtuChanged(int mtu);
}

package com.selnolia.workflow.ble.data;

import android.text.TextUtils;

public class WriteBleCharacteristic {
    private final String serviceUUID;
    private final String characteristicUUID;

    public WriteBleCharacteristic(String serviceUUID, String characteristicUUID) {
        this.serviceUUID = serviceUUID;
        this.characteristicUUID = characteristicUUID;
    }

    /**
     * False when no characteristic with the asked property was found.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(serviceUUID) && !TextUtils.isEmpty(characteristicUUID);
    }

    public String getServiceUUID() {
        return serviceUUID;
    }

    public String getCharacteristicUUID() {
        return characteristicUUID;
    }
}

/*
 * Saves the name and MAC of the last connected BLE device in a private SharedPreferences file,
 * reads them back as a LastDeviceBean, and blanks them again. Every method reads the context from
 * BlePrintManager.appContext, which must already be non-null.
 */
package com.selnolia.workflow.ble.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.selnolia.workflow.ble.BlePrintManager;
import com.selnolia.workflow.ble.data.LastDeviceBean;

public class BluetoothSPUtils {

    private static final String SP_NAME = "bluetooth_sp";

    private static final String KEY_LAST_CONNECT_DEVICE_NAME = "key_last_connect_device_name";

    private static final String KEY_LAST_CONNECT_DEVICE_MAC = "key_last_connect_device_mac";


    public static void putLastConnectDevice(LastDeviceBean bean) {
        SharedPreferences sp = BlePrintManager.appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // The two values go in two separate editors, each committed asynchronously with apply(),
        // so they are not written as one atomic change.
        sp.edit().putString(KEY_LAST_CONNECT_DEVICE_NAME, bean.getName()).apply();
        sp.edit().putString(KEY_LAST_CONNECT_DEVICE_MAC, bean.getMac()).apply();
    }

    public static LastDeviceBean getLastConnectDevice() {
        SharedPreferences sp = BlePrintManager.appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        LastDeviceBean lastDeviceBean = new LastDeviceBean();
        // Missing keys come back as empty strings, so a device that was never saved and a cleared
        // device give the same bean.
        lastDeviceBean.setName(sp.getString(KEY_LAST_CONNECT_DEVICE_NAME, ""));
        lastDeviceBean.setMac(sp.getString(KEY_LAST_CONNECT_DEVICE_MAC, ""));
        return lastDeviceBean;
    }

    public static void clearLastConnectDevice() {
        SharedPreferences sp = BlePrintManager.appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // Clearing writes empty strings instead of removing the keys, which is why
        // getLastConnectDevice returns "" for both fields afterwards.
        sp.edit().putString(KEY_LAST_CONNECT_DEVICE_NAME, "").apply();
        sp.edit().putString(KEY_LAST_CONNECT_DEVICE_MAC, "").apply();
    }

}

package com.selnolia.workflow.ble.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BleLog {
    private static final String TAG = "BlePrint";
    /**
     * Switched by BleManager.enableLog.
     */
    public static boolean isPrint = true;

    public static void d(String msg) {
        if (isPrint) {
            Log.d(TAG, msg);
        }
    }

    public static void i(String msg) {
        if (isPrint) {
            Log.i(TAG, msg);
        }
    }

    public static String formatDateMSeconds(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(date);
    }
}

package com.selnolia.workflow.utils;

import android.util.Log;

public class LogUtil {
    public static void logd(String tag, String msg) {
        Log.d(tag, msg);
    }
}

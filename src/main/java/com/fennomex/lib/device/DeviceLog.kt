/*
 * Forwards a tagged message to Android logcat at debug level.
 */
package com.fennomex.lib.device

import android.util.Log

object DeviceLog {
    fun logd(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}

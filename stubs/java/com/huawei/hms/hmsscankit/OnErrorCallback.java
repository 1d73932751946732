/*
 * Stand-in for Huawei's scan kit, which no registry serves: receives scanner error codes.
 */
package com.huawei.hms.hmsscankit;

public interface OnErrorCallback {
    void onError(int errorCode);
}

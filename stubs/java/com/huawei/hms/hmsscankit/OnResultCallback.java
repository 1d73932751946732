/*
 * Stand-in for Huawei's scan kit, which no registry serves: receives decoded codes.
 */
package com.huawei.hms.hmsscankit;

import com.huawei.hms.ml.scan.HmsScan;

public interface OnResultCallback {
    void onResult(HmsScan[] result);
}

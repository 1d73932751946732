/*
 * Stand-in for the Aliyun push SDK, which no registry serves: a vendor push channel. Vendor
 * channels need the vendor's own services, so this registers nothing.
 */
package com.alibaba.sdk.android.push.register;

public class MiPushRegister {
    public static void register(android.content.Context context, String appId, String appKey) {
    }
}

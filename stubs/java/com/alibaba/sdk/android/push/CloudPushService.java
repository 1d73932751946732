/*
 * Stand-in for the Aliyun push SDK, which no registry serves: the push service PushUtil drives.
 */
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {
    void register(Context context, CommonCallback callback);

    String getDeviceId();

    void setLogLevel(int level);

    void setPushIntentService(Class<? extends AliyunMessageIntentService> service);

    void bindAccount(String account, CommonCallback callback);

    void unbindAccount(CommonCallback callback);
}

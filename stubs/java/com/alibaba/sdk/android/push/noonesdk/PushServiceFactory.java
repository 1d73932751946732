/*
 * Stand-in for the Aliyun push SDK, which no registry serves. The push server is out of reach, so
 * the service answers from its inputs: register gives a device id kept on the device, bindAccount
 * binds a non-empty account, unbindAccount fails when none is bound. Nothing is ever pushed by a
 * server; a push is delivered by starting the intent service with an action of
 * AliyunMessageIntentService.
 */
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.sdk.android.push.AliyunMessageIntentService;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.UUID;

public class PushServiceFactory {
    private static CloudPushService service;

    public static void init(Context context) {
        if (service == null) {
            service = new LocalPushService(context.getApplicationContext());
        }
    }

    /**
     * Null before init.
     */
    public static CloudPushService getCloudPushService() {
        return service;
    }

    private static class LocalPushService implements CloudPushService {
        private final SharedPreferences prefs;
        private String account;

        LocalPushService(Context context) {
            prefs = context.getSharedPreferences("push_stand_in", Context.MODE_PRIVATE);
        }

        @Override
        public void register(Context context, CommonCallback callback) {
            if (!prefs.contains("device_id")) {
                prefs.edit().putString("device_id", UUID.randomUUID().toString().replace("-", "")).apply();
            }
            callback.onSuccess(getDeviceId());
        }

        @Override
        public String getDeviceId() {
            return prefs.getString("device_id", "");
        }

        @Override
        public void setLogLevel(int level) {
        }

        @Override
        public void setPushIntentService(Class<? extends AliyunMessageIntentService> service) {
        }

        @Override
        public void bindAccount(String account, CommonCallback callback) {
            if (TextUtils.isEmpty(account)) {
                callback.onFailed("INVALID_ACCOUNT", "account is empty");
                return;
            }
            this.account = account;
            callback.onSuccess(account);
        }

        @Override
        public void unbindAccount(CommonCallback callback) {
            if (account == null) {
                callback.onFailed("NO_ACCOUNT", "no account is bound");
                return;
            }
            String unbound = account;
            account = null;
            callback.onSuccess(unbound);
        }
    }
}

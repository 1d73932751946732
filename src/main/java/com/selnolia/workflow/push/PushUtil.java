/*
 * Sets up cloud push delivery for the app and links the device to a user account. initCloudChannel
 * creates the notification channel, initializes PushServiceFactory, registers the device and then
 * the vendor push channels, and sends incoming pushes to PhMessageIntentService. bindAccount and
 * unbindAccount use the same service obtained from PushServiceFactory, so they rely on
 * initCloudChannel having run first. Each asynchronous result is only written to the log through
 * PhLogModule and is never returned to the caller.
 */
package com.selnolia.workflow.push;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.huawei.HuaWeiRegister;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.sdk.android.push.register.MiPushRegister;
import com.alibaba.sdk.android.push.register.OppoRegister;
import com.alibaba.sdk.android.push.register.VivoRegister;
import com.ph.phlog.PhLogModule;
import com.selnolia.workflow.MainActivity;
import com.selnolia.workflow.utils.LogUtil;

public class PushUtil {
    /**
     * Prefix for every log line written by this class.
     */
    private static String TAG = "PhPush:PopupPush";

	/**
	 * Opens MainActivity with a plain explicit intent that carries no extras or flags.
	 */
	public static void toActivity(Context context) {
		Intent intent=new Intent();
		intent.setClass(context, MainActivity.class);
		context.startActivity(intent);
	}

    /**
     * 初始化阿里云通道
     */
    public static void initCloudChannel(Application applicationContext) {
        // The channel is created first so that channel "1" already exists on Android 8 and later
        // before any push can arrive.
        createNotificationChannel(applicationContext.getApplicationContext());
        PushServiceFactory.init(applicationContext.getApplicationContext());
        final CloudPushService pushService = PushServiceFactory.getCloudPushService();
        // Registration is asynchronous, so the device id is read inside onSuccess, after
        // registration has completed, and a failure is only logged.
        pushService.register(applicationContext.getApplicationContext(), new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                PhLogModule.nativeWrite(TAG + " init cloudchannel success" + ":" + response+ " deviceid:"+pushService.getDeviceId());
            }
            @Override
            public void onFailed(String errorCode, String errorMessage) {
                PhLogModule.nativeWrite(TAG + " init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
            }
        });
        // These settings are applied as soon as register() returns, without waiting for its
        // callback.
        pushService.setLogLevel(Log.VERBOSE);
        // Push messages and notification events received by the service are passed to
        // PhMessageIntentService.
        pushService.setPushIntentService(PhMessageIntentService.class);
        // Vendor channels are registered after the main service; HuaWeiRegister receives the
        // Application itself, while the others receive its application context.
        HuaWeiRegister.register(applicationContext);
        MiPushRegister.register(applicationContext.getApplicationContext(), "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
        // OPPO通道放在后面
        OppoRegister.register(applicationContext.getApplicationContext(), "YOUR_OPPO_APP_KEY", "YOUR_OPPO_APP_SECRET");
        VivoRegister.register(applicationContext.getApplicationContext());
    }


    /**
     * Below API 26 notification channels do not exist, so this method does nothing there; on newer
     * versions it creates channel "1" with high importance, vibration on and lights off.
     */
    private static void createNotificationChannel(Context applicationContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel mChannel = new NotificationChannel("1", "普通通知", NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription("普通通知信息");
            mChannel.enableLights(false);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            // Android reads this array as alternating wait and vibrate times in milliseconds, so
            // it starts with a 100 ms pause and then vibrates for 200 ms.
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            mNotificationManager.createNotificationChannel(mChannel);
        }
    }


	/**
	 * Sends an unbind request and then a bind request; both calls are asynchronous, and each only
	 * logs its outcome.
	 */
	public static void bindAccount(final String account) {
        unbindAccount();
        LogUtil.logd(TAG,"bind account:" + account);
        CloudPushService pushService = PushServiceFactory.getCloudPushService();
        // If the factory returns no service, the bind is skipped without any error.
        if(pushService != null) {
            pushService.bindAccount(account, new CommonCallback() {
                @Override
                public void onSuccess(String response) {
                    PhLogModule.nativeWrite(TAG + " bind account:" + account + " success");
                }

                @Override
                public void onFailed(String errorCode, String errorMsg) {
                    PhLogModule.nativeWrite(TAG + " bind account:" + account + " failed.errorCode: " + errorCode + ", errorMsg:" + errorMsg);
                }
            });
        }
	}

	/**
	 * Detaches whatever account is bound to this device; bindAccount also calls it before each
	 * bind.
	 */
	public static void unbindAccount() {
        PhLogModule.nativeWrite(TAG + " unbindAccount");
        CloudPushService pushService = PushServiceFactory.getCloudPushService();
        if(pushService != null) {
            pushService.unbindAccount(new CommonCallback() {
                @Override
                public void onSuccess(String response) {
                    PhLogModule.nativeWrite(TAG + " unbind account success");
                }

                @Override
                public void onFailed(String errorCode, String errorMsg) {
                    PhLogModule.nativeWrite(TAG + " unbind account failed. errorCode: " + errorCode + ", errorMsg:" + errorMsg);
                }
            });
        }
	}


}

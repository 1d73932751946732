/*
 * JS module for push account binding and badge setting. It is also a static meeting point between
 * push components and JS. Each constructor call stores the latest React context, which
 * PhMessageIntentService reads to emit events. mPushMessageMap is written when a notification is
 * opened and is read once by getPushMessageMap, which then clears it. Binding, unbinding and badge
 * updates run through HandlerUtil.
 */
package com.selnolia.workflow.push;

import android.app.Activity;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.ph.phlog.PhLogModule;
import com.selnolia.workflow.utils.HandlerUtil;

import java.util.Map;

public class NotificationManager extends ReactContextBaseJavaModule {
    /**
     * Holds at most one pending map. A later setPushMessageMap replaces one JS has not read yet.
     */
    private static Map<String, String> mPushMessageMap;
    /**
     * Stays null until a module instance is constructed, and each new instance overwrites it.
     */
    private static  ReactApplicationContext context;
    public static  final ReactApplicationContext getContext(){
        return context;
    }

    public NotificationManager(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    /**
     * 绑定用户
     * @param userId
     */
    @ReactMethod
    public void bindUserId(final String userId) {
        HandlerUtil.post(new Runnable() {
            @Override
            public void run() {
                // A null or empty userId skips binding, and JS gets no result either way.
                if (!TextUtils.isEmpty(userId)) {
                    PushUtil.bindAccount(userId);
                }
            }
        });
    }

    @ReactMethod
    public void unbindUser(){
        HandlerUtil.post(new Runnable() {
            @Override
            public void run() {
                PushUtil.unbindAccount();
            }
        });
    }

    @ReactMethod
    public void setBadgeNum(final String num){
        PhLogModule.nativeWrite("NotificationManager setBadgeNum:" + num );
        // num must be a decimal integer string; otherwise Integer.parseInt throws inside the
        // runnable, and nothing here catches it. With no current Activity, nothing happens.
        HandlerUtil.postDelay(new Runnable() {
            @Override
            public void run() {
            Activity activity = getCurrentActivity();
            if(activity != null){
                BadgeUtil.setBadgeNum(activity,Integer.parseInt(num));
            }
            }
        },10L);
    }

    @ReactMethod
    public void getPushMessageMap(final Promise promise) {
        // Resolves with a copy of the map, or with null, and never rejects. Clearing afterwards
        // means a second call returns null until another notification is opened. If copying
        // throws, clearPushMsg is skipped and the map stays.
        try {
            if (mPushMessageMap != null) {
                WritableMap map = Arguments.createMap();
                for (Map.Entry<String, String> entry : mPushMessageMap.entrySet()) {
                    PhLogModule.nativeWrite("NotificationManager getPushMessageMap:" + entry.getKey() + " value=" + entry.getValue());
                    map.putString(entry.getKey(), entry.getValue());
                }
                promise.resolve(map);
            } else {
                PhLogModule.nativeWrite("NotificationManager getPushMessageMap: 没有数据");
                promise.resolve(null);
            }
            clearPushMsg();
        } catch (Exception e) {
            PhLogModule.nativeWrite("NotificationManager getPushMessageMap:"+e.getMessage());
            promise.resolve(null);
        }
    }

    public static void clearPushMsg() {
        mPushMessageMap = null;
    }

    public static void setPushMessageMap(Map<String, String> pushMessageMap) {
        NotificationManager.mPushMessageMap = pushMessageMap;
    }

    @Override
    public String getName() {
        return "NotificationManager";
    }


}

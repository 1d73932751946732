/*
 * Takes push SDK callbacks and turns them into badge updates and JS events. A received
 * notification sets the badge from its extras and emits "AliNotifyEvent". A data message emits
 * "AliMessageEvent". An opened notification parses its JSON extras, sets the badge and emits
 * "onNotifyMessage" with the title, the content and every extra key. Events go out through
 * NotificationManager's static context, so they reach JS only after that module exists.
 */
package com.selnolia.workflow.push;

import android.content.Context;

import com.alibaba.sdk.android.push.AliyunMessageIntentService;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.ph.phlog.PhLogModule;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PhMessageIntentService extends AliyunMessageIntentService {
    private static final String TAG = "PhMessageIntentService";


    /**
     * 收到推送通知，更新角标并通知到RN
     */
    @Override
    protected void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
        PhLogModule.nativeWrite("PhMessageIntentService onNotification 收到一条推送通知 ： " + title + ", summary:" + summary);
        // The service itself is the Context here; the badge comes from extraMap's "badge" entry.
        BadgeUtil.setBadgeNum(this,extraMap);
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("title",title);
        // The summary is sent under "content", the same key that onNotificationOpened uses.
        writableMap.putString("content",summary);
        sendEvent(NotificationManager.getContext(),"AliNotifyEvent" ,writableMap);
    }

    /**
     * 收到推送消息，通知到RN
     */
    @Override
    protected void onMessage(Context context, CPushMessage cPushMessage) {
        PhLogModule.nativeWrite("PhMessageIntentService onMessage 收到一条推送消息 ： " + cPushMessage.getTitle() + ", content:" + cPushMessage.getContent());
        WritableMap writableMap = Arguments.createMap();
        // Only the content is sent; the message title is logged but not passed on.
        writableMap.putString("content",cPushMessage.getContent());
        sendEvent(NotificationManager.getContext(),"AliMessageEvent" ,writableMap);
    }

    /**
     * 点击通知时回调，更新角标并把通知内容和extraMap中的字段通知到RN
     *
     * @param extraMap JSON格式的附加参数，包含badge
     */
    @Override
    protected void onNotificationOpened(Context context, String title, String summary, String extraMap) {
        PhLogModule.nativeWrite("PhMessageIntentService onNotificationOpened ：  : " + title + " : " + summary + " : " + extraMap);
        try {
            // Here extraMap is a JSON string, not a map. A missing or non-integer "badge" leaves
            // the badge as it is, and the event is still sent to JS.
            JSONObject jsonObject = new JSONObject(extraMap);
            try {
                int badge = jsonObject.getInt("badge");
                BadgeUtil.setBadgeNum(this,badge);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //组装消息
            WritableMap writableMap = Arguments.createMap();
            writableMap.putString("content",summary);
            writableMap.putString("title",title);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String next =  keys.next();
                 // Every value is turned into a string, so {"badge":3,"id":"a"} adds badge "3" and
                 // id "a". An extra named "title" or "content" overwrites the value put above.
                 writableMap.putString(next,jsonObject.get(next).toString());
            }

            //通知到RN
            sendEvent(NotificationManager.getContext(),"onNotifyMessage" ,writableMap);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Needs NotificationManager to have been created; before that there is no JS to send to, and
     * the event is dropped.
     */
    private void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        if (reactContext == null) {
            return;
        }
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    /**
     * onNotificationClickedWithNoAction 点击通知后不进行跳转时回调该方法，只更新角标
     */
    @Override
    protected void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap) {
        PhLogModule.nativeWrite("PhMessageIntentService onNotificationClickedWithNoAction ：  : " + title + " : " + summary + " : " + extraMap);
        try {
            JSONObject jsonObject = new JSONObject(extraMap);
            // A missing or non-integer "badge", or invalid JSON, leaves the badge unchanged. This
            // path never sends anything to JS.
            int badge = jsonObject.getInt("badge");
            BadgeUtil.setBadgeNum(this,badge);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNotificationRemoved(Context context, String messageId) {
        // Only logged; the badge and JS are left alone.
        PhLogModule.nativeWrite("PhMessageIntentService onNotificationRemoved ： " + messageId);
    }

    /**
     * @param openType     打开方式
     */
    @Override
    protected void onNotificationReceivedInApp(Context context, String title, String summary, Map<String, String> extraMap, int openType, String openActivity, String openUrl) {
        PhLogModule.nativeWrite("PhMessageIntentService onNotificationReceivedInApp ：  : " + title + " : " + summary + "  " + extraMap + " : " + openType + " : " + openActivity + " : " + openUrl);
    }
}

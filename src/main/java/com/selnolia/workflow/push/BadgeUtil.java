/*
 * Sets the launcher icon badge count, using a different method for each device manufacturer. These
 * are a launcher content-provider call, a notification whose message count is set by reflection,
 * or a broadcast to the launcher. The map overload reads "badge" from push extras and passes it to
 * the int overload, which chooses by Build.MANUFACTURER. Every other manufacturer leaves the badge
 * untouched. Each step is logged through PhLogModule.
 */
package com.selnolia.workflow.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.ph.phlog.PhLogModule;
import com.selnolia.workflow.MainActivity;
import com.selnolia.workflow.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class BadgeUtil {
    private static String TAG="PhPush:" + "BadgeUtil";
    /**
     * This class name is sent with the provider call and the broadcast to name the badged
     * activity. It is a splash activity class, not MainActivity.
     */
    private static String MAIN_ACTIVITY = "com.zoontek.rnbootsplash.RNBootSplashActivity";
    public static void setBadgeNum(Context context, Map<String, String> extraMap) {
        PhLogModule.nativeWrite(TAG + " setBadgeNum:" + extraMap);
        // A null map, or a missing or empty "badge", does nothing. A non-numeric value throws
        // inside the try and is only printed. For example, {"badge":"3"} leads to
        // setBadgeNum(context, 3).
        if (extraMap != null) {
            try {
                String badgeStr = extraMap.get("badge");
                PhLogModule.nativeWrite(TAG + " setBadgeNum:badge---" + badgeStr);
                if (!TextUtils.isEmpty(badgeStr)) {
                    setBadgeNum(context, Integer.valueOf(badgeStr));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void setBadgeNum(Context context, int num) {
        PhLogModule.nativeWrite(TAG + " setBadgeNum:" + num + "---" + Build.MANUFACTURER);
        // The match is exact apart from case, so a manufacturer string that merely contains one of
        // these names is not matched.
        if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            setBadgeNumByXiaoMi(context, num);
        } else if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            setBadgeNumByHuaWei(context, num);
        } else if ("vivo".equalsIgnoreCase(Build.MANUFACTURER)) {
            setBadgeNumByVIVO(context, num);
        }
    }

    public static boolean setBadgeNumByHuaWei(Context context, int badgeNumber) {
        PhLogModule.nativeWrite(TAG + " setBadgeNumByHuaWei:" + badgeNumber);
        try {
            Bundle extra = new Bundle();
            extra.putString("package", context.getPackageName());
            extra.putString("class", MAIN_ACTIVITY);
            extra.putInt("badgenumber", badgeNumber);
            // Any exception from the provider call, such as the provider not being present, makes
            // this return false.
            context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, extra);
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean setBadgeNumByXiaoMi(Context context, int badgeNumber) {
        PhLogModule.nativeWrite(TAG + "setBadgeNumByXiaoMi" + badgeNumber + "--" + context.getClass().getName());
        android.app.NotificationManager nm = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return false;
        // The previous badge notification under this fixed id is cancelled first, so the new count
        // replaces the old one. A count of 0 or less therefore clears the badge and returns true.
        nm.cancel(10086);

        if (badgeNumber <= 0) return true;
        // 8.0以上
        if (Build.VERSION.SDK_INT >= 26) {
            // This channel has badges turned on, and creating it again with the same id on later
            // calls is allowed.
            NotificationChannel channel = new NotificationChannel("badge", "桌面图标角标通知", android.app.NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(true);
            nm.createNotificationChannel(channel);
        }
        try {
            Intent intent = new Intent(context, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            Notification notification = new NotificationCompat.Builder(context, "badge")
                    .setContentTitle(context.getResources().getString(context.getApplicationInfo().labelRes))
                    .setContentText("您有" + badgeNumber + "条未读消息")
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_workflow_launcher))
                    .setSmallIcon(R.mipmap.ic_workflow_launcher)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setChannelId("badge")
                    .setNumber(badgeNumber)
                    .setBadgeIconType(Notification.BADGE_ICON_SMALL)
                    .build();

            // 通过反射设置MIUI的extraNotification消息数作为角标
            Field field = notification.getClass().getDeclaredField("extraNotification");
            Object extraNotification = field.get(notification);
            Method method = extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
            method.invoke(extraNotification, badgeNumber);
            nm.notify(10086, notification);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public static boolean setBadgeNumByVIVO(Context context, int badgeNumber) {
        try {
            PhLogModule.nativeWrite(TAG + " setBadgeNumByVIVO:" + badgeNumber);
            Intent intent = new Intent();
            intent.setAction("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
            intent.putExtra("packageName", context.getPackageName());
            intent.putExtra("className", MAIN_ACTIVITY);
            intent.putExtra("notificationNum", badgeNumber);
            // sendBroadcast does not confirm that anything received the broadcast, so true only
            // means it was sent.
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

}

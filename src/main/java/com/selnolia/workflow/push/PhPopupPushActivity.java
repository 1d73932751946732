/*
 * Activity the push SDK opens for notifications sent through system channels. It sets its layout
 * and passes itself to PushUtil.toActivity. When the SDK reports the opened notice, it updates the
 * badge, stores the extras for JS and finishes.
 */
package com.selnolia.workflow.push;

import android.os.Bundle;

import com.alibaba.sdk.android.push.AndroidPopupActivity;
import com.ph.phlog.PhLogModule;
import com.selnolia.workflow.R;

import java.util.Map;

public class PhPopupPushActivity extends AndroidPopupActivity {
    private static String TAG="PhPush:" + "PopupPush";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phpoppush);
        PushUtil.toActivity(this);

    }

    @Override
    protected void onSysNoticeOpened(String title, String content, Map<String, String> extraMap) {
        PhLogModule.nativeWrite(TAG + " Receive ThirdPush notification, title: " + title + ", content: " + content + ", extraMap: " + extraMap);

        // If extraMap is null, the badge call does nothing and the stored null clears any pending
        // map.
        BadgeUtil.setBadgeNum(this,extraMap);
        // Kept until JS reads it through NotificationManager.getPushMessageMap.
        NotificationManager.setPushMessageMap(extraMap);
        finish();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {}
}

/*
 * Stand-in for the Aliyun push SDK, which no registry serves: the activity a vendor channel opens
 * for a notification. Its intent's "title", "summary" and "extraMap" (a JSON object string) go to
 * onSysNoticeOpened.
 */
package com.alibaba.sdk.android.push;

import android.app.Activity;
import android.os.Bundle;

import java.util.Map;

public abstract class AndroidPopupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onSysNoticeOpened(getIntent().getStringExtra("title"), getIntent().getStringExtra("summary"),
                AliyunMessageIntentService.toMap(getIntent().getStringExtra("extraMap")));
    }

    protected abstract void onSysNoticeOpened(String title, String content, Map<String, String> extraMap);
}

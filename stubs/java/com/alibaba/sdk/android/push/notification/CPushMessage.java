/*
 * Stand-in for the Aliyun push SDK, which no registry serves: a pass-through push message.
 */
package com.alibaba.sdk.android.push.notification;

public class CPushMessage {
    private final String title;
    private final String content;

    public CPushMessage(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}

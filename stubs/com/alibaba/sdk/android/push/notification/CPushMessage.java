// Stand-in for Alibaba EMAS push's message (not served): a pass-through message as the receiver
// gets it.
package com.alibaba.sdk.android.push.notification;

public class CPushMessage {
    private final String appId, messageId, title, content, traceInfo;

    public CPushMessage(String appId, String messageId, String title, String content, String traceInfo) {
        this.appId = appId;
        this.messageId = messageId;
        this.title = title;
        this.content = content;
        this.traceInfo = traceInfo;
    }

    public String getAppId() { return appId; }

    public String getMessageId() { return messageId; }

    public String getTitle() { return title; }

    public String getContent() { return content; }

    public String getTraceInfo() { return traceInfo; }
}

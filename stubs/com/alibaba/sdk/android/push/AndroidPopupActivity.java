// Stand-in for Alibaba EMAS push's AndroidPopupActivity (not served), the screen a vendor
// channel opens on a notification tap. The SDK's own payload is read from the extras title,
// summary and extraMap (JSON text): present, it goes to onSysNoticeOpened; not valid JSON, to
// onParseFailed; absent, the intent goes to onNotPushData.
package com.alibaba.sdk.android.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class AndroidPopupActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String summary = intent.getStringExtra("summary");
        if (title == null && summary == null) {
            onNotPushData(intent);
            return;
        }
        Map<String, String> extraMap = new HashMap<>();
        try {
            String raw = intent.getStringExtra("extraMap");
            JSONObject object = new JSONObject(raw == null ? "{}" : raw);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extraMap.put(key, object.optString(key));
            }
        } catch (Exception e) {
            onParseFailed(intent);
            return;
        }
        onSysNoticeOpened(title, summary, extraMap);
    }

    protected abstract void onSysNoticeOpened(String title, String summary, Map<String, String> extraMap);

    public void onNotPushData(Intent intent) {
    }

    public void onParseFailed(Intent intent) {
    }
}

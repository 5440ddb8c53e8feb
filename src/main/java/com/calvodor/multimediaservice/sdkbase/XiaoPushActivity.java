/*
 * Activity opened for a push message: it reads the MiPushMessage from the intent extra
 * key_message, logs its content and triggers a server message fetch through
 * ApiRequester.getMessage; the pushed content is not used otherwise.
 */
package com.calvodor.multimediaservice.sdkbase;

import android.app.Activity;
import android.os.Bundle;

import com.calvodor.multimediaservice.sdkbase.http.ApiRequester;
import com.calvodor.multimediaservice.sdkbase.util.RKCloudLog;
import com.xiaomi.mipush.sdk.MiPushMessage;

/**
 * 读取推送消息并拉取新消息的 activity
 */
public class XiaoPushActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MiPushMessage message = (MiPushMessage) getIntent().getSerializableExtra(
                "key_message");
        RKCloudLog.e("XiaoPushActivity", "action = " + message.getContent());
        ApiRequester.getInstance().getMessage();
    }

}

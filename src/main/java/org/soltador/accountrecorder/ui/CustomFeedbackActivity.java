package org.soltador.accountrecorder.ui;

import android.app.Activity;
import android.os.Bundle;

import com.umeng.fb.UMFeedbackService;

/**
 * 用户反馈: opens the feedback SDK's screen, as the main menu does, and closes itself.
 */
public class CustomFeedbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UMFeedbackService.openUmengFeedbackSDK(this);
        finish();
    }
}

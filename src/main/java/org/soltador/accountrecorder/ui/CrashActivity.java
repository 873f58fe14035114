/*
 * Shows a crash screen with two exits: the cancel button relaunches StartUpActivity, and the other
 * button opens the Umeng feedback screen. Both paths then call finish(), so this screen is closed
 * in either case.
 */
package org.soltador.accountrecorder.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.umeng.fb.UMFeedbackService;

import org.soltador.accountrecorder.R;

public class CrashActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crash_activity);
        setTitle("崩溃了");
        Button btnCancel = (Button)findViewById(R.id.btnCancel);
        Button btnSure = (Button)findViewById(R.id.btnNext);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CrashActivity.this, StartUpActivity.class);
                startActivity(intent);
                finish();
            }
        });
        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish() runs right after the feedback screen is launched, so pressing back from
                // the feedback screen does not return to this crash screen.
                UMFeedbackService.openUmengFeedbackSDK(CrashActivity.this);
                finish();
            }
        });
    }

}

/*
 * Shows the about screen and wires each of its buttons to a destination outside this screen: a
 * chat opened through Utility.startQQWPA, two pages opened in WebBrowserActivity, an app-store
 * page on some devices, and a profile page opened by Utility.lanchSinaWeiboUserInfoActivity. All
 * wiring happens once in onCreate, and the activity keeps no fields of its own.
 */
package org.soltador.accountrecorder.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_layout);

        setTitle(getString(R.string.aboutMyAcccountRecorder));

        View btnChat = findViewById(R.id.chat);

        btnChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id and greeting are passed as given; what the chat window shows is decided
                // inside Utility.startQQWPA.
                Utility.startQQWPA(AboutActivity.this, "123456789", "hello");
            }
        });

        View fqaButton = findViewById(R.id.fqaButton);
        fqaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, WebBrowserActivity.class);
                // WebBrowserActivity takes the page to load from the "url" extra; the account-info
                // button below uses the same key.
                intent.putExtra("url", "http://app-site.example/fqa.html");
                startActivity(intent);
            }
        });

        View btnPayVersion = findViewById(R.id.aboutPay);
        TextView textHint = (TextView)findViewById(R.id.textHint);
        // Only devices whose Build.DEVICE starts with "mx" or "m9" get the pay hint text and a
        // click listener on the pay row. On any other device the row has no listener, so tapping
        // it does nothing. The right-hand drawable is hidden in both branches.
        if(!Build.DEVICE.startsWith("mx2") && !Build.DEVICE.startsWith("mx")
                && !Build.DEVICE.startsWith("m9")) {
            View v =  findViewById(R.id.aboutPayRightDrawable);
            v.setVisibility(View.GONE);
        }else{
            textHint.setText(getString(R.string.payHint));
            View v =  findViewById(R.id.aboutPayRightDrawable);
            v.setVisibility(View.GONE);
            btnPayVersion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The "mstore:" scheme is resolved by whichever installed app registers it for
                    // ACTION_VIEW.
                    Uri appUri=  Uri.parse("mstore:http://app.meizu.com/phone/apps/YOUR_APP_ID");
                    Intent intent = new Intent(Intent.ACTION_VIEW, appUri);
                    startActivity(intent);
                }
            });
        }

        Button btnFollowWeibo = (Button)findViewById(R.id.follow);
        btnFollowWeibo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The helper returns false when it could not open the page, and the toast then
                // tells the user the client app may not be installed.
                boolean ret = Utility.lanchSinaWeiboUserInfoActivity(AboutActivity.this);
                if(!ret) {
                    Toast.makeText(AboutActivity.this, "打开微博页面失败，您可能没有安装新浪微博客户端!", Toast.LENGTH_LONG).show();
                }
            }
        });

        View btnFollowWeiXin = findViewById(R.id.weixinInfo);
        btnFollowWeiXin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, WebBrowserActivity.class);
                intent.putExtra("url", "http://app-site.example");
                startActivity(intent);
            }
        });

    }
}

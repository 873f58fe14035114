/*
 * Final step of registration: after showing a cloud-service hint, onNext reads the username and
 * password from the sync config, hashes the password and calls the register API. The response
 * callback sets RESULT_OK on server code 0 and RESULT_CANCELED otherwise, finishing in both cases
 * so that RegisterActivity can react.
 */
package org.soltador.accountrecorder.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.data.HttpResult;
import org.soltador.http.IHttpResponse;
import org.soltador.http.WDZBAPI;
import org.soltador.http.WDZBRequest;
import org.soltador.oauth.MD5Util;

public class RegisterHintActivity extends SyncHintActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("注册向导");
        setSubTitle("");
        ImageView imageView = (ImageView) findViewById(R.id.imageView1);
        TextView textView = (TextView) findViewById(R.id.textHint);

        imageView.setImageResource(R.drawable.sync_hint);
        imageView.setImageResource(R.drawable.cloud);
        textView.setText(getString(R.string.syncHint));
        textView.setText("注册云服务后，可登录云服务进行数据同步，请牢记账号和密码！");
    }

    @Override
    protected void onNext() {
        // Message 0 is sent before the request and message 1 at the start of the response
        // callback, for success and failure alike.
        mHandler.sendEmptyMessage(0);
        String username = mSyncConfig.getString("username", "");
        String password = mSyncConfig.getString("password", "");
        // The password is MD5-hashed twice, the second pass hashing the output of the first, and
        // only that result is sent.
        String pswd = MD5Util.MD5Encode(password);
        pswd = MD5Util.MD5Encode(pswd);

        WDZBAPI.register(username, pswd, "", "", new WDZBRequest(
                new IHttpResponse<HttpResult>() {

                    @Override
                    public void onResponse(HttpResult result) {
                        mHandler.sendEmptyMessage(1);
                        // On success the server's own message is shown; a null result falls back
                        // to a fixed connection-error text.
                        if (result != null && result.code == 0) {
                            Toast.makeText(RegisterHintActivity.this,
                                    result.msg, Toast.LENGTH_LONG).show();
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            Toast.makeText(RegisterHintActivity.this,
                                    result != null ? result.msg : "连接服务器出错", Toast.LENGTH_LONG).show();
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    }
                }));
    }
}

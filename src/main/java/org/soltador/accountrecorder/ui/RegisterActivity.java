/*
 * Reuses the login screen as a registration form: onCreate hides the register and forgot-password
 * links, changes the title and hint, and shows a password confirmation field. checkInput adds a
 * confirmation match on top of the parent's checks. onNext hands the credentials to
 * RegisterHintActivity, and its success result closes this screen as well.
 */
package org.soltador.accountrecorder.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.sync.AbstractSyncSource;

public class RegisterActivity extends LoginActivity {

    EditText mConfirmEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView register = (TextView) findViewById(R.id.register);
        register.setVisibility(View.GONE);

        setTitle("注册云服务");
        TextView loginHint = (TextView) findViewById(R.id.loginHint);
        loginHint.setText("建议使用163、126、QQ、sina等邮箱");

        TextView forgetPassword = (TextView) findViewById(R.id.forget_password);
        forgetPassword.setVisibility(View.GONE);

        mConfirmEditText = (EditText) findViewById(R.id.confirmPwd);
        mConfirmEditText.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one started in onNext; RegisterHintActivity returns RESULT_OK only
        // after the server accepts the registration, otherwise this form stays open for another
        // try.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    @Override
    protected boolean checkInput() {

        // The confirmation is compared only after the parent's checks pass; a mismatch shows a
        // toast and returns false.
        boolean needCheck = super.checkInput();
        if (needCheck) {
            String confirmPwd = mConfirmEditText.getText().toString();
            if (!confirmPwd.equals(mPassword)) {
                Toast.makeText(this, "再次密码输入不一样", Toast.LENGTH_LONG).show();
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onNext(String mUsername, String mPassword) {
        Intent syncHintIntent = new Intent(this, RegisterHintActivity.class);
        // sync type 4 selects the register flow
        syncHintIntent.putExtra("type", 4);
        syncHintIntent.putExtra("isSync", true);
        // RegisterHintActivity reads username and password back from its mSyncConfig, and the
        // isSync flag is passed alongside.
        Bundle syncConfig = AbstractSyncSource.createSyncConfig(mUsername,
                mPassword);
        syncHintIntent.putExtra("sync_config", syncConfig);
        startActivityForResult(syncHintIntent, 1);
    }
}

/*
 * Signs the user in to the sync account on a worker thread and reports back to the UI through
 * mHandler. onClick checks the fields with checkInput and hands them to onNext, which checks the
 * network, shows the wait dialog and then runs auth when justForAuth is set, or enableSync
 * otherwise. On success each path hides the dialog, stores the account, shows a toast and finishes
 * with RESULT_OK. On failure it hides the dialog and sends the error text through showError.
 * checkInput and onNext are protected so subclasses can reuse the fields and button with their own
 * next step.
 */
package org.soltador.accountrecorder.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.sync.AbstractSyncSource;
import org.soltador.accountrecorder.sync.ILoginListener;
import org.soltador.accountrecorder.sync.ISyncSource;
import org.soltador.accountrecorder.sync.Sync;
import org.soltador.oauth.OAuthInvalidTokenException;
import org.soltador.utils.Feedback;

/**
 * 登录云服务 (the app's own account). A normal login turns sync on with Sync.TYPE_WDZB. With the
 * extra justForAuth it only signs in again and stores the account, then returns RESULT_OK.
 * RegisterActivity reuses this screen and replaces onNext.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    EditText mUserNameEditText;
    EditText mPasswordEditText;
    protected String mUsername = "";
    /**
     * Set by checkInput just before onNext runs; they start empty, not null.
     */
    protected String mPassword = "";

    /**
     * Created on the first show and reused for later attempts.
     */
    ProgressDialog mWaitDialog;
    // 0 shows the wait dialog, 1 hides it, 2 shows obj as a toast
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (mWaitDialog == null) {
                        mWaitDialog = new ProgressDialog(LoginActivity.this);
                        mWaitDialog.setMessage("正在登录...");
                    }
                    mWaitDialog.show();
                    break;
                case 1:
                    // In this class code 1 is only sent after onNext has sent code 0, so the
                    // dialog exists by then.
                    mWaitDialog.dismiss();
                    break;
                case 2:
                    Toast.makeText(LoginActivity.this, String.valueOf(msg.obj), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);
        setTitle("登录云服务");

        mUserNameEditText = (EditText) findViewById(R.id.login_name);
        mPasswordEditText = (EditText) findViewById(R.id.login_pwd);
        // Prefills the username from the "username" extra; the password field stays empty.
        mUserNameEditText.setText(getIntent().getStringExtra("username"));

        findViewById(R.id.login_button).setOnClickListener(this);
        findViewById(R.id.register).setOnClickListener(this);
        findViewById(R.id.forget_password).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_button:
                if (checkInput()) {
                    // Uses the values checkInput just stored, not the raw field text.
                    onNext(mUsername, mPassword);
                }
                break;
            case R.id.register:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.forget_password: {
                // 密码在账号网页上找回
                Intent intent = new Intent(this, WebBrowserActivity.class);
                // The trimmed username is URI-encoded into the query, so spaces or symbols in it
                // cannot break the query string.
                intent.putExtra("url", "http://profile.example/account?account="
                        + Uri.encode(mUserNameEditText.getText().toString().trim()));
                startActivity(intent);
            }
                break;
        }
    }

    /**
     * Reads the fields into mUsername and mPassword; both must be filled in.
     */
    protected boolean checkInput() {
        mUsername = mUserNameEditText.getText().toString().trim();
        // The username is trimmed but the password is not, so leading or trailing spaces stay part
        // of the password.
        mPassword = mPasswordEditText.getText().toString();
        if (TextUtils.isEmpty(mUsername) || TextUtils.isEmpty(mPassword)) {
            Toast.makeText(this, "用户名或密码不能为空！", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Signs in on a worker thread.
     */
    protected void onNext(final String user, final String pwd) {
        // Checked on the UI thread before the wait dialog is shown, so an offline attempt shows
        // only the toast.
        if (!Utility.isNetworkAvailable(this)) {
            Toast.makeText(this, "网络不可用,请检查网络！", Toast.LENGTH_LONG).show();
            return;
        }
        // Read here on the UI thread and captured as final for the worker.
        final boolean justForAuth = getIntent().getBooleanExtra("justForAuth", false);
        mHandler.sendEmptyMessage(0);
        new Thread(new Runnable() {
            public void run() {
                if (justForAuth) {
                    auth(user, pwd);
                } else {
                    enableSync(user, pwd);
                }
            }
        }).start();
    }

    /**
     * Logs in through Sync with the own-server type and turns sync on, as SyncHintActivity does.
     */
    private void enableSync(String user, String pwd) {
        Sync sync = Sync.getInstance(this);
        // After reset the instance is fetched again, so the settings below go onto the one
        // getInstance returns after the reset, not the old reference.
        sync.reset();
        sync = Sync.getInstance(this);
        sync.setSyncType(Sync.TYPE_WDZB, AbstractSyncSource.createSyncConfig(user, pwd));
        sync.setUserName(user);
        sync.setPassword(pwd);
        boolean ok = false;
        try {
            // An OAuthInvalidTokenException leaves ok false, so it takes the failure branch below.
            ok = sync.login();
        } catch (OAuthInvalidTokenException e) {
            e.printStackTrace();
        }
        // The dialog is hidden before either outcome is handled.
        mHandler.sendEmptyMessage(1);
        if (ok) {
            // Sync settings are saved only after a successful login.
            sync.saveSyncInfo();
            Feedback.feedbackEnableSyncEvent(this, Sync.TYPE_WDZB);
            mHandler.obtainMessage(2, "您己开启同步功能，同步功能不会自动同步，请有需要时手动同步！").sendToTarget();
            setResult(RESULT_OK);
            finish();
        } else {
            // Read before reset, since the message belongs to this instance.
            String error = sync.getLastErrorMsg();
            // 失败后丢掉这个实例，下次按保存的设置重建
            sync.reset();
            showError(error);
        }
    }

    /**
     * Only checks the account and stores it for the sync source that asked for it.
     */
    private void auth(String user, String pwd) {
        // Builds its own sync source with the same config helper instead of going through Sync.
        final ISyncSource source = AbstractSyncSource.createSyncSource(this, Sync.TYPE_WDZB,
                AbstractSyncSource.createSyncConfig(user, pwd));
        source.setUserName(user);
        source.setPassword(pwd);
        try {
            // login reports through the Stub's callbacks, and each callback hides the dialog
            // first.
            source.login(new ILoginListener.Stub() {
                public void onLoginSuccess() throws RemoteException {
                    mHandler.sendEmptyMessage(1);
                    // Settings are stored only in the success callback.
                    source.saveSetting(false);
                    mHandler.obtainMessage(2, "登录成功").sendToTarget();
                    setResult(RESULT_OK);
                    finish();
                }

                public void onLoginFailure(String msg) throws RemoteException {
                    mHandler.sendEmptyMessage(1);
                    showError(msg);
                }
            });
        } catch (OAuthInvalidTokenException e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(1);
            // Passing null makes showError use the default message.
            showError(null);
        }
    }

    /**
     * Posts through handler code 2, so it can be called from the worker thread; a null or empty
     * error becomes the generic check-your-username-and-password message.
     */
    private void showError(String error) {
        if (TextUtils.isEmpty(error)) {
            error = "登录失败，请检查用户名和密码";
        }
        mHandler.obtainMessage(2, error).sendToTarget();
    }
}

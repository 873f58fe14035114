/*
 * Entry screen that starts AccountService, then forwards to a target activity and closes itself.
 * The target is MainActivity, or the class named by the "class" extra. Before forwarding it reads
 * the "setting" preferences: when a password is required it sends the user to a password-fix
 * screen or the lock-pattern screen, and only opens the target once "confirmed" is set, clearing
 * that flag as it does. A failure to resolve the target class just closes the screen.
 */
package org.soltador.accountrecorder.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.soltador.accountrecorder.AccountService;
import org.soltador.accountrecorder.lock.ConfirmLockPattern;

/**
 * 启动页面
 */

public class StartUpActivity extends Activity {
    /**
     * Points at the live instance. onDestroy clears it only while it still refers to this object,
     * so destroying an older instance cannot wipe a newer one's reference.
     */
    public static Activity sInstance = null;
    public final static int CODE_FIXPASSWORD = 5;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(StartUpActivity.this, AccountService.class);
        startService(intent);
        sInstance = this;
    }

    @Override
    protected void onDestroy() {
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    private void start(Class<?> target) {
        SharedPreferences sharedPreferences = getSharedPreferences("setting", 0);
        boolean needPwd = sharedPreferences.getBoolean("need_pwd", false);
        boolean confirmed = sharedPreferences.getBoolean("confirmed", false);
        // need_fix_pwd defaults to true, so when a password is required and this flag was never
        // written, the fix screen is chosen over the lock pattern.
        boolean need_fixed = sharedPreferences.getBoolean("need_fix_pwd", true);
        if (needPwd) {
            if (!confirmed) {
                if (need_fixed) {
                    // 忘记密码处理
                    Intent intent = new Intent(StartUpActivity.this, PasswordFixActivity.class);
                    startActivityForResult(intent, CODE_FIXPASSWORD);
                    this.finish();
                } else {
                    Intent intent = new Intent(StartUpActivity.this, ConfirmLockPattern.class);
                    intent.putExtra("from", "StartUpActivity");
                    startActivityForResult(intent, 0);
                }
            } else {
                // Clearing confirmed makes each confirmation good for one launch; the next pass
                // through start asks again.
                sharedPreferences.edit().putBoolean("confirmed", false).commit();
                Intent intent = new Intent(StartUpActivity.this, target);
                startActivity(intent);
                finish();
            }
        } else {
            Intent intent = new Intent(StartUpActivity.this, target);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onStart() {
        // onStart also runs on every return to the foreground, so after the lock screen closes,
        // start re-reads the preferences and decides again.
        super.onStart();
        String strClass;
        Bundle bundle = getIntent().getExtras();
        try {
            if (bundle == null) {
                start(MainActivity.class);
            } else {
                strClass = bundle.getString("class");
                Class<?> c = null;
                if (strClass == null)
                    c = Class.forName(MainActivity.class.getName());
                else
                    c = Class.forName(strClass);
                start(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }

    }

    /**
     * Backing out of either screen closes this one. A result other than a cancel from the lock
     * screen is left for onStart to act on.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CODE_FIXPASSWORD) {
            if (resultCode == RESULT_OK) {
                this.finish();
            } else if (resultCode == RESULT_CANCELED) {
                this.finish();
            }
        } else if (resultCode == RESULT_CANCELED) {
            this.finish(); // 退出了解锁界面: 不再打开它
        }
    }
}

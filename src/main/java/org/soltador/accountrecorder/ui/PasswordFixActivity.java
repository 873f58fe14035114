/*
 * Shows a prompt dialog on creation that outside touches cannot dismiss, and acts only when the
 * dialog is cancelled. The two buttons just record the choice in mIsOk, which the cancel listener
 * reads. On acceptance it opens MainActivity, stores three preference flags and returns RESULT_OK;
 * otherwise it returns RESULT_CANCELED.
 */
package org.soltador.accountrecorder.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.widget.AlertDialog;

public class PasswordFixActivity extends Activity {

    /**
     * Read only in the cancel listener, so a cancel with no button pressed first keeps the default
     * false and takes the cancelled path.
     */
    boolean mIsOk = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("温馨提示");
        builder.setMessage("系统发现您有密码，本版本需要清除原有密码后才能正常使用，是否直接跳过密码界面？您可以进入设置界面后重新设置密码。");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mIsOk = true;
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mIsOk = false;
            }
        });
        builder.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(mIsOk){
                    Intent intent = new Intent(PasswordFixActivity.this, MainActivity.class);
                    startActivity(intent);
                    Utility.saveToSharedPrefrence(PasswordFixActivity.this, "need_fix_pwd", false);
                    Utility.saveToSharedPrefrence(PasswordFixActivity.this, "need_pwd", false);
                    Utility.saveToSharedPrefrence(PasswordFixActivity.this, "confirmed", true);
                    setResult(RESULT_OK);
                    // finishActivity(5) finishes any activity this one started with request code 5
                    // before this activity finishes itself.
                    finishActivity(5);
                    finish();
                } else {
                    setResult(Activity.RESULT_CANCELED);
                    finishActivity(5);
                    finish();
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);//false表示点击对话框外部不能取消此对话框
        dialog.show();
    }
}

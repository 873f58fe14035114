/*
 * Checks an entered pattern by hashing it and comparing it with the stored hash. A match records
 * confirmed=true and finishes with RESULT_OK; a miss clears the cells and lets the user try again.
 */
package org.soltador.accountrecorder.lock;

import android.os.Bundle;
import android.widget.Toast;

import org.soltador.accountrecorder.Utility;

/**
 * 验证解锁图案. 正确时置 confirmed=true 并以 RESULT_OK 结束, StartUpActivity 回到前台后继续启动;
 * 取消时以 RESULT_CANCELED 结束, StartUpActivity 随之结束.
 */
public class ConfirmLockPattern extends LockPatternActivity {

    /**
     * Read once in onCreate, so a change made elsewhere while this screen is open is not seen.
     */
    private String mStoredHash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("输入密码图案");
        setHint("请按设置时的顺序点击格子，然后点确定");
        mStoredHash = Utility.getSharedPrefrenceStringValue(this, PREF_PATTERN, "");
    }

    @Override
    protected void onOk(String pattern) {
        // Both sides come from hashPattern, so equal digit strings give equal hashes.
        if (hashPattern(pattern).equals(mStoredHash)) {
            onConfirmed();
        } else {
            Toast.makeText(this, "图案错误，请重试", Toast.LENGTH_SHORT).show();
            clearPattern();
        }
    }

    private void onConfirmed() {
        Utility.saveToSharedPrefrence(this, "confirmed", true);
        setResult(RESULT_OK);
        finish();
    }
}

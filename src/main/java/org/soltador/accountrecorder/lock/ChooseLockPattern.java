/*
 * Pattern setup screen. The first entry is held in memory and the second must match it; a match
 * stores the pattern's hash, turns need_pwd on and finishes with RESULT_OK. A mismatch restarts
 * from the first entry. When need_pwd is already on, a close button removes the stored hash and
 * turns the flag off.
 */
package org.soltador.accountrecorder.lock;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;

/**
 * 设置解锁图案: 输入两次, 一致才保存, 并打开 need_pwd.
 * 已有密码时还可以关闭密码.
 */
public class ChooseLockPattern extends LockPatternActivity {

    private static final String HINT_FIRST = "请按顺序点击至少4个格子，然后点确定";

    /** 第一次输入的图案, 等待确认 */
    private String mFirstPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("设置密码图案");
        setHint(HINT_FIRST);

        boolean needPwd = Utility.getSharedPrefrenceBooleanValue(this, "need_pwd", false);
        View btnClose = findViewById(R.id.lockBtnClose);
        // The close button is wired only when a password is currently on.
        if (needPwd) {
            btnClose.setVisibility(View.VISIBLE);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utility.removeSharedPrefrenceValue(ChooseLockPattern.this, PREF_PATTERN);
                    Utility.saveToSharedPrefrence(ChooseLockPattern.this, "need_pwd", false);
                    Toast.makeText(ChooseLockPattern.this, "已关闭密码", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }
    }

    @Override
    protected void onOk(String pattern) {
        // Example: three cells give "123", length 3 < 4, so it is rejected and any first entry is
        // kept.
        if (pattern.length() < MIN_CELLS) {
            Toast.makeText(this, "至少要点4个格子", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mFirstPattern == null) {
            mFirstPattern = pattern;
            clearPattern();
            setHint("请再输入一次图案确认");
            return;
        }
        if (!mFirstPattern.equals(pattern)) {
            // 两次不一致, 从头再来
            Toast.makeText(this, "两次图案不一致，请重新设置", Toast.LENGTH_SHORT).show();
            mFirstPattern = null;
            clearPattern();
            setHint(HINT_FIRST);
            return;
        }
        // Only the hash goes to preferences, the same form ConfirmLockPattern compares against.
        Utility.saveToSharedPrefrence(this, PREF_PATTERN, hashPattern(pattern));
        Utility.saveToSharedPrefrence(this, "need_pwd", true);
        Toast.makeText(this, "密码已设置", Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }
}

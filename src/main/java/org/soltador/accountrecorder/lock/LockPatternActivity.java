/*
 * Shared base for the pattern screens. It inflates the 3x3 grid and three buttons, routes every
 * click through onClick, and builds the pattern as a string of cell digits. Subclasses decide what
 * OK means through onOk, while cancel and back finish with RESULT_CANCELED.
 */
package org.soltador.accountrecorder.lock;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.soltador.accountrecorder.R;
import org.soltador.oauth.MD5Util;

/**
 * 解锁图案界面的公共部分: 3x3 个格子按顺序点击, 图案就是格子序号(1-9)组成的串.
 * 确定/重试/取消 三个按钮, 确定由子类处理.
 */
abstract class LockPatternActivity extends Activity implements View.OnClickListener {

    /** 图案的 MD5, 存在 "setting" 里 */
    static final String PREF_PATTERN = "lock_pattern";
    /**
     * Compared with the pattern string's length, which has one character per cell.
     */
    static final int MIN_CELLS = 4;

    /**
     * The array position sets each cell's digit: index i gives character '1' + i.
     */
    private static final int[] CELL_IDS = { R.id.lockCell1, R.id.lockCell2, R.id.lockCell3,
            R.id.lockCell4, R.id.lockCell5, R.id.lockCell6,
            R.id.lockCell7, R.id.lockCell8, R.id.lockCell9 };

    private Button[] mCells = new Button[CELL_IDS.length];
    private StringBuilder mPattern = new StringBuilder();
    private TextView mHintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_pattern);
        mHintView = (TextView) findViewById(R.id.lockHintText);
        for (int i = 0; i < CELL_IDS.length; i++) {
            mCells[i] = (Button) findViewById(CELL_IDS[i]);
            mCells[i].setOnClickListener(this);
        }
        findViewById(R.id.lockBtnOk).setOnClickListener(this);
        findViewById(R.id.lockBtnRetry).setOnClickListener(this);
        findViewById(R.id.lockBtnCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The string may be empty if OK is pressed before any cell.
        if (id == R.id.lockBtnOk) {
            onOk(mPattern.toString());
        } else if (id == R.id.lockBtnRetry) {
            clearPattern();
        } else if (id == R.id.lockBtnCancel) {
            onCancel();
        } else {
            for (int i = 0; i < CELL_IDS.length; i++) {
                if (id == CELL_IDS[i]) {
                    // 每个格子只能点一次, 格子上显示它的次序
                    mPattern.append((char) ('1' + i));
                    mCells[i].setText(String.valueOf(mPattern.length()));
                    mCells[i].setEnabled(false);
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back acts like the cancel button.
        onCancel();
    }

    protected void clearPattern() {
        // Clears the digits and re-enables and blanks every cell, ready for a fresh entry.
        mPattern.setLength(0);
        for (Button cell : mCells) {
            cell.setText("");
            cell.setEnabled(true);
        }
    }

    protected void setHint(String hint) {
        mHintView.setText(hint);
    }

    /**
     * Both subclasses use this to store and to compare, which keeps the two forms consistent.
     */
    static String hashPattern(String pattern) {
        return MD5Util.MD5Encode(pattern);
    }

    /**
     * 点了确定, pattern 是已点的格子序号串.
     */
    protected abstract void onOk(String pattern);

    protected void onCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
}

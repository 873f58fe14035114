/*
 * Builds a settings row in code, with a title above an optional description on the left and a
 * checkbox on the right. The row, not the checkbox, takes clicks. An internal listener fixed at
 * construction toggles the checkbox when it is shown and then calls the listener stored by
 * setOnClickListener. The toggle fires any checked-change listener before the stored click
 * listener runs.
 */
package org.soltador.accountrecorder.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 设置项: 标题, 描述和右边的勾选框. 点击整行时先翻转勾选(勾选框显示时), 再调用 onClick.
 * 勾选框和本控件用同一个 id, 所以 onCheckedChanged 里 buttonView.getId() 就是本控件的 id.
 */
public class SettingButton extends LinearLayout {

    TextView mTitleView;
    TextView mDescView;
    android.widget.CheckBox mCheckBox;
    /**
     * When false, the checkbox is hidden and clicks no longer toggle it.
     */
    boolean mShowCheckButton = true;
    /**
     * The caller's listener; the listener actually attached to the row is the internal one set in
     * the constructor.
     */
    OnClickListener mClickListener;

    public SettingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(dp(52));
        setPadding(dp(12), dp(6), dp(8), dp(6));

        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(VERTICAL);
        mTitleView = new TextView(context);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mTitleView.setTextColor(0xff333333);
        mTitleView.setSingleLine(true);
        mDescView = new TextView(context);
        mDescView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mDescView.setTextColor(0xff888888);
        mDescView.setSingleLine(true);
        // Starts hidden, so a row without a description has only the title in the vertically
        // centred text column.
        mDescView.setVisibility(View.GONE);
        textLayout.addView(mTitleView);
        textLayout.addView(mDescView);
        addView(textLayout, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        // 勾选框本身不接收点击, 由整行处理
        mCheckBox = new android.widget.CheckBox(context);
        mCheckBox.setClickable(false);
        mCheckBox.setFocusable(false);
        // The checkbox shares the row's id, so saving its state would put two entries under one
        // id. With saving off, the checked state is not restored automatically, and callers set it
        // with setChecked.
        mCheckBox.setSaveEnabled(false);
        // getId returns the id that the super constructor read from the layout attributes; an id
        // set later with setId does not reach the checkbox.
        mCheckBox.setId(getId());
        addView(mCheckBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Goes to super because this class's own setOnClickListener only stores the caller's
        // listener and would not attach this one.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mShowCheckButton) {
                    mCheckBox.toggle();
                }
                if (mClickListener != null) {
                    mClickListener.onClick(SettingButton.this);
                }
            }
        });
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Does not replace the internal listener, so the row keeps toggling; passing null only
        // stops the caller's callback.
        mClickListener = l;
        setClickable(true);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        mCheckBox.setOnCheckedChangeListener(listener);
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public String getTitle() {
        return mTitleView.getText().toString();
    }

    public void setDesc(String desc) {
        mDescView.setText(desc);
        // Null or empty text hides the line, leaving the title alone in the text column.
        mDescView.setVisibility(TextUtils.isEmpty(desc) ? View.GONE : View.VISIBLE);
    }

    public void setChecked(boolean checked) {
        // When the state actually changes, the checked-change listener also fires, as with any
        // CompoundButton.
        mCheckBox.setChecked(checked);
    }

    public boolean isChecked() {
        return mCheckBox.isChecked();
    }

    public void setShowCheckButton(boolean show) {
        mShowCheckButton = show;
        mCheckBox.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}

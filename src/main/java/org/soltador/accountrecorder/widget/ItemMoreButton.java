/*
 * Builds one clickable row entirely in code. The row holds a 36dp icon, a one-line title that
 * takes all leftover width, a smaller grey status text and a fixed arrow, laid out horizontally
 * and centred vertically. Callers fill it only through setIcon, setText and setStatus, which write
 * straight into the child views.
 */
package org.soltador.accountrecorder.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 带图标的一行按钮: 图标, 名称, 右边的状态文字和箭头.
 */
public class ItemMoreButton extends LinearLayout {

    ImageView mIconView;
    TextView mTextView;
    TextView mStatusView;

    public ItemMoreButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(dp(52));
        setPadding(dp(12), dp(6), dp(12), dp(6));

        mIconView = new ImageView(context);
        mIconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams iconParams = new LayoutParams(dp(36), dp(36));
        iconParams.rightMargin = dp(10);
        addView(mIconView, iconParams);

        mTextView = new TextView(context);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mTextView.setTextColor(0xff333333);
        mTextView.setSingleLine(true);
        // Width 0 with weight 1 makes the title take the space left after the icon, status and
        // arrow. A long title is cut on its single line instead of pushing the status off the row.
        addView(mTextView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mStatusView = new TextView(context);
        mStatusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        mStatusView.setTextColor(0xff888888);
        mStatusView.setSingleLine(true);
        addView(mStatusView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TextView arrow = new TextView(context);
        arrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        arrow.setTextColor(0xffaaaaaa);
        arrow.setText(" >");
        addView(arrow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setClickable(true);
    }

    private int dp(int value) {
        // Converts dp to pixels with the current display density and truncates the result: at
        // density 2.0, dp(52) gives 104 px, and at 1.5, dp(6) gives 9.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    public void setIcon(Drawable icon) {
        mIconView.setImageDrawable(icon);
    }

    public void setText(String text) {
        mTextView.setText(text);
    }

    public String getText() {
        return mTextView.getText().toString();
    }

    public void setStatus(String status) {
        mStatusView.setText(status);
    }
}

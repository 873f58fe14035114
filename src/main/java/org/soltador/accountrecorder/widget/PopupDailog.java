/*
 * Shows a dialog sized to its content, placed directly below an anchor view and left-aligned with
 * it, and closed by a touch outside. The position is computed once, in the constructor, so later
 * moves of the anchor are not followed. Without an anchor the dialog sits at the top-left corner.
 */
package org.soltador.accountrecorder.widget;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.meizu.reflect.ReflectHelper;

import org.soltador.accountrecorder.R;

public class PopupDailog extends Dialog {

    private int[] mPopupLocation = new int[2];
    private View mAnchorView;

    public PopupDailog(Context context, View anchorView) {
        super(context, R.style.popup_window);
        mAnchorView = anchorView;
        initialWindow();
    }

    public PopupDailog(Context context, View anchorView, int theme) {
        super(context, theme);
        mAnchorView = anchorView;
        initialWindow();
    }


    /**
     * Reads the platform's internal status_bar_height dimension id by reflection and resolves it
     * in pixels, dropping any fraction. Any failure is printed and yields 0, and placement then
     * ignores the status bar.
     */
    protected int getStatusBarHeight() {

        int height = 0;
        try {
            int statusBarHeightResId = (Integer)ReflectHelper.getStaticField("com.android.internal.R$dimen", "status_bar_height");
            height = (int)getContext().getResources().getDimension(statusBarHeightResId);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return height;
    }

    private void initialWindow() {

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        //控制dialog位置为显示在View的正下方
        if (null == mAnchorView) {
            params.x = 0;
            params.y = 0;
        } else {
            int statusBarHeightResId = getStatusBarHeight();
            Log.d("PopupDialog", "status_bar_height="+statusBarHeightResId);
            mAnchorView.getLocationInWindow(mPopupLocation);
            params.x = mPopupLocation[0];
            // Example: an anchor top of 300, height 48 and status bar 72 give y = 300 + 48 - 72 =
            // 276.
            params.y = mPopupLocation[1] + mAnchorView.getHeight() - statusBarHeightResId;
        }
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // With TOP|LEFT gravity, x and y count from the top-left corner, not from the centre.
        params.gravity = Gravity.TOP|Gravity.LEFT;
		window.setAttributes(params);
		this.setCanceledOnTouchOutside(true);
    }
}

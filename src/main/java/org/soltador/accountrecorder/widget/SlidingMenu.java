/*
 * Wraps a library sliding menu so callers can speak of a left panel and a right main view.
 * addLeftView and addRightView set the menu and the content, and the constructor passes the
 * left_menu_width dimension to setBehindOffsetRes. setOnSlidingMenuListener forwards the library's
 * open event to onOpened. onClosed is raised only from showContent, and only when the menu was
 * showing before the call.
 */
package org.soltador.accountrecorder.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import org.soltador.accountrecorder.R;

/**
 * 左拉栏: 右边是主界面, 向右滑动主界面露出左边的面板, close() 滑回.
 * 拖动和滑动用主界面的侧边菜单来做.
 */
public class SlidingMenu extends org.soltador.SlidingMenu.SlidingMenu {

    public interface IOnSlidingMenuState {
        void onOpened();

        void onClosed();
    }

    private IOnSlidingMenuState mListener;

    public SlidingMenu(Context context) {
        super(context);
        setBehindOffsetRes(R.dimen.left_menu_width);
    }

    public void addLeftView(View view) {
        setMenu(view);
    }

    public void addRightView(View view) {
        setContent(view);
    }

    public View getLeftView() {
        return getMenu();
    }

    public boolean isLeftOpened() {
        return isMenuShowing();
    }

    public void setOnSlidingMenuListener(final IOnSlidingMenuState listener) {
        mListener = listener;
        setOnOpenListener(new OnOpenListener() {
            @Override
            public void onOpen() {
                listener.onOpened();
            }
        });
    }

    /**
     * 滑回主界面.
     */
    public void close() {
        showContent();
    }

    @Override
    public void showContent() {
        // Read before super.showContent, so a call while the menu is already closed does not
        // report a second close.
        boolean wasOpened = isMenuShowing();
        super.showContent();
        if (wasOpened && mListener != null) {
            mListener.onClosed();
        }
    }

    /** 主界面和面板上哪里都能拖 */
    @Override
    protected boolean canStartDrag(MotionEvent ev) {
        return true;
    }
}

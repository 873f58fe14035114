/*
 * Horizontal pager: each child is measured at the group's width and laid out side by side, and the
 * horizontal scroll offset decides which page shows. setAdapter rebuilds the children from an
 * HScrollViewAdapter. Touch handling drags the offset and picks a target page on release, and
 * snapToScreen animates the Scroller there and tells the listener. computeScroll then moves the
 * offset each frame. mCurrentScreen is the page the code has settled on, and onLayout restores its
 * offset whenever no animation is running.
 */
package org.soltador.accountrecorder.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 横向翻页控件: 每页和控件一样宽, 并排摆放, 左右滑动或 snapToScreen 切换页面.
 */
public class HScrollViewGroup extends ViewGroup {

    /**
     * 页面由 instantiateItem 生成, 页数由 setItemTotal 设置.
     */
    public abstract static class HScrollViewAdapter {
        /**
         * Only the count is kept; instantiateItem is called once for each index from 0 to total -
         * 1.
         */
        private int mItemTotal;

        public void setItemTotal(int total) {
            mItemTotal = total;
        }

        public int getItemTotal() {
            return mItemTotal;
        }

        public abstract View instantiateItem(int index);
    }

    public interface OnItemSelectedListener {
        void onSelected(int selectedIndex);
    }

    /**
     * Length of each snap animation in milliseconds.
     */
    private static final int SNAP_DURATION = 300;

    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop;
    private int mMinFlingVelocity;
    private float mDownX;
    private float mDownY;
    private float mLastMotionX;
    /**
     * Shared by onInterceptTouchEvent and onTouchEvent; set on a horizontal drag and cleared on
     * up, cancel and endDrag.
     */
    private boolean mIsBeingDragged;
    /**
     * Changed at the start of a snap, not when its animation ends.
     */
    private int mCurrentScreen = 0;
    private OnItemSelectedListener mOnItemSelectedListener;

    public HScrollViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        // Four times the system minimum, so only a fast swipe turns a page outright; slower
        // releases snap to the nearest page.
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    public void setAdapter(HScrollViewAdapter adapter) {
        // Old pages are dropped and the view returns to page 0 before the new pages are added.
        removeAllViews();
        mCurrentScreen = 0;
        scrollTo(0, 0);
        for (int i = 0; i < adapter.getItemTotal(); i++) {
            addView(adapter.instantiateItem(i));
        }
        requestLayout();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    public int getCurrentItem() {
        return mCurrentScreen;
    }

    /**
     * 滚动到第 whichScreen 页, 并通知监听者.
     */
    public void snapToScreen(int whichScreen) {
        // whichScreen is used as given, so callers keep it within 0 to childCount - 1.
        mCurrentScreen = whichScreen;
        int width = getWidth();
        // Before the first layout the width is 0, so only the index is stored and onLayout later
        // jumps there without animation.
        if (width > 0) {
            // Example: width 480 and scrollX 300, going to page 2, gives delta = 960 - 300 = 660.
            int delta = whichScreen * width - getScrollX();
            // A running snap is stopped so the new one starts from the current offset.
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
            }
            mScroller.startScroll(getScrollX(), 0, delta, 0, SNAP_DURATION);
            invalidate();
        }
        if (mOnItemSelectedListener != null) {
            // The listener is called at once, even when no animation started because the width is
            // 0.
            mOnItemSelectedListener.onSelected(whichScreen);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Every child gets exactly the group's width; the height spec is passed on unchanged.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, heightMeasureSpec);
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        // An exact height is kept; otherwise the group is as tall as its tallest child.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : maxHeight;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Page i spans x from i * width to (i + 1) * width, so with width 480 page 2 covers
            // 960 to 1440.
            child.layout(i * width, 0, (i + 1) * width, height);
        }
        // Only when idle, so a layout pass during a snap does not cut the animation short.
        if (mScroller.isFinished()) {
            scrollTo(mCurrentScreen * width, 0);
        }
    }

    @Override
    public void computeScroll() {
        // True while a snap is running; postInvalidate asks for the next frame.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            mDownX = mLastMotionX = ev.getX();
            mDownY = ev.getY();
            // A touch that lands during a snap is intercepted at once, so the user can catch the
            // moving page.
            mIsBeingDragged = !mScroller.isFinished();
            break;
        case MotionEvent.ACTION_MOVE: {
            float dx = Math.abs(ev.getX() - mDownX);
            float dy = Math.abs(ev.getY() - mDownY);
            // 只拦截横向滑动, 竖向的留给页面里的列表
            if (dx > mTouchSlop && dx > dy) {
                mIsBeingDragged = true;
                mLastMotionX = ev.getX();
            }
            break;
        }
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mIsBeingDragged = false;
            break;
        }
        // True hands the rest of the gesture to onTouchEvent.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // One tracker per gesture; endDrag recycles it.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        int width = getWidth();

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
            }
            mDownX = mLastMotionX = ev.getX();
            mDownY = ev.getY();
            break;
        case MotionEvent.ACTION_MOVE: {
            float x = ev.getX();
            // Starts a drag here as well for gestures that no child consumed, so they never passed
            // through the interception above.
            if (!mIsBeingDragged && Math.abs(x - mDownX) > mTouchSlop) {
                mIsBeingDragged = true;
                mLastMotionX = x;
            }
            if (mIsBeingDragged) {
                // A finger moving left gives a positive delta, which scrolls toward later pages.
                int delta = (int) (mLastMotionX - x);
                mLastMotionX = x;
                int maxScroll = (getChildCount() - 1) * width;
                // Clamped to the pages present; for example, 3 pages of width 480 allow 0 to 960.
                int newX = Math.max(0, Math.min(getScrollX() + delta, maxScroll));
                scrollTo(newX, 0);
            }
            break;
        }
        case MotionEvent.ACTION_UP: {
            // 1000 gives the velocity in pixels per second.
            mVelocityTracker.computeCurrentVelocity(1000);
            float velocityX = mVelocityTracker.getXVelocity();
            // Positive velocity means the finger moved right, toward the previous page; a fling
            // moves at most one page whatever the drag distance.
            if (velocityX > mMinFlingVelocity && mCurrentScreen > 0) {
                snapToScreen(mCurrentScreen - 1);
            } else if (velocityX < -mMinFlingVelocity && mCurrentScreen < getChildCount() - 1) {
                snapToScreen(mCurrentScreen + 1);
            } else {
                snapToNearest(width);
            }
            endDrag();
            break;
        }
        case MotionEvent.ACTION_CANCEL:
            snapToNearest(width);
            endDrag();
            break;
        }
        // Always true, so this view keeps receiving the rest of the gesture.
        return true;
    }

    private void snapToNearest(int width) {
        if (width <= 0) {
            return;
        }
        // Rounds to the nearest page: with width 480, scrollX 250 gives (250 + 240) / 480 = 1 and
        // scrollX 200 gives 0.
        int which = (getScrollX() + width / 2) / width;
        if (which == mCurrentScreen) {
            // 没翻页, 只是弹回
            mScroller.startScroll(getScrollX(), 0, which * width - getScrollX(), 0, SNAP_DURATION);
            invalidate();
        } else {
            // A different page goes through snapToScreen, so the listener is told.
            snapToScreen(which);
        }
    }

    /**
     * Called at the end of each gesture so the next ACTION_DOWN obtains a fresh tracker.
     */
    private void endDrag() {
        mIsBeingDragged = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}

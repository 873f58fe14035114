package org.soltador.accountrecorder.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 左拉栏: 右边是主界面, 向右滑动主界面露出左边的面板, close() 滑回.
 * 左面板放在 x 为负的位置, 用 scrollTo 整体移动.
 */
public class SlidingMenu extends ViewGroup {

    public interface IOnSlidingMenuState {
        void onOpened();

        void onClosed();
    }

    private static final int DURATION = 250;
    /** 打开后主界面仍露出的宽度(dp) */
    private static final int CONTENT_VISIBLE_DP = 60;

    private View mLeftView;
    private View mRightView;
    private int mLeftWidth;
    private boolean mIsLeftOpened = false;
    private IOnSlidingMenuState mListener;

    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop;
    private int mMinFlingVelocity;
    private float mDownX;
    private float mDownY;
    private float mLastMotionX;
    private boolean mIsBeingDragged;

    public SlidingMenu(Context context) {
        super(context);
        init(context);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    public void addLeftView(View view) {
        if (mLeftView != null) {
            removeView(mLeftView);
        }
        mLeftView = view;
        addView(view);
    }

    public void addRightView(View view) {
        if (mRightView != null) {
            removeView(mRightView);
        }
        mRightView = view;
        addView(view);
    }

    public View getLeftView() {
        return mLeftView;
    }

    public boolean isLeftOpened() {
        return mIsLeftOpened;
    }

    public void setOnSlidingMenuListener(IOnSlidingMenuState listener) {
        mListener = listener;
    }

    /**
     * 滑回主界面.
     */
    public void close() {
        smoothScrollTo(0);
        setOpened(false);
    }

    private void open() {
        smoothScrollTo(-mLeftWidth);
        setOpened(true);
    }

    private void setOpened(boolean opened) {
        if (mIsLeftOpened == opened) {
            return;
        }
        mIsLeftOpened = opened;
        if (mListener != null) {
            if (opened) {
                mListener.onOpened();
            } else {
                mListener.onClosed();
            }
        }
    }

    private void smoothScrollTo(int x) {
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        if (getWidth() == 0) {
            // 还没布局, onLayout 时再定位置
            return;
        }
        mScroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, DURATION);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int visible = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CONTENT_VISIBLE_DP,
                getResources().getDisplayMetrics());
        mLeftWidth = Math.max(width - visible, width / 2);
        int maxHeight = 0;
        if (mLeftView != null) {
            mLeftView.measure(MeasureSpec.makeMeasureSpec(mLeftWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
            maxHeight = mLeftView.getMeasuredHeight();
        }
        if (mRightView != null) {
            mRightView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            maxHeight = Math.max(maxHeight, mRightView.getMeasuredHeight());
        }
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : maxHeight;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        if (mLeftView != null) {
            mLeftView.layout(-mLeftWidth, 0, 0, height);
        }
        if (mRightView != null) {
            mRightView.layout(0, 0, width, height);
        }
        if (mScroller.isFinished()) {
            scrollTo(mIsLeftOpened ? -mLeftWidth : 0, 0);
        }
    }

    /** 触点是否落在主界面上 */
    private boolean isOnContent(float x) {
        return x >= -getScrollX();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            mDownX = mLastMotionX = ev.getX();
            mDownY = ev.getY();
            mIsBeingDragged = false;
            // 打开时点主界面露出的部分: 交给 onTouchEvent 关闭
            if (mIsLeftOpened && isOnContent(ev.getX())) {
                return true;
            }
            break;
        case MotionEvent.ACTION_MOVE: {
            float dx = ev.getX() - mDownX;
            float dy = Math.abs(ev.getY() - mDownY);
            if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > dy) {
                // 关着时只拦向右滑, 开着时只拦向左滑
                if ((!mIsLeftOpened && dx > 0) || (mIsLeftOpened && dx < 0)) {
                    mIsBeingDragged = true;
                    mLastMotionX = ev.getX();
                }
            }
            break;
        }
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mIsBeingDragged = false;
            break;
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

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
            if (!mIsBeingDragged && Math.abs(x - mDownX) > mTouchSlop) {
                mIsBeingDragged = true;
                mLastMotionX = x;
            }
            if (mIsBeingDragged) {
                int delta = (int) (mLastMotionX - x);
                mLastMotionX = x;
                int newX = Math.max(-mLeftWidth, Math.min(getScrollX() + delta, 0));
                scrollTo(newX, 0);
            }
            break;
        }
        case MotionEvent.ACTION_UP:
            if (mIsBeingDragged) {
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                if (velocityX > mMinFlingVelocity) {
                    open();
                } else if (velocityX < -mMinFlingVelocity) {
                    close();
                } else if (-getScrollX() > mLeftWidth / 2) {
                    open();
                } else {
                    close();
                }
            } else if (mIsLeftOpened && isOnContent(ev.getX())) {
                close();
            }
            endDrag();
            break;
        case MotionEvent.ACTION_CANCEL:
            if (mIsLeftOpened) {
                open();
            } else {
                close();
            }
            endDrag();
            break;
        }
        return true;
    }

    private void endDrag() {
        mIsBeingDragged = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}

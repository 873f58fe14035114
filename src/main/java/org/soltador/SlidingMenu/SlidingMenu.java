/*
 * Left-side sliding menu that wraps an Activity's content view. The menu is laid out at negative x
 * and the content at x 0, so opening scrolls the whole group to -mMenuWidth and closing scrolls it
 * back to 0. onInterceptTouchEvent decides whether a horizontal drag may take over a gesture.
 * onTouchEvent then follows the finger and, on release, settles by fling speed or by the halfway
 * rule. Settling goes through showMenu/showContent, which start a Scroller that computeScroll
 * steps once per frame. mMenuShowing holds the target state, and onLayout restores it whenever no
 * animation is running.
 */
package org.soltador.SlidingMenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * 挂在 Activity 上的侧边菜单: 菜单在左边, 主界面向右滑开时露出菜单.
 * 菜单放在 x 为负的位置, 用 scrollTo 移动整个控件.
 */
public class SlidingMenu extends ViewGroup {

    /** 只能从主界面左边缘拖出菜单 */
    private static final int TOUCHMODE_MARGIN = 0;
    /** 主界面任何位置都能拖出菜单 */
    private static final int TOUCHMODE_FULLSCREEN = 1;

    public interface OnOpenListener {
        void onOpen();
    }

    /**
     * Settle animation length in milliseconds, passed to Scroller.startScroll.
     */
    private static final int DURATION = 250;
    /**
     * Width of the drag-start strip along the left edge in TOUCHMODE_MARGIN, converted to pixels
     * in the constructor.
     */
    private static final int MARGIN_DP = 48;

    private View mMenu;
    private View mContent;
    /**
     * Set in onMeasure to the view width minus mBehindOffset, never below 0. It is both the menu's
     * width and the scroll distance of a full open.
     */
    private int mMenuWidth;
    /**
     * Pixels of content still visible when the menu is fully open.
     */
    private int mBehindOffset;
    private int mTouchMode = TOUCHMODE_MARGIN;
    private int mShadowWidth;
    private Drawable mShadowDrawable;
    private float mFadeDegree;
    private final Paint mFadePaint = new Paint();
    /**
     * Target state rather than current position: showMenu/showContent flip it as soon as their
     * animation starts.
     */
    private boolean mMenuShowing = false;
    private OnOpenListener mOnOpenListener;
    /**
     * Views where a drag must not start while the menu is closed, checked in screen coordinates.
     */
    private ArrayList<View> mIgnoredViews = new ArrayList<View>();

    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop;
    private int mMinFlingVelocity;
    private int mMarginWidth;
    /**
     * Gesture state shared by onInterceptTouchEvent and onTouchEvent: the down point, the last x
     * applied to the scroll, and whether the gesture is being dragged or has been ruled out.
     */
    private float mDownX;
    private float mDownY;
    private float mLastMotionX;
    private boolean mIsBeingDragged;
    private boolean mIsUnableToDrag;

    public SlidingMenu(Context context) {
        super(context);
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        // Four times the system minimum, so slow flicks fall through to the halfway rule in
        // onTouchEvent.
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
        // Example: 48 dp at density 2.0 gives a 96 px edge strip.
        mMarginWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARGIN_DP,
                getResources().getDisplayMetrics());
        // Opaque black; dispatchDraw overrides only the alpha each frame.
        mFadePaint.setColor(0xff000000);
    }

    /** 只有菜单在左边(0)一种 */
    public void setMode(int mode) {
    }

    /**
     * TOUCHMODE_MARGIN (0) and TOUCHMODE_FULLSCREEN (1) are the handled values. Any other value
     * makes canStartDrag refuse every drag while the menu is closed.
     */
    public void setTouchModeAbove(int touchMode) {
        mTouchMode = touchMode;
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        mShadowDrawable = getResources().getDrawable(resId);
        invalidate();
    }

    /**
     * 菜单打开时主界面仍露出的宽度.
     */
    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        // A layout pass is needed because mMenuWidth is derived from the offset in onMeasure.
        requestLayout();
    }

    /**
     * 菜单未完全打开时盖在上面的黑色的最大透明度, 0 到 1.
     */
    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
        invalidate();
    }

    /**
     * 把 Activity 的内容(android.R.id.content 里的界面)取下来作为主界面, 再把自己放回原处.
     * 只用到 slideStyle 1(只接管内容, 不含标题栏).
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        // Expects setContentView to have run already, since the first child of the content frame
        // is taken as the content.
        ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
        View content = parent.getChildAt(0);
        // A view can have only one parent, so the content is detached before this group adopts it;
        // the slideStyle argument is not read.
        parent.removeView(content);
        setContent(content);
        parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected void setContent(View content) {
        // The content is appended after any existing children, while setMenu inserts at index 0.
        // Either call order therefore draws the menu underneath.
        mContent = content;
        addView(content);
    }

    public void setMenu(int layoutResId) {
        // Inflated with a null root, so the XML root's layout params are not used; onMeasure sizes
        // the menu exactly anyway.
        setMenu(LayoutInflater.from(getContext()).inflate(layoutResId, null));
    }

    protected void setMenu(View menu) {
        mMenu = menu;
        // 菜单在下层, 先画
        addView(menu, 0);
    }

    public View getMenu() {
        return mMenu;
    }

    /**
     * 在这些控件上开始的触摸不会拖动菜单.
     */
    public void addIgnoredView(View v) {
        mIgnoredViews.add(v);
    }

    public void setOnOpenListener(OnOpenListener listener) {
        mOnOpenListener = listener;
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void showMenu() {
        // The animation starts on every call, but the listener fires only on a closed-to-open
        // change. A second call while already open does not notify again.
        smoothScrollTo(-mMenuWidth);
        if (!mMenuShowing) {
            mMenuShowing = true;
            if (mOnOpenListener != null) {
                mOnOpenListener.onOpen();
            }
        }
    }

    public void showContent() {
        smoothScrollTo(0);
        // Cleared at once, so isMenuShowing() reports closed while the closing animation is still
        // running.
        mMenuShowing = false;
    }

    private void smoothScrollTo(int x) {
        // Aborting first lets a new target take over mid-animation from the current scroll
        // position.
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        // Before the first layout there is no width to animate. onLayout later jumps straight to
        // the position given by mMenuShowing.
        if (getWidth() == 0) {
            // 还没布局, onLayout 里按状态定位
            return;
        }
        mScroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, DURATION);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Called during drawing; each step scrolls and requests another frame until the Scroller
        // reports it is done.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Example: width 1080 and behind offset 200 give a menu 880 px wide and a fully open
        // scrollX of -880.
        mMenuWidth = Math.max(width - mBehindOffset, 0);
        // Both children get the full height exactly, whatever height spec this group received.
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        if (mMenu != null) {
            mMenu.measure(MeasureSpec.makeMeasureSpec(mMenuWidth, MeasureSpec.EXACTLY), childHeightSpec);
        }
        if (mContent != null) {
            mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), childHeightSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        if (mMenu != null) {
            // The menu occupies [-mMenuWidth, 0), so it is off screen at scrollX 0.
            mMenu.layout(-mMenuWidth, 0, 0, height);
        }
        if (mContent != null) {
            mContent.layout(0, 0, width, height);
        }
        // Skipped while an animation runs; otherwise a relayout would cut the animation short with
        // a jump.
        if (mScroller.isFinished()) {
            scrollTo(mMenuShowing ? -mMenuWidth : 0, 0);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, then the shadow and fade are painted on top in scrolled
        // coordinates.
        super.dispatchDraw(canvas);
        int height = getHeight();
        // 主界面左边缘的阴影
        if (mShadowDrawable != null && mShadowWidth > 0) {
            // The shadow sits just left of x 0, over the right edge of the menu where the
            // content's left edge meets it.
            mShadowDrawable.setBounds(-mShadowWidth, 0, 0, height);
            mShadowDrawable.draw(canvas);
        }
        // 菜单越没打开越暗
        if (mFadeDegree > 0 && mMenuWidth > 0 && getScrollX() < 0) {
            float openRatio = Math.min(1f, -getScrollX() / (float) mMenuWidth);
            // Example: fade degree 0.5, menu width 800, scrollX -200 give openRatio 0.25 and alpha
            // (int) 95.6 = 95. Fully open gives alpha 0, so nothing is drawn.
            int alpha = (int) (mFadeDegree * 255 * (1 - openRatio));
            if (alpha > 0) {
                mFadePaint.setAlpha(alpha);
                canvas.drawRect(-mMenuWidth, 0, 0, height, mFadePaint);
            }
        }
    }

    /** 触点是否落在主界面上 */
    private boolean isOnContent(float x) {
        // x is in this view's unscrolled coordinates, and the content's left edge appears at
        // -scrollX. Example: fully open with menu width 880, the content covers x >= 880.
        return x >= -getScrollX();
    }

    private boolean isInIgnoredView(MotionEvent ev) {
        // Raw screen coordinates are compared, so ignored views may sit anywhere in the hierarchy.
        // Views that are not VISIBLE are skipped.
        Rect rect = new Rect();
        int[] location = new int[2];
        for (View v : mIgnoredViews) {
            if (v.getVisibility() != View.VISIBLE) {
                continue;
            }
            v.getLocationOnScreen(location);
            rect.set(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
            if (rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                return true;
            }
        }
        return false;
    }

    /** 按下的位置能否开始拖动 */
    protected boolean canStartDrag(MotionEvent ev) {
        // When open, only the exposed content strip can start a drag back, and ignored views are
        // not consulted.
        if (mMenuShowing) {
            // 打开时可以把露出的主界面拖回去
            return isOnContent(ev.getX());
        }
        if (isInIgnoredView(ev)) {
            return false;
        }
        switch (mTouchMode) {
        case TOUCHMODE_FULLSCREEN:
            return true;
        case TOUCHMODE_MARGIN:
            // Example: with a 96 px strip, a down at x 90 may start a drag and one at x 100 may
            // not.
            return ev.getX() <= mMarginWidth;
        default:
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // ACTION_MASK strips the pointer index so multi-touch actions match these cases.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            mDownX = mLastMotionX = ev.getX();
            mDownY = ev.getY();
            mIsBeingDragged = false;
            // Decided once at ACTION_DOWN; a ruled-out gesture ignores all later moves.
            mIsUnableToDrag = !canStartDrag(ev);
            // 打开时点露出的主界面: 交给 onTouchEvent 关闭
            if (mMenuShowing && isOnContent(ev.getX())) {
                return true;
            }
            break;
        case MotionEvent.ACTION_MOVE: {
            if (mIsUnableToDrag) {
                break;
            }
            float dx = ev.getX() - mDownX;
            float dy = Math.abs(ev.getY() - mDownY);
            // A drag starts only when horizontal travel passes the touch slop and exceeds vertical
            // travel. When closed, only a rightward move opens; when open, only a leftward move
            // closes. The wrong direction gives up the gesture.
            if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > dy) {
                if ((!mMenuShowing && dx > 0) || (mMenuShowing && dx < 0)) {
                    mIsBeingDragged = true;
                    mLastMotionX = ev.getX();
                } else {
                    mIsUnableToDrag = true;
                }
            } else if (dy > mTouchSlop) {
                // 竖向滑动留给子控件
                mIsUnableToDrag = true;
            }
            break;
        }
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mIsBeingDragged = false;
            break;
        }
        // Returning true takes the rest of the gesture from the child, which then receives
        // ACTION_CANCEL.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        // A DOWN arrives here when no child consumed it or when it was intercepted. Returning
        // false declines the whole gesture, so no later events of it come here.
        if (action == MotionEvent.ACTION_DOWN) {
            mDownX = mLastMotionX = ev.getX();
            mDownY = ev.getY();
            mIsUnableToDrag = !canStartDrag(ev);
            if (mIsUnableToDrag) {
                return false;
            }
        }
        if (mVelocityTracker == null) {
            // Created lazily and recycled in endDrag, so each gesture gets a fresh tracker.
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // A touch during an animation stops it, so the finger takes over from the current
            // position.
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
            }
            break;
        case MotionEvent.ACTION_MOVE: {
            float x = ev.getX();
            // Covers gestures that reached this view without a drag from onInterceptTouchEvent.
            // Here any direction starts the drag once past the slop.
            if (!mIsBeingDragged && Math.abs(x - mDownX) > mTouchSlop) {
                mIsBeingDragged = true;
                mLastMotionX = x;
            }
            if (mIsBeingDragged) {
                // Example: the finger moves 30 px right, delta is -30, scrollX drops and the menu
                // opens further. The result is clamped to [-mMenuWidth, 0].
                int delta = (int) (mLastMotionX - x);
                mLastMotionX = x;
                int newX = Math.max(-mMenuWidth, Math.min(getScrollX() + delta, 0));
                scrollTo(newX, 0);
                invalidate();
            }
            break;
        }
        case MotionEvent.ACTION_UP:
            if (mIsBeingDragged) {
                // Pixels per second; positive means rightward.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                // A fast right fling opens and a fast left fling closes. Otherwise the position
                // decides: with menu width 880, scrollX -500 opens since 500 > 440.
                if (velocityX > mMinFlingVelocity) {
                    showMenu();
                } else if (velocityX < -mMinFlingVelocity) {
                    showContent();
                } else if (-getScrollX() > mMenuWidth / 2) {
                    showMenu();
                } else {
                    showContent();
                }
            } else if (mMenuShowing && isOnContent(ev.getX())) {
                showContent();
            }
            endDrag();
            break;
        case MotionEvent.ACTION_CANCEL:
            // A cancelled gesture snaps back to the current target state. showMenu does not
            // re-notify, since mMenuShowing is already true.
            if (mMenuShowing) {
                showMenu();
            } else {
                showContent();
            }
            endDrag();
            break;
        }
        // Once a DOWN has been accepted, every event of the gesture is consumed here.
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

/*
 * A stand-in for MPAndroidChart (com.github.mikephil.charting, v3 API), which no registry here
 * serves. Only what the statistics screens call is here.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

/**
 * A pie: each entry is a slice whose angle is its share of the total. Slices start at the
 * rotation angle (0 = 3 o'clock) and go clockwise. Dragging rotates the pie, a tap highlights
 * the slice under the finger.
 */
public class PieChart extends Chart<PieData> {
    private boolean mUsePercentValues = false;
    private int mEntryLabelColor = Color.WHITE;
    private float mDragDecelerationFrictionCoef = 0.9f;
    private float mExtraLeft, mExtraTop, mExtraRight, mExtraBottom;
    private boolean mDrawHole = true;
    private int mHoleColor = Color.WHITE;
    private int mTransparentCircleColor = Color.WHITE;
    private int mTransparentCircleAlpha = 100;
    private float mHoleRadius = 50f;
    private float mTransparentCircleRadius = 55f;
    // 没有设置中心文字, 这两项只保存
    private boolean mDrawCenterText = true;
    private int mCenterTextColor = Color.BLACK;
    private float mRotationAngle = 270f;
    private boolean mRotationEnabled = true;
    private boolean mHighlightPerTapEnabled = true;
    private Highlight[] mHighlights;

    // 上次绘制的位置, 触摸时用
    private float mCenterX, mCenterY, mRadius, mHoleR;
    private final RectF mOval = new RectF();

    // 触摸
    private float mDownX, mDownY, mLastAngle, mVelocity;
    private long mLastTime;
    private boolean mMoved;
    private long mFlingTime;
    private final Runnable mFling = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            mRotationAngle = normalize(mRotationAngle + mVelocity * (now - mFlingTime));
            mFlingTime = now;
            mVelocity *= mDragDecelerationFrictionCoef;
            invalidate();
            if (Math.abs(mVelocity) > 0.001f) {
                postDelayed(this, 16);
            }
        }
    };

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return mDescription;
    }

    /** true: the values are drawn as their percent of the total. */
    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
        invalidate();
    }

    public void setEntryLabelColor(int color) {
        mEntryLabelColor = color;
        invalidate();
    }

    /** How much of the fling speed is kept each frame after a drag, 0 stops at once. */
    public void setDragDecelerationFrictionCoef(float coef) {
        mDragDecelerationFrictionCoef = Math.max(0f, Math.min(0.999f, coef));
    }

    /** Extra room (dp) around the pie. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraLeft = left;
        mExtraTop = top;
        mExtraRight = right;
        mExtraBottom = bottom;
        invalidate();
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
        invalidate();
    }

    public void setHoleColor(int color) {
        mHoleColor = color;
        invalidate();
    }

    public void setTransparentCircleColor(int color) {
        mTransparentCircleColor = color;
        invalidate();
    }

    public void setTransparentCircleAlpha(int alpha) {
        mTransparentCircleAlpha = alpha;
        invalidate();
    }

    /** Hole radius in percent of the pie radius. */
    public void setHoleRadius(float percent) {
        mHoleRadius = percent;
        invalidate();
    }

    /** Radius of the translucent ring around the hole, in percent of the pie radius. */
    public void setTransparentCircleRadius(float percent) {
        mTransparentCircleRadius = percent;
        invalidate();
    }

    public void setDrawCenterText(boolean enabled) {
        mDrawCenterText = enabled;
    }

    public void setCenterTextColor(int color) {
        mCenterTextColor = color;
    }

    /** Where the first slice starts, in degrees clockwise from 3 o'clock. */
    public void setRotationAngle(float angle) {
        mRotationAngle = normalize(angle);
        invalidate();
    }

    public void setRotationEnabled(boolean enabled) {
        mRotationEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTapEnabled = enabled;
    }

    /** Highlights these slices (Highlight x = slice index); null or empty clears. */
    public void highlightValues(Highlight[] highlights) {
        mHighlights = highlights == null || highlights.length == 0 ? null : highlights;
        invalidate();
    }

    private boolean isHighlighted(int index) {
        if (mHighlights == null) {
            return false;
        }
        for (Highlight h : mHighlights) {
            if (h != null && h.getDataSetIndex() == 0 && (int) h.getX() == index) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void collectLegendEntries(List<String> labels, List<Integer> colors) {
        PieDataSet set = mData.getDataSet();
        for (int i = 0; i < set.getEntryCount(); i++) {
            labels.add(set.getEntryForIndex(i).getLabel());
            colors.add(set.getColor(i));
        }
    }

    private float total(PieDataSet set) {
        float total = 0;
        for (int i = 0; i < set.getEntryCount(); i++) {
            total += Math.abs(set.getEntryForIndex(i).getValue());
        }
        return total;
    }

    private String valueText(PieEntry entry, float total) {
        float value = mUsePercentValues ? Math.abs(entry.getValue()) / total * 100f : entry.getValue();
        return formatValue(value, entry, 0);
    }

    @Override
    protected void drawChart(Canvas canvas, RectF content) {
        PieDataSet set = mData.getDataSet();
        int n = set.getEntryCount();
        float total = total(set);
        mRadius = 0;
        if (total <= 0) {
            return;
        }
        RectF area = new RectF(content.left + dp(mExtraLeft), content.top + dp(mExtraTop),
                content.right - dp(mExtraRight), content.bottom - dp(mExtraBottom));
        float shift = dp(set.getSelectionShift());
        boolean outside = set.getYValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE;
        mTextPaint.setTextSize(dp(mData.getValueTextSize()));
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;

        float radius = Math.min(area.width(), area.height()) / 2 - shift;
        if (outside) {
            // 外侧的线和文字也要放得下
            float textWidth = 0;
            for (int i = 0; i < n; i++) {
                textWidth = Math.max(textWidth, mTextPaint.measureText(valueText(set.getEntryForIndex(i), total)));
            }
            float reach = set.getValueLinePart1OffsetPercentage() / 100f + set.getValueLinePart1Length();
            float byWidth = (area.width() / 2 - textWidth - dp(4f)) / (reach + set.getValueLinePart2Length());
            float byHeight = (area.height() / 2 - textHeight) / reach;
            radius = Math.min(radius, Math.min(byWidth, byHeight));
            radius = Math.max(radius, Math.min(area.width(), area.height()) / 6);
        }
        if (radius <= 0) {
            return;
        }
        mCenterX = area.centerX();
        mCenterY = area.centerY();
        mRadius = radius;
        mHoleR = mDrawHole ? radius * mHoleRadius / 100f : 0;
        float gap = n > 1 ? (float) Math.toDegrees(dp(set.getSliceSpace()) / radius) : 0;

        // 扇形
        mPaint.setStyle(Paint.Style.FILL);
        float angle = mRotationAngle;
        for (int i = 0; i < n; i++) {
            float sweep = Math.abs(set.getEntryForIndex(i).getValue()) / total * 360f;
            float cx = mCenterX;
            float cy = mCenterY;
            if (isHighlighted(i)) {
                double mid = Math.toRadians(angle + sweep / 2);
                cx += (float) Math.cos(mid) * shift;
                cy += (float) Math.sin(mid) * shift;
            }
            if (sweep > gap) {
                mPaint.setColor(set.getColor(i));
                mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
                canvas.drawArc(mOval, angle + gap / 2, sweep - gap, true, mPaint);
            }
            angle += sweep;
        }

        // 中间的洞和半透明圆环
        if (mDrawHole) {
            if (mTransparentCircleRadius > mHoleRadius) {
                mPaint.setColor(mTransparentCircleColor);
                mPaint.setAlpha(mTransparentCircleAlpha);
                canvas.drawCircle(mCenterX, mCenterY, radius * mTransparentCircleRadius / 100f, mPaint);
            }
            mPaint.setColor(mHoleColor);
            canvas.drawCircle(mCenterX, mCenterY, mHoleR, mPaint);
        }

        // 名称画在扇形里, 数值画在里面或用折线引到外面
        float labelRadius = mDrawHole ? (radius + mHoleR) / 2 : radius * 0.6f;
        float entryLabelSize = dp(13f);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp(1f));
        angle = mRotationAngle;
        for (int i = 0; i < n; i++) {
            PieEntry entry = set.getEntryForIndex(i);
            float sweep = Math.abs(entry.getValue()) / total * 360f;
            double mid = Math.toRadians(angle + sweep / 2);
            angle += sweep;
            float cos = (float) Math.cos(mid);
            float sin = (float) Math.sin(mid);
            float cx = mCenterX;
            float cy = mCenterY;
            if (isHighlighted(i)) {
                cx += cos * shift;
                cy += sin * shift;
            }
            float lx = cx + cos * labelRadius;
            float ly = cy + sin * labelRadius;
            String label = entry.getLabel();
            if (label != null && label.length() > 0) {
                mTextPaint.setTextSize(entryLabelSize);
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                mTextPaint.setColor(mEntryLabelColor);
                canvas.drawText(label, lx, ly, mTextPaint);
            }

            mTextPaint.setTextSize(dp(mData.getValueTextSize()));
            mTextPaint.setColor(mData.getValueTextColor());
            String value = valueText(entry, total);
            if (outside) {
                float r1 = radius * set.getValueLinePart1OffsetPercentage() / 100f;
                float r2 = r1 + radius * set.getValueLinePart1Length();
                float x1 = cx + cos * r1;
                float y1 = cy + sin * r1;
                float x2 = cx + cos * r2;
                float y2 = cy + sin * r2;
                boolean right = cos >= 0;
                float x3 = x2 + (right ? 1 : -1) * radius * set.getValueLinePart2Length();
                mPaint.setColor(mData.getValueTextColor());
                canvas.drawLine(x1, y1, x2, y2, mPaint);
                canvas.drawLine(x2, y2, x3, y2, mPaint);
                mTextPaint.setTextAlign(right ? Paint.Align.LEFT : Paint.Align.RIGHT);
                canvas.drawText(value, x3 + (right ? 1 : -1) * dp(2f), y2 + textHeight / 3, mTextPaint);
            } else {
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(value, lx, ly + textHeight, mTextPaint);
            }
        }
        mPaint.setStyle(Paint.Style.FILL);
    }

    private static float normalize(float angle) {
        angle %= 360f;
        return angle < 0 ? angle + 360f : angle;
    }

    private float angleAt(float x, float y) {
        return normalize((float) Math.toDegrees(Math.atan2(y - mCenterY, x - mCenterX)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData == null || mRadius <= 0) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                removeCallbacks(mFling);
                mDownX = x;
                mDownY = y;
                mLastAngle = angleAt(x, y);
                mLastTime = event.getEventTime();
                mVelocity = 0;
                mMoved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mMoved && Math.hypot(x - mDownX, y - mDownY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    mMoved = true;
                    if (mRotationEnabled && getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (mMoved && mRotationEnabled) {
                    float a = angleAt(x, y);
                    float delta = a - mLastAngle;
                    // 跨过0度时取最短的方向
                    if (delta > 180f) {
                        delta -= 360f;
                    } else if (delta < -180f) {
                        delta += 360f;
                    }
                    long dt = event.getEventTime() - mLastTime;
                    if (dt > 0) {
                        mVelocity = delta / dt;
                    }
                    mRotationAngle = normalize(mRotationAngle + delta);
                    mLastAngle = a;
                    mLastTime = event.getEventTime();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mMoved) {
                    if (mHighlightPerTapEnabled) {
                        highlightAt(x, y);
                    }
                    performClick();
                } else if (mRotationEnabled && Math.abs(mVelocity) > 0.05f && mDragDecelerationFrictionCoef > 0) {
                    mFlingTime = SystemClock.uptimeMillis();
                    post(mFling);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Highlights the slice at (x, y), or clears when it is already highlighted or missed. */
    private void highlightAt(float x, float y) {
        PieDataSet set = mData.getDataSet();
        float total = total(set);
        double distance = Math.hypot(x - mCenterX, y - mCenterY);
        if (total <= 0 || distance < mHoleR || distance > mRadius + dp(set.getSelectionShift())) {
            highlightValues(null);
            return;
        }
        float a = normalize(angleAt(x, y) - mRotationAngle);
        float end = 0;
        for (int i = 0; i < set.getEntryCount(); i++) {
            end += Math.abs(set.getEntryForIndex(i).getValue()) / total * 360f;
            if (a <= end || i == set.getEntryCount() - 1) {
                if (isHighlighted(i)) {
                    highlightValues(null);
                } else {
                    highlightValues(new Highlight[]{new Highlight(i, 0)});
                }
                return;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mFling);
        super.onDetachedFromWindow();
    }
}

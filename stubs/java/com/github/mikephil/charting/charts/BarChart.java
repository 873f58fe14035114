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
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

/**
 * Bars: the bars of all data sets at one x stand side by side, their heights in proportion to
 * the y range (from 0, or the left axis minimum, up to the largest value). The x labels are
 * drawn below, the y labels beside the bars.
 */
public class BarChart extends Chart<BarData> {
    private static final int Y_LABEL_COUNT = 6;
    private static final float GROUP_WIDTH = 0.8f;

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();

    private final RectF mPlot = new RectF();
    private float mXMin, mXMax, mYMin, mYMax;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    @Override
    protected void collectLegendEntries(List<String> labels, List<Integer> colors) {
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            BarDataSet set = mData.getDataSetByIndex(i);
            labels.add(set.getLabel());
            colors.add(set.getColor(0));
        }
    }

    /** A round step near raw: 1, 2 or 5 times a power of ten. */
    private static float niceStep(float raw) {
        if (raw <= 0 || Float.isNaN(raw) || Float.isInfinite(raw)) {
            return 1f;
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double norm = raw / magnitude;
        double step = norm <= 1 ? 1 : norm <= 2 ? 2 : norm <= 5 ? 5 : 10;
        return (float) (step * magnitude);
    }

    private float xToPx(float x) {
        return mPlot.left + (x - mXMin) / (mXMax - mXMin) * mPlot.width();
    }

    private float yToPx(float y) {
        return mPlot.bottom - (y - mYMin) / (mYMax - mYMin) * mPlot.height();
    }

    @Override
    protected void drawChart(Canvas canvas, RectF content) {
        int setCount = mData.getDataSetCount();
        float granularity = mXAxis.getGranularity();
        boolean centerLabels = mXAxis.isCenterAxisLabelsEnabled();

        // 数据范围
        float dataYMin = 0, dataYMax = 0;
        float dataXMin = Float.MAX_VALUE, dataXMax = -Float.MAX_VALUE;
        for (int s = 0; s < setCount; s++) {
            BarDataSet set = mData.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                dataYMin = Math.min(dataYMin, e.getY());
                dataYMax = Math.max(dataYMax, e.getY());
                dataXMin = Math.min(dataXMin, e.getX());
                dataXMax = Math.max(dataXMax, e.getX());
            }
        }
        mYMin = mAxisLeft.isAxisMinCustom() ? mAxisLeft.getAxisMinimum() : dataYMin;
        mYMax = mAxisLeft.isAxisMaxCustom() ? mAxisLeft.getAxisMaximum() : dataYMax;
        if (mYMax <= mYMin) {
            mYMax = mYMin + 1;
        }
        float yStep = niceStep((mYMax - mYMin) / (Y_LABEL_COUNT - 1));
        if (!mAxisLeft.isAxisMinCustom()) {
            mYMin = (float) Math.floor(mYMin / yStep) * yStep;
        }
        if (!mAxisLeft.isAxisMaxCustom()) {
            mYMax = (float) Math.ceil(mYMax / yStep) * yStep;
        }
        if (mYMax <= mYMin) {
            mYMax = mYMin + yStep;
        }
        // 标签居中时, x的一组柱子画在x左边的一格里, 正好在标签上方
        mXMin = mXAxis.isAxisMinCustom() ? mXAxis.getAxisMinimum()
                : (centerLabels ? dataXMin - granularity : dataXMin - granularity / 2);
        mXMax = mXAxis.isAxisMaxCustom() ? mXAxis.getAxisMaximum()
                : (centerLabels ? dataXMax : dataXMax + granularity / 2);
        if (mXMax <= mXMin) {
            mXMax = mXMin + granularity;
        }

        // 留出坐标轴文字和柱顶数值的位置
        float leftWidth = yLabelWidth(mAxisLeft, yStep);
        float rightWidth = yLabelWidth(mAxisRight, yStep);
        mTextPaint.setTextSize(dp(mXAxis.getTextSize()));
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float xLabelHeight = mXAxis.isEnabled() ? fm.descent - fm.ascent + dp(mXAxis.getYOffset()) : 0;
        mTextPaint.setTextSize(dp(mData.getValueTextSize()));
        fm = mTextPaint.getFontMetrics();
        float valueHeight = fm.descent - fm.ascent;
        mPlot.set(content.left + leftWidth, content.top + valueHeight,
                content.right - rightWidth, content.bottom - xLabelHeight);
        if (mPlot.width() <= 0 || mPlot.height() <= 0) {
            return;
        }

        drawYAxis(canvas, mAxisLeft, yStep, true);
        drawYAxis(canvas, mAxisRight, yStep, false);
        drawXAxis(canvas, granularity, centerLabels);

        // 柱子和数值
        float barWidth = GROUP_WIDTH * granularity / Math.max(1, setCount);
        float base = Math.max(mYMin, Math.min(mYMax, 0f));
        mPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextSize(dp(mData.getValueTextSize()));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(mData.getValueTextColor());
        canvas.save();
        canvas.clipRect(content);
        for (int s = 0; s < setCount; s++) {
            BarDataSet set = mData.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float groupCenter = centerLabels ? e.getX() - granularity / 2 : e.getX();
                float left = groupCenter - GROUP_WIDTH * granularity / 2 + s * barWidth;
                float value = Math.max(mYMin, Math.min(mYMax, e.getY()));
                float top = yToPx(Math.max(value, base));
                float bottom = yToPx(Math.min(value, base));
                mPaint.setColor(set.getColor(i));
                canvas.drawRect(xToPx(left), top, xToPx(left + barWidth), bottom, mPaint);
                float textY = e.getY() >= 0 ? top - fm.descent - dp(1f) : bottom - fm.ascent + dp(1f);
                canvas.drawText(formatValue(e.getY(), e, s), xToPx(left + barWidth / 2), textY, mTextPaint);
            }
        }
        canvas.restore();
    }

    private float yLabelWidth(YAxis axis, float step) {
        if (!axis.isEnabled()) {
            return 0;
        }
        mTextPaint.setTextSize(dp(axis.getTextSize()));
        float width = 0;
        for (int i = 0; i <= Math.round((mYMax - mYMin) / step); i++) {
            width = Math.max(width, mTextPaint.measureText(axis.getFormattedLabel(mYMin + i * step)));
        }
        return width + 2 * dp(axis.getXOffset());
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float step, boolean left) {
        if (!axis.isEnabled()) {
            return;
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp(0.7f));
        mTextPaint.setTextSize(dp(axis.getTextSize()));
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float textX = left ? mPlot.left - dp(axis.getXOffset()) : mPlot.right + dp(axis.getXOffset());
        int count = Math.round((mYMax - mYMin) / step);
        for (int i = 0; i <= count; i++) {
            float value = mYMin + i * step;
            float y = yToPx(value);
            if (axis.isDrawGridLinesEnabled()) {
                mPaint.setColor(Color.LTGRAY);
                canvas.drawLine(mPlot.left, y, mPlot.right, y, mPaint);
            }
            canvas.drawText(axis.getFormattedLabel(value), textX, y - (fm.ascent + fm.descent) / 2, mTextPaint);
        }
        if (axis.isDrawAxisLineEnabled()) {
            mPaint.setColor(Color.GRAY);
            float x = left ? mPlot.left : mPlot.right;
            canvas.drawLine(x, mPlot.top, x, mPlot.bottom, mPaint);
        }
        mPaint.setStyle(Paint.Style.FILL);
    }

    private void drawXAxis(Canvas canvas, float granularity, boolean centerLabels) {
        if (!mXAxis.isEnabled()) {
            return;
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp(0.7f));
        mTextPaint.setTextSize(dp(mXAxis.getTextSize()));
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float textY = mPlot.bottom + dp(mXAxis.getYOffset()) - fm.ascent;
        float first = (float) Math.ceil(mXMin / granularity) * granularity;
        // 标签居中时, 位置v的标签画在v和下一格之间
        for (int i = 0; i < 1000; i++) {
            float value = first + i * granularity;
            float at = centerLabels ? value + granularity / 2 : value;
            if (at > mXMax + granularity / 1000) {
                break;
            }
            if (mXAxis.isDrawGridLinesEnabled()) {
                mPaint.setColor(Color.LTGRAY);
                canvas.drawLine(xToPx(value), mPlot.top, xToPx(value), mPlot.bottom, mPaint);
            }
            canvas.drawText(mXAxis.getFormattedLabel(value), xToPx(at), textY, mTextPaint);
        }
        if (mXAxis.isDrawAxisLineEnabled()) {
            mPaint.setColor(Color.GRAY);
            canvas.drawLine(mPlot.left, mPlot.bottom, mPlot.right, mPlot.bottom, mPaint);
        }
        mPaint.setStyle(Paint.Style.FILL);
    }
}

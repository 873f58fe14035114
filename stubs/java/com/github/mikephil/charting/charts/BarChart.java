/*
 * A stand-in for MPAndroidChart (com.github.mikephil.charting, v3 API), which no registry here
 * serves. Only what the statistics screens call is here.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;

/**
 * Bars: entry i of each data set is drawn in slot i, the sets side by side, each bar's height in
 * proportion to the largest value. The axes keep no settings and are not drawn.
 */
public class BarChart extends Chart<BarData> {
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();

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

    /** The sets of one x are always drawn side by side, so there is nothing to move. */
    public void groupBars(float fromX, float groupSpace, float barSpace) { }

    @Override
    protected void drawChart(Canvas canvas, float width, float height) {
        int sets = mData.getDataSetCount();
        int slots = 0;
        float max = 0;
        for (int s = 0; s < sets; s++) {
            BarDataSet set = mData.getDataSetByIndex(s);
            slots = Math.max(slots, set.getEntryCount());
            for (int i = 0; i < set.getEntryCount(); i++) {
                max = Math.max(max, set.getEntryForIndex(i).getY());
            }
        }
        float barWidth = width / slots / sets;
        for (int s = 0; max > 0 && s < sets; s++) {
            BarDataSet set = mData.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                float left = (i * sets + s) * barWidth;
                float top = height - Math.max(0, set.getEntryForIndex(i).getY()) / max * height;
                mPaint.setColor(set.getColor(i));
                canvas.drawRect(left, top, left + barWidth, height, mPaint);
            }
        }
    }
}

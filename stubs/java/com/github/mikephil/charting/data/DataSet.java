/*
 * A stand-in for MPAndroidChart (com.github.mikephil.charting, v3 API), which no registry here
 * serves. Only what the statistics screens call is here.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/** A labelled list of entries with the colours to draw them in. */
public abstract class DataSet<T extends Entry> {
    // 没有设置颜色时轮流使用这几种
    private static final int[] DEFAULT_COLORS = {
            Color.rgb(64, 89, 128), Color.rgb(149, 165, 124), Color.rgb(217, 184, 162),
            Color.rgb(191, 134, 134), Color.rgb(179, 48, 80)
    };

    private final List<T> mValues;
    private final String mLabel;
    private int[] mColors = DEFAULT_COLORS;

    public DataSet(List<T> values, String label) {
        mValues = values == null ? new ArrayList<T>() : values;
        mLabel = label;
    }

    public List<T> getValues() {
        return mValues;
    }

    public int getEntryCount() {
        return mValues.size();
    }

    public T getEntryForIndex(int index) {
        return mValues.get(index);
    }

    public String getLabel() {
        return mLabel;
    }

    /** The colours are used in turn, entry i gets colors[i % colors.length]. */
    public void setColors(int... colors) {
        mColors = colors == null || colors.length == 0 ? DEFAULT_COLORS : colors.clone();
    }

    /** One colour for all entries. */
    public void setColor(int color) {
        mColors = new int[]{color};
    }

    public int getColor(int index) {
        return mColors[index % mColors.length];
    }
}

/*
 * A stand-in for MPAndroidChart (com.github.mikephil.charting, v3 API), which no registry here
 * serves. Only what the statistics screens call is here.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.Entry;

/** Short texts for large values: 1200 gives "1.2k"; below 1000 the number itself. */
public class LargeValueFormatter implements IValueFormatter, IAxisValueFormatter {
    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex) {
        return getFormattedValue(value, (AxisBase) null);
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return Math.abs(value) < 1000 ? String.valueOf(value) : String.format(java.util.Locale.US, "%.1fk", value / 1000);
    }
}

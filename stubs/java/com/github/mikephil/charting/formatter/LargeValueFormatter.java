/*
 * A stand-in for MPAndroidChart (com.github.mikephil.charting, v3 API), which no registry here
 * serves. Only what the statistics screens call is here.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.Entry;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Short texts for large values: 1200 gives "1.2k", 3500000 gives "3.5m", 2e9 gives "2b".
 * Values below 1000 keep up to two decimals, e.g. 12.35.
 */
public class LargeValueFormatter implements IValueFormatter, IAxisValueFormatter {
    private static final String[] SUFFIX = {"", "k", "m", "b", "t"};

    private final DecimalFormat mSmall = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));
    private final DecimalFormat mLarge = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US));

    public LargeValueFormatter() {
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex) {
        return format(value);
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return format(value);
    }

    private String format(double value) {
        double abs = Math.abs(value);
        int index = 0;
        while (abs >= 1000 && index < SUFFIX.length - 1) {
            abs /= 1000;
            index++;
        }
        // 999.96k 四舍五入后是1000k, 改为1m
        if (index > 0 && Math.round(abs * 10) >= 10000 && index < SUFFIX.length - 1) {
            abs /= 1000;
            index++;
        }
        String text = index == 0 ? mSmall.format(abs) : mLarge.format(abs) + SUFFIX[index];
        return value < 0 && !"0".equals(text) ? "-" + text : text;
    }
}

/*
 * A stand-in for MPAndroidChart (com.github.mikephil.charting, v3 API), which no registry here
 * serves. Only what the statistics screens call is here.
 */
package com.github.mikephil.charting.data;

/** The series of a bar chart; the bars of one x are drawn side by side. */
public class BarData extends ChartData<BarDataSet> {
    public BarData(BarDataSet... dataSets) {
        super(dataSets);
    }

    /** Bars are drawn side by side in equal slots, so the width is not kept. */
    public void setBarWidth(float width) { }
}

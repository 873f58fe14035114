/*
 * A stand-in for MPAndroidChart (com.github.mikephil.charting, v3 API), which no registry here
 * serves. Only what the statistics screens call is here.
 */
package com.github.mikephil.charting.components;

/** What the legend, the description and the axes share; the plain charts draw none of them. */
public abstract class ComponentBase {
    public void setEnabled(boolean enabled) { }
    public void setXOffset(float offset) { }
    public void setYOffset(float offset) { }
    public void setTextSize(float size) { }
}

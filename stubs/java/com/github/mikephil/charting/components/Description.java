/*
 * A stand-in for MPAndroidChart (com.github.mikephil.charting, v3 API), which no registry here
 * serves. Only what the statistics screens call is here.
 */
package com.github.mikephil.charting.components;

/** A chart's description text; not drawn. */
public class Description extends ComponentBase {
    public void setText(String text) { }
}

/*
 * A stand-in for MPAndroidChart (com.github.mikephil.charting, v3 API), which no registry here
 * serves. Only what the statistics screens call is here.
 */
package com.github.mikephil.charting.highlight;

/** A highlighted entry; the plain charts highlight nothing. */
public class Highlight {
}

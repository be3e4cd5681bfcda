// Stand-in for MPAndroidChart's BarEntry: one bar (x position, height) carrying the caller's
// object, handed back to OnChartValueSelectedListener when the bar is tapped.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float x, float y, Object data) {
        super(x, y, data);
    }
}

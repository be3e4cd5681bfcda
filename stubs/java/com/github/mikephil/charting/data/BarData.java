// Stand-in for MPAndroidChart's BarData: the bar data sets of a chart and the bar width in
// x-axis units.
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

public class BarData {

    private final List<BarDataSet> dataSets;
    private float barWidth = 0.85f;

    public BarData(BarDataSet... dataSets) {
        this.dataSets = Arrays.asList(dataSets);
    }

    public List<BarDataSet> getDataSets() {
        return dataSets;
    }

    public float getBarWidth() {
        return barWidth;
    }

    public void setBarWidth(float width) {
        barWidth = width;
    }
}

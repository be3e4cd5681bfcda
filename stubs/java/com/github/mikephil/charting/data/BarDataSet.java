// Stand-in for MPAndroidChart's BarDataSet: the bars of a chart, plus the colour a selected bar
// is drawn in.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {

    private int highLightColor = Color.rgb(255, 187, 115);

    public BarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
    }

    public int getHighLightColor() {
        return highLightColor;
    }

    public void setHighLightColor(int color) {
        highLightColor = color;
    }
}

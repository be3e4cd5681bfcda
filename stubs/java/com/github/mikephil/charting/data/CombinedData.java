// Stand-in for MPAndroidChart's CombinedData: the bar data and line data one CombinedChart
// draws together.
package com.github.mikephil.charting.data;

public class CombinedData {

    private BarData barData;
    private LineData lineData;

    public void setData(BarData data) {
        barData = data;
    }

    public void setData(LineData data) {
        lineData = data;
    }

    public BarData getBarData() {
        return barData;
    }

    public LineData getLineData() {
        return lineData;
    }
}

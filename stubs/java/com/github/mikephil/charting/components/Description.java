// Stand-in for MPAndroidChart's Description: the chart's description label. The callers only
// pass null to CombinedChart.setDescription, so it holds nothing and nothing of it is drawn.
package com.github.mikephil.charting.components;

public class Description {
}

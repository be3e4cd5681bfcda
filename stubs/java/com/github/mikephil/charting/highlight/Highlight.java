// Stand-in for MPAndroidChart's Highlight: which entry (by x) of which data set a tap selected;
// CombinedChart keeps it to draw the selected bar in its highlight colour.
package com.github.mikephil.charting.highlight;

public class Highlight {

    private final float x;
    private final int dataSetIndex;

    /** y is taken for the library's signature; nothing reads it back, so it is not kept. */
    public Highlight(float x, float y, int dataSetIndex) {
        this.x = x;
        this.dataSetIndex = dataSetIndex;
    }

    public float getX() {
        return x;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }
}

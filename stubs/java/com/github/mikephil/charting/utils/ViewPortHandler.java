// Stand-in for MPAndroidChart's ViewPortHandler: only passed to IValueFormatter, whose callers
// never read it, so it holds nothing.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}

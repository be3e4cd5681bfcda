// Stand-in for MPAndroidChart's CombinedChart: a plain view that keeps what the code sets and
// draws bars (rectangles) and lines (polylines) from its CombinedData, mapping x through the
// x-axis range and the visible window (setVisibleXRange, moveViewToX, horizontal drag) and y
// through the left or right y-axis range, with axis labels from the axis value formatters and
// value labels from the data sets' formatters. A tap on a bar selects that bar's entry and
// tells the OnChartValueSelectedListener. It offers no zoom, so the scale switches are only kept.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws and handles taps as a plain View, unlike the library's chart, which is a ViewGroup; below,
 * each comment notes where this class does less than the library or otherwise differs from it.
 */
public class CombinedChart extends View {

    /**
     * Only BAR and LINE exist here; the library's enum also has BUBBLE, CANDLE and SCATTER, and
     * its default order lists all five.
     */
    public enum DrawOrder {
        BAR, LINE
    }

    private CombinedData data;
    /**
     * Kept but never drawn, unlike the library, which draws an enabled description at the bottom
     * right of the chart.
     */
    private Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    /**
     * Never read: drawLegend runs on every draw even if the legend is disabled, unlike the
     * library, which honours the legend's enabled flag and by default places it bottom left.
     */
    private final Legend legend = new Legend();
    private DrawOrder[] drawOrder = {DrawOrder.BAR, DrawOrder.LINE};
    private boolean drawGridBackground;
    private boolean scaleXEnabled = true;
    private boolean scaleYEnabled = true;
    private boolean doubleTapToZoomEnabled = true;
    private boolean pinchZoom;
    private String noDataText = "No chart data available.";
    /**
     * Black here; the library's default no-data text colour is rgb(247, 189, 51).
     */
    private int noDataTextColor = Color.BLACK;
    private OnChartValueSelectedListener selectionListener;
    private float visibleXRangeMinimum;
    private float visibleXRangeMaximum = Float.MAX_VALUE;
    // Requested left edge of the window in x units; clamped to the x-axis when used.
    private float requestedLowX = -Float.MAX_VALUE;
    private Highlight highlight;

    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private float downX;
    private float lastX;
    private boolean dragging;

    // Set by prepare() before each draw or touch: the plot area, its left edge in x units and
    // its width in x units.
    private final RectF content = new RectF();
    private float lowX;
    private float range;

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public CombinedData getData() {
        return data;
    }

    public void setData(CombinedData data) {
        this.data = data;
        highlight = null;
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description desc) {
        description = desc;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public DrawOrder[] getDrawOrder() {
        return drawOrder;
    }

    public void setDrawOrder(DrawOrder[] order) {
        drawOrder = order;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        scaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        scaleYEnabled = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoomEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setNoDataTextColor(int color) {
        noDataTextColor = color;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        selectionListener = l;
    }

    /** The window shows no less than minXRange and no more than maxXRange x units. */
    public void setVisibleXRange(float minXRange, float maxXRange) {
        visibleXRangeMinimum = minXRange;
        visibleXRangeMaximum = maxXRange;
    }

    /** Puts the window's left edge at xValue, as far as the x-axis range allows. */
    public void moveViewToX(float xValue) {
        requestedLowX = xValue;
        invalidate();
    }

    private float density() {
        return getResources().getDisplayMetrics().density;
    }

    /**
     * Always six evenly split values from the axis minimum to its maximum, ignoring any label
     * count; the library picks rounded steps from its label count.
     */
    private List<Float> yLabelValues(YAxis axis) {
        List<Float> values = new ArrayList<>();
        for (int i = 0; i <= 5; i++) {
            values.add(axis.getAxisMinimum() + i * (axis.getAxisMaximum() - axis.getAxisMinimum()) / 5);
        }
        return values;
    }

    private float widestLabel(YAxis axis) {
        float widest = 0f;
        for (float value : yLabelValues(axis)) {
            widest = Math.max(widest, paint.measureText(axis.getValueFormatter().getFormattedValue(value, axis)));
        }
        return widest;
    }

    /** Lays out the plot area and the visible x window for the current size, axes and range. */
    private void prepare() {
        float d = density();
        float pad = 4 * d;
        paint.setTextSize(10 * d);
        content.set(
                pad + widestLabel(axisLeft) + pad,
                pad + 10 * d + pad + pad,
                getWidth() - (pad + widestLabel(axisRight) + pad),
                getHeight() - (pad + 10 * d + pad));
        float full = xAxis.getAxisMaximum() - xAxis.getAxisMinimum();
        range = Math.min(Math.max(Math.min(full, visibleXRangeMaximum), visibleXRangeMinimum), full);
        lowX = Math.max(xAxis.getAxisMinimum(), Math.min(requestedLowX, xAxis.getAxisMaximum() - range));
    }

    private float pixelX(float x) {
        return content.left + (x - lowX) * content.width() / range;
    }

    private float pixelY(float y, AxisBase axis) {
        return content.bottom - (y - axis.getAxisMinimum()) * content.height() / (axis.getAxisMaximum() - axis.getAxisMinimum());
    }

    private YAxis axisOf(DataSet<?> set) {
        return set.getAxisDependency() == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float d = density();
        float pad = 4 * d;
        float textSize = 10 * d;
        paint.setStyle(Paint.Style.FILL);
        if (data == null) {
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(noDataTextColor);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        prepare();

        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }

        // Grid lines and axis lines.
        paint.setStrokeWidth(d);
        paint.setColor(Color.GRAY);
        float granularity = xAxis.getGranularity();
        int firstX = (int) Math.ceil(lowX / granularity);
        if (xAxis.isDrawGridLinesEnabled()) {
            for (int i = firstX; i * granularity <= lowX + range; i++) {
                canvas.drawLine(pixelX(i * granularity), content.top, pixelX(i * granularity), content.bottom, paint);
            }
        }
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            if (axis.isDrawGridLinesEnabled()) {
                for (float value : yLabelValues(axis)) {
                    canvas.drawLine(content.left, pixelY(value, axis), content.right, pixelY(value, axis), paint);
                }
            }
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
        }
        if (axisLeft.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);
        }
        if (axisRight.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.right, content.top, content.right, content.bottom, paint);
        }

        // Data, clipped to the plot area, in the order set.
        canvas.save();
        canvas.clipRect(content);
        for (DrawOrder order : drawOrder) {
            if (order == DrawOrder.BAR) {
                drawBars(canvas, pad);
            } else {
                drawLines(canvas, pad);
            }
        }
        canvas.restore();

        // X labels under the plot (XAxisPosition.BOTTOM), one per granularity step in view.
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(xAxis.getTextColor());
        for (int i = firstX; i * granularity <= lowX + range; i++) {
            String label = xAxis.getValueFormatter().getFormattedValue(i * granularity, xAxis);
            canvas.drawText(label, pixelX(i * granularity), content.bottom + pad + textSize, paint);
        }

        // Y labels outside the plot (YAxisLabelPosition.OUTSIDE_CHART).
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            boolean left = axis == axisLeft;
            paint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
            paint.setColor(axis.getTextColor());
            for (float value : yLabelValues(axis)) {
                canvas.drawText(axis.getValueFormatter().getFormattedValue(value, axis),
                        left ? content.left - pad : content.right + pad, pixelY(value, axis) + textSize / 3, paint);
            }
        }

        drawLegend(canvas, pad, textSize);
    }

    private void drawBars(Canvas canvas, float pad) {
        BarData barData = data.getBarData();
        if (barData == null) {
            return;
        }
        float half = barData.getBarWidth() / 2;
        for (int i = 0; i < barData.getDataSets().size(); i++) {
            BarDataSet set = barData.getDataSets().get(i);
            YAxis axis = axisOf(set);
            for (BarEntry e : set.getValues()) {
                boolean selected = highlight != null && highlight.getDataSetIndex() == i && highlight.getX() == e.getX();
                paint.setColor(selected ? set.getHighLightColor() : set.getColor());
                canvas.drawRect(pixelX(e.getX() - half), pixelY(e.getY(), axis), pixelX(e.getX() + half), pixelY(0f, axis), paint);
            }
            drawValues(canvas, set, i, axis, pad);
        }
    }

    private void drawLines(Canvas canvas, float pad) {
        LineData lineData = data.getLineData();
        if (lineData == null) {
            return;
        }
        float d = density();
        for (int i = 0; i < lineData.getDataSets().size(); i++) {
            LineDataSet set = lineData.getDataSets().get(i);
            YAxis axis = axisOf(set);
            Path path = new Path();
            for (int j = 0; j < set.getValues().size(); j++) {
                Entry e = set.getValues().get(j);
                if (j == 0) {
                    path.moveTo(pixelX(e.getX()), pixelY(e.getY(), axis));
                } else {
                    path.lineTo(pixelX(e.getX()), pixelY(e.getY(), axis));
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(set.getLineWidth() * d);
            paint.setColor(set.getColor());
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            for (int j = 0; j < set.getValues().size(); j++) {
                Entry e = set.getValues().get(j);
                paint.setColor(set.getCircleColor(j));
                canvas.drawCircle(pixelX(e.getX()), pixelY(e.getY(), axis), 4 * d, paint);
            }
            drawValues(canvas, set, i, axis, pad);
        }
    }

    private void drawValues(Canvas canvas, DataSet<?> set, int dataSetIndex, YAxis axis, float pad) {
        if (!set.isDrawValuesEnabled()) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(set.getValueTextSize() * density());
        paint.setTextAlign(Paint.Align.CENTER);
        // Black regardless of the data set's value text colour, which the library uses.
        paint.setColor(Color.BLACK);
        for (Entry e : set.getValues()) {
            String label = set.getValueFormatter().getFormattedValue(e.getY(), e, dataSetIndex, viewPortHandler);
            canvas.drawText(label, pixelX(e.getX()), pixelY(e.getY(), axis) - pad, paint);
        }
    }

    /** A colour square and the label of each data set, centred in a row above the plot. */
    private void drawLegend(Canvas canvas, float pad, float textSize) {
        List<DataSet<?>> sets = new ArrayList<>();
        if (data.getBarData() != null) {
            sets.addAll(data.getBarData().getDataSets());
        }
        if (data.getLineData() != null) {
            sets.addAll(data.getLineData().getDataSets());
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        float total = 0f;
        for (DataSet<?> set : sets) {
            total += textSize + pad + paint.measureText(set.getLabel()) + 2 * pad;
        }
        float x = (getWidth() - total) / 2;
        for (DataSet<?> set : sets) {
            paint.setColor(set.getColor());
            canvas.drawRect(x, pad, x + textSize, pad + textSize, paint);
            x += textSize + pad;
            paint.setColor(Color.BLACK);
            canvas.drawText(set.getLabel(), x, pad + textSize, paint);
            x += paint.measureText(set.getLabel()) + 2 * pad;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                lastX = downX;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // Dragging right shows earlier x values.
                    prepare();
                    requestedLowX = lowX - (event.getX() - lastX) * range / content.width();
                    lastX = event.getX();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging && data != null) {
                    select(event.getX());
                }
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Selects the bar under pixel x, if any, and tells the listener. */
    private void select(float x) {
        // Only bars are hit-tested. The library also selects line entries by the nearest point,
        // and a tap on the entry that is already selected clears it, whereas here that entry stays
        // selected.
        prepare();
        BarData barData = data.getBarData();
        if (barData != null && x >= content.left && x <= content.right) {
            float half = barData.getBarWidth() / 2;
            for (int i = 0; i < barData.getDataSets().size(); i++) {
                BarDataSet set = barData.getDataSets().get(i);
                if (!set.isHighlightEnabled()) {
                    continue;
                }
                for (BarEntry e : set.getValues()) {
                    if (x >= pixelX(e.getX() - half) && x <= pixelX(e.getX() + half)) {
                        highlight = new Highlight(e.getX(), e.getY(), i);
                        invalidate();
                        if (selectionListener != null) {
                            selectionListener.onValueSelected(e, highlight);
                        }
                        return;
                    }
                }
            }
        }
        highlight = null;
        invalidate();
        if (selectionListener != null) {
            selectionListener.onNothingSelected();
        }
    }
}

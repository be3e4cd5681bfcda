/*
 * Shows a lamp's daily work time as bars and its daily warning count as a line for about the last
 * 60 days, with the chosen day's records listed underneath. onCreate finds the lamp controller by
 * the "position" extra, sets up the chart and then calls updateChart. updateChart fills
 * dailyRecordSubjects, and the x-axis formatter and the record list both read that list by index.
 * Tapping a bar sends that day's DailyRecordSubject, which is stored on the bar entry, to the
 * adapter. updateChart must run before the adapter reads the list's last element.
 */
package com.braroto.tovinapp.device.lamp.view

import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.CombinedData
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.formatter.IValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.github.mikephil.charting.utils.ViewPortHandler
import com.braroto.tovinapp.R
import com.braroto.tovinapp.device.controller.DeviceControllerManager
import com.braroto.tovinapp.device.lamp.controller.LampController
import com.braroto.tovinapp.model.Query.DailyRecordSubject
import kotlinx.android.synthetic.main.activity_lamp_record_data.*
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

class LampRecordDataActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "LampRecordDataActivity"
    }

    /**
     * Set once in onCreate; updateChart dereferences it with !!, so it must not run before this is
     * assigned.
     */
    private var lampController: LampController? = null

    /**
     * Holds one element per day, oldest first, and each element's index is also its x value on the
     * chart; timeAxisValueFormatter depends on that match.
     */
    private var dailyRecordSubjects: ArrayList<DailyRecordSubject> = arrayListOf()

    private var colorTime = Color.BLUE
    private var colorWarning = Color.BLUE
    private val lampWorkRecordAdapter = LampWorkRecordAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lamp_record_data)

        // A missing extra falls back to index 0, and the "as" cast below throws if the controller
        // at that index is not a LampController.
        val position = intent.getIntExtra("position", 0)

        lampController = DeviceControllerManager.deviceControllers[position] as LampController

        // These overwrite the Color.BLUE defaults before setupChart uses colorTime for the no-data
        // text.
        colorTime = resources.getColor(R.color.colorTime)
        colorWarning = resources.getColor(R.color.colorWarning)

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = lampWorkRecordAdapter

        setupChart()
        updateChart()

        // Starts the list on the newest day; last() would throw on an empty list, but
        // updateChart's loop always adds at least the day 60 days back.
        lampWorkRecordAdapter.dailyRecordSubject = dailyRecordSubjects.last()
    }

    /**
     * Turns an x value into a date label, for example x=3.0 reads dailyRecordSubjects[3]; a 1st of
     * March shows "3-1", while any other day shows only the day number such as "17"; indexes past
     * the list's end get an empty label.
     */
    private val timeAxisValueFormatter = object : IAxisValueFormatter {
        override fun getFormattedValue(value: Float, axis: AxisBase?): String {
            val index = value.toInt()
            if (index >= dailyRecordSubjects.size) {
                return ""
            }
            dailyRecordSubjects[index].date.also {
                val calendar = Calendar.getInstance()
                calendar.time = it
                // Calendar.MONTH counts from zero, so one is added to get the usual month number.
                val month = calendar.get(Calendar.MONTH) + 1
                val day = calendar.get(Calendar.DAY_OF_MONTH)
                return if (day == 1) {
                    "$month-$day"
                } else {
                    "$day"
                }
            }
        }
    }

    private val onDayRecordSelectedListener = object : OnChartValueSelectedListener {
        override fun onNothingSelected() {
        }

        override fun onValueSelected(e: Entry?, h: Highlight?) {
            Log.i(TAG, "onDayRecordSelectedListener.onValueSelected: ${e?.x}")
            // Bar entries carry their DailyRecordSubject as data; line entries carry none and have
            // highlighting turned off, so only bar taps reach here, and "as?" yields null for any
            // other data.
            lampWorkRecordAdapter.dailyRecordSubject = e!!.data as? DailyRecordSubject
        }
    }

    private fun setupChart() {
        combinedChart.description = null
        combinedChart.setDrawGridBackground(false)

        combinedChart.xAxis.position = XAxis.XAxisPosition.BOTTOM
        combinedChart.xAxis.setDrawGridLines(false)
        combinedChart.xAxis.setDrawAxisLine(false)
        // A granularity of 1 gives at most one label per day; the 20.5 maximum below is replaced
        // by updateChart.
        combinedChart.xAxis.granularity = 1f
        combinedChart.xAxis.axisMinimum = -0.5f
        combinedChart.xAxis.axisMaximum = 20.5f
        combinedChart.xAxis.valueFormatter = timeAxisValueFormatter
        combinedChart.xAxis.textColor = Color.BLACK

        combinedChart.axisLeft.position = YAxis.YAxisLabelPosition.OUTSIDE_CHART
        combinedChart.axisLeft.setDrawGridLines(false)
        combinedChart.axisLeft.setDrawAxisLine(false)
        combinedChart.axisLeft.axisMinimum = 0.0f
        // The left axis scales the bars (workTime divided by 60) with a range of 0 to 250.
        combinedChart.axisLeft.axisMaximum = 250.0f
        combinedChart.axisLeft.textColor = Color.BLACK

        combinedChart.axisRight.position = YAxis.YAxisLabelPosition.OUTSIDE_CHART
        combinedChart.axisRight.setDrawGridLines(false)
        combinedChart.axisRight.setDrawAxisLine(false)
        combinedChart.axisRight.axisMinimum = 0.0f
        // The right axis scales the warning line, and its 10 maximum matches the cap applied in
        // updateChart.
        combinedChart.axisRight.axisMaximum = 10.0f
        combinedChart.axisRight.textColor = Color.BLACK

        combinedChart.setScaleXEnabled(false)
        combinedChart.setScaleYEnabled(false)

        combinedChart.setDoubleTapToZoomEnabled(false)
        combinedChart.setPinchZoom(false)

        // Bars are drawn first so the warning line stays on top of them.
        combinedChart.drawOrder = arrayOf(CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE)

        combinedChart.legend.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
        combinedChart.legend.verticalAlignment = Legend.LegendVerticalAlignment.TOP

        combinedChart.apply {
            setNoDataText(context.getString(R.string.activity_lamp_record_data_no_data))
            setNoDataTextColor(colorTime)
            setOnChartValueSelectedListener(onDayRecordSelectedListener)
        }
    }

    private fun updateChart() {
        // Clearing first keeps repeated calls from appending a second copy of the days.
        dailyRecordSubjects.clear()

        val calendar = Calendar.getInstance()
        // Walks forward one day at a time from 60 days ago, at the current clock time, while the
        // date is still before now, which gives about 60 or 61 days.
        calendar.add(Calendar.DAY_OF_YEAR, -60)

        while (calendar.time < Date()) {
            // Throws if the controller's model number is null.
            val dailyRecordSubject = DailyRecordSubject(lampController!!.model.modelNumber!!, calendar.time)
            dailyRecordSubjects.add(dailyRecordSubject)
            calendar.add(Calendar.DAY_OF_YEAR, 1)
        }

        val timeEntries = arrayListOf<BarEntry>()
        val warningEntries = arrayListOf<Entry>()

        combinedChart.xAxis.axisMinimum = -0.5f
        // Half-unit margins center the bars in view, for example 61 days gives a range of -0.5 to
        // 60.5.
        combinedChart.xAxis.axisMaximum = dailyRecordSubjects.size.toFloat() - 0.5f

        var index = 0f
        dailyRecordSubjects.forEach {
            val time = it.workTime.toFloat()
            val timeH = time / 60

            var warning = it.warnings.toFloat()
            // Clamped to the right axis maximum so a spike such as 25 is drawn at 10.
            if (warning > 10) warning = 10f

            // The third argument attaches the day's subject, which the selection listener reads
            // back.
            timeEntries.add(BarEntry(index, timeH, it))
            warningEntries.add(Entry(index, warning))
            index++
        }

        val timeDataSet = BarDataSet(timeEntries, getString(R.string.activity_lamp_record_data_time)).apply {
            axisDependency = YAxis.AxisDependency.LEFT
            color = colorTime
            highLightColor = colorTime

            setDrawValues(true)
            valueTextSize = 12f
            valueFormatter = object : IValueFormatter {
                override fun getFormattedValue(value: Float, entry: Entry?, dataSetIndex: Int, viewPortHandler: ViewPortHandler?): String {
                    // Truncation hides labels for bars under 1, for example 0.8 becomes 0 and
                    // shows as "".
                    val valueInt = value.toInt()
                    return if (valueInt == 0) {
                        ""
                    } else {
                        "$valueInt"
                    }
                }
            }
        }
        val barData = BarData(timeDataSet).apply {
            // A width of 0.5 per one-unit slot leaves a gap between neighbouring days.
            barWidth = 0.5f
        }

        val warningDataSet = LineDataSet(warningEntries, getString(R.string.activity_lamp_record_data_warning)).apply {
            axisDependency = YAxis.AxisDependency.RIGHT
            setDrawValues(false)
            lineWidth = 2f
            color = colorWarning
            setCircleColor(colorWarning)
            // Turning off highlighting on the line makes taps select bars only.
            isHighlightEnabled = false
        }
        val lineData = LineData(warningDataSet)

        val combineData = CombinedData().apply {
            setData(barData)
            setData(lineData)
        }

        combinedChart.data = combineData
        // Shows seven days at a time, and the move to the last x value scrolls to the newest days.
        combinedChart.setVisibleXRange(7f, 7f)
        combinedChart.moveViewToX(timeEntries.size.toFloat())
        combinedChart.invalidate()
    }

}

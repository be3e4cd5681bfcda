/*
 * Shows one pencap's daily history as a chart and lists the records of the chosen day. onCreate
 * picks the controller by the intent's "position", configures the chart, then builds one
 * DailyRecordSubject per day for roughly the last 60 days. Each day becomes a work-time bar on the
 * left axis and a capped warning point on the right axis. Tapping a bar hands that day to the
 * adapter, which starts on the newest day. dailyRecordSubjects and the chart entries share one
 * index, which the x-axis formatter relies on for its labels.
 */
package com.braroto.tovinapp.device.pencap.view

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
import com.braroto.tovinapp.device.pencap.controller.PencapController
import com.braroto.tovinapp.model.Query.DailyRecordSubject
import kotlinx.android.synthetic.main.activity_lamp_record_data.*

import java.util.Calendar
import java.util.Date

class PencapRecordDataActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "PencapRecordDataActivity"
    }

    /**
     * Set in onCreate before any chart code runs; updateChart dereferences it with !!.
     */
    private var pencapController: PencapController? = null

    /**
     * Index i is both the x position of day i's entries and the source of its axis label;
     * updateChart clears and refills it.
     */
    private var dailyRecordSubjects: ArrayList<DailyRecordSubject> = arrayListOf()

    /**
     * Placeholders until onCreate loads the resource colors, which happens before setupChart reads
     * colorTime for the no-data text.
     */
    private var colorTime = Color.BLUE
    private var colorWarning = Color.BLUE

    private val pencapWorkRecordAdapter = PencapWorkRecordAdapter()

    private val timeAxisValueFormatter = object : IAxisValueFormatter {
        override fun getFormattedValue(value: Float, base: AxisBase): String {
            // value is an x position, truncated to an index, so the label at x = 3 comes from the
            // fourth day.
            val position = value.toInt()
            // Labels past the last record come out blank.
            if (position >= dailyRecordSubjects.size) return ""            // index check
            val date = dailyRecordSubjects[position].date
            val calendar = Calendar.getInstance()
            calendar.time = date
            val month = calendar.get(Calendar.MONTH) + 1
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            // Calendar.MONTH counts from zero, hence the +1; the first of March prints "3-1" to
            // mark the month change, and the second prints "2".
            return if (day == 1) "$month-$day" else day.toString()
        }
    }

    private val onDayRecordSelectedListener = object : OnChartValueSelectedListener {

        override fun onNothingSelected() {
        }

        override fun onValueSelected(e: Entry?, h: Highlight?) {
            Log.i(TAG, "onDayRecordSelectedListener.onValueSelected: ${e?.x}")
            // Only bar entries carry a DailyRecordSubject, so as? yields null for any other data;
            // e!! throws if no entry is passed.
            pencapWorkRecordAdapter.dailyRecordSubject = e!!.data as? DailyRecordSubject
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lamp_record_data)

        val position = intent.getIntExtra("position", 0)
        // The cast throws if the controller at that index is not a PencapController.
        pencapController = DeviceControllerManager.deviceControllers[position] as PencapController

        colorTime = resources.getColor(R.color.colorTime)
        colorWarning = resources.getColor(R.color.colorWarning)

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = pencapWorkRecordAdapter

        // setupChart must run first; updateChart then replaces its placeholder x range with one
        // sized to the data.
        setupChart()
        updateChart()
        // last() needs a non-empty list; updateChart always adds at least one day, because its
        // start date lies 60 days in the past.
        pencapWorkRecordAdapter.dailyRecordSubject = dailyRecordSubjects.last()
    }

    private fun setupChart() {
        combinedChart.description = null
        combinedChart.setDrawGridBackground(false)

        combinedChart.xAxis.position = XAxis.XAxisPosition.BOTTOM

        combinedChart.xAxis.setDrawGridLines(false)
        combinedChart.xAxis.setDrawAxisLine(false)
        combinedChart.xAxis.granularity = 1f
        // The half-unit margins keep the first and last bars, centred on whole x values, from
        // being clipped.
        combinedChart.xAxis.axisMinimum = -0.5f
        combinedChart.xAxis.axisMaximum = 20.5f
        combinedChart.xAxis.valueFormatter = timeAxisValueFormatter
        combinedChart.xAxis.textColor = Color.BLACK

        combinedChart.axisLeft.position = YAxis.YAxisLabelPosition.OUTSIDE_CHART
        combinedChart.axisLeft.setDrawGridLines(false)
        combinedChart.axisLeft.setDrawAxisLine(false)
        combinedChart.axisLeft.axisMinimum = 0f
        // Work-time bars use this 0–250 scale; the right axis's 0–10 range matches the warning cap
        // in updateChart.
        combinedChart.axisLeft.axisMaximum = 250f
        combinedChart.axisLeft.textColor = Color.BLACK

        combinedChart.axisRight.position = YAxis.YAxisLabelPosition.OUTSIDE_CHART
        combinedChart.axisRight.setDrawGridLines(false)
        combinedChart.axisRight.setDrawAxisLine(false)
        combinedChart.axisRight.axisMinimum = 0f
        combinedChart.axisRight.axisMaximum = 10f
        combinedChart.axisRight.textColor = Color.BLACK

        combinedChart.setScaleXEnabled(false)
        combinedChart.setScaleYEnabled(false)
        combinedChart.setDoubleTapToZoomEnabled(false)
        combinedChart.setPinchZoom(false)

        // Bars are drawn first so the warning line stays on top.
        combinedChart.drawOrder = arrayOf(CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE)

        combinedChart.legend.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
        combinedChart.legend.verticalAlignment = Legend.LegendVerticalAlignment.TOP

        combinedChart.setNoDataText(getString(R.string.activity_pencap_record_data_no_data))
        combinedChart.setNoDataTextColor(colorTime)

        combinedChart.setOnChartValueSelectedListener(onDayRecordSelectedListener)
    }

    private fun updateChart() {
        dailyRecordSubjects.clear()

        // add empty record in every date from 60 days ago up to today
        val dateIndex = Calendar.getInstance()
        dateIndex.add(Calendar.DAY_OF_YEAR, -60)
        // Each day keeps the time of day at which the activity opened, and getTime hands a new
        // Date to each record.
        while (dateIndex.time < Date()) {
            dailyRecordSubjects.add(DailyRecordSubject(pencapController!!.model.modelNumber!!, dateIndex.time))
            dateIndex.add(Calendar.DAY_OF_YEAR, 1)
        }

        val timeEntries = ArrayList<BarEntry>()
        val warningEntries = ArrayList<Entry>()

        combinedChart.xAxis.axisMinimum = -0.5f
        // With n days the range is -0.5 to n - 0.5; for example, 61 days gives 60.5.
        combinedChart.xAxis.axisMaximum = (dailyRecordSubjects.size).toFloat() - 0.5f

        for ((index, dailyRecordSubject) in dailyRecordSubjects.withIndex()) {
            val x = index.toFloat()
            // Float division, so a workTime of 150 plots as 2.5.
            val time = dailyRecordSubject.workTime.toFloat() / 60
            var warings = dailyRecordSubject.warnings.toFloat()
            // Capping keeps the line inside the right axis; 14 warnings plot as 10.
            if (warings > 10) warings = 10f
            // The subject rides along as entry data so the selection listener can pass it to the
            // adapter.
            timeEntries.add(BarEntry(x, time, dailyRecordSubject))
            warningEntries.add(Entry(x, warings))
        }

        val barLabel = getString(R.string.activity_pencap_record_data_time)
        val timeDataSet = BarDataSet(timeEntries, barLabel)
        timeDataSet.axisDependency = YAxis.AxisDependency.LEFT
        timeDataSet.color = colorTime
        timeDataSet.highLightColor = colorTime
        timeDataSet.setDrawValues(true)
        timeDataSet.setValueTextSize(12f)
        timeDataSet.valueFormatter = object : IValueFormatter {
            override fun getFormattedValue(value: Float, entry: Entry?, dataSetIndex: Int, handler: ViewPortHandler?): String {
                val valueInt = value.toInt()
                // toInt truncates, so 2.5 shows "2" and anything under 1, such as 0.8, shows no
                // label at all.
                return if (valueInt != 0) "$valueInt" else ""
            }
        }
        val data = BarData(timeDataSet)
        data.barWidth = 0.5f

        val lineLabel = getString(R.string.activity_pencap_record_data_warning)
        val warningDataSet = LineDataSet(warningEntries, lineLabel)
        warningDataSet.axisDependency = YAxis.AxisDependency.RIGHT
        warningDataSet.setDrawValues(false)
        warningDataSet.lineWidth = 2f
        warningDataSet.color = colorWarning
        warningDataSet.setCircleColor(colorWarning)
        // With highlighting off for the line, taps select bars, whose entries carry the day's
        // subject.
        warningDataSet.isHighlightEnabled = false

        val combinedData = CombinedData()
        combinedData.setData(data)
        combinedData.setData(LineData(warningDataSet))

        combinedChart.data = combinedData

        // Fixes the window at seven days, and because scaling is disabled the user can only
        // scroll.
        combinedChart.setVisibleXRange(7f, 7f)
        // Scrolling to the end opens the chart on the most recent week.
        combinedChart.moveViewToX(timeEntries.size.toFloat())
        combinedChart.invalidate()
    }

}

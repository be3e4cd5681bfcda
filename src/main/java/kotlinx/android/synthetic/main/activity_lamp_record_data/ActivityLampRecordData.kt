/*
 * Extension properties that give any Activity the record-data layout's list and chart; each read
 * calls findViewById again, so nothing is cached.
 */
package kotlinx.android.synthetic.main.activity_lamp_record_data

import android.app.Activity
import android.support.v7.widget.RecyclerView
import com.braroto.tovinapp.R
import com.github.mikephil.charting.charts.CombinedChart

val Activity.recyclerView: RecyclerView
    get() = findViewById<RecyclerView>(R.id.recyclerView)

val Activity.combinedChart: CombinedChart
    get() = findViewById<CombinedChart>(R.id.combinedChart)

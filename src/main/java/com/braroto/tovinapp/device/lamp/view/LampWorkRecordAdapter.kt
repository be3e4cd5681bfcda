/*
 * Shows the work records of one daily record subject as a list, one row per record, with start and
 * end times as hours and minutes plus sunshine and warning counts. Assigning dailyRecordSubject
 * redraws the list. getItemCount reports the size of its workRecordResults, and onBindViewHolder
 * passes the record at each position to the holder, which writes every text field.
 */
package com.braroto.tovinapp.device.lamp.view

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.braroto.tovinapp.R
import com.braroto.tovinapp.device.model.WorkRecordModel
import com.braroto.tovinapp.model.Query.DailyRecordSubject

import java.text.SimpleDateFormat
import java.util.Locale

class LampWorkRecordAdapter: RecyclerView.Adapter<LampWorkRecordAdapter.WorkRecordViewHold>() {

    companion object {
        private const val TAG = "LampWorkRecordAdapter"
    }

    /**
     * Null means an empty list: getItemCount returns 0 and onBindViewHolder does nothing.
     */
    var dailyRecordSubject: DailyRecordSubject? = null
        set(value) {
            field = value
            // Redraws every row, because the whole record list may differ from the one shown.
            notifyDataSetChanged()
        }

    override fun onBindViewHolder(holder: WorkRecordViewHold, position: Int) {
        dailyRecordSubject?.let {
            val workRecord = it.workRecordResults[position]
            // Each entry at a bound position must be non-null, or this throws.
            holder.onBind(workRecord!!)
        }
    }

    override fun getItemCount(): Int {
        return if (dailyRecordSubject == null) 0 else dailyRecordSubject!!.workRecordResults.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WorkRecordViewHold {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_hold_lamp_work_record, parent, false)
        return WorkRecordViewHold(view)
    }


    class WorkRecordViewHold(itemView: View): RecyclerView.ViewHolder(itemView) {

        /**
         * Views are looked up once per holder and reused on every bind.
         */
        val textStartTime: TextView = itemView.findViewById(R.id.textStartTime)
        val textEndTime: TextView = itemView.findViewById(R.id.textEndTime)
        val textSunshineCount: TextView = itemView.findViewById(com.soyo.tovinapp.R.id.textSunshineCount)
        val textWarningCount: TextView = itemView.findViewById(R.id.textWarningCount)

        /**
         * Every field is written; a null time, such as the end of a record still in progress,
         * clears its text.
         */
        fun onBind(workRecord: WorkRecordModel) {
            textStartTime.text = workRecord.startTime?.let { dateFormat.format(it) }

            textEndTime.text = workRecord.endTime?.let { dateFormat.format(it) }

            textSunshineCount.text = workRecord.sunshineCount.toString()
            textWarningCount.text = workRecord.warningCount.toString()
        }

        companion object {

            /**
             * One formatter is shared by all holders. "HH:mm" gives 24-hour time with no date, so
             * 2:05 pm shows as 14:05.
             */
            private val dateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        }

    }

}

/*
 * Shows the work records of one DailyRecordSubject in a RecyclerView, with one row for each entry
 * of its workRecordResults list. Setting dailyRecordSubject refreshes the whole list. getItemCount
 * reads the list size, and onCreateViewHolder inflates a row. onBindViewHolder then passes the
 * record at that position to WorkRecordViewHold, which writes the times as hours:minutes and the
 * counts as text.
 */
package com.braroto.tovinapp.device.pencap.view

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

class PencapWorkRecordAdapter : RecyclerView.Adapter<PencapWorkRecordAdapter.WorkRecordViewHold>() {

    var dailyRecordSubject: DailyRecordSubject? = null
    set(value) {
        field = value
        // Makes RecyclerView query the count again and rebind every visible row; without it, the
        // rows from the old subject would stay on screen.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: WorkRecordViewHold, position: Int) {
        dailyRecordSubject?.let {
            // A null entry at this position throws a NullPointerException here.
            val workRecordModel = it.workRecordResults[position]!!
            holder.onBind(workRecordModel)
        }
    }

    override fun getItemCount(): Int {
        // Reports zero rows when there is no subject.
        return dailyRecordSubject?.workRecordResults?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WorkRecordViewHold {
        // attachToRoot is false because RecyclerView adds the row itself, and the parent only
        // supplies layout params.
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout
                .view_hold_pencap_work_record, parent, false)
        return WorkRecordViewHold(itemView)
    }

    companion object {
        private const val TAG = "PencapWorkRecordAdapter"
    }


    class WorkRecordViewHold(itemView: View) : RecyclerView.ViewHolder(itemView) {

        companion object {
            /**
             * Shared by every holder; the "HH:mm" pattern gives 24-hour time, so a time of 2:05 pm
             * shows as 14:05.
             */
            private val dateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        }

        val textStartTime: TextView = itemView.findViewById(R.id.textStartTime)
        val textEndTime: TextView = itemView.findViewById(R.id.textEndTime)
        // This id is taken from the com.soyo.tovinapp resource class
        val textWaterCount: TextView = itemView.findViewById(com.soyo.tovinapp.R.id.textWaterCount)
        val textWarningCount: TextView = itemView.findViewById(R.id.textWarningCount)

        fun onBind(workRecord: WorkRecordModel) {
            // A null time clears the view's text, so a reused row shows no earlier record's time.
            textStartTime.text = workRecord.startTime?.let { dateFormat.format(it) }
            textEndTime.text = workRecord.endTime?.let { dateFormat.format(it) }

            // The counts are shown as decimal text, so 3 becomes "3".
            textWaterCount.text = workRecord.waterCount.toString()
            textWarningCount.text = workRecord.warningCount.toString()
        }


    }
}

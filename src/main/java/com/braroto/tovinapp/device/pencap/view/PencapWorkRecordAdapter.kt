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
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: WorkRecordViewHold, position: Int) {
        dailyRecordSubject?.let {
            // Position is always below the size from getItemCount; a null element throws here.
            val workRecordModel = it.workRecordResults[position]!!
            holder.onBind(workRecordModel)
        }
    }

    override fun getItemCount(): Int {
        // Reports zero rows when either the subject or its result list is null.
        return dailyRecordSubject?.workRecordResults?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WorkRecordViewHold {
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
             * One formatter is shared by every holder and reads the default locale once; "HH:mm"
             * gives 24-hour time, e.g. 14:05.
             */
            private val dateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        }

        val textStartTime = itemView.findViewById<View>(R.id.textStartTime) as TextView
        val textEndTime = itemView.findViewById<View>(R.id.textEndTime) as TextView
        // This id is taken from the com.soyo.tovinapp resource class
        val textWaterCount = itemView.findViewById<View>(com.soyo.tovinapp.R.id.textWaterCount) as TextView
        val textWarningCount = itemView.findViewById<View>(R.id.textWarningCount) as TextView

        fun onBind(workRecord: WorkRecordModel) {
            // A null time clears the view's text, so a reused row shows no earlier record's time.
            textStartTime.text = workRecord.startTime?.let { dateFormat.format(it) }
            textEndTime.text = workRecord.endTime?.let { dateFormat.format(it) }

            textWaterCount.text = workRecord.waterCount.toString()
            textWarningCount.text = workRecord.warningCount.toString()
        }


    }
}

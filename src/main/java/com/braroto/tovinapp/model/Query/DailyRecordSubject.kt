/*
 * Looks up the Realm work records for one device whose startTime falls within the given date's
 * day, then totals their durations in seconds into workTime and their warning counts into
 * warnings. The query and the totals run once in init, so changing date afterwards does not
 * refresh workRecordResults, workTime or warnings.
 */
package com.braroto.tovinapp.model.Query

import android.util.Log

import com.braroto.tovinapp.device.model.WorkRecordModel
import com.braroto.tovinapp.model.MainRealm
import com.braroto.tovinapp.util.endOfDay
import com.braroto.tovinapp.util.startOfDay

import io.realm.RealmResults

import java.util.Date

import kotlin.properties.Delegates

class DailyRecordSubject(deviceModelNumber: String, date: Date) {

    companion object {
        private val TAG = "DailyRecordSubject"
    }

    var date: Date = date

    var workRecordResults: RealmResults<WorkRecordModel> by Delegates.notNull()
    var workTime: Int = 0
    var warnings: Int = 0

    init {
        workRecordResults = MainRealm.realm.where(WorkRecordModel::class.java)
                .equalTo("deviceModelNumber", deviceModelNumber)
                .between("startTime", this.date.startOfDay(), this.date.endOfDay())
                .findAll()
        for (workRecordResult in workRecordResults) {
            Log.d(TAG, "workRecordResult: $workRecordResult")
            val start = workRecordResult.startTime
            // The record's duration ends at its syncTime rather than at a separate end time.
            val end = workRecordResult.syncTime
            if (start != null && end != null) {
                // A record missing either time adds nothing here but still adds its warnings
                // below; for example, a start at 09:00:00 and a sync at 09:30:00 give 1,800,000
                // ms, which becomes 1800 seconds.
                workTime += (end.time - start.time).toInt() / 1000
            }
            warnings += workRecordResult.warningCount
        }
    }
}

/*
 * Stores one device work session in Realm, keyed by a long primary key, with its time points and
 * counts.
 */
package com.braroto.tovinapp.device.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.Date

open class WorkRecordModel: RealmObject() {

    @PrimaryKey
    var primaryKey: Long = 0

    var deviceModelNumber: String? = null
    var startTime: Date? = null
    var syncTime: Date? = null
    var statisticTime: Date? = null
    var endTime: Date? = null
    var warningCount = 0
    var sunshineCount = 0
    var waterCount = 0

    override fun toString(): String {
        // Whole minutes from start to sync, truncated: a gap of 90500 ms gives 90 s, then 1. Both
        // times must be non-null, or this throws.
        val diff = (syncTime!!.time - startTime!!.time) / 1000 / 60
        return "WorkRecordModel startTime: $startTime, syncTime: $syncTime, endTime: $endTime, workTime: ${diff} minutes."
    }

}

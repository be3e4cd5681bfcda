/*
 * Calendar helpers that read a date in the device's default time zone, either clamping it to the
 * first or last millisecond of its day or reporting its day of the year or a whole-day count from
 * the epoch.
 */
package com.braroto.tovinapp.util

import java.util.Calendar
import java.util.Date

fun Date.startOfDay(): Date {
    val calendar = Calendar.getInstance()
    calendar.time = this
    calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    return calendar.time
}

fun Date.endOfDay(): Date {
    val calendar = Calendar.getInstance()
    calendar.time = this
    // Ends at 23:59:59.999, the last millisecond of the same calendar day.
    calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 23, 59, 59)
    calendar.set(Calendar.MILLISECOND, 999)
    return calendar.time
}

fun Date.dayOfYear(): Int {
    val calendar = Calendar.getInstance()
    calendar.time = this
    return calendar.get(Calendar.DAY_OF_YEAR)
}

/**
 * Divides the epoch seconds of local midnight by 86400. In a zone two hours east of UTC, local
 * midnight is 22:00 UTC on the previous day, so integer division yields that previous day's
 * number.
 */
fun Date.days(): Int = (this.startOfDay().time / 1000).toInt() / 86400

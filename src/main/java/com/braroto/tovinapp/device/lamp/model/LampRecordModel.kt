/*
 * Stores one lamp reading as a Realm object that ties a device model number, an id and a timestamp
 * to a state code, a distance and a luminance.
 */
package com.braroto.tovinapp.device.lamp.model

import io.realm.RealmObject
import java.util.Date

open class LampRecordModel (): RealmObject() {
    open var deviceModelNumber: String = ""

    open var id: Int = 0

    open var date: Date = Date()

    /**
     * Holds the raw code of a State entry: the enum below maps codes 0x00 to 0x0D to names.
     */
    open var state: Int = 0

    open var distance: Int = 0
    open var luminance: Int = 0

    enum class State(val value: Int) {
        Calibration(0x00),
        Manual(0x01),
        Idle(0x02),
        Precome(0x03),
        Preleave(0x04),
        Normal(0x05),
        Rest(0x06),
        Inhibition(0x07),
        Prewarning(0x08),
        Warning(0x09),
        Intermediate(0x0A),
        NightForbid(0x0B),
        TouchNightOn(0x0C),
        Restremind(0x0D)
    }

    init {
        deviceModelNumber = ""

        date = Date()

    }
}

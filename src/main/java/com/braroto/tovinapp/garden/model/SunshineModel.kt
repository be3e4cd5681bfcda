/*
 * Records one sunshine unit as a Realm object: the device model number, a source code, and the
 * gain, sync and spend times. Each capitalized property forwards to its field. Source has no such
 * property and is reached directly from inside the module.
 */
package com.braroto.tovinapp.garden.model

import io.realm.RealmObject
import java.util.Date

open class SunshineModel : RealmObject() {

    /**
     * Codes for the source field. The field's default of 0 equals Lamp.value.
     */
    enum class Source(var value: Int) {
        Lamp(0), User(1)
    }

    internal var deviceModelNumber: String = ""
    internal var gainTime: Date? = null
    internal var syncTime: Date? = null
    internal var source: Int = 0
    internal var spendTime: Date? = null

    var DeviceModelNumber: String
        get() {
            return this.deviceModelNumber
        }
        set(newDeviceModelNumber) {
            this.deviceModelNumber = newDeviceModelNumber
        }

    var GainTime: Date?
        get() {
            return gainTime
        }
        set(newGainTime) {
            this.gainTime = newGainTime
        }
    var SyncTime: Date?
        get() {
            return syncTime
        }
        set(newSyncTime) {
            this.syncTime = newSyncTime
        }

    var SpendTime: Date?
        get() {
            return spendTime
        }
        set(newSpendTime) {
            this.spendTime = newSpendTime
        }

    init {
        DeviceModelNumber = ""
    }


}

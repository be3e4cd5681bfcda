/*
 * Records one water unit as a Realm object, shaped like the sunshine record: the device model
 * number, a source code, and the gain, sync and spend times. Every field except source is exposed
 * through a forwarding property.
 */
package com.braroto.tovinapp.garden.model

import io.realm.RealmObject
import java.util.Date

open class WaterModel : RealmObject() {
    /**
     * The numbering differs from SunshineModel.Source: here 0 is User and 1 is Lamp, so source
     * codes can't be copied between the two records. Here the default of 0 means User.
     */
    enum class Source(var value: Int) {
        User(0), Lamp(1), Pencap(2)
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

package com.braroto.tovinapp.garden.model

import io.realm.RealmObject
import java.util.Date

open class SunshineModel : RealmObject() {

    /**
     * Lamp is 0 and User is 1 here, the reverse of WaterModel.Source, so stored numbers must not
     * be mixed between models.
     */
    enum class Source(var value: Int) {
        Lamp(0), User(1)
    }

    private var deviceModelNumber: String = ""
    private var gainTime: Date? = null
    private var syncTime: Date? = null
    /**
     * Holds a Source.value number rather than the enum; the default 0 means Lamp.
     */
    private var source: Int = 0
    private var spendTime: Date? = null

    var DeviceModelNumber: String
        get() {
            return this.deviceModelNumber
        }
        set(DeviceModelNumer) {
            this.deviceModelNumber = DeviceModelNumer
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
        set(newSunTime) {
            this.syncTime = newSunTime
        }

    var Source: Int
        get() {
            return this.source
        }
        set(newSource) {
            this.source = newSource
        }
    var SpendTime: Date?
        get() {
            return spendTime
        }
        set(newSpendTime) {
            this.spendTime = newSpendTime
        }

    init {
        // DeviceModelNumber is never null, only possibly empty.
        DeviceModelNumber = ""
    }


}

/*
 * Records one praise as a Realm object: the lamp model number plus the gain and sync times. All
 * three fields are private, so other code reads and writes them only through the matching
 * capitalized properties.
 */
package com.braroto.tovinapp.garden.model

import io.realm.RealmObject
import java.util.Date

open class PraiseModel : RealmObject() {

    private var lampModelNumber: String = ""
    private var gainTime: Date? = null
    private var syncTime: Date? = null

    var LampModelNumber: String
        get() {
            return this.lampModelNumber
        }
        set(newLampModelNumber) {
            this.lampModelNumber = newLampModelNumber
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

    init {
        LampModelNumber = ""
    }


}

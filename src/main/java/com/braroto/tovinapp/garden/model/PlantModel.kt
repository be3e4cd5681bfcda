/*
 * Stores one plant's pot, position, kind, growth value and purchase, planting and finish dates as
 * a Realm object. The lowercase fields hold the values. Each capitalized property reads and writes
 * its field directly with no checks, so both names see the same data. The init block runs after
 * the field initializers, so the pot starts at -1 rather than 0.
 */
package com.braroto.tovinapp.garden.model

import io.realm.RealmObject
import java.util.Date

open class PlantModel : RealmObject() {

    internal var garden: Int = 0 // 盆栽
    internal var location: Int = 0 // 盆栽位置
    internal var type: Int = 0 // 種類
    internal var growth: Int = 0 // 成長度
    internal var purchaseTime: Date? = null // 購買日期
    internal var plantTime: Date? = null // 種植日期
    /**
     * Private, unlike the other fields, so code outside the class reaches it only through
     * FinishTime.
     */
    private var finishTime: Date? = null // 完成日期

    var Garden: Int
        get() {
            return garden
        }
        set(newGarden) {
            this.garden = newGarden
        }

    var Location: Int
        get() {
            return location
        }
        set(newLocation) {
            this.location = newLocation
        }

    var Type: Int
        get() {
            return type
        }
        set(newType) {
            this.type = newType
        }

    var Growth: Int
        get() {
            return growth
        }
        set(newGrowth) {
            this.growth = newGrowth
        }

    var PurchaseTime: Date?
        get() {
            return purchaseTime
        }
        set(newPurchaseTime) {
            this.purchaseTime = newPurchaseTime
        }
    var PlantTime: Date?
        get() {
            return plantTime
        }
        set(newPlantTime) {
            this.plantTime = newPlantTime
        }
    var FinishTime: Date?
        get() {
            return finishTime
        }
        set(newFinishTime) {
            this.finishTime = newFinishTime
        }

    init {
        Garden = -1
    }


}

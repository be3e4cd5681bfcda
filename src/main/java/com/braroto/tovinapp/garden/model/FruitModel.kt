/*
 * Realm-stored fruit; gainTime defaults to the creation moment and type stays -1 until assigned.
 */
package com.braroto.tovinapp.garden.model

import io.realm.RealmObject

import java.util.Date

open class FruitModel : RealmObject(){

    var gainTime: Date = Date()

    var spendTime:Date? = null

    /** 果实类型  */
    var type: Int  = -1
}

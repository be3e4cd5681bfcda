/*
 * Stores a device in Realm with a numeric type code, names, an avatar as raw bytes and a creation
 * time.
 */
package com.braroto.tovinapp.device.model

import io.realm.RealmObject

import java.util.Date

open class DeviceModel: RealmObject() {

    var type: Int = 0
    var name: String? = null
    var modelNumber: String? = null
    var avatar: ByteArray? = null
    var createTime = Date()

    init {
        createTime = Date()
    }

    enum class Type(val value: Int) {
        Lamp(1),
        Pencap(2)
    }
}

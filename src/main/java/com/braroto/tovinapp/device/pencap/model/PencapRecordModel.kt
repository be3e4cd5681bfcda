/*
 * Realm-stored reading linked to a device by model number, holding luminance, distance, state and
 * a timestamp.
 */
package com.braroto.tovinapp.device.pencap.model

import io.realm.RealmObject

import java.util.Date

open class PencapRecordModel : RealmObject() {
    var id: Int = 0
    var date = Date()
    var deviceModelNumber: String = ""
    var luminance: Int = 0
    var distance: Int = 0
    var state: Int = 0

}

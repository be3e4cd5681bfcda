/*
 * Realm-persisted user record holding a lamp model number, two optional times, an integer source
 * and a flag.
 */
package com.braroto.tovinapp.model

import io.realm.RealmObject
import java.util.Date

open class UserModel : RealmObject() {
    open var lampModelNumber: String = ""

    open var gainTime: Date? = null

    open var syncTime: Date? = null

    open var source: Int = 0

    open var transformation: Boolean = false
}

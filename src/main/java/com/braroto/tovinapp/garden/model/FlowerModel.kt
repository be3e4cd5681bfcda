/*
 * Realm-stored flower holding its gain and sync times, its origin, its level-up flag and its lamp
 * module number.
 */
package com.braroto.tovinapp.garden.model

import io.realm.RealmObject

import java.util.Date

open class FlowerModel : RealmObject() {

    open var gainTime: Date? = null

    /** 取得花朵来源：Lamp：灯买的；User:用户买的 */
    open var source = 0

    /** 花朵是不是升到下一个级别的标记 */
    open var transformation = false

    /** 花朵同步时间 */
    open var syncTime:Date? = null

    /** 灯的模块号 */
    open var lampModelNumber = ""

    /**
     * The Int kept in `source` for each origin: Lamp is 0 and User is 1.
     */
    enum class Source(var value: Int) {
        Lamp(0),
        User(1);
    }
}

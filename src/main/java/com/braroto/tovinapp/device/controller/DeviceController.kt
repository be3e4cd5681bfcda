/*
 * Declares the base type for device controllers, each wrapping a stored DeviceModel.
 */
package com.braroto.tovinapp.device.controller

import com.braroto.tovinapp.device.model.DeviceModel

abstract class DeviceController(val model: DeviceModel){
    abstract val isConnected: Boolean
    abstract fun willRemove()
}

/*
 * Holds the GATT characteristic that matches its UUID once services are discovered, and receives
 * the values read from or notified by it.
 */
package com.braroto.tovinapp.device.ble

import android.bluetooth.BluetoothGattCharacteristic

import java.util.UUID

abstract class CharacteristicHandler(uuid: UUID) {
    var uuid: UUID = uuid
    var characteristic: BluetoothGattCharacteristic? = null

    open fun onDiscovered(characteristic: BluetoothGattCharacteristic) {
        this.characteristic = characteristic
    }

    open fun onUpdate(bytes: ByteArray) {}

    open fun onWrite() {}
}

// Simulated pen cap: stands in for the real pen cap over Robolectric's Bluetooth shadows. It
// advertises as PencapClient.create expects, serves the pen-cap service (settings, control,
// status) besides the shared services of SimulatedDevice, applies the app's settings writes to its
// own state and sends the status notifications it is given.
package com.braroto.tovinapp.stubs

import android.bluetooth.BluetoothGattService
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * [name] must start with BajaSmartCap. States (status and records) are PencapState values.
 */
class SimulatedPencap(
        address: String = "00:11:22:33:44:02",
        modelNumber: String = "SC00100000001",
        name: String = "BajaSmartCap"
) : SimulatedDevice(address, name, modelNumber) {
    // Settings, sent and received as five little-endian shorts: two reserved, interval, handle,
    // sitting.
    var reserved1: Int = 0
    var reserved2: Int = 0
    var interval: Int = 4
    /**
     * 0 Low, 1 Medium, 2 High.
     */
    var handleSensitiveness: Int = 1
    /**
     * 1550 Low, 1100 Medium, 750 High.
     */
    var sittingSensitiveness: Int = 1100

    // Status, sent as two floats the app skips, then six shorts.
    var state: Int = 0
    var distance: Int = 0
    var battery: Int = 0
    var accX: Int = 0
    var accY: Int = 0
    var accZ: Int = 0

    override fun deviceService(): BluetoothGattService = service(uuidDeviceService,
            StateCharacteristic(uuidDeviceSettings, read or write or notify) { settingsBytes() },
            StateCharacteristic(uuidDeviceControl, write, null),
            StateCharacteristic(uuidDeviceStatus, notify, null))

    override fun onDeviceWrite(uuid: UUID, bytes: ByteArray) {
        if (uuid == uuidDeviceSettings) {
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            reserved1 = buffer.short.toInt()
            reserved2 = buffer.short.toInt()
            interval = buffer.short.toInt()
            handleSensitiveness = buffer.short.toInt()
            sittingSensitiveness = buffer.short.toInt()
        }
    }

    /**
     * Sets the status values and notifies them.
     */
    fun notifyStatus(state: Int = this.state, distance: Int = this.distance, battery: Int = this.battery,
                     accX: Int = this.accX, accY: Int = this.accY, accZ: Int = this.accZ) {
        this.state = state
        this.distance = distance
        this.battery = battery
        this.accX = accX
        this.accY = accY
        this.accZ = accZ
        send(uuidDeviceStatus, littleEndian(20)
                .putFloat(0f)
                .putFloat(0f)
                .putShort(state.toShort())
                .putShort(distance.toShort())
                .putShort(battery.toShort())
                .putShort(accX.toShort())
                .putShort(accY.toShort())
                .putShort(accZ.toShort())
                .array())
    }

    /**
     * Notifies the current settings, as after they change on the pen cap itself.
     */
    fun notifySettings() {
        send(uuidDeviceSettings, settingsBytes())
    }

    private fun settingsBytes(): ByteArray = littleEndian(10)
            .putShort(reserved1.toShort())
            .putShort(reserved2.toShort())
            .putShort(interval.toShort())
            .putShort(handleSensitiveness.toShort())
            .putShort(sittingSensitiveness.toShort())
            .array()
}

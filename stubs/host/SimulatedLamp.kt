// Simulated lamp: stands in for the real desk lamp over Robolectric's Bluetooth shadows. It
// advertises as LampClient.create expects, serves the lamp service (settings, control, status)
// besides the shared services of SimulatedDevice, applies the app's writes to its own state and
// sends the status notifications it is given.
package com.braroto.tovinapp.stubs

import android.bluetooth.BluetoothGattService
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * The sixth character of [modelNumber] is the hardware version the app reads: B is 1, D is 2.
 * Record states are LampRecordModel.State values.
 */
class SimulatedLamp(
        address: String = "00:11:22:33:44:01",
        modelNumber: String = "SL001B0000001",
        name: String = "BrarotoSmartLamp"
) : SimulatedDevice(address, name, modelNumber) {
    // Settings, sent and received as five little-endian shorts in this order.
    var luminanceThreshold: Int = 0
    var mute: Boolean = false
    var workTime: Int = 45
    var manual: Boolean = false
    /**
     * 0 Low, 1 Medium, 2 High.
     */
    var distanceStandard: Int = 1

    // Status, sent as a float the app skips, nightBrightness as an int, then six shorts.
    var state: Int = 0
    var nightBrightness: Int = 0
    var distance: Int = 0
    var luminance: Int = 0
    var accX: Int = 0
    var accY: Int = 0
    var accZ: Int = 0

    /**
     * The nightBrightness the lamp reports while its night light is on.
     */
    var nightLightBrightness: Int = 240

    /**
     * Last brightness of the control command, 0 to 240.
     */
    var brightness: Int = 0
        private set

    override fun deviceService(): BluetoothGattService = service(uuidDeviceService,
            StateCharacteristic(uuidDeviceSettings, read or write or notify) { settingsBytes() },
            StateCharacteristic(uuidDeviceControl, write, null),
            StateCharacteristic(uuidDeviceStatus, notify, null))

    override fun onDeviceWrite(uuid: UUID, bytes: ByteArray) {
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        when (uuid) {
            uuidDeviceSettings -> {
                luminanceThreshold = buffer.short.toInt()
                mute = buffer.short.toInt() != 0
                workTime = buffer.short.toInt()
                manual = buffer.short.toInt() != 0
                distanceStandard = buffer.short.toInt()
            }
            uuidDeviceControl -> when (buffer.get().toInt()) {
                // Manual mode: 1 on, 0 off.
                1 -> manual = buffer.get().toInt() != 0
                // Brightness byte, then the time in seconds.
                2 -> brightness = buffer.get().toInt() and 0xFF
                // Night light: 3 on, 4 off; the lamp reports its new status.
                3 -> when (buffer.get().toInt()) {
                    3 -> {
                        nightBrightness = nightLightBrightness
                        sendStatus()
                    }
                    4 -> {
                        nightBrightness = 0
                        sendStatus()
                    }
                }
            }
        }
    }

    /**
     * Sets the status values and notifies them.
     */
    fun notifyStatus(state: Int = this.state, distance: Int = this.distance, luminance: Int = this.luminance,
                     accX: Int = this.accX, accY: Int = this.accY, accZ: Int = this.accZ) {
        this.state = state
        this.distance = distance
        this.luminance = luminance
        this.accX = accX
        this.accY = accY
        this.accZ = accZ
        sendStatus()
    }

    /**
     * Notifies the current settings, as after they change on the lamp itself.
     */
    fun notifySettings() {
        send(uuidDeviceSettings, settingsBytes())
    }

    private fun sendStatus() {
        send(uuidDeviceStatus, littleEndian(20)
                .putFloat(0f)
                .putInt(nightBrightness)
                .putShort(state.toShort())
                .putShort(distance.toShort())
                .putShort(luminance.toShort())
                .putShort(accX.toShort())
                .putShort(accY.toShort())
                .putShort(accZ.toShort())
                .array())
    }

    private fun settingsBytes(): ByteArray = littleEndian(10)
            .putShort(luminanceThreshold.toShort())
            .putShort(if (mute) 1 else 0)
            .putShort(workTime.toShort())
            .putShort(if (manual) 1 else 0)
            .putShort(distanceStandard.toShort())
            .array()
}

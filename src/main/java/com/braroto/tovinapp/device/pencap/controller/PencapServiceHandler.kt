/*
 * Bridges a BLE GATT service to reactive streams. Notifications reach the onUpdate of the matching
 * CharacteristicHandler. That handler parses the little-endian payload into Settings or Status and
 * pushes it into a BehaviorSubject, read through the observables or getSettings. Changes go the
 * other way: a setter edits the current Settings, and writeSettings packs it in the layout the
 * parser reads, sends it through the Client and emits it. The control handler only logs what it
 * receives.
 */
package com.braroto.tovinapp.device.pencap.controller

import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log

import com.braroto.tovinapp.device.ble.CharacteristicHandler
import com.braroto.tovinapp.device.ble.Client
import com.braroto.tovinapp.device.ble.ServiceHandler
import com.braroto.tovinapp.util.hexString

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

class PencapServiceHandler(client: Client) : ServiceHandler(uuidService, client) {

    /**
     * The value is the exact short on the wire; decoding compares for equality, so any other
     * number falls back to Medium.
     */
    enum class HandleSensitiveness(val value: Short) {
        Low(0),
        Medium(1),
        High(2)
    }

    /**
     * The value is what writeSettings sends; decoding instead treats each min as a lower
     * threshold, so a reading between bands still maps to a level.
     */
    enum class SittingSensitiveness(val value: Short, val min: Int, val max: Int) {
        Low(1550, 1500, 1600),
        Medium(1100, 1050, 1150),
        High(750, 700, 800)
    }

    private val defaultStatus: Status = Status(PencapState.Idle, 0, 0, 0, 0, 0)
    /**
     * Both subjects start with a default, so new subscribers and getSettings get a value before
     * the device has reported anything.
     */
    private val statusSubject: BehaviorSubject<Status> = BehaviorSubject.createDefault(defaultStatus)
    private val settingsSubject: BehaviorSubject<Settings> = BehaviorSubject.createDefault(Settings(0, SittingSensitiveness.Medium, HandleSensitiveness.Medium))

    val settingsObservable: Observable<Settings>
        get() = settingsSubject

    val statusObservable: Observable<Status>
        get() = statusSubject

    fun getSettings(): Settings {
        return settingsSubject.value
    }

    val settingsHandler: CharacteristicHandler = object: CharacteristicHandler(uuidSettings) {
        override fun onDiscovered(characteristic: BluetoothGattCharacteristic) {
            super.onDiscovered(characteristic)
            Log.i(TAG, "settingsHandler.onDiscovered")
        }

        override fun onUpdate(bytes: ByteArray) {
            Log.i(TAG, "settingsHandler.onUpdate: ${bytes.hexString()}")
            val buf = ByteBuffer.wrap(bytes)
            buf.order(ByteOrder.LITTLE_ENDIAN)

            // two reserved fields
            buf.short
            buf.short

            var interval = buf.short

            // Values below 2 become 0 and values above 6 become 6: a reading of 1 gives 0, 9 gives
            // 6, and 4 stays 4.
            if (interval < 2)
                interval = 0
            else if (interval > 6)
                interval = 6

            // The payload order is reserved, reserved, interval, handle, sitting: five shorts, ten
            // bytes in all.
            val handleValue = buf.short
            val handleSensitiveness =
                if (handleValue == HandleSensitiveness.Low.value)
                    HandleSensitiveness.Low
                else if (handleValue == HandleSensitiveness.Medium.value)
                    HandleSensitiveness.Medium
                else if (handleValue == HandleSensitiveness.High.value)
                    HandleSensitiveness.High
                else HandleSensitiveness.Medium

            val sittingValue = buf.short
            val sittingSensitiveness =
                if (sittingValue > SittingSensitiveness.Low.min)
                    SittingSensitiveness.Low
                else if (sittingValue > SittingSensitiveness.Medium.min)
                    SittingSensitiveness.Medium
                else SittingSensitiveness.High

            val settings = Settings(interval.toInt(), sittingSensitiveness, handleSensitiveness)
            Log.i(TAG, "settingsHandler.onUpdate: $settings")
            settingsSubject.onNext(settings)
        }
    }

    fun writeSettings(settings: Settings) {
        // Ten bytes in the order the settings parser reads, with the reserved fields sent as zero;
        // the new settings are emitted locally right after the write call, without waiting for the
        // device to report back.
        val data = ByteBuffer.allocate(10)
        data.order(ByteOrder.LITTLE_ENDIAN)
        data.putShort(0)
        data.putShort(0)
        data.putShort(settings.interval.toShort())
        data.putShort(settings.handleSensitiveness.value)
        data.putShort(settings.sittingSensitiveness.value)
        client.write(settingsHandler, data.array())
        settingsSubject.onNext(settings)
    }

    fun setWorkTime(workTime: Int) {
        // Each setter changes one field of the current Settings object and rewrites all three
        // values, so the other two are sent unchanged.
        val settings = settingsSubject.value
        settings.interval = workTime
        writeSettings(settings)
    }

    fun setSittingSensitiveness(sensitiveness: SittingSensitiveness) {
        val settings = settingsSubject.value
        settings.sittingSensitiveness = sensitiveness
        writeSettings(settings)
    }

    fun setHandleSensitiveness(sensitiveness: HandleSensitiveness) {
        val settings = settingsSubject.value
        settings.handleSensitiveness = sensitiveness
        writeSettings(settings)
    }

    val statusHandler: CharacteristicHandler = object: CharacteristicHandler(uuidStatus) {
        override fun onDiscovered(characteristic: BluetoothGattCharacteristic) {
            super.onDiscovered(characteristic)
            Log.i(TAG, "statusHandler.onDiscovered")
        }

        override fun onUpdate(bytes: ByteArray) {
            // The payload is two skipped floats then six shorts, 20 bytes, little-endian; the
            // shorts map one to one onto Status in read order.
            val buf = ByteBuffer.wrap(bytes)
            buf.order(ByteOrder.LITTLE_ENDIAN)
            buf.float
            buf.float
            val curState = buf.short.toInt()
            val distance = buf.short.toInt()
            val batteryLevel = buf.short.toInt()
            val accX = buf.short.toInt()
            val accY = buf.short.toInt()
            val accZ = buf.short.toInt()

            // The state short indexes the enum's declaration order rather than matching its value
            // field; the two agree because the values run 0 to 7 in order.
            val state = PencapState.values()[curState]
            val status = Status(state, distance, batteryLevel, accX, accY, accZ)
            statusSubject.onNext(status)
        }
    }

    val controlHandler: CharacteristicHandler = object: CharacteristicHandler(uuidControl) {
        override fun onDiscovered(characteristic: BluetoothGattCharacteristic) {
            super.onDiscovered(characteristic)
            Log.i(TAG, "controlHandler.onDiscovered")
        }

        override fun onUpdate(bytes: ByteArray) {
            Log.i(TAG, "controlHandler.onUpdate: ${bytes.hexString()}")
        }
    }

    init {
        // Registers the three handlers with the base class through characteristicHandlers.
        characteristicHandlers = arrayOf(settingsHandler, controlHandler, statusHandler)
    }

    data class Status(
        val state: PencapState,
        val distance: Int,
        val battery: Int,
        val accX: Int,
        val accY: Int,
        val accZ: Int
    )

    data class Settings(var interval: Int,
                        var sittingSensitiveness: SittingSensitiveness,
                        var handleSensitiveness: HandleSensitiveness)

    companion object {
        private const val TAG = "PencapServiceHandler"
        private val uuidService = UUID.fromString("33000200-3353-746F-6E65-53747564696F")
        private val uuidSettings = UUID.fromString("33000201-3353-746F-6E65-53747564696F")
        private val uuidControl = UUID.fromString("33000202-3353-746F-6E65-53747564696F")
        private val uuidStatus = UUID.fromString("33000203-3353-746F-6E65-53747564696F")
    }
}

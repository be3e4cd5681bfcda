/*
 * Talks to a lamp over one BLE service with three characteristics. Incoming settings and status
 * bytes are decoded as little-endian values into Settings and Status and pushed into
 * BehaviorSubjects, which hold the latest value for the readers and observables. The setters
 * encode commands and write them through the client: either a full 10-byte settings record or
 * short opcode frames to the control characteristic. The setters that change one field read the
 * cached Settings, so a settings value must have arrived or been written before they run. The
 * three handlers are handed to the base class in init.
 */
package com.braroto.tovinapp.device.lamp.controller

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
import java.util.Date
import java.util.UUID

class LampServiceHandler(client: Client) : ServiceHandler(uuidService, client) {
    companion object {
        const val TAG = "LampServiceHandler"
        private val uuidService = UUID.fromString("33000200-3353-746F-6E65-53747564696F")
        private val uuidSettings = UUID.fromString("33000201-3353-746F-6E65-53747564696F")
        private val uuidControl = UUID.fromString("33000202-3353-746F-6E65-53747564696F")
        private val uuidStatus = UUID.fromString("33000203-3353-746F-6E65-53747564696F")
    }

    data class Status(
            val state: Int,
            val nightBrightness: Int,
            val distance: Int,
            val luminance: Int,
            val accX: Int,
            val accY: Int,
            val accZ: Int
    )

    data class Settings(
            var luminanceThreshold: Int,
            var mute: Boolean,
            var workTime: Int,
            var manual: Boolean,
            var distanceStandard: DistanceStandard
    )

    /**
     * Each value equals the short sent and received for that level, though encoding and decoding
     * use their own when branches rather than this field.
     */
    enum class DistanceStandard(val value: Short) {
        Low(0),
        Medium(1),
        High(2)
    }

    /**
     * BehaviorSubject replays the latest Status to new subscribers, and status stays null until
     * the first status notification.
     */
    private val statusSubject = BehaviorSubject.create<Status>()
    val status: Status?
        get() {
            return statusSubject.value
        }
    val statusObservable: Observable<Status>
        get() = statusSubject

    private val settingsSubject = BehaviorSubject.create<Settings>()
    private val settings: Settings
        get() {
            return settingsSubject.value
        }
    val settingsObservable: Observable<Settings>
        get() = settingsSubject

    val settingsHandler = object : CharacteristicHandler(uuidSettings) {
        override fun onDiscovered(characteristic: BluetoothGattCharacteristic) {
            super.onDiscovered(characteristic)
            Log.i(TAG, "settingsHandler.onDiscovered")
        }

        override fun onUpdate(bytes: ByteArray) {
            Log.i(TAG, "settingsHandler.onUpdate: ${bytes.hexString()}")
            // The payload is five little-endian shorts, 10 bytes: threshold, mute, work time,
            // manual, distance. For example, leading bytes 2C 01 give luminanceThreshold 300. A
            // boolean is true for any nonzero short, and a distance code outside 0..2 becomes
            // Medium. Fewer than 10 bytes makes ByteBuffer throw BufferUnderflowException.
            val buffer = ByteBuffer.wrap(bytes)
            buffer.order(ByteOrder.LITTLE_ENDIAN)
            val settings = Settings(
                    buffer.short.toInt(),
                    buffer.short != 0.toShort(),
                    buffer.short.toInt(),
                    buffer.short != 0.toShort(),
                    when (buffer.short) {
                        0.toShort() -> DistanceStandard.Low
                        1.toShort() -> DistanceStandard.Medium
                        2.toShort() -> DistanceStandard.High
                        else -> DistanceStandard.Medium
                    }
            )
            Log.i(TAG, "settingsHandler.onUpdate: $settings")
            settingsSubject.onNext(settings)
        }
    }

    val controlHandler = object : CharacteristicHandler(uuidControl) {
        override fun onDiscovered(characteristic: BluetoothGattCharacteristic) {
            super.onDiscovered(characteristic)
            Log.i(TAG, "controlHandler.onDiscovered")
        }

        override fun onUpdate(bytes: ByteArray) {
            Log.i(TAG, "controlHandler.onUpdate: ${bytes.hexString()}")
        }
    }

    val statusHandler = object : CharacteristicHandler(uuidStatus) {
        override fun onDiscovered(characteristic: BluetoothGattCharacteristic) {
            super.onDiscovered(characteristic)
            Log.i(TAG, "statusHandler.onDiscovered")
        }

        override fun onUpdate(bytes: ByteArray) {
            val buffer = ByteBuffer.wrap(bytes)
            buffer.order(ByteOrder.LITTLE_ENDIAN)
            // leading float is skipped
            buffer.float
            // Read before the constructor call because on the wire the 4-byte nightBrightness
            // comes before state, while Status takes state first and Kotlin evaluates arguments
            // left to right. The layout is float (4), int (4), then six shorts: 20 bytes.
            val nightBrightness = buffer.int
            val status = Status(
                    buffer.short.toInt(),
                    nightBrightness,
                    buffer.short.toInt(),
                    buffer.short.toInt(),
                    buffer.short.toInt(),
                    buffer.short.toInt(),
                    buffer.short.toInt()
            )
            statusSubject.onNext(status)
        }
    }

    /**
     * Encodes the same 10-byte layout that settingsHandler.onUpdate decodes and writes it to the
     * settings characteristic. It then publishes the settings locally without waiting for
     * onUpdate. The Int fields are cut to 16 bits by toShort.
     */
    fun writeSettings(settings: Settings) {
        val buffer = ByteBuffer.allocate(10)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.putShort(settings.luminanceThreshold.toShort())
        buffer.putShort(if (settings.mute) 1.toShort() else 0.toShort())
        buffer.putShort(settings.workTime.toShort())
        if (settings.manual) buffer.putShort(1.toShort())
        else buffer.putShort(0.toShort())
        when (settings.distanceStandard) {
            DistanceStandard.Low -> buffer.putShort(0.toShort())
            DistanceStandard.Medium -> buffer.putShort(1.toShort())
            DistanceStandard.High -> buffer.putShort(2.toShort())
            else -> buffer.putShort(1.toShort())
        }
        client.write(settingsHandler, buffer.array())
        settingsSubject.onNext(settings)
    }

    fun setMute(mute: Boolean) {
        // Mutates the cached Settings in place, so the instance already emitted to subscribers
        // changes before writeSettings republishes it.
        val settings = settingsSubject.value
        settings.mute = mute
        writeSettings(settings)
    }

    fun setWorkTime(workTime: Int) {
        val settings = settingsSubject.value
        settings.workTime = workTime
        writeSettings(settings)
    }

    // brightness in range 0 -> 1
    fun setBrightness(brightness: Float) {
        // The frame is opcode byte 2, then a brightness byte, then 4-byte little-endian seconds
        // since epoch. For example, brightness 0.5 gives 120 (0x78), and 1.0 gives 240, stored as
        // byte 0xF0.
        val buffer = ByteBuffer.allocate(6)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(2.toByte())
        buffer.put((brightness * 240).toInt().toByte())
        buffer.putInt((Date().time / 1000).toInt())
        client.write(controlHandler, buffer.array())
    }

    fun setManualMode(enable: Boolean) {
        Log.i(TAG, "setManualMode: $enable")
        // Skips the write when the cached flag already matches; settingsSubject must already hold
        // a value here.
        if (settings.manual == enable) {
            Log.d(TAG, "settings.manual == enable, skip")
            return
        }
        val buffer = ByteBuffer.allocate(2)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        // Manual mode is sent through the control characteristic as opcode 1 plus a 0/1 byte, not
        // through writeSettings. Afterwards the cached flag is set on the same Settings instance
        // and republished.
        buffer.put(1.toByte())
        if (enable) buffer.put(1.toByte())
        else buffer.put(0.toByte())
        client.write(controlHandler, buffer.array())
        settingsSubject.onNext(settingsSubject.value.also { it.manual = enable })
    }

    fun setDistanceStandard(standard: DistanceStandard) {
        val settings = settingsSubject.value
        settings.distanceStandard = standard
        writeSettings(settings)
    }

    fun turnOnNightLight() {
        val buffer = ByteBuffer.allocate(2)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        // Both night light frames start with byte 3, and only the second byte differs: 3 here and
        // 4 in turnOffNightLight.
        buffer.put(3.toByte())
        buffer.put(3.toByte())
        client.write(controlHandler, buffer.array())
    }

    fun turnOffNightLight() {
        val buffer = ByteBuffer.allocate(2)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(3.toByte())
        buffer.put(4.toByte())
        client.write(controlHandler, buffer.array())
    }

    init {
        // Runs after the handler properties above are initialized, since Kotlin runs property
        // initializers and init blocks in declaration order; the array is assigned to the
        // inherited characteristicHandlers.
        characteristicHandlers = arrayOf(settingsHandler, controlHandler, statusHandler)
    }
}

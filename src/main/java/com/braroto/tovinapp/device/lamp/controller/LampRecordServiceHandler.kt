/*
 * Downloads stored records from a lamp over a BLE service. sync writes a 9-byte request for an id
 * range to the control characteristic, and each notification on the data characteristic becomes a
 * Record published on recordObservable. The same path turns progress through the range into a
 * 0–100 percentage on the subject that sync returns, which completes once a record with an id at
 * or past the range end arrives. With resume on, the handler tracks the next expected id and asks
 * again from that id when records arrive out of order. Status notifications hold two ints and go
 * out on their own stream.
 */
package com.braroto.tovinapp.device.lamp.controller

import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log

import com.braroto.tovinapp.device.ble.CharacteristicHandler
import com.braroto.tovinapp.device.ble.Client
import com.braroto.tovinapp.device.ble.ServiceHandler
import com.braroto.tovinapp.device.lamp.model.LampRecordModel
import com.braroto.tovinapp.util.hexString

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import kotlin.math.floor

class LampRecordServiceHandler(client: Client) :
    ServiceHandler(uuidService, client) {
    data class Status(val start: Int, val next: Int)
    data class Record(val id: Int, val time: Int, val state: Int, val distance: Int, val luminance: Int) {
        override fun toString(): String {
            // time holds seconds since the epoch. It is widened to Long before multiplying by 1000
            // so the millisecond value cannot overflow Int.
            val timeStr = timeFormatter.format(Date(time.toLong() * 1000))
            // A state index at or past the enum's size prints as "error state" instead of throwing;
            // a negative one still throws.
            val stateStr = if (state < LampRecordModel.State.values().size)
                LampRecordModel.State.values()[state].toString() else "error state"
            return "id: $id, time: $timeStr, state: $stateStr"
        }

        companion object {
            /**
             * One formatter is shared by every Record. It formats in the device's default locale
             * and time zone.
             */
            val timeFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        }
    }

    private enum class Command(val value: Byte) {
        Sync(0)
    }

    private val statusSubject = PublishSubject.create<Status>()
    private val recordSubject = PublishSubject.create<Record>()

    private var syncStart: Int = 0
    private var syncEnd: Int = 0
    private var nextId: Int = 0
    private var syncProgress: Int = 0
    /**
     * Int.MAX_VALUE means no re-request is pending, because every received id compares at or below
     * it.
     */
    private var resumeId: Int = Int.MAX_VALUE
    private var resumeEnable: Boolean = false

    var syncProgressSubject: BehaviorSubject<Int>? = null

    val statusObservable: Observable<Status>
        get() = statusSubject

    val recordObservable: Observable<Record>
        get() = recordSubject

    /**
     * Resets all range and resume state before sending the request, so a new sync starts fresh.
     * Each call replaces the progress subject.
     */
    fun sync(from: Int, to: Int, resume: Boolean): Observable<Int> {
        syncStart = from
        syncEnd = to
        nextId = from
        resumeEnable = resume
        resumeId = Int.MAX_VALUE
        syncProgress = 0
        syncRecord(syncStart, syncEnd)
        // Starts at 0 so a new subscriber sees 0 at once.
        syncProgressSubject = BehaviorSubject.createDefault(0)
        return syncProgressSubject!!
    }

    fun syncRecord(from: Int, to: Int) {
        Log.d(TAG, "sync record from $from, to $to")
        // The request is 1 command byte, then from and to as little-endian 32-bit ints: 1 + 4 + 4
        // = 9 bytes.
        val buf = ByteBuffer.allocate(9)
        buf.order(ByteOrder.LITTLE_ENDIAN)
        buf.put(Command.Sync.value)
        buf.putInt(from)
        buf.putInt(to)
        client.write(controlHandler, buf.array())
    }

    val statusHandler = object : CharacteristicHandler(uuidStatus) {
        override fun onDiscovered(characteristic: BluetoothGattCharacteristic) {
            super.onDiscovered(characteristic)

            Log.i(TAG, "statusHandler.onDiscovered")
        }

        override fun onUpdate(bytes: ByteArray) {
            // The payload is two little-endian ints. A payload shorter than 8 bytes throws
            // BufferUnderflowException.
            val buf = ByteBuffer.wrap(bytes)
            buf.order(ByteOrder.LITTLE_ENDIAN)
            val status = Status(
                    start = buf.int,
                    next = buf.int)

            Log.d(TAG, "statusHandler.onUpdate: $status")
            statusSubject.onNext(status)
        }
    }

    val controlHandler = object : CharacteristicHandler(uuidControl) {
        override fun onDiscovered(characteristic: BluetoothGattCharacteristic) {
            super.onDiscovered(characteristic)

            Log.d(TAG, "controlHandler.onDiscovered")
        }

        override fun onUpdate(bytes: ByteArray) {
            Log.d(TAG, "controlHandler.onUpdate: ${bytes.hexString()}")
        }
    }

    val dataHandler = object : CharacteristicHandler(uuidData) {
        override fun onDiscovered(characteristic: BluetoothGattCharacteristic) {
            super.onDiscovered(characteristic)

            Log.d(TAG, "dataHandler.onDiscovered")
        }

        override fun onUpdate(bytes: ByteArray) {
            // The record layout is id and time as 4-byte ints, then state, distance and luminance
            // as 2-byte shorts, 14 bytes in all.
            val buf = ByteBuffer.wrap(bytes)
            buf.order(ByteOrder.LITTLE_ENDIAN)
            val id = buf.int
            val time = buf.int
            val state = buf.short
            val distance = buf.short
            val luminance = buf.short

            // Without resume, nextId is never advanced and every record is published.
            if (resumeEnable) {
                // Deal with two special cases
                if (id > nextId) {
                    // Example: nextId is 5 and id 7 arrives, so resumeId becomes 7 and the range
                    // is asked for again from 5. A later 8 is above 7 and is dropped as left over
                    // from the earlier request. Then 5 arrives and is accepted.
                    if (id > resumeId) {
                        Log.w(TAG, "Ignore buffered record: $id, resumeId: $resumeId")
                        return
                    }
                    resumeId = id
                    Log.w(TAG, "Wrong id: $id, re-sync record from: $nextId, to: $syncEnd")
                    syncRecord(nextId, syncEnd)
                    return
                } else if (id < nextId) {
                    Log.w(TAG, "Repeat id: $id")
                    return
                }
                // Good record
                resumeId = Int.MAX_VALUE
                nextId = id + 1
            }

            val record = Record(
                    id = id,
                    time = time,
                    state = state.toInt(),
                    distance = distance.toInt(),
                    luminance = luminance.toInt())
            // Example: with syncStart 100, syncEnd 200 and id 150, progress is floor(100.0 × 50 /
            // 100) = 50.
            val progress = floor(100.0 * (id - syncStart) / (syncEnd - syncStart)).toInt()
            // Emits only when the whole-number percentage changes, not on every record.
            if (progress != syncProgress) {
                Log.d(TAG, "syncProgress: $syncProgress, progress: $progress")
                syncProgress = progress
                syncProgressSubject?.onNext(syncProgress)
            }

            Log.d(TAG, "dataHandler.onUpdate progress: $progress, record: $record")
            recordSubject.onNext(record)

            if (id >= syncEnd)
                syncProgressSubject?.onComplete()
        }
    }

    init {
        // Registers the three characteristic handlers with the base ServiceHandler.
        characteristicHandlers = arrayOf(statusHandler, controlHandler, dataHandler)
    }

    companion object {
        const val TAG = "LampRecordServiceHandler"

        /**
         * The service and its three characteristics share every part of the UUID except the last
         * digits of the first group.
         */
        private val uuidService = UUID.fromString("33000100-3353-746F-6E65-53747564696F")
        private val uuidStatus = UUID.fromString("33000101-3353-746F-6E65-53747564696F")
        private val uuidControl = UUID.fromString("33000102-3353-746F-6E65-53747564696F")
        private val uuidData = UUID.fromString("33000103-3353-746F-6E65-53747564696F")
    }
}

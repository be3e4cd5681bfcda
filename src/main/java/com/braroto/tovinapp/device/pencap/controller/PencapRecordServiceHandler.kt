/*
 * Drives the download of stored records from the cap over one GATT service that has status,
 * control and data characteristics. Status notifications are parsed into Status and published on
 * statusSubject. sync writes a range request to the control characteristic and returns a progress
 * stream. Each data notification is parsed into a Record, checked for order when resume mode is
 * on, turned into a percentage of the requested range and published on recordSubject. sync,
 * syncRecord and the data handler share the sync fields, so sync must run before data arrives for
 * the progress figures to mean anything.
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
import io.reactivex.subjects.PublishSubject
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class PencapRecordServiceHandler(client: Client) : ServiceHandler(uuidService, client) {

    companion object {
        private val TAG = PencapRecordServiceHandler::class.java.simpleName

        private val uuidService = UUID.fromString("33000100-3353-746F-6E65-53747564696F")
        private val uuidStatus = UUID.fromString("33000101-3353-746F-6E65-53747564696F")
        private val uuidControl = UUID.fromString("33000102-3353-746F-6E65-53747564696F")
        private val uuidData = UUID.fromString("33000103-3353-746F-6E65-53747564696F")
    }

    /**
     * Holds the two little-endian ints of a status notification, in the order they arrive.
     */
    data class Status(val start: Int, val next: Int)
    data class Record(val id: Int, val time: Int, val state: PencapState, val distance: Int, val luminance: Int) {
        companion object {
            val timeFormatter: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        }
        /**
         * time is in seconds since the epoch. Multiplying by 1000L gives milliseconds as a Long,
         * so the product cannot overflow Int. Distance and luminance are left out of the text.
         */
        override fun toString(): String {
            val date = Date(this.time * 1000L)
            val time = timeFormatter.format(date)
            return "id: $id, time: $time, state: $state"
        }
    }


    /**
     * The byte value is the first byte of each control write built by syncRecord.
     */
    private enum class Command(val value: Byte) {
        Sync(0x00)
    }

    private val statusSubject : PublishSubject<Status> = PublishSubject.create()
    private val recordSubject : PublishSubject<Record> = PublishSubject.create()

    /**
     * Bounds of the id range asked for in the last sync call. Progress and completion are measured
     * against them.
     */
    private var syncStart: Int = 0
    private var syncEnd: Int = 0
    /**
     * The next id expected in resume mode. It advances only when a record with exactly that id
     * arrives.
     */
    private var nextId: Int = 0
    /**
     * The last percentage sent on syncProgressSubject, kept so that equal values are not sent
     * twice.
     */
    private var syncProgress: Int = 0
    private var resumeEnable = false
    /**
     * The id that triggered the pending re-sync. Int.MAX_VALUE means none is pending, so no record
     * is dropped as buffered.
     */
    private var resumeId: Int = Int.MAX_VALUE

    /**
     * Null until the first sync. Each sync replaces it with a new subject seeded with 0.
     */
    var syncProgressSubject: BehaviorSubject<Int>? = null

    val statusHandler = object : CharacteristicHandler(uuidStatus) {
        override fun onDiscovered(characteristic: BluetoothGattCharacteristic) {
            super.onDiscovered(characteristic)

            Log.i(TAG, "statusHandler.onDiscovered")
        }

        // Needs at least 8 bytes; a shorter payload makes ByteBuffer throw
        // BufferUnderflowException.
        override fun onUpdate(bytes: ByteArray) {
            val buffer = ByteBuffer.wrap(bytes)
            buffer.order(ByteOrder.LITTLE_ENDIAN)
            val start = buffer.int
            val next = buffer.int
            val status = Status(start, next)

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

        // Payload layout, little-endian: id and time as 4-byte ints, then state, distance and
        // luminance as 2-byte shorts, 14 bytes in all.
        override fun onUpdate(bytes: ByteArray) {
            val buffer = ByteBuffer.wrap(bytes)
            buffer.order(ByteOrder.LITTLE_ENDIAN)
            val id = buffer.int
            val time = buffer.int
            val state = buffer.short
            val distance = buffer.short
            val luminance = buffer.short

            // In resume mode, records must arrive with consecutive ids. Example: nextId is 5 and
            // id 7 arrives, so resumeId becomes 7 and ids 5 to syncEnd are requested again. A
            // later 8 still in flight is above 7 and is dropped. Then 5 arrives and matches, so
            // nextId becomes 6 and resumeId is reset.
            if (resumeEnable) {
                // check if buffered record, ignore it
                if (id > nextId) {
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

                resumeId = Int.MAX_VALUE
                nextId = id + 1
            }

            // Percentage of the requested range reached by this id, rounded down. With syncStart
            // 10, syncEnd 30 and id 15, floor(100 * 5 / 20) = 25.
            val progress = Math.floor(100.0 * (id - syncStart) / (syncEnd - syncStart)).toInt()
            if (progress != syncProgress) {
                Log.d(TAG, "syncProgress: $syncProgress, progress: $progress")
                syncProgress = progress
                syncProgressSubject?.onNext(syncProgress)
            }

            // If the state short is outside PencapState's ordinals, the record is dropped, but its
            // id still counts toward progress and completion.
            if (state >= 0 && state < PencapState.values().size) {
                val stateEnum = PencapState.values()[state.toInt()]
                val record= Record(
                    id,
                    time,
                    stateEnum,
                    distance.toInt(),
                    luminance.toInt()
                )

                Log.d(TAG, "dataHandler.onUpdate progress: $progress, record: $record")

                recordSubject.onNext(record)
            }

            // Reaching syncEnd completes the progress stream. Later records still reach
            // recordSubject, but onNext on the completed subject has no effect.
            if (id >= syncEnd) {
                syncProgressSubject?.onComplete()
            }
        }
    }

    init {
        characteristicHandlers = arrayOf(statusHandler, controlHandler, dataHandler)
    }

    /**
     * Returned as Observable so that callers can subscribe but cannot push values.
     */
    fun getStatusObservable(): Observable<Status> {
        return statusSubject
    }

    fun getRecordObservable(): Observable<Record> {
        return recordSubject
    }

    /**
     * Resets all sync state before writing the request. resume turns on the ordering check in
     * dataHandler.
     */
    fun sync(from: Int, to: Int, resume: Boolean): Observable<Int> {
        syncStart = from
        syncEnd = to
        nextId = from
        resumeEnable = resume
        resumeId = Int.MAX_VALUE
        syncProgress = 0

        syncRecord(syncStart, syncEnd)
        syncProgressSubject = BehaviorSubject.createDefault(0)
        return syncProgressSubject!!
    }

    fun syncRecord(from: Int, to: Int) {
        Log.d(TAG, "sync record from $from, to $to")

        // Request layout is the command byte, then from and to as little-endian ints, 9 bytes in
        // all. From 1 and to 256 give 00 01 00 00 00 00 01 00 00.
        val buffer = ByteBuffer.allocate(9)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(Command.Sync.value)
        buffer.putInt(from)
        buffer.putInt(to)
        client.write(controlHandler, buffer.array())
    }
}

/*
 * Recognises a cap in BLE scan results and, once its GATT services are discovered, runs a fixed
 * setup sequence on it. create filters a ScanResult by advertised name and manufacturer data, and
 * builds the client with the model number taken from that data. The constructor registers four
 * service handlers and subscribes to the base client's state stream on the Android main thread, so
 * onStateChanged runs there for each state. On GattDiscovered it reads values, enables
 * notifications and writes the current time through those handlers.
 */
package com.braroto.tovinapp.device.pencap.controller

import android.bluetooth.le.ScanResult
import android.content.Context
import android.util.Log
import com.braroto.tovinapp.device.ble.Client
import com.braroto.tovinapp.device.ble.DeviceInformationServiceHandler
import com.braroto.tovinapp.device.ble.SettingsServiceHandler
import io.reactivex.android.schedulers.AndroidSchedulers
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Date

class PencapClient(context: Context, result: ScanResult, modelNumber: String) :
    Client(context, modelNumber, result) {

    companion object {
        private val TAG = PencapClient::class.java.simpleName

        /**
         * Returns null unless the name starts with the 12 characters BajaSmartCap and the
         * manufacturer data under key 0x4a42 holds at least 21 bytes. A missing name counts as
         * length 0 and is rejected before substring can fail.
         */
        fun create(context: Context, result: ScanResult): PencapClient? {
            // A device may advertise no name at all.
            if ((result.scanRecord.deviceName?.length ?: 0) < 12) {
                return null
            }
            val deviceName = result.scanRecord.deviceName
            val matchName = deviceName.substring(0,12)
            if (matchName != "BajaSmartCap") {
                return null
            }
            Log.d(TAG, "find device with name $matchName")

            result.scanRecord.manufacturerSpecificData?.also {
                it[0x4a42]?.also {
                    if (it.size < 21) {
                        return null
                    }
                    val buffer = ByteBuffer.wrap(it)
                    // The first 8 bytes are read only to move past them. The next 13 bytes, 8 to
                    // 20, become the model number as UTF-8, so any padding inside those 13 bytes
                    // stays in the string.
                    val macBytes = ByteArray(8)
                    val modelBytes = ByteArray(13)
                    buffer.get(macBytes)
                    buffer.get(modelBytes)

                    return PencapClient(context, result, modelBytes.toString(Charsets.UTF_8))
                }
            }

            return null
        }
    }

    val deviceInformationServiceHandler = DeviceInformationServiceHandler(this)
    val settingsServiceHandler = SettingsServiceHandler(this)
    val pencapServiceHandler = PencapServiceHandler(this)
    val pencapRecordServiceHandler = PencapRecordServiceHandler(this)

    init {
        serviceHandlers = arrayOf(
            deviceInformationServiceHandler,
            pencapServiceHandler,
            pencapRecordServiceHandler,
            settingsServiceHandler
        )

        // The returned Disposable is discarded here, so this subscription is never cancelled by
        // this class.
        stateObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe{
                onStateChanged(it)
            }
    }

    override fun onDiscovered() {
        super.onDiscovered()
        Log.i(TAG, "onDiscovered deviceModelNumber: $modelNumber rssi: $rssi")
    }

    fun onStateChanged(state: State) {
        when (state) {
            State.GattDiscovered -> {
                read(deviceInformationServiceHandler.modelNumberHandler)
                read(deviceInformationServiceHandler.firmwareRevisionHandler)

                notify(pencapServiceHandler.statusHandler, true)
                notify(pencapServiceHandler.settingsHandler, true)
                read(pencapServiceHandler.settingsHandler)

                // sync time
                val calendar = (Date().time / 1000).toInt()
                val buffer = ByteBuffer.allocate(4)
                // Little-endian order puts the lowest byte first, so 0x01020304 is sent as 04 03
                // 02 01.
                buffer.order(ByteOrder.LITTLE_ENDIAN)
                buffer.putInt(calendar)
                Log.i(TAG, "write calendar: $calendar")
                write(settingsServiceHandler.timeHandler, buffer.array())
                // Asks the device for the time characteristic again right after the write.
                read(settingsServiceHandler.timeHandler)

                notify(pencapRecordServiceHandler.dataHandler, true)
                read(pencapRecordServiceHandler.statusHandler)
                notify(settingsServiceHandler.firmwareStatusHandler, true)
            }
            else -> {}
        }
    }
}

/*
 * Recognises a lamp in a BLE scan result from its advertised name and manufacturer data, and uses
 * 13 bytes of that data as the client's model number. Each client sets up four service handlers
 * and subscribes to its own state changes on the main thread. Once GATT services are discovered,
 * it queues reads and notification enables on those handlers and writes the current time to the
 * settings time characteristic.
 */
package com.braroto.tovinapp.device.lamp.controller

import android.bluetooth.le.ScanResult
import android.content.Context
import android.util.Log
import com.braroto.tovinapp.device.ble.Client
import com.braroto.tovinapp.device.ble.DeviceInformationServiceHandler
import com.braroto.tovinapp.device.ble.SettingsServiceHandler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Date

class LampClient(context: Context, result: ScanResult, modelNumber: String): Client(context, modelNumber, result) {
    val deviceInformationServiceHandler = DeviceInformationServiceHandler(this)
    val lampServiceHandler = LampServiceHandler(this)
    val lampRecordServiceHandler = LampRecordServiceHandler(this)
    val settingsServiceHandler = SettingsServiceHandler(this)

    companion object {
        private const val TAG = "LampClient"

        // Returns null unless the advertised name is one of the two accepted names and the
        // manufacturer data holds an entry for the expected id with at least 21 bytes.
        fun create(context: Context, result: ScanResult): LampClient? {
            if (result.scanRecord.deviceName != "BajaSmartLamp"){
                if (result.scanRecord.deviceName != "BrarotoSmartLamp") {
                    return null;
                }
            }
            val manufacturerDataArray = result.scanRecord.manufacturerSpecificData
            if (null != manufacturerDataArray) {
                val manufacturerData = manufacturerDataArray.get(0x4a42)
                if (null != manufacturerData) {
                    // 21 is 8 + 13, the two blocks read below; with fewer bytes the ByteBuffer
                    // reads would throw BufferUnderflowException.
                    if (manufacturerData.size < 21) {
                        return null
                    }

                    val buffer = ByteBuffer.wrap(manufacturerData)
                    val bdaddr = ByteArray(8)
                    val serialBytes = ByteArray(13)
                    // The first 8 bytes are read into bdaddr only to move past them; bytes after
                    // the 21st are ignored.
                    buffer.get(bdaddr)
                    buffer.get(serialBytes)
                    // String(ByteArray) decodes with the platform default charset, and any padding
                    // bytes become part of the model number.
                    return LampClient(context, result, String(serialBytes))
                }
            }

            return null
        }
    }

    init {
        // Runs after the property initializers above, so all four handlers already exist when the
        // array is built.
        this.serviceHandlers = arrayOf(deviceInformationServiceHandler, lampServiceHandler, lampRecordServiceHandler, settingsServiceHandler)
        stateObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer { state -> onStateChanged(state) })
    }

    override fun onDiscovered(){
        super.onDiscovered()
        Log.i(TAG, "onDiscovered deviceModelNumber: " + this.modelNumber + " rssi: " + this.rssi)
    }

    /**
     * Only GattDiscovered triggers work; every other state is ignored.
     */
    fun onStateChanged(state: Client.State){
        when(state){
            Client.State.GattDiscovered -> {
                read(deviceInformationServiceHandler.modelNumberHandler)
                read(deviceInformationServiceHandler.firmwareRevisionHandler)
                notify(lampServiceHandler.statusHandler, true)
                notify(lampServiceHandler.settingsHandler, true)
                read(lampServiceHandler.settingsHandler)

                // Seconds since the epoch, truncated to Int; for example 1000 s is written
                // little-endian as bytes E8 03 00 00.
                val calendarInt = (Date().time / 1000).toInt();
                val calendarBuffer = ByteBuffer.allocate(4)
                calendarBuffer.order(ByteOrder.LITTLE_ENDIAN)
                calendarBuffer.putInt(calendarInt)

                Log.i(TAG, "write calendar: " + calendarInt)
                write(settingsServiceHandler.timeHandler, calendarBuffer.array())
                // Reading right after the write fetches the device's time value once the write has
                // been queued.
                read(settingsServiceHandler.timeHandler)

                notify(lampRecordServiceHandler.dataHandler, true)
                read(lampRecordServiceHandler.statusHandler)
                notify(settingsServiceHandler.firmwareStatusHandler, true)
            }
            else -> {}
        }
    }
}

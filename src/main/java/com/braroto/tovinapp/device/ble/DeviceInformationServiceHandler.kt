/*
 * Exposes four text fields read from a BLE GATT service as RxJava streams. Each of four anonymous
 * CharacteristicHandler objects is bound to one characteristic UUID. When bytes for that
 * characteristic arrive through onUpdate, they are decoded to a string, trailing whitespace is
 * trimmed, and the result is pushed into the matching BehaviorSubject. The init block registers
 * the four handlers in the characteristicHandlers array inherited from ServiceHandler, which pairs
 * this handler with the service UUID and the Client passed in.
 */
package com.braroto.tovinapp.device.ble

import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log
import io.reactivex.subjects.BehaviorSubject
import java.util.UUID

class DeviceInformationServiceHandler(client: Client) :
    ServiceHandler(uuidService, client) {
    /**
     * A BehaviorSubject keeps its latest value, so a subscriber that arrives after a read still
     * receives it; until the first onUpdate the subject holds nothing.
     */
    val manufacturerNameSubject = BehaviorSubject.create<String>()
    val modelNumberSubject = BehaviorSubject.create<String>()
    val serialNumberSubject = BehaviorSubject.create<String>()
    val firmwareRevisionSubject = BehaviorSubject.create<String>()

    /**
     * Each handler's onDiscovered calls the base implementation first and then only logs, and its
     * onWrite does nothing.
     */
    val manufacturerNameHandler: CharacteristicHandler =
        object : CharacteristicHandler(uuidManufacturerName) {
            override fun onDiscovered(characteristic: BluetoothGattCharacteristic) {
                super.onDiscovered(characteristic)
                Log.i(TAG, "manufacturerNameHandler.onDiscovered")
            }

            override fun onUpdate(bytes: ByteArray) {
                // The bytes are decoded with the platform default charset, so bytes spelling "1.0
                // " give the trimmed value "1.0".
                val value = String(bytes).trimEnd()
                Log.i(TAG, "manufacturerNameHandler.onUpdate $value")
                manufacturerNameSubject.onNext(value)
            }

            override fun onWrite() {}
        }

    val modelNumberHandler: CharacteristicHandler =
        object : CharacteristicHandler(uuidModelNumber) {
            override fun onDiscovered(characteristic: BluetoothGattCharacteristic) {
                super.onDiscovered(characteristic)
                Log.i(TAG, "modelNumberHandler.onDiscovered")
            }

            override fun onUpdate(bytes: ByteArray) {
                val value = String(bytes).trimEnd()
                Log.i(TAG, "modelNumberHandler.onUpdate $value")
                modelNumberSubject.onNext(value)
            }

            override fun onWrite() {}
        }

    val serialNumberHandler: CharacteristicHandler =
        object : CharacteristicHandler(uuidSerialNumber) {
            override fun onDiscovered(characteristic: BluetoothGattCharacteristic) {
                super.onDiscovered(characteristic)
                Log.i(TAG, "serialNumberHandler.onDiscovered")
            }

            override fun onUpdate(bytes: ByteArray) {
                val value = String(bytes).trimEnd()
                Log.i(TAG, "serialNumberHandler.onUpdate $value")
                serialNumberSubject.onNext(value)
            }

            override fun onWrite() {}
        }

    val firmwareRevisionHandler: CharacteristicHandler =
        object : CharacteristicHandler(uuidFirmwareRevision) {
            override fun onDiscovered(characteristic: BluetoothGattCharacteristic) {
                super.onDiscovered(characteristic)
                Log.i(TAG, "firmwareRevisionHandler.onDiscovered")
            }

            override fun onUpdate(bytes: ByteArray) {
                val value = String(bytes).trimEnd()
                Log.i(TAG, "firmwareRevisionHandler.onUpdate $value")
                firmwareRevisionSubject.onNext(value)
            }

            override fun onWrite() {}
        }

    /**
     * Property initializers and init blocks run in declaration order, so the four handler
     * properties above are already set here; moving this block above them would fill the array
     * with nulls.
     */
    init {
        characteristicHandlers = arrayOf(
            manufacturerNameHandler,
            modelNumberHandler,
            serialNumberHandler,
            firmwareRevisionHandler,
        )
    }

    companion object {
        private const val TAG = "DeviceInformationServiceHandler"

        /**
         * Each id is a 16-bit value placed in the Bluetooth base UUID,
         * 0000xxxx-0000-1000-8000-00805F9B34FB.
         */
        private val uuidService: UUID = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB")
        private val uuidManufacturerName: UUID = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB")
        private val uuidModelNumber: UUID = UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB")
        private val uuidSerialNumber: UUID = UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB")
        private val uuidFirmwareRevision: UUID = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB")
        private val uuidSoftwareRevision: UUID = UUID.fromString("00002A28-0000-1000-8000-00805F9B34FB")
    }
}

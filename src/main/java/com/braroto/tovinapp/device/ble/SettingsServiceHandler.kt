/*
 * Talks to a Bluetooth LE settings service and runs a firmware download over its firmware
 * characteristics. Each characteristic has a handler object that logs discovery and incoming
 * bytes. downloadFirmware writes a start command to the control characteristic and returns a
 * progress stream. Status notifications from the device then drive the transfer. A Ready or Resend
 * status sets the byte offset and posts a runnable on the main looper, which writes chunks to the
 * data characteristic every 50 ms. A Downloaded status completes the stream. The firmware fields
 * are shared state between downloadFirmware, the runnable and onFirmwareStatusUpdated.
 */
package com.braroto.tovinapp.device.ble

import android.bluetooth.BluetoothGattCharacteristic
import android.os.Handler
import android.util.Log
import com.braroto.tovinapp.util.hexString
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

public class SettingsServiceHandler(client: Client) :
    ServiceHandler(uuidService, client) {
    companion object {
        private val TAG = "SettingsServiceHandler"

        /**
         * The service and characteristic UUIDs differ only in the leading field: 33000000 for the
         * service and 33000001 to 33000007 for the characteristics.
         */
        private val uuidService =
            UUID.fromString("33000000-3353-746F-6E65-53747564696F")
        private val uuidTime =
            UUID.fromString("33000001-3353-746F-6E65-53747564696F")
        private val uuidBattery =
            UUID.fromString("33000002-3353-746F-6E65-53747564696F")
        private val uuidConnectionSetting =
            UUID.fromString("33000003-3353-746F-6E65-53747564696F")
        private val uuidConnectionParam =
            UUID.fromString("33000004-3353-746F-6E65-53747564696F")
        private val uuidFirmwareControl =
            UUID.fromString("33000005-3353-746F-6E65-53747564696F")
        private val uuidFirmwareData =
            UUID.fromString("33000006-3353-746F-6E65-53747564696F")
        private val uuidFirmwareStatus =
            UUID.fromString("33000007-3353-746F-6E65-53747564696F")
    }

    /**
     * Bound to the main looper, so downloadNextRunnable and its 50 ms reschedules run on the main
     * thread.
     */
    val handler: Handler = Handler(client.context.mainLooper);
    val timeHandler = object : CharacteristicHandler(uuidTime) {
        override fun onDiscovered(characteristic: BluetoothGattCharacteristic) {
            super.onDiscovered(characteristic)

            Log.i(TAG, "timeHandler.onDiscovered");
            // With the default write type, writes to the time characteristic expect a response
            // from the device.
            this.characteristic?.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        }

        override fun onUpdate(bytes: ByteArray) {
            Log.i(TAG, "timeHandler.onUpdate: ${bytes.hexString()}")

            // Device time is sent as little-endian seconds since the epoch
            val byteBuffer = ByteBuffer.wrap(bytes)
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
            // Reads the first four bytes as a signed little-endian int and widens it. For example,
            // bytes 00 00 00 60 give 0x60000000 = 1610612736 seconds. An update shorter than four
            // bytes throws BufferUnderflowException.
            val timestamp = byteBuffer.int.toLong()
            val date = Date(timestamp * 1000)
            // The time part uses hyphens, not colons, and the default time zone applies.
            val formatter = SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US)
            val datetime = formatter.format(date)
            Log.i(TAG, "timeHandler.onUpdate: ${datetime}");
        }
    }
    val batteryHandler = object : CharacteristicHandler(uuidBattery) {
        override fun onDiscovered(characteristic: BluetoothGattCharacteristic) {
            super.onDiscovered(characteristic)

            Log.i(TAG, "batteryHandler.onDiscovered");
        }

        override fun onUpdate(bytes: ByteArray) {
            Log.i(TAG, "batteryHandler.onUpdate: ${bytes.hexString()}")
        }
    }
    val connectionSettingHandler = object : CharacteristicHandler(uuidConnectionSetting) {
        override fun onDiscovered(characteristic: BluetoothGattCharacteristic) {
            super.onDiscovered(characteristic)

            Log.i(TAG, "connectionSettingHandler.onDiscovered");
        }

        override fun onUpdate(bytes: ByteArray) {
            Log.i(TAG, "connectionSettingHandler.onUpdate: ${bytes.hexString()}")
        }
    }
    val connectionParamHandler = object : CharacteristicHandler(uuidConnectionParam) {
        override fun onDiscovered(characteristic: BluetoothGattCharacteristic) {
            super.onDiscovered(characteristic)

            Log.i(TAG, "connectionParamHandler.onDiscovered");
        }

        override fun onUpdate(bytes: ByteArray) {
            Log.i(TAG, "connectionParamHandler.onUpdate: ${bytes.hexString()}")
        }
    }
    val firmwareControlHandler = object : CharacteristicHandler(uuidFirmwareControl) {
        override fun onDiscovered(characteristic: BluetoothGattCharacteristic) {
            super.onDiscovered(characteristic)

            Log.i(TAG, "firmwareControlHandler.onDiscovered");
        }

        override fun onUpdate(bytes: ByteArray) {
            Log.i(TAG, "firmwareControlHandler.onUpdate: ${bytes.hexString()}")
        }
    }
    val firmwareDataHandler = object : CharacteristicHandler(uuidFirmwareData) {
        override fun onDiscovered(characteristic: BluetoothGattCharacteristic) {
            super.onDiscovered(characteristic)

            Log.i(TAG, "firmwareDataHandler.onDiscovered");

            // Data chunks go out without a write response, so pacing comes only from the 50 ms
            // delay in downloadNextRunnable.
            this.characteristic?.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        }

        override fun onUpdate(bytes: ByteArray) {
            Log.i(TAG, "firmwareDataHandler.onUpdate: ${bytes.hexString()}")
        }
    }
    val firmwareStatusHandler = object : CharacteristicHandler(uuidFirmwareStatus) {
        override fun onDiscovered(characteristic: BluetoothGattCharacteristic) {
            super.onDiscovered(characteristic)

            Log.i(TAG, "firmwareStatusHandler.onDiscovered");

            // Passes true to client.notify for this handler, so status reports reaching onUpdate
            // can drive the download.
            client.notify(this, true)
        }

        override fun onUpdate(bytes: ByteArray) {
            Log.i(TAG, "firmwareStatusHandler.onUpdate: ${bytes.hexString()}")
            onFirmwareStatusUpdated(bytes)
        }
    }

    init {
        // Hands all seven handlers to the base ServiceHandler through its characteristicHandlers
        // property.
        characteristicHandlers = arrayOf(
            timeHandler,
            batteryHandler,
            connectionSettingHandler,
            connectionParamHandler,
            firmwareControlHandler,
            firmwareDataHandler,
            firmwareStatusHandler
        )
    }

    /**
     * Replaced on every download, so a caller holds the subject returned by the matching
     * downloadFirmware call.
     */
    var firmwareProgressSubject = PublishSubject.create<Int>()
    var firmwareBinary: ByteArray? = null
    var firmwareAddress: Int = 0
    /**
     * Byte offset of the next chunk. It is set from the device's Ready or Resend report and
     * advanced by the runnable.
     */
    var firmwareDownloadCount: Int = 0
    var firmwareDownloadSize: Int = 0
    /**
     * Only sends the start command and resets state; no data goes out until the device reports
     * Ready. The command has 9 bytes: opcode 0x00, then the address and size as little-endian
     * ints. For a 40000-byte image the bytes are 00, 00 C0 00 00, 40 9C 00 00.
     */
    fun downloadFirmware(firmware: ByteArray): Observable<Int> {
        Log.i(TAG, "downloadFirmware size: ${firmware.size}")

        this.firmwareBinary = firmware
        this.firmwareAddress = 0xC000
        this.firmwareDownloadSize = firmware.size
        this.firmwareDownloadCount = 0
        // Each download reports on a subject of its own, since Downloaded completes it.
        this.firmwareProgressSubject = PublishSubject.create()

        val byteBuffer = ByteBuffer.allocate(9)
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
        byteBuffer.put(0x00)
        byteBuffer.putInt(firmwareAddress)
        byteBuffer.putInt(firmwareDownloadSize)
        val bytes = byteBuffer.array()

        client.write(firmwareControlHandler, bytes)

        return firmwareProgressSubject
    }

    fun reboot() {
        Log.w(TAG, "REBOOT")
        val byteBuffer = ByteBuffer.allocate(1)
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
        // Opcode 0x01 alone, with no address or size, selects reboot on the control
        // characteristic.
        byteBuffer.put(0x01)
        val bytes = byteBuffer.array()

        client.write(firmwareControlHandler, bytes)
    }


    // Sends one packet (4-byte offset followed by up to 16 data bytes) and reschedules itself
    private val downloadNextRunnable = object: Runnable {
        // The buffer is always 20 bytes, so a short final chunk is padded with zeros. For a
        // 40-byte image, packets start at offsets 0, 16 and 32. The third packet carries 8 data
        // bytes and 8 zero bytes.
        override fun run() {
            // With no image loaded, nothing is sent and the chain stops.
            val firmwareBinary = this@SettingsServiceHandler.firmwareBinary ?: return
            val byteBuffer = ByteBuffer.allocate(20)
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
            byteBuffer.putInt(firmwareDownloadCount)

            if (firmwareDownloadCount < 0) {
                return
            }
            var length = firmwareBinary.size - firmwareDownloadCount
            // Once the offset reaches the end of the image, the runnable returns without
            // rescheduling, which ends the chain.
            if (length <= 0) {
                return
            }
            if (length > 16) length = 16
            byteBuffer.put(firmwareBinary, firmwareDownloadCount, length)
            val bytes = byteBuffer.array()

            client.write(firmwareDataHandler, bytes)

            firmwareDownloadCount += length

            // The next chunk is scheduled before progress is reported, keeping chunks 50 ms apart.
            handler.postDelayed(this, 50)

            // Integer percent of the size given to downloadFirmware. For example, 32 of 40 bytes
            // gives 80.
            val progress = firmwareDownloadCount * 100 / firmwareDownloadSize
            Log.i(TAG, "Progress: $progress")
            firmwareProgressSubject.onNext(progress)
        }
    }

    /**
     * The ordinals are the status byte values, from Idle = 0 to Downloaded = 5, so reordering the
     * entries changes the protocol.
     */
    enum class FirmwareStatus {
        Idle,
        Erased,
        Waiting,
        Ready,
        Resend,
        Downloaded
    }

    fun onFirmwareStatusUpdated(bytes: ByteArray) {
        Log.i(TAG, "onFirmwareStatusUpdated: ${bytes.hexString()}")

        val byteBuffer = ByteBuffer.wrap(bytes)
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
        // The first byte is the status. Ready and Resend carry a 4-byte little-endian offset right
        // after it.
        val status = byteBuffer.get()
        if (status == FirmwareStatus.Idle.ordinal.toByte()) {
            Log.i(TAG, "IDLE")
        }
        else if (status == FirmwareStatus.Erased.ordinal.toByte()) {
            Log.i(TAG, "Erase")
        }
        else if (status == FirmwareStatus.Waiting.ordinal.toByte()) {
            Log.i(TAG, "Waiting")
        }
        else if (status == FirmwareStatus.Ready.ordinal.toByte()) {
            firmwareDownloadCount = byteBuffer.int
            Log.i(TAG, "Ready: ${firmwareDownloadCount}")
            handler.post(downloadNextRunnable)
        }
        else if (status == FirmwareStatus.Resend.ordinal.toByte()) {
            firmwareDownloadCount = byteBuffer.int
            Log.i(TAG, "Resend: ${firmwareDownloadCount}")
            // Cancels any pending chunk before restarting, so the single chain resumes from the
            // offset the device asked for.
            handler.removeCallbacks(downloadNextRunnable)
            handler.post(downloadNextRunnable)
        }
        else if (status == FirmwareStatus.Downloaded.ordinal.toByte()) {
            Log.i(TAG, "Downloaded")
            // After completion, further onNext calls on this subject are ignored. That is why
            // downloadFirmware creates a fresh subject each time.
            firmwareProgressSubject.onComplete()
        }
    }
}

// Simulated device: the part the simulated lamp and the simulated pen cap share. It stands in for
// the real devices over Robolectric's Bluetooth shadows: it advertises, accepts the app's GATT
// connection, serves Device Information, the settings service (time, firmware upgrade) and the
// record service from its own state, and sends notifications the app has enabled.
package com.braroto.tovinapp.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.UUID
import org.robolectric.Shadows.shadowOf

/**
 * One simulated device at [address]. It advertises [name] and, under manufacturer id 0x4a42, 8
 * address bytes followed by the 13 bytes of [modelNumber]. Every connection the app opens to
 * `adapter.getRemoteDevice(address)` gets fresh services and completes on the next idle of the
 * main looper (while [connectable]). Reads are answered from the current state; writes change it.
 * Everything the device sends on its own is posted to the main looper, so it arrives when the test
 * idles it.
 */
abstract class SimulatedDevice(address: String, val name: String, val modelNumber: String) {
    /**
     * One stored record: time in seconds since the epoch, then the shorts of the record layout.
     * Its id is its place in [records] plus [firstRecordId].
     */
    data class Record(val time: Int, val state: Int, val distance: Int, val luminance: Int)

    val address: String = address.uppercase(Locale.US)

    var rssi: Int = -50
    var manufacturerName: String = ""
    var serialNumber: String = this.address.replace(":", "")
    var firmwareRevision: String = "1.0"

    /**
     * Device clock in seconds since the epoch; the app's time write sets it.
     */
    var time: Int = (System.currentTimeMillis() / 1000).toInt()

    /**
     * The record service reports start = firstRecordId and next = firstRecordId + records.size.
     */
    var firstRecordId: Int = 0
    val records: MutableList<Record> = mutableListOf()

    /**
     * While false, connections the app opens never complete.
     */
    var connectable: Boolean = true

    /**
     * The next this many connections the app opens fail with status 133, as a real link sometimes
     * does, and the next [failedReads] reads of the app are answered with GATT_FAILURE.
     */
    var failedConnections: Int = 0
    var failedReads: Int = 0

    /**
     * Firmware upgrade state: the start address and size of the last download command, the bytes
     * received so far in [firmwareImage], and the image installed by the last reboot after a
     * complete download.
     */
    var firmwareAddress: Int = 0
        private set
    var firmwareImage: ByteArray = ByteArray(0)
        private set
    var firmwareReceived: Int = 0
        private set
    var installedFirmware: ByteArray? = null
        private set
    var rebootCount: Int = 0
        private set

    val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    val device: BluetoothDevice = adapter.getRemoteDevice(this.address)

    private val handler = Handler(Looper.getMainLooper())
    private var link: Link? = null
    private var advertised: ScanResult? = null

    /**
     * The gatt of the current connection, or null.
     */
    val gatt: BluetoothGatt?
        get() = link?.gatt

    val isConnected: Boolean
        get() = link?.up == true

    init {
        require(modelNumber.toByteArray().size == 13) { "model number must be 13 bytes" }
        shadowOf(device).setGattConnectionInterceptor { gatt -> onNewGattConnection(gatt) }
    }

    /**
     * The device's own service (the lamp's or the pen cap's 33000200 service).
     */
    protected abstract fun deviceService(): BluetoothGattService

    /**
     * Applies a write to a characteristic of [deviceService].
     */
    protected abstract fun onDeviceWrite(uuid: UUID, bytes: ByteArray)

    /**
     * The scan result this device gives now: flags, complete local name, manufacturer data.
     */
    fun scanResult(): ScanResult {
        val nameBytes = name.toByteArray()
        val data = ByteBuffer.allocate(21)
        address.split(":").forEach { data.put(it.toInt(16).toByte()) }
        // The 8 address bytes are the 6 of the address and 2 zero bytes; the app skips them.
        data.position(8)
        data.put(modelNumber.toByteArray())
        val bytes = ByteArrayOutputStream()
        bytes.write(byteArrayOf(2, 0x01, 0x06))
        bytes.write(nameBytes.size + 1)
        bytes.write(0x09)
        bytes.write(nameBytes)
        bytes.write(21 + 3)
        bytes.write(0xFF)
        bytes.write(manufacturerId and 0xFF)
        bytes.write(manufacturerId shr 8)
        bytes.write(data.array())
        val record = ScanRecord.parseFromBytes(bytes.toByteArray())
        val last = advertised
        if (last != null && last.rssi == rssi && last.scanRecord?.bytes.contentEquals(record.bytes)) {
            return last
        }
        return ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos())
    }

    /**
     * Advertises: scans started later get the result, and so do scans running now whose filters
     * take it. Nothing hears it while the adapter is off. Returns the result.
     */
    fun advertise(): ScanResult {
        val result = scanResult()
        val scanner = adapter.bluetoothLeScanner ?: return result
        if (result !== advertised) {
            advertised = result
            shadowOf(scanner).addScanResult(result)
        }
        val callbacks = LinkedHashSet<ScanCallback>()
        shadowOf(scanner).activeScans.forEach { scan ->
            val filters = scan.scanFilters()
            val callback = scan.scanCallback()
            // A scan started without filters lists none here.
            if (callback != null && (filters.isNullOrEmpty() || filters.any { it.matches(result) })) {
                callbacks.add(callback)
            }
        }
        callbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        return result
    }

    /**
     * Drops the current connection, as when the device goes away or reboots.
     */
    fun disconnect() {
        val link = this.link ?: return
        if (link.up) {
            shadowOf(link.gatt).notifyDisconnection(address)
        }
    }

    private fun onNewGattConnection(gatt: BluetoothGatt) {
        val link = Link(gatt, shadowOf(gatt).gattCallback)
        this.link = link
        for (service in listOf(deviceInformationService(), deviceService(), recordService(), settingsService())) {
            shadowOf(gatt).addDiscoverableService(service)
            for (characteristic in service.characteristics) {
                link.characteristics[characteristic.uuid] = characteristic
                if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
                    shadowOf(gatt).allowCharacteristicNotification(characteristic)
                }
            }
        }
        shadowOf(gatt).setGattCallback(link)
        handler.post {
            // The app may have closed this gatt or opened another before the link came up.
            if (connectable && this.link === link && !shadowOf(gatt).isClosed) {
                if (failedConnections > 0) {
                    failedConnections -= 1
                    link.app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)
                } else {
                    shadowOf(gatt).notifyConnection(address)
                }
            }
        }
    }

    /**
     * A characteristic whose value, when none is stored, is read from the device state; written
     * and notified bytes are stored only until the device has handled them.
     */
    protected class StateCharacteristic(uuid: UUID, properties: Int, private val state: (() -> ByteArray)?) :
            BluetoothGattCharacteristic(uuid, properties, permissions(properties)) {
        init {
            if (properties and PROPERTY_NOTIFY != 0) {
                val descriptor = BluetoothGattDescriptor(uuidClientConfig,
                        BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE)
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
                addDescriptor(descriptor)
            }
        }

        override fun getValue(): ByteArray? = super.getValue() ?: state?.invoke()
    }

    protected fun service(uuid: UUID, vararg characteristics: BluetoothGattCharacteristic): BluetoothGattService {
        val service = BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        characteristics.forEach { service.addCharacteristic(it) }
        return service
    }

    /**
     * Sends [bytes] as a notification of [uuid] on the next idle of the main looper, if the app
     * has enabled it on the connection open then.
     */
    protected fun send(uuid: UUID, bytes: ByteArray) {
        handler.post {
            val link = this.link ?: return@post
            val characteristic = link.characteristics[uuid] ?: return@post
            val config = characteristic.getDescriptor(uuidClientConfig)?.value
            if (!link.up || config == null || config.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                return@post
            }
            characteristic.setValue(bytes)
            link.app.onCharacteristicChanged(link.gatt, characteristic)
            characteristic.setValue(null as ByteArray?)
        }
    }

    private fun deviceInformationService() = service(uuidDeviceInformation,
            StateCharacteristic(uuidManufacturerName, read) { manufacturerName.toByteArray() },
            StateCharacteristic(uuidModelNumber, read) { modelNumber.toByteArray() },
            StateCharacteristic(uuidSerialNumber, read) { serialNumber.toByteArray() },
            StateCharacteristic(uuidFirmwareRevision, read) { firmwareRevision.toByteArray() })

    /**
     * Status is start then next, little-endian ints; data notifications are id and time as ints,
     * then state, distance and luminance as shorts.
     */
    private fun recordService() = service(uuidRecordService,
            StateCharacteristic(uuidRecordStatus, read) {
                littleEndian(8).putInt(firstRecordId).putInt(firstRecordId + records.size).array()
            },
            StateCharacteristic(uuidRecordControl, write, null),
            StateCharacteristic(uuidRecordData, notify, null))

    /**
     * Battery and the two connection characteristics are named by the app's handler but never
     * read or written by it, so they offer nothing.
     */
    private fun settingsService() = service(uuidSettingsService,
            StateCharacteristic(uuidTime, read or write) { littleEndian(4).putInt(time).array() },
            StateCharacteristic(uuidBattery, 0, null),
            StateCharacteristic(uuidConnectionSetting, 0, null),
            StateCharacteristic(uuidConnectionParam, 0, null),
            StateCharacteristic(uuidFirmwareControl, write, null),
            StateCharacteristic(uuidFirmwareData, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, null),
            StateCharacteristic(uuidFirmwareStatus, notify, null))

    private fun onWrite(uuid: UUID, bytes: ByteArray) {
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        when (uuid) {
            uuidTime -> time = buffer.int
            uuidRecordControl -> if (buffer.get() == commandSync) {
                val from = buffer.int
                val to = buffer.int
                sendRecords(from, to)
            }
            uuidFirmwareControl -> when (buffer.get()) {
                commandDownload -> {
                    firmwareAddress = buffer.int
                    firmwareImage = ByteArray(buffer.int)
                    firmwareReceived = 0
                    sendFirmwareStatus(firmwareReady, firmwareReceived)
                }
                commandReboot -> {
                    rebootCount += 1
                    if (firmwareImage.isNotEmpty() && firmwareReceived == firmwareImage.size) {
                        installedFirmware = firmwareImage
                    }
                    handler.post { disconnect() }
                }
            }
            uuidFirmwareData -> {
                // Packets are a 4-byte offset and up to 16 image bytes; one out of order is asked
                // again from the offset expected.
                val offset = buffer.int
                if (offset != firmwareReceived || firmwareReceived >= firmwareImage.size) {
                    sendFirmwareStatus(firmwareResend, firmwareReceived)
                    return
                }
                val length = minOf(16, firmwareImage.size - offset)
                buffer.get(firmwareImage, offset, length)
                firmwareReceived += length
                if (firmwareReceived == firmwareImage.size) {
                    send(uuidFirmwareStatus, byteArrayOf(firmwareDownloaded))
                }
            }
            else -> onDeviceWrite(uuid, bytes)
        }
    }

    private fun sendFirmwareStatus(status: Byte, offset: Int) {
        send(uuidFirmwareStatus, littleEndian(5).put(status).putInt(offset).array())
    }

    /**
     * Sends the stored records with ids from..to that exist, in id order.
     */
    private fun sendRecords(from: Int, to: Int) {
        for (id in maxOf(from, firstRecordId)..minOf(to, firstRecordId + records.size - 1)) {
            val record = records[id - firstRecordId]
            send(uuidRecordData, littleEndian(14)
                    .putInt(id)
                    .putInt(record.time)
                    .putShort(record.state.toShort())
                    .putShort(record.distance.toShort())
                    .putShort(record.luminance.toShort())
                    .array())
        }
    }

    /**
     * Stands between the shadow gatt and the app's callback: applies each write to the device
     * state before the app hears of it, and reports a lost link once.
     */
    private inner class Link(val gatt: BluetoothGatt, val app: BluetoothGattCallback) : BluetoothGattCallback() {
        var up = false
        val characteristics = HashMap<UUID, BluetoothGattCharacteristic>()

        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The app disconnects again from inside this callback; a link already down
                // reports nothing more.
                if (!up) {
                    return
                }
                up = false
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                up = true
            }
            app.onConnectionStateChange(gatt, status, newState)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            app.onServicesDiscovered(gatt, status)
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            if (failedReads > 0) {
                failedReads -= 1
                app.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_FAILURE)
            } else {
                app.onCharacteristicRead(gatt, characteristic, status)
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            if (characteristic != null) {
                val bytes = characteristic.value
                characteristic.setValue(null as ByteArray?)
                if (bytes != null) {
                    onWrite(characteristic.uuid, bytes)
                }
            }
            app.onCharacteristicWrite(gatt, characteristic, status)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            app.onCharacteristicChanged(gatt, characteristic)
        }

        override fun onDescriptorRead(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            app.onDescriptorRead(gatt, descriptor, status)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            app.onDescriptorWrite(gatt, descriptor, status)
        }

        override fun onReliableWriteCompleted(gatt: BluetoothGatt?, status: Int) {
            app.onReliableWriteCompleted(gatt, status)
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
            app.onReadRemoteRssi(gatt, rssi, status)
        }

        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            app.onMtuChanged(gatt, mtu, status)
        }
    }

    companion object {
        private const val manufacturerId = 0x4a42

        const val read = BluetoothGattCharacteristic.PROPERTY_READ
        const val write = BluetoothGattCharacteristic.PROPERTY_WRITE
        const val notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY

        private const val commandSync: Byte = 0x00
        private const val commandDownload: Byte = 0x00
        private const val commandReboot: Byte = 0x01
        // Firmware status bytes are the ordinals of SettingsServiceHandler.FirmwareStatus.
        private const val firmwareReady: Byte = 3
        private const val firmwareResend: Byte = 4
        private const val firmwareDownloaded: Byte = 5

        private val uuidClientConfig = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")

        private val uuidDeviceInformation = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB")
        private val uuidManufacturerName = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB")
        private val uuidModelNumber = UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB")
        private val uuidSerialNumber = UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB")
        private val uuidFirmwareRevision = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB")

        private val uuidSettingsService = UUID.fromString("33000000-3353-746F-6E65-53747564696F")
        private val uuidTime = UUID.fromString("33000001-3353-746F-6E65-53747564696F")
        private val uuidBattery = UUID.fromString("33000002-3353-746F-6E65-53747564696F")
        private val uuidConnectionSetting = UUID.fromString("33000003-3353-746F-6E65-53747564696F")
        private val uuidConnectionParam = UUID.fromString("33000004-3353-746F-6E65-53747564696F")
        private val uuidFirmwareControl = UUID.fromString("33000005-3353-746F-6E65-53747564696F")
        private val uuidFirmwareData = UUID.fromString("33000006-3353-746F-6E65-53747564696F")
        private val uuidFirmwareStatus = UUID.fromString("33000007-3353-746F-6E65-53747564696F")

        private val uuidRecordService = UUID.fromString("33000100-3353-746F-6E65-53747564696F")
        private val uuidRecordStatus = UUID.fromString("33000101-3353-746F-6E65-53747564696F")
        private val uuidRecordControl = UUID.fromString("33000102-3353-746F-6E65-53747564696F")
        private val uuidRecordData = UUID.fromString("33000103-3353-746F-6E65-53747564696F")

        val uuidDeviceService: UUID = UUID.fromString("33000200-3353-746F-6E65-53747564696F")
        val uuidDeviceSettings: UUID = UUID.fromString("33000201-3353-746F-6E65-53747564696F")
        val uuidDeviceControl: UUID = UUID.fromString("33000202-3353-746F-6E65-53747564696F")
        val uuidDeviceStatus: UUID = UUID.fromString("33000203-3353-746F-6E65-53747564696F")

        private fun permissions(properties: Int): Int {
            var permissions = 0
            if (properties and read != 0) permissions = permissions or BluetoothGattCharacteristic.PERMISSION_READ
            if (properties and (write or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                permissions = permissions or BluetoothGattCharacteristic.PERMISSION_WRITE
            }
            return permissions
        }

        fun littleEndian(size: Int): ByteBuffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
    }
}

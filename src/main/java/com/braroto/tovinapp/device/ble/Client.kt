/*
 * Wraps one Bluetooth LE peripheral found by a scan and keeps its device and RSSI from the
 * ScanResult. It connects over GATT and publishes each step of the link as a State through a
 * BehaviorSubject. After service discovery, it binds the subclass's ServiceHandler and
 * CharacteristicHandler objects to the services and characteristics whose UUIDs match. Reads,
 * writes and descriptor writes go into one FIFO queue and are sent one at a time: a new operation
 * is sent at once only when the queue was empty, and each matching completion callback removes the
 * head and sends the next. Callers must wait for Connected before discoverServices, and for
 * GattDiscovered before read, write or notify, because handlers get their characteristic only
 * during discovery.
 */
package com.braroto.tovinapp.device.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import android.util.Log

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

import java.util.Date
import java.util.LinkedList
import java.util.UUID

abstract class Client(var context: Context, val modelNumber: String, result: ScanResult) {
    var device: BluetoothDevice? = null
    var rssi: Int? = null
    /**
     * Starts at construction time and is reset by every updateRssi call.
     */
    var rssiUpdateTime: Date? = Date()
    private var gatt: BluetoothGatt? = null
    /**
     * The head is the operation in flight; it is removed only by its completion callback. Both
     * callers and GATT callbacks touch the queue, so every access locks on the list itself.
     */
    private val gattOperationQueue = LinkedList<GattOperation>()

    /**
     * Replays the latest state to each new subscriber and starts at Disappeared.
     */
    private val stateSubject: BehaviorSubject<State> = BehaviorSubject.createDefault(State.Disappeared)
    val stateObservable: Observable<State>
        get() {
            return stateSubject
        }

    var rssiSubject: BehaviorSubject<Int> = BehaviorSubject.createDefault(0)

    /**
     * Emits only on a change, so repeated scan hits for the same device produce one Discovered
     * event.
     */
    open fun onDiscovered() {
        if (stateSubject.value != State.Discovered) {
            stateSubject.onNext(State.Discovered)
        }
    }

    /**
     * Must be set before onServicesDiscovered runs, or no handler gets bound.
     */
    var serviceHandlers: Array<ServiceHandler>? = null

    init {
        this.device = result.device
        this.rssi = result.rssi
    }

    /**
     * Any previous GATT object is closed and the queue cleared, so operations left from an earlier
     * link are never sent on the new one. Connecting is emitted at once, before any callback
     * arrives.
     */
    fun connect() {
        gatt?.let {
            Log.i(tag, "Trying to use an existing mBluetoothGatt for connection.")
            gatt?.close()
            gatt = null
        }

        gattOperationQueue.clear()
        gatt = device?.connectGatt(context, false, gattCallback)
        stateSubject.onNext(State.Connecting)
    }

    /**
     * The result arrives in onServicesDiscovered, which emits GattDiscovered.
     */
    fun discoverServices() {
        stateSubject.onNext(State.GattDiscovering)
        gatt?.discoverServices()
    }

    /**
     * The GATT object is closed and cleared later, in the STATE_DISCONNECTED branch of the
     * callback.
     */
    fun disconnect() {
        stateSubject.onNext(State.Disconnecting)
        gatt?.disconnect()
    }

    private val gattCallback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            Log.i(tag, "onConnectionStateChange status: $status, state: $newState")
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    stateSubject.onNext(State.Connected)
                }
                BluetoothProfile.STATE_CONNECTING -> {
                    stateSubject.onNext(State.Connecting)
                }
                BluetoothProfile.STATE_DISCONNECTING -> {
                    stateSubject.onNext(State.Disconnecting)
                }
                // Closing and nulling here lets the next connect call create a fresh GATT object.
                // Status 133 is reported as ConnectingError, and any other status as Disconnected.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    this@Client.gatt?.disconnect()
                    this@Client.gatt?.close()
                    this@Client.gatt = null
                    if (status == 133) {
                        stateSubject.onNext(State.ConnectingError)
                    } else {
                        stateSubject.onNext(State.Disconnected)
                    }
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            // On failure, GattDiscovered is not emitted, so the state stays GattDiscovering.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.i(tag, "onServicesDiscovered failed: $status")
                return
            }
            // For each service handler, the discovered service with an equal UUID is bound, then
            // each of its characteristic handlers is bound to that service's characteristic with
            // an equal UUID. Handlers without a match keep a null characteristic.
            serviceHandlers?.forEach { serviceHandler ->
                gatt?.services?.forEach { service ->
                    if (service.uuid == serviceHandler.uuid) {
                        serviceHandler.onDiscovered(service)
                        serviceHandler.characteristicHandlers?.forEach { characteristicHandler ->
                            service.characteristics.forEach { characteristic ->
                                if (characteristicHandler.uuid == characteristic.uuid) {
                                    characteristicHandler.onDiscovered(characteristic)
                                }
                            }
                        }
                    }
                }
            }

            stateSubject.onNext(State.GattDiscovered)
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            Log.i(tag, "onCharacteristicRead: ${characteristic?.uuid}")

            if (status == BluetoothGatt.GATT_SUCCESS && characteristic != null) {
                onCharacteristicUpdate(characteristic)
            }

            // The read is removed only after its value, if it succeeded, has reached the
            // handlers; then the next queued operation is sent, also after a failed read.
            synchronized(gattOperationQueue) {
                if (gattOperationQueue.peek().type == GattOperation.Type.ReadCharacteristic) {
                    gattOperationQueue.poll()
                }
            }
            handleGattOperation()
        }

        // A notification or indication only forwards the value to the handlers; it removes nothing
        // from the queue.
        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            if (characteristic == null) { return }

            onCharacteristicUpdate(characteristic)
            handleGattOperation()
        }

        // The head is removed only if it is a characteristic write, whatever the status.
        override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            Log.i(tag, "onCharacteristicWrite: ${characteristic?.uuid}")
            synchronized(gattOperationQueue) {
                if (gattOperationQueue.peek().type == GattOperation.Type.WriteCharacteristic) {
                    gattOperationQueue.poll()
                }
            }
            handleGattOperation()
        }

        // A completed reliable write removes a WriteCharacteristic head, the same as
        // onCharacteristicWrite.
        override fun onReliableWriteCompleted(gatt: BluetoothGatt?, status: Int) {
            Log.i(tag, "onReliableWriteCompleted: $status")
            synchronized(gattOperationQueue) {
                if (gattOperationQueue.peek().type == GattOperation.Type.WriteCharacteristic) {
                    gattOperationQueue.poll()
                }
            }
            handleGattOperation()
        }

        // Only records the value and the time it arrived.
        override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
            updateRssi(rssi)
        }

        override fun onDescriptorRead(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            Log.i(tag, "onDescriptorRead: ${descriptor?.uuid}")
            super.onDescriptorRead(gatt, descriptor, status)

            handleGattOperation()
        }

        // Completes the descriptor writes that notify queues.
        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            Log.i(tag, "onDescriptorWrite: ${descriptor?.uuid}")
            synchronized(gattOperationQueue) {
                if (gattOperationQueue.peek().type == GattOperation.Type.WriteDescriptor) {
                    gattOperationQueue.poll()
                }
            }
            handleGattOperation()
        }

        // The new MTU is only logged and not kept.
        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            Log.i(tag, "onMtuChanged mtu: $mtu")
        }
    }

    fun updateRssi(rssi: Int) {
        rssiUpdateTime = Date()
        this.rssi = rssi
    }

    /**
     * Sends the head without removing it; does nothing if there is no GATT object or the queue is
     * empty.
     */
    fun handleGattOperation() {
        gatt?.let {
            synchronized(gattOperationQueue) {
                if (gattOperationQueue.isNotEmpty()) {
                    val operation = gattOperationQueue.peek()
                    when (operation.type) {
                        GattOperation.Type.WriteDescriptor -> {
                            Log.d(tag, "handleGattOperation.WriteDescriptor: ${operation.descriptor?.uuid}")
                            it.writeDescriptor(operation.descriptor)
                        }
                        GattOperation.Type.WriteCharacteristic -> {
                            Log.d(tag, "handleGattOperation.WriteCharacteristic: ${operation.characteristic?.uuid}")
                            it.writeCharacteristic(operation.characteristic)
                        }
                        GattOperation.Type.ReadCharacteristic -> {
                            Log.d(tag, "handleGattOperation.ReadCharacteristic: ${operation.characteristic?.uuid}")
                            it.readCharacteristic(operation.characteristic)
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: with an empty queue, the read becomes the only entry and is sent at once. If a
     * write is pending, the size is 2, so the read waits until onCharacteristicWrite polls the
     * write and calls handleGattOperation.
     */
    fun read(characteristicHandler: CharacteristicHandler) {
        val operation = GattOperation()
        operation.type = GattOperation.Type.ReadCharacteristic
        operation.characteristic = characteristicHandler.characteristic
        synchronized(gattOperationQueue) {
            gattOperationQueue.add(operation)

            if (!gattOperationQueue.isEmpty() && gattOperationQueue.size == 1) {
                Log.i(tag, "gattOperationQueue.size == 1")
                // Monitors are reentrant, so the nested lock in handleGattOperation does not block
                // here.
                handleGattOperation()
            }
        }
    }

    fun write(characteristicHandler: CharacteristicHandler, bytes: ByteArray) {
        val characteristic = characteristicHandler.characteristic
        // The value is stored on the characteristic object now; writeCharacteristic sends whatever
        // that object holds when the operation reaches the head.
        characteristic?.setValue(bytes)
        val operation = GattOperation()
        operation.type = GattOperation.Type.WriteCharacteristic
        operation.characteristic = characteristicHandler.characteristic
        synchronized(gattOperationQueue) {
            gattOperationQueue.add(operation)
            if (!gattOperationQueue.isEmpty() && gattOperationQueue.size == 1) {
                Log.i(tag, "gattOperationQueue.size == 1")
                handleGattOperation()
            }
        }
    }

    fun notify(characteristicHandler: CharacteristicHandler, enable: Boolean) {
        val characteristic = characteristicHandler.characteristic
        characteristic?.let {
            // Turning on local delivery of changes takes effect at once and is not queued; only
            // the descriptor write that tells the peripheral goes through the queue.
            gatt?.setCharacteristicNotification(it, enable)

            val descriptor = it.getDescriptor(characteristicConfigUuid)
            if (descriptor != null) {
                if (enable) {
                    val properties = characteristic.properties
                    // If a characteristic supports both indicate and notify, indication is chosen.
                    if (properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
                    } else if (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    }
                } else {
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
                }

                val operation = GattOperation()
                operation.type = GattOperation.Type.WriteDescriptor
                operation.descriptor = descriptor
                synchronized(gattOperationQueue) {
                    gattOperationQueue.add(operation)
                    if (!gattOperationQueue.isEmpty() && gattOperationQueue.size == 1) {
                        Log.i(tag, "gattOperationQueue.size == 1")
                        handleGattOperation()
                    }
                }
            }
        }
    }

    /**
     * Every characteristic handler with an equal UUID, across all service handlers, receives the
     * same value.
     */
    private fun onCharacteristicUpdate(characteristic: BluetoothGattCharacteristic) {
        serviceHandlers?.forEach {
            it.characteristicHandlers?.forEach {
                if (it.uuid == characteristic.uuid) {
                    it.onUpdate(characteristic.value)
                }
            }
        }
    }

    /**
     * A typical successful sequence is Discovered, Connecting, Connected, GattDiscovering,
     * GattDiscovered, then Disconnecting and Disconnected.
     */
    enum class State {
        Disappeared, Discovered, Connecting, ConnectingError, Connected, GattDiscovering,
        GattDiscovered, Disconnecting, Disconnected
    }

    /**
     * The characteristic is used by read and write operations, and the descriptor only by
     * WriteDescriptor.
     */
    class GattOperation {
        var type: Type = Type.ReadCharacteristic
        var characteristic: BluetoothGattCharacteristic? = null
        var descriptor: BluetoothGattDescriptor? = null

        enum class Type {
            WriteCharacteristic, ReadCharacteristic, WriteDescriptor
        }
    }

    companion object {
        private const val tag = "Client"
        // Client Characteristic Configuration descriptor
        private val characteristicConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
    }
}

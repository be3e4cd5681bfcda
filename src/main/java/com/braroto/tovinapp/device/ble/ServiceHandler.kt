/*
 * Base for per-service handlers; it holds the service UUID, the client, the discovered service and
 * the characteristic handlers.
 */
package com.braroto.tovinapp.device.ble

import android.bluetooth.BluetoothGattService
import java.util.UUID

abstract class ServiceHandler(
    var uuid: UUID,
    var client: Client,
) {
    /**
     * Both stay null until onDiscovered or a subclass init sets them.
     */
    var service: BluetoothGattService? = null
    var characteristicHandlers: Array<CharacteristicHandler>? = null

    open fun onDiscovered(service: BluetoothGattService) {
        this.service = service
    }
}

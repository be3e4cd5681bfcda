package com.braroto.tovinapp.device.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.Callable

/**
 * Scans while anyone listens and keeps one client per device address, made by factory from the
 * first scan result of that device.
 */
object ClientManager {
    interface Factory {
        fun create(result: ScanResult): Client?
    }

    var factory: Factory? = null

    private val clients = LinkedHashMap<String, Client>()
    val discoveredClients: Collection<Client>
        get() = clients.values

    private val clientSubject: PublishSubject<Client> = PublishSubject.create()

    /**
     * Null while the adapter is off, so nothing is scanned then.
     */
    private val scanner: BluetoothLeScanner?
        get() = BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val address = result.device.address
            var client = clients[address]
            if (client == null) {
                // Results the factory does not turn into a client are ignored.
                client = factory?.create(result) ?: return
                clients[address] = client
                client.onDiscovered()
            } else {
                client.updateRssi(result.rssi)
            }
            clientSubject.onNext(client)
        }
    }

    /**
     * Emits the client of every scan result, known ones again on each later result. The listener
     * is in place before the scan starts, so results the scan reports at once are not missed.
     * Starting while a scan already runs only fails with SCAN_FAILED_ALREADY_STARTED, and restarts
     * a scan the adapter dropped while it was off.
     */
    fun discoverClient(): Observable<Client> {
        return Observable.create { emitter ->
            emitter.setDisposable(clientSubject.subscribe { emitter.onNext(it) })
            scanner?.startScan(scanCallback)
        }
    }

    /**
     * Emits none first, then on each scan result the client with the strongest signal among those
     * seen since this discovery began.
     */
    fun discoverNearestClient(): Observable<NearestClient> {
        return discoverClient()
                .scanWith(Callable { HashSet<Client>() }) { seen, client -> seen.apply { add(client) } }
                .map { seen -> NearestClient(seen.maxByOrNull { it.rssi ?: Int.MIN_VALUE }) }
    }

    /**
     * Scanning stops once no discovery is left.
     */
    fun stopDiscover(disposable: Disposable?) {
        disposable?.dispose()
        if (!clientSubject.hasObservers()) {
            scanner?.stopScan(scanCallback)
        }
    }

    class NearestClient(val client: Client?)
}

/*
 * Keeps an in-memory list of device controllers in step with the DeviceModel objects stored in
 * Realm, and publishes the controller count through a BehaviorSubject. Controllers are built by
 * type: a LampController for lamp models and a PencapController for pencap models. The list is
 * filled by a change listener on an async query and by add(). remove() tears a controller down and
 * deletes its model. The init block also installs the ClientManager factory that turns BLE scan
 * results into lamp or pencap clients.
 */
package com.braroto.tovinapp.device.controller

import android.bluetooth.le.ScanResult
import android.util.Log
import com.braroto.tovinapp.MainApplication
import com.braroto.tovinapp.device.ble.Client
import com.braroto.tovinapp.device.ble.ClientManager
import com.braroto.tovinapp.device.lamp.controller.LampClient
import com.braroto.tovinapp.device.lamp.controller.LampController
import com.braroto.tovinapp.device.model.DeviceModel
import com.braroto.tovinapp.device.pencap.controller.PencapClient
import com.braroto.tovinapp.device.pencap.controller.PencapController
import com.braroto.tovinapp.model.MainRealm
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

object DeviceControllerManager {
    private const val TAG = "DeviceControllerManager"

    /**
     * Holds one controller per stored model of a known type; only the change listener, add() and
     * remove() modify it.
     */
    var deviceControllers: ArrayList<DeviceController> = arrayListOf()
    val deviceModelResults = MainRealm.realm.where(DeviceModel::class.java).findAllAsync()
    /**
     * Emits counts rather than the list itself; being a BehaviorSubject, it hands its latest count
     * to each new subscriber.
     */
    private val deviceControllersSubject: BehaviorSubject<Int> = BehaviorSubject.create()
    val deviceControllersObservable:Observable<Int>
        get() = deviceControllersSubject

    init {
        Log.d(TAG, "deviceModelResults: " + deviceModelResults.size)
        // Emits the query's size straight away so subscribers get a value before the listener
        // runs.
        deviceControllersSubject.onNext(deviceModelResults.size)

        deviceModelResults.addChangeListener { _, changeSet ->
            Log.d(TAG, "deviceModelResults changed: " + deviceModelResults.size)
            if (null == changeSet) {
                // No change set: build controllers from all stored models
                deviceModelResults.forEach { model ->
                    when(model.type){
                        // Models whose type matches neither Lamp nor Pencap get no controller and
                        // are not counted.
                        DeviceModel.Type.Lamp.value -> {
                            Log.d(TAG, "add Lamp: " + model.modelNumber)
                            deviceControllers.add(LampController(model))
                        }
                        DeviceModel.Type.Pencap.value -> {
                            Log.d(TAG, "add Pencap: " + model.modelNumber)
                            deviceControllers.add(PencapController(model))
                        }
                    }
                }
                deviceControllersSubject.onNext(deviceControllers.size)
            } else {
                // The controller list is left unchanged here; the current count is emitted once
                // for each changed index.
                changeSet.changes.forEach { index ->
                    deviceControllersSubject.onNext(deviceControllers.size)
                }

            }
        }


        // Lamp parsing is tried first; the first non-null client wins, and null means the scan
        // result is not recognised.
        ClientManager.factory = object : ClientManager.Factory{
            override fun create(result: ScanResult): Client? {
                val client = LampClient.create(MainApplication.instance, result);
                if (null != client){
                    return client;
                }
                val pencapClient = PencapClient.create(MainApplication.instance, result);
                if (null != pencapClient){
                    return pencapClient;
                }

                return null;
            }

        }
    }

    fun add(name: String, modelNumber: String, type: DeviceModel.Type){
        var deviceModel: DeviceModel? = null

        // Realm objects can only be created inside a write transaction; executeTransaction runs
        // synchronously, so deviceModel is set once this call returns.
        MainRealm.realm.executeTransaction({ realm ->
            deviceModel = realm.createObject(DeviceModel::class.java)
            deviceModel?.type = type.value
            deviceModel?.name = name;
            deviceModel?.modelNumber = modelNumber
        })

        // The controller wraps the managed model that was just created, so its type is read back
        // from that model.
        when(deviceModel!!.type){
            DeviceModel.Type.Lamp.value -> {
                deviceControllers.add(LampController(deviceModel!!))
            }
            DeviceModel.Type.Pencap.value -> {
                deviceControllers.add(PencapController(deviceModel!!))
            }
        }

        deviceControllersSubject.onNext(deviceControllers.size)
    }

    fun remove(deviceController: DeviceController){
        // Called while the model is still valid, because a managed Realm object cannot be read
        // after deleteFromRealm.
        deviceController.willRemove()

        deviceControllers.remove(deviceController);
        // Deleting the model also changes deviceModelResults, so the change listener runs as well.
        MainRealm.realm.executeTransaction( {
            deviceController.model.deleteFromRealm();
        });

        deviceControllersSubject.onNext(deviceControllers.size)
    }
}

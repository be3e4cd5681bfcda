/*
 * A RecyclerView card that walks the user through finding a nearby BLE device and adding it. It
 * swaps three transition scenes (wait, scan and add) inside one card root. Entering the scan scene
 * subscribes to nearest-client discovery and starts a 10-second timeout. The timeout returns the
 * card to wait, while tapping a found device stops both and opens the add scene, which registers
 * the device with DeviceControllerManager. The two disposables and discoveredClient are the state
 * shared across scenes, recycling and rebinding.
 */
package com.braroto.tovinapp.ui

import android.content.Context
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.transition.Scene
import android.transition.TransitionManager
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.braroto.tovinapp.R
import com.braroto.tovinapp.device.ble.Client
import com.braroto.tovinapp.device.ble.ClientManager
import com.braroto.tovinapp.device.controller.DeviceControllerManager
import com.braroto.tovinapp.device.lamp.controller.LampClient
import com.braroto.tovinapp.device.lamp.controller.LampController
import com.braroto.tovinapp.device.model.DeviceModel
import com.braroto.tovinapp.device.pencap.controller.PencapClient
import com.braroto.tovinapp.device.pencap.controller.PencapController
import com.braroto.tovinapp.view.ColorCardView
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * The context is used to build the scenes and to look up strings and show toasts.
 */
class DeviceDiscoveryViewHold(
        view: View,
        var listener: Listener? = null,
        val context: Context) : RecyclerView.ViewHolder(view) {
    companion object {
        private const val TAG = "DeviceDiscoveryViewHold"
    }

    /**
     * This is non-null only while a discovery subscription is running; onBind reads its nullness
     * together with the timeout handle.
     */
    private var discoverNearestDisposable: Disposable? = null
    val cardViewRoot: CardView = view.findViewById(R.id.cardViewRoot)
    /**
     * All three scenes share cardViewRoot, so entering one replaces the card's content. Each enter
     * action therefore looks up its views again instead of reusing references from an earlier
     * layout.
     */
    val sceneWait: Scene = Scene.getSceneForLayout(cardViewRoot, R.layout.view_hold_discovery_wait, context)!!
    val sceneScan: Scene = Scene.getSceneForLayout(cardViewRoot, R.layout.view_hold_discovery_scan, context)!!
    val sceneAdd: Scene = Scene.getSceneForLayout(cardViewRoot, R.layout.view_hold_discovery_add, context)!!
    /**
     * These view fields stay null until their scene first enters, and afterwards they point into
     * the layout entered most recently.
     */
    var textName: EditText? = null
    var textDevice: TextView? = null
    var textTip: TextView? = null
    var textModelNumber: TextView? = null
    var cardViewDiscovery: ColorCardView? = null
    var cardViewCancel: ColorCardView? = null
    var cardViewConfirm: ColorCardView? = null
    /**
     * Each discovery result overwrites this, with null when nothing is found; the add scene reads
     * it to choose the hint, the model number and the device type.
     */
    var discoveredClient: Client? = null
    /**
     * This is non-null while the 10-second scan timeout is still pending.
     */
    private var stopDiscoveryDisposable: Disposable? = null

    /**
     * Only the discovery subscription is disposed here, and the timeout is left pending; onBind
     * detects exactly that combination.
     */
    fun onRecycled() {
        discoverNearestDisposable?.dispose()
        discoverNearestDisposable = null
    }


    /**
     * The list rebinds every card on each change, recycling it first: a card recycled in the scan
     * scene (its timeout still pending) enters the scan scene again, so discovery goes on.
     */
    fun onBind() {
        if (discoverNearestDisposable == null && stopDiscoveryDisposable != null) {
            stopDiscoveryDisposable?.dispose()
            sceneScan.enter()
        }
    }


    init {
        // The wait scene's button goes back to scan, whose enter action starts a fresh discovery
        // and timeout.
        sceneWait.setEnterAction {
            cardViewDiscovery = sceneScan.sceneRoot.findViewById<View>(R.id.cardViewDiscovery) as ColorCardView
            cardViewDiscovery?.setOnClickListener { TransitionManager.go(sceneScan) }
        }
        sceneScan.setEnterAction {
            cardViewDiscovery = sceneScan.sceneRoot.findViewById<View>(R.id.cardViewDiscovery) as ColorCardView
            cardViewDiscovery?.setOnClickListener {
                // Discovery and the timeout are both stopped before leaving, so a pending timer
                // cannot later switch the card to wait while the add scene is showing.
                ClientManager.stopDiscover(discoverNearestDisposable)
                discoverNearestDisposable = null
                stopDiscoveryDisposable?.dispose()
                stopDiscoveryDisposable = null
                TransitionManager.go(sceneAdd)
            }
            textDevice = sceneScan.sceneRoot.findViewById<View>(R.id.textDevice) as TextView
            textTip = sceneScan.sceneRoot.findViewById<View>(R.id.textTip) as TextView
            discoverNearestDisposable = ClientManager.discoverNearestClient()
                    .observeOn(AndroidSchedulers.mainThread())
                    .filter {
                        val client = it.client
                        // A client that a controller already holds is not offered; none found passes
                        if (client != null) {
                            // For example, if a controller with model number X already exists, a
                            // result for X is dropped and the card keeps showing its previous
                            // result.
                            DeviceControllerManager.deviceControllers.filter { controller -> controller.model.modelNumber == client.modelNumber }.isEmpty()
                        } else {
                            true
                        }
                    }
                    .subscribe {
                        discoveredClient = it.client
                        if (it.client == null) {
                            textDevice?.text = context.getString(R.string.view_hold_discovery_device)
                            textTip?.text = context.getString(R.string.view_hold_discovery_tip)
                            // The button stays unclickable until a client is found, so the add
                            // scene is reached only after a lamp or pencap has been shown.
                            cardViewDiscovery?.isClickable = false
                        } else if (it.client is LampClient) {
                            textDevice?.text = it.client?.modelNumber
                            textTip?.text = context.getString(R.string.view_hold_discovery_lamp_discovered)
                            cardViewDiscovery?.isClickable = true
                        } else if (it.client is PencapClient) {
                            textDevice?.text = it.client?.modelNumber
                            textTip?.text = context.getString(R.string.view_hold_discovery_pencap_discovered)
                            cardViewDiscovery?.isClickable = true
                        }
                    }
            // For example, if the scan scene is entered at t=0 and nothing is tapped, at t=10s
            // discovery stops, the found client is cleared and the card moves to wait.
            stopDiscoveryDisposable = Single.timer(10, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        Log.d(TAG, "Timeout stop scan...")
                        ClientManager.stopDiscover(discoverNearestDisposable)
                        discoverNearestDisposable = null
                        discoveredClient = null
                        stopDiscoveryDisposable = null
                        TransitionManager.go(sceneWait)
                    })
        }
        sceneAdd.setEnterAction {
            textName = sceneAdd.sceneRoot.findViewById<View>(com.soyo.tovinapp.R.id.textName) as EditText
            // The field is cleared so that the hint shows. The hint is the same default name that
            // confirm stores when the field is left empty.
            textName?.text?.clear()
            when (discoveredClient) {
                is LampClient -> textName?.hint = LampController.defaultName
                is PencapClient -> textName?.hint = PencapController.defaultName
            }
            textModelNumber = sceneAdd.sceneRoot.findViewById<View>(com.soyo.tovinapp.R.id.textModelNumber) as TextView
            discoveredClient?.let {
                textModelNumber?.text = it.modelNumber
            }
            cardViewCancel = sceneAdd.sceneRoot.findViewById<View>(R.id.cardViewCancel) as ColorCardView
            // Going back to scan starts a new discovery and a new 10-second timeout.
            cardViewCancel?.setOnClickListener { TransitionManager.go(sceneScan) }
            cardViewConfirm = sceneAdd.sceneRoot.findViewById<View>(R.id.cardViewConfirm) as ColorCardView
            cardViewConfirm?.setOnClickListener {
                val client = discoveredClient
                val name = textName?.text.toString()
                if (client == null) {
                    Toast.makeText(context, "未发现设备。", Toast.LENGTH_LONG).show()
                } else if (client is LampClient) {
                    // An empty name falls back to the lamp's default name.
                    val finalName = if (name == "") LampController.defaultName else name
                    DeviceControllerManager.add(finalName, client.modelNumber, DeviceModel.Type.Lamp)
                    Toast.makeText(context, context.getString(R.string.view_hold_discovery_lamp_added), Toast.LENGTH_LONG).show()
                    // After a lamp is added the card scans again, while after a pencap is added it
                    // goes to wait.
                    TransitionManager.go(sceneScan)
                } else if (client is PencapClient) {
                    val finalName = if (name == "") PencapController.defaultName else name
                    DeviceControllerManager.add(finalName, client.modelNumber, DeviceModel.Type.Pencap)
                    Toast.makeText(context, context.getString(R.string.view_hold_discovery_pencap_added), Toast.LENGTH_LONG).show()
                    TransitionManager.go(sceneWait)
                }
            }
        }
        // The holder starts in the scan scene, so constructing it begins discovery and the timeout
        // at once.
        TransitionManager.go(sceneScan)
    }

    interface Listener {
        fun onClicked(position: Int)
    }
}

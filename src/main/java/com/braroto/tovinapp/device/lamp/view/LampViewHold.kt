/*
 * Shows one lamp as a RecyclerView card whose content switches among three layout scenes
 * (disconnected, connected, syncing) as the lamp's connection state changes. onBind stores the
 * LampController, jumps to the scene that matches isConnected, then subscribes to the controller's
 * observables. The lamp-state stream drives scene switches and opens or replaces the per-state
 * subscriptions, while the other streams write text and the progress ring. Each scene change
 * inflates its layout again, so every enter action looks up the view fields that the subscriptions
 * write to. Subscriptions stay live in Disposable fields until onRecycled disposes them.
 */
package com.braroto.tovinapp.device.lamp.view

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.transition.Scene
import android.transition.TransitionManager
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.braroto.tovinapp.R
import com.braroto.tovinapp.device.lamp.controller.LampController
import com.braroto.tovinapp.view.CircleProgressView
import com.braroto.tovinapp.view.ColorCardView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The view fields are nullable because they point into whichever scene layout is currently
 * inflated, and they are reassigned on every scene enter.
 */
class LampViewHold(itemView: View, var listener: Listener? = null, val context: Context) :
    RecyclerView.ViewHolder(itemView) {

    companion object {
        private const val TAG = "LampViewHold"
    }

    /**
     * Mirrors the scene on screen, so repeated lamp-state emissions do not restart the same
     * transition.
     */
    enum class State {
        Disconnected,
        Connected,
        Sync
    }

    /**
     * The scenes all share cardViewRoot as their root, so going to one replaces the card's content
     * with that scene's layout.
     */
    val cardViewRoot: CardView
    val sceneDisconnected: Scene
    val sceneConnected: Scene
    val sceneSync: Scene
    var circleProgressView: CircleProgressView? = null
    var textSunshine: TextView? = null
    var textName: TextView? = null
    var textTime: TextView? = null
    /**
     * Counts name taps inside the current 500 ms window; the click listener resets it to 0 when
     * the window closes.
     */
    var nameClickCount: Int = 0
    var textDistance: TextView? = null
    var cardViewDistance: ColorCardView? = null
    var textLightness: TextView? = null
    var cardViewLightness: ColorCardView? = null
    var cardViewDays: ColorCardView? = null
    var nameClickSubject: PublishSubject<Long>? = null
    var textDays: TextView? = null
    var lastClickTimestamp: Long = 0
    var lampController: LampController? = null
    /**
     * Starts as Connected but onBind overwrites it before any scene is shown, so the initial value
     * never decides a transition.
     */
    private var state: State = State.Connected

    /**
     * One Disposable per live subscription; each is disposed and cleared in onRecycled, and some
     * are also replaced when the lamp state changes.
     */
    var syncProgressDisposable: Disposable? = null
    var syncTimeDisposable: Disposable? = null
    var todayWorkTimeDisposable: Disposable? = null
    var continuousDaysDisposable: Disposable? = null
    var todaySunshineDisposable: Disposable? = null
    var currentGoodWorkTimeDisposable: Disposable? = null
    var currentWorkTimeDisposable: Disposable? = null
    var distanceDisposable: Disposable? = null
    var luminanceDisposable: Disposable? = null
    var lampStateDisposable: Disposable? = null

    /**
     * Holds the latest value from todayWorkTimeObservable; this class does not draw it.
     */
    var todayWorkTime: Long = 0

    init {
        cardViewRoot = itemView.findViewById(R.id.cardViewRoot)
        // The !! asserts that a scene exists for each layout; getSceneForLayout reuses one Scene
        // per root and layout pair.
        sceneDisconnected = Scene.getSceneForLayout(cardViewRoot, R.layout.view_hold_lamp_disconnected, context)!!
        sceneConnected = Scene.getSceneForLayout(cardViewRoot, R.layout.view_hold_lamp_connected, context)!!
        sceneSync = Scene.getSceneForLayout(cardViewRoot, R.layout.view_hold_lamp_sync, context)!!

        // Only the connected scene has an exit action, which completes the per-scene click subject
        // created on enter.
        sceneConnected.setEnterAction(::onSceneConnectedEnter)
        sceneConnected.setExitAction(::onSceneConnectedExit)

        sceneDisconnected.setEnterAction(::onSceneDisconnectedEnter)

        sceneSync.setEnterAction(::onSceneSyncEnter)
    }

    /**
     * Runs each time the connected layout is inflated into cardViewRoot, so the lookups below must
     * repeat on every entry because the old views were detached.
     */
    private fun onSceneConnectedEnter() {
        Log.d(TAG, "sceneConnected enter")
        circleProgressView = sceneConnected.sceneRoot.findViewById<View>(com.soyo.tovinapp.R.id.circleProgressView) as CircleProgressView
        textSunshine = sceneConnected.sceneRoot.findViewById<View>(com.soyo.tovinapp.R.id.textSunshine) as TextView
        textName = sceneConnected.sceneRoot.findViewById<View>(com.soyo.tovinapp.R.id.textName) as TextView
        textTime = sceneConnected.sceneRoot.findViewById<View>(com.soyo.tovinapp.R.id.textTime) as TextView
        textDistance = sceneConnected.sceneRoot.findViewById<View>(com.soyo.tovinapp.R.id.textDistance) as TextView
        textLightness = sceneConnected.sceneRoot.findViewById<View>(R.id.textLightness) as TextView
        textDays = sceneConnected.sceneRoot.findViewById<View>(R.id.textDays) as TextView
        cardViewDistance = sceneConnected.sceneRoot.findViewById<View>(R.id.cardViewDistance) as ColorCardView
        cardViewLightness = sceneConnected.sceneRoot.findViewById<View>(R.id.cardViewLightness) as ColorCardView
        cardViewDays = sceneConnected.sceneRoot.findViewById<View>(R.id.cardViewDays) as ColorCardView

        // Seeds the label from the controller's current value so the card is not blank until
        // todaySunshineObservable emits.
        textSunshine?.text = "${lampController?.todaySunshine}${context.getString(R.string.view_hold_lamp_sunshine_unit)}"

        // A new subject per entry; onSceneConnectedExit completes it and sets it to null.
        nameClickSubject = PublishSubject.create<Long>()

        textName?.text = lampController?.model?.name
        // One tap opens the lamp information, two taps within 500 ms toggle the night light
        textName?.setOnClickListener {
            // Only the first tap of a window schedules the check; later taps within the 500 ms
            // just raise the count. Example: two taps 200 ms apart give a count of 2 when the
            // delayed block runs, so the night light toggles.
            if (nameClickCount == 0) {
                Log.d(TAG, "Start Click")
                // Handler() binds to the looper of the thread running the click listener, so the
                // delayed block runs on the UI thread.
                Handler().postDelayed({
                    Log.d(TAG, "nameClickCount: $nameClickCount")
                    // Three or more taps match no branch and do nothing except reset the count.
                    when (nameClickCount) {
                        1 -> {
                            Intent(context, LampInformationActivity::class.java).apply {
                                putExtra("position", adapterPosition)
                                ContextCompat.startActivity(context, this, null)
                            }
                        }
                        2 -> {
                            lampController?.toggleNightLight()
                        }
                    }
                    // Resetting here opens a new window, so the next tap schedules a fresh 500 ms
                    // check.
                    nameClickCount = 0
                }, 500)
            }
            nameClickCount++
        }
        // Groups subject emissions into 500 ms buffers and drops empty ones, so only non-empty
        // bursts are logged.
        nameClickSubject
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.buffer(500, TimeUnit.MILLISECONDS)
            ?.filter { it.size != 0 }
            ?.subscribe {
                Log.d(TAG, "Click ${it.size}")
            }

        // Resets the ring to empty until a work-time or sync-progress emission sets it.
        circleProgressView?.setProgress(0F)
        lampController?.let {
            textDays?.text = "${it.continuousDays}${context.getString(R.string.view_hold_lamp_day_unit)}"
        }

        // The distance and lightness cards both open LampSettingActivity; every screen started
        // here gets the adapter position as "position".
        cardViewDistance?.setOnClickListener {
            Intent(context, LampSettingActivity::class.java).apply {
                putExtra("position", adapterPosition)
                ContextCompat.startActivity(context, this, null)
            }
        }

        cardViewLightness?.setOnClickListener {
            Intent(context, LampSettingActivity::class.java).apply {
                putExtra("position", adapterPosition)
                ContextCompat.startActivity(context, this, null)
            }
        }

        cardViewDays?.setOnClickListener {
            Intent(context, LampRecordDataActivity::class.java).apply {
                putExtra("position", adapterPosition)
                ContextCompat.startActivity(context, this, null)
            }
        }
    }

    /**
     * Runs when the card leaves the connected scene, completing the subject so its buffer
     * subscription ends.
     */
    private fun onSceneConnectedExit() {
        nameClickSubject?.onComplete()
        nameClickSubject = null
    }

    /**
     * The disconnected layout has no distance or lightness cards, so only the name, time,
     * sunshine, days and ring fields are looked up again here.
     */
    private fun onSceneDisconnectedEnter() {
        circleProgressView = sceneDisconnected.sceneRoot.findViewById<View>(com.soyo.tovinapp.R.id.circleProgressView) as CircleProgressView
        textSunshine = sceneDisconnected.sceneRoot.findViewById<View>(com.soyo.tovinapp.R.id.textSunshine) as TextView
        textName = sceneDisconnected.sceneRoot.findViewById<View>(com.soyo.tovinapp.R.id.textName) as TextView
        textTime = sceneDisconnected.sceneRoot.findViewById<View>(com.soyo.tovinapp.R.id.textTime) as TextView
        textDays = sceneDisconnected.sceneRoot.findViewById<View>(R.id.textDays) as TextView
        cardViewDays = sceneDisconnected.sceneRoot.findViewById<View>(R.id.cardViewDays) as ColorCardView

        textSunshine?.text = "${lampController?.todaySunshine}${context.getString(R.string.view_hold_lamp_sunshine_unit)}"

        textName?.text = lampController?.model?.name
        // Here a single tap opens the lamp information right away, without the tap counting used
        // in the connected scene.
        textName?.setOnClickListener {
            Intent(context, LampInformationActivity::class.java).apply {
                putExtra("position", adapterPosition)
                ContextCompat.startActivity(context, this, null)
            }
        }

        circleProgressView?.setProgress(0F)
        lampController?.let {
            textDays?.text = "${it.continuousDays}${context.getString(R.string.view_hold_lamp_day_unit)}"
        }

        cardViewDays?.setOnClickListener {
            Intent(context, LampRecordDataActivity::class.java).apply {
                putExtra("position", adapterPosition)
                ContextCompat.startActivity(context, this, null)
            }
        }
    }

    /**
     * The sync layout has no sunshine label, so todaySunshine emissions do not update anything in
     * this scene.
     */
    private fun onSceneSyncEnter() {
        textTime = sceneSync.sceneRoot.findViewById<View>(com.soyo.tovinapp.R.id.textTime) as TextView
        textDistance = sceneSync.sceneRoot.findViewById<View>(com.soyo.tovinapp.R.id.textDistance) as TextView
        textLightness = sceneSync.sceneRoot.findViewById<View>(R.id.textLightness) as TextView
        textName = sceneDisconnected.sceneRoot.findViewById<View>(com.soyo.tovinapp.R.id.textName) as TextView
        textDays = sceneSync.sceneRoot.findViewById<View>(R.id.textDays) as TextView
        circleProgressView = sceneSync.sceneRoot.findViewById<View>(com.soyo.tovinapp.R.id.circleProgressView) as CircleProgressView
        cardViewDays = sceneSync.sceneRoot.findViewById<View>(R.id.cardViewDays) as ColorCardView

        // Shows the lamp name and an empty ring until sync progress arrives.
        textName?.text = lampController?.model?.name
        circleProgressView?.setProgress(0F)

        lampController?.let {
            textDays?.text = "${it.continuousDays}${context.getString(R.string.view_hold_lamp_day_unit)}"
        }

        // While syncing, the record screen is not opened; a tap only shows a long toast.
        cardViewDays?.setOnClickListener {
            Toast.makeText(context, context.getString(R.string.view_hold_lamp_syncing_wait), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Callback type for the listener property, taking an adapter position.
     */
    interface Listener {
        fun onClicked(position: Int)
    }

    /**
     * Binds this holder to a controller. Each call adds new subscriptions that last until
     * onRecycled disposes them.
     */
    fun onBind(controller: LampController) {
        lampController = controller
        // The first scene comes from isConnected; later switches come from lampStateObservable.
        if (controller.isConnected) {
            state = State.Connected
            TransitionManager.go(sceneConnected)
        } else {
            state = State.Disconnected
            TransitionManager.go(sceneDisconnected)
        }
        // Every scene change below first checks state, so a repeated emission of the same state
        // causes no new transition.
        lampStateDisposable = lampController
            ?.lampStateObservable
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe { lampState ->
                when (lampState) {
                    // None leaves the current scene and subscriptions unchanged.
                    LampController.LampState.None -> {
                    }
                    // Scanning and Connecting both show the disconnected scene.
                    LampController.LampState.Scanning -> {
                        if (state != State.Disconnected) {
                            state = State.Disconnected
                            TransitionManager.go(sceneDisconnected)
                            Log.d(TAG, "TransitionManager.go(sceneDisconnected)")
                        }
                    }
                    LampController.LampState.Connecting -> {
                        if (state != State.Disconnected) {
                            state = State.Disconnected
                            TransitionManager.go(sceneDisconnected)
                            Log.d(TAG, "TransitionManager.go(sceneDisconnected)")
                        }
                    }
                    LampController.LampState.Connected -> {
                        // Disposing the sync subscriptions stops progress and date updates from a
                        // finished sync. Disposing distance and luminance first keeps a repeated
                        // Connected emission from stacking duplicate subscriptions.
                        syncProgressDisposable?.dispose()
                        syncProgressDisposable = null

                        syncTimeDisposable?.dispose()
                        syncTimeDisposable = null

                        distanceDisposable?.dispose()
                        distanceDisposable = null

                        luminanceDisposable?.dispose()
                        luminanceDisposable = null

                        if (state != State.Connected) {
                            state = State.Connected
                            TransitionManager.go(sceneConnected)
                            Log.d(TAG, "TransitionManager.go(sceneConnected)")
                        }
                        // throttleLast passes on only the latest value in each 1 s window, so the
                        // label changes at most once a second.
                        distanceDisposable = lampController?.distanceObservable
                            ?.throttleLast(1, TimeUnit.SECONDS)
                            ?.observeOn(AndroidSchedulers.mainThread())
                            ?.subscribe { value ->
                                when {
                                    // Conditions are tested from the top, so each value maps to
                                    // the first band it passes: 80 gives far, 60 too far, 40 good,
                                    // 25 near and 10 too near.
                                    value > 70 -> {
                                        textDistance?.text = context.getString(R.string.view_hold_lamp_far)
                                    }
                                    value > 50 -> {
                                        textDistance?.text = context.getString(R.string.view_hold_lamp_too_far)
                                    }
                                    value > 30 -> {
                                        textDistance?.text = context.getString(R.string.view_hold_lamp_good)
                                    }
                                    value > 20 -> {
                                        textDistance?.text = context.getString(R.string.view_hold_lamp_near)
                                    }
                                    // A value of 0 or below matches no branch and leaves the
                                    // previous text in place.
                                    value > 0 -> {
                                        textDistance?.text = context.getString(R.string.view_hold_lamp_too_near)
                                    }
                                }
                            }
                        luminanceDisposable = lampController?.luminanceObservable
                            ?.throttleLast(1, TimeUnit.SECONDS)
                            ?.observeOn(AndroidSchedulers.mainThread())
                            ?.subscribe { value ->
                                if (value in 30..1000) {
                                    // The range 30..1000 includes both ends: 30 and 1000 show
                                    // good, while 29 and 1001 show bad.
                                    textLightness?.text = context.getString(R.string.view_hold_lamp_good)
                                } else {
                                    textLightness?.text = context.getString(R.string.view_hold_lamp_bad)
                                }
                            }
                    }
                    // A repeated SyncRecord keeps the sync scene but resubscribes to both sync
                    // streams.
                    LampController.LampState.SyncRecord -> {
                        if (state != State.Sync) {
                            state = State.Sync
                            TransitionManager.go(sceneSync)
                            Log.d(TAG, "TransitionManager.go(sceneSync)")
                        }
                        // A repeated SyncRecord replaces the earlier sync subscriptions.
                        syncProgressDisposable?.dispose()
                        syncTimeDisposable?.dispose()
                        // Progress arrives on a 0–100 scale and the ring takes 0–1; for example 50
                        // becomes 0.5.
                        syncProgressDisposable = lampController?.syncProgressObservable
                            ?.throttleLast(1, TimeUnit.SECONDS)
                            ?.observeOn(AndroidSchedulers.mainThread())
                            ?.subscribe { value ->
                                circleProgressView?.setProgress(value / 100f)
                            }
                        // Formats each sync date as year-month-day in the default locale, with a
                        // new SimpleDateFormat for each emission.
                        syncTimeDisposable = lampController?.syncTimeObservable
                            ?.throttleLast(1, TimeUnit.SECONDS)
                            ?.observeOn(AndroidSchedulers.mainThread())
                            ?.subscribe { date ->
                                val text = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date)
                                Log.d(TAG, "update sync time: $text")
                                textTime?.text = text
                            }
                    }
                    // The when covers every enum constant plus null, so it needs no else branch.
                    null -> {
                        Log.e(TAG, "unexpected error: lampState == null")
                    }
                }
            }

        // Logs only, at most one value per second.
        currentWorkTimeDisposable = lampController?.currentWorkTimeObservable
            ?.throttleLast(1, TimeUnit.SECONDS)
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe { time ->
                Log.d(TAG, "currentWorkTime: $time")
            }

        // Treats time as milliseconds of good work against a 600 s goal. Example: 120000 ms gives
        // 120 s, a ring at 0.2 and 480 s remaining, shown as 8 minutes.
        currentGoodWorkTimeDisposable = lampController?.currentGoodWorkTimeObservable
            ?.throttleLast(1, TimeUnit.SECONDS)
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe { time ->
                Log.d(TAG, "currentGoodWorkTime: $time")
                val totalWorkTimeInSeconds = time / 1000

                circleProgressView?.setProgress(totalWorkTimeInSeconds.toFloat() / 600)

                // Exactly 60 s remaining is shown in seconds, and past 600 s worked the remainder
                // goes negative and is still shown in seconds.
                val remainWorkingSeconds = 600 - totalWorkTimeInSeconds
                if (remainWorkingSeconds > 60) {
                    textTime?.text = "${remainWorkingSeconds / 60}${context.getString(R.string.view_hold_lamp_remain_minute)}"
                } else {
                    textTime?.text = "$remainWorkingSeconds${context.getString(R.string.view_hold_lamp_remain_second)}"
                }
            }

        // Stores the value in todayWorkTime; nothing is drawn from it here.
        todayWorkTimeDisposable = lampController?.todayWorkTimeObservable
            ?.throttleLast(1, TimeUnit.SECONDS)
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe { time ->
                Log.d(TAG, "todayWorkTime: $time")
                todayWorkTime = time
            }

        // No throttle, so every emission updates the sunshine label.
        todaySunshineDisposable = lampController?.todaySunshineObservable
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe { time ->
                textSunshine?.text = "$time${context.getString(R.string.view_hold_lamp_sunshine_unit)}"
            }
        // No throttle, so every emission updates the days label.
        continuousDaysDisposable = lampController?.continuousDaysObservable
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe { time ->
                textDays?.text = "$time${context.getString(R.string.view_hold_lamp_day_unit)}"
            }
    }

    /**
     * Disposes all ten subscriptions and clears their fields, so no stream keeps writing into
     * views after the holder is reused; dispose on an already disposed one has no effect.
     */
    fun onRecycled() {
        syncTimeDisposable?.dispose()
        syncTimeDisposable = null

        lampStateDisposable?.dispose()
        lampStateDisposable = null

        todayWorkTimeDisposable?.dispose()
        todayWorkTimeDisposable = null

        continuousDaysDisposable?.dispose()
        continuousDaysDisposable = null

        todaySunshineDisposable?.dispose()
        todaySunshineDisposable = null

        currentWorkTimeDisposable?.dispose()
        currentWorkTimeDisposable = null

        currentGoodWorkTimeDisposable?.dispose()
        currentGoodWorkTimeDisposable = null

        distanceDisposable?.dispose()
        distanceDisposable = null

        luminanceDisposable?.dispose()
        luminanceDisposable = null

        syncProgressDisposable?.dispose()
        syncProgressDisposable = null
    }
}

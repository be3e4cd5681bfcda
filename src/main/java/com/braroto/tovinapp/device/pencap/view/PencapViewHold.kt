/*
 * Binds one pen cap controller to a RecyclerView card that swaps among three layouts, for
 * disconnected, connected and syncing, using scene transitions inside the card root. onBind picks
 * the starting scene from isConnected, then subscribes to the controller's state stream and moves
 * between scenes as states arrive. sceneState guards each move so that a repeated state does not
 * re-enter its scene. Each scene's enter action looks up the newly inflated views into shared
 * nullable fields, which every subscription writes through, and sets click handlers that open
 * other screens with the adapter position. All subscriptions are kept in Disposable fields and
 * released together by onRecycled.
 */
package com.braroto.tovinapp.device.pencap.view

import android.content.Context
import android.content.Intent
import android.support.annotation.LayoutRes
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
import com.braroto.tovinapp.device.pencap.controller.PencapController
import com.braroto.tovinapp.view.CircleProgressView
import com.braroto.tovinapp.view.ColorCardView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * context inflates the scene layouts, resolves strings and starts the detail activities; itemView
 * must contain a view with id cardViewRoot, which hosts every scene.
 */
class PencapViewHold(itemView: View, var listener: Listener? = null, val context: Context) : RecyclerView.ViewHolder(itemView) {

    companion object {
        const val TAG = "PencapViewHold"
        /**
         * Item layout resource; an itemView inflated from it supplies the cardViewRoot container
         * that init requires.
         */
        @LayoutRes
        const val Layout = R.layout.view_hold_pencap
    }

    interface Listener {
        fun onClicked(position: Int)
    }

    // region properties

    val cardViewRoot: CardView
    /**
     * Each entry into one of these scenes re-inflates its layout into cardViewRoot, so views found
     * during an earlier entry are no longer on screen.
     */
    val sceneDisconnected: Scene
    val sceneConnected: Scene
    val sceneSync: Scene
    /**
     * These view references are null until the first scene enter and are reassigned on each enter;
     * a field the entered scene does not look up keeps pointing at a view from an earlier scene.
     */
    var textName: TextView? = null
    var textDays: TextView? = null
    var textPencapState: TextView? = null
    var textTime: TextView? = null
    var textWater: TextView? = null
    var textDistance: TextView? = null
    var cardViewDays: ColorCardView? = null
    var cardViewDistance: ColorCardView? = null
    var cardViewPencapState: ColorCardView? = null
    var circleProgressView: CircleProgressView? = null
    /**
     * Starts as Connected, but onBind sets it before any transition happens.
     */
    private var sceneState = SceneState.Connected
    var pencapController: PencapController? = null
    /**
     * Holds the last value from todayWorkTimeObservable; it is only stored here and never shown on
     * the card.
     */
    var todayWorkTime: Long = 0
    /**
     * One Disposable per subscription; onRecycled disposes and clears every one of them.
     */
    var stateDisposable: Disposable? = null
    var todayWorkTimeDisposable: Disposable? = null
    var continuousDaysDisposable: Disposable? = null
    var todayWaterDisposable: Disposable? = null
    var currentWorkTimeDisposable: Disposable? = null
    var currentGoodWorkTimeDisposable: Disposable? = null
    var sittingRankDisposable: Disposable? = null
    var handleRankDisposable: Disposable? = null
    var batteryDisposable: Disposable? = null
    var syncProgressDisposable: Disposable? = null
    var syncTimeDisposable: Disposable? = null

    init {
        cardViewRoot = itemView.findViewById(R.id.cardViewRoot)
        // Each scene is tied to this holder's own cardViewRoot, so every holder has its own three
        // scenes.
        sceneDisconnected = Scene.getSceneForLayout(cardViewRoot, R.layout.view_hold_pencap_disconnected, context)!!
        sceneConnected = Scene.getSceneForLayout(cardViewRoot, R.layout.view_hold_pencap_connected, context)!!
        sceneSync = Scene.getSceneForLayout(cardViewRoot, R.layout.view_hold_pencap_sync, context)!!
        // An enter action runs after each TransitionManager.go into its scene, once the layout is
        // inflated, which is why the view lookups live there and not in init.
        sceneConnected.setEnterAction(this::onSceneConnectedEnter)
        sceneDisconnected.setEnterAction(this::onSceneDisconnectedEnter)
        sceneSync.setEnterAction(this::onSceneSyncEnter)
    }

    // endregion

    // region on instantiate scene

    private fun onSceneConnectedEnter() {
        // Rebinds the ten views of the connected layout, then fills name, water and days from the
        // controller's current values, because the fresh views stay empty until a subscription
        // next writes them.
        Log.d(TAG, "sceneConnected enter")
        circleProgressView = sceneConnected.sceneRoot.findViewById(com.soyo.tovinapp.R.id.circleProgressView) as CircleProgressView
        textWater = sceneConnected.sceneRoot.findViewById(com.soyo.tovinapp.R.id.textWater) as TextView
        textName = sceneConnected.sceneRoot.findViewById(com.soyo.tovinapp.R.id.textName) as TextView
        textTime = sceneConnected.sceneRoot.findViewById(com.soyo.tovinapp.R.id.textTime) as TextView
        textDistance = sceneConnected.sceneRoot.findViewById(com.soyo.tovinapp.R.id.textDistance) as TextView
        textPencapState = sceneConnected.sceneRoot.findViewById(R.id.textState) as TextView
        textDays = sceneConnected.sceneRoot.findViewById(R.id.textDays) as TextView
        cardViewDistance = sceneConnected.sceneRoot.findViewById(R.id.cardViewDistance) as ColorCardView
        cardViewPencapState = sceneConnected.sceneRoot.findViewById(R.id.cardViewState) as ColorCardView
        cardViewDays = sceneConnected.sceneRoot.findViewById(R.id.cardViewDays) as ColorCardView
        textName?.text = pencapController?.model?.name
        // adapterPosition is read at click time, so the extra carries the current position, which
        // RecyclerView reports as NO_POSITION (-1) once the item is removed.
        textName?.setOnClickListener {
            val intent = Intent(context, PencapInformationActivity::class.java)
            intent.putExtra("position", adapterPosition)
            ContextCompat.startActivity(context, intent, null)
        }
        pencapController?.let { textWater?.text = it.todayWater.toString() + context.getString(R.string.view_hold_pencap_water_unit) }
        // Progress restarts at zero on each entry; the good-work-time subscription moves it later.
        circleProgressView?.setProgress(0f)
        pencapController?.let { textDays?.text = it.continuousDays.toString() + context.getString(R.string.view_hold_pencap_day_unit) }
        // The distance and state cards open the same settings screen, while the days card opens
        // the records screen.
        cardViewDistance?.setOnClickListener {
            val intent = Intent(context, PencapSettingActivity::class.java)
            intent.putExtra("position", adapterPosition)
            ContextCompat.startActivity(context, intent, null)
        }
        cardViewPencapState?.setOnClickListener {
            val intent = Intent(context, PencapSettingActivity::class.java)
            intent.putExtra("position", adapterPosition)
            ContextCompat.startActivity(context, intent, null)
        }
        cardViewDays?.setOnClickListener {
            val intent = Intent(context, PencapRecordDataActivity::class.java)
            intent.putExtra("position", adapterPosition)
            ContextCompat.startActivity(context, intent, null)
        }
    }

    /**
     * Looks up only the five views of the disconnected layout, so textTime, textDistance,
     * textPencapState, cardViewDistance and cardViewPencapState keep the references from the scene
     * entered before.
     */
    private fun onSceneDisconnectedEnter() {
        circleProgressView = sceneDisconnected.sceneRoot.findViewById(com.soyo.tovinapp.R.id.circleProgressView) as CircleProgressView
        textWater = sceneDisconnected.sceneRoot.findViewById(com.soyo.tovinapp.R.id.textWater) as TextView
        textName = sceneDisconnected.sceneRoot.findViewById(com.soyo.tovinapp.R.id.textName) as TextView
        textDays = sceneDisconnected.sceneRoot.findViewById(R.id.textDays) as TextView
        cardViewDays = sceneDisconnected.sceneRoot.findViewById(R.id.cardViewDays) as ColorCardView
        textName?.text = pencapController?.model?.name
        textName?.setOnClickListener {
            val intent = Intent(context, PencapInformationActivity::class.java)
            intent.putExtra("position", adapterPosition)
            ContextCompat.startActivity(context, intent, null)
        }
        pencapController?.let { textWater?.text = it.todayWater.toString() + context.getString(R.string.view_hold_pencap_water_unit) }
        circleProgressView?.setProgress(0f)
        pencapController?.let { textDays?.text = it.continuousDays.toString() + context.getString(R.string.view_hold_pencap_day_unit) }
        cardViewDays?.setOnClickListener {
            val intent = Intent(context, PencapRecordDataActivity::class.java)
            intent.putExtra("position", adapterPosition)
            ContextCompat.startActivity(context, intent, null)
        }
    }

    private fun onSceneSyncEnter() {
        // No water view is looked up here, so textWater keeps its earlier reference and todayWater
        // updates do not reach the sync layout.
        textTime = sceneSync.sceneRoot.findViewById(com.soyo.tovinapp.R.id.textTime) as TextView
        textDistance = sceneSync.sceneRoot.findViewById(com.soyo.tovinapp.R.id.textDistance) as TextView
        textPencapState = sceneSync.sceneRoot.findViewById(R.id.textState) as TextView
        textName = sceneDisconnected.sceneRoot.findViewById(com.soyo.tovinapp.R.id.textName) as TextView
        textDays = sceneSync.sceneRoot.findViewById(R.id.textDays) as TextView
        circleProgressView = sceneSync.sceneRoot.findViewById(com.soyo.tovinapp.R.id.circleProgressView) as CircleProgressView
        cardViewDays = sceneSync.sceneRoot.findViewById(R.id.cardViewDays) as ColorCardView
        textName?.text = pencapController?.model?.name
        // Reset to zero here; syncProgressObservable then sets it as a fraction of 100.
        circleProgressView?.setProgress(0f)
        pencapController?.let { textDays?.text = it.continuousDays.toString() + context.getString(R.string.view_hold_pencap_day_unit) }
        // During sync, a click on the days card only shows a wait toast, and no records screen
        // opens.
        cardViewDays?.setOnClickListener {
            Toast.makeText(context, context.getString(R.string.view_hold_pencap_syncing_wait),
                    Toast.LENGTH_LONG).show()
        }
    }

    // endregion

    // region public methods

    fun onBind(controller: PencapController) {
        // The controller is stored before the transition because the enter actions, run by
        // TransitionManager.go, read it to fill name, water and days.
        pencapController = controller

        // Enters a scene directly from isConnected so the card shows a layout before the state
        // stream emits; the sync scene is reached only through the stream.
        if (pencapController!!.isConnected) {
            sceneState = SceneState.Connected
            TransitionManager.go(sceneConnected)
        }
        else {
            sceneState = SceneState.Disconnected
            TransitionManager.go(sceneDisconnected)
        }

        // States arrive on the main thread, where scene changes and view writes happen. onBind
        // overwrites this and the other Disposable fields without disposing their old values, so
        // the previous binding's subscriptions are released only if onRecycled runs first.
        stateDisposable = pencapController?.stateObservable?.observeOn(AndroidSchedulers.mainThread())?.subscribe {
            when (it) {
                // None changes nothing: the scene and the subscriptions stay as they were.
                PencapController.State.None -> {
                }
                // Scanning drops the sync and connected-only streams before showing the
                // disconnected scene, so their callbacks stop writing to views.
                PencapController.State.Scanning -> {
                    syncProgressDisposable?.dispose()
                    syncProgressDisposable = null
                    syncTimeDisposable?.dispose()
                    syncTimeDisposable = null
                    sittingRankDisposable?.dispose()
                    sittingRankDisposable = null
                    handleRankDisposable?.dispose()
                    handleRankDisposable = null
                    batteryDisposable?.dispose()
                    batteryDisposable = null
                    // The guard keeps a repeated state from re-entering the scene, which would
                    // re-inflate the layout and reset progress to zero.
                    if (sceneState != SceneState.Disconnected) {
                        sceneState = SceneState.Disconnected
                        TransitionManager.go(sceneDisconnected)
                        Log.d(TAG, "TransitionManager.go(sceneDisconnected)")
                    }
                }
                // Connecting switches scenes but, unlike Scanning, leaves every subscription
                // running.
                PencapController.State.Connecting -> {
                    if (sceneState != SceneState.Disconnected) {
                        sceneState = SceneState.Disconnected
                        TransitionManager.go(sceneDisconnected)
                        Log.d(TAG, "TransitionManager.go(sceneDisconnected)")
                    }
                }
                PencapController.State.Connected -> {
                    // Disposing first means a repeated Connected does not stack a second set of
                    // rank and battery subscriptions, and it also ends any sync streams left from
                    // SyncRecord.
                    syncProgressDisposable?.dispose()
                    syncProgressDisposable = null
                    syncTimeDisposable?.dispose()
                    syncTimeDisposable = null
                    sittingRankDisposable?.dispose()
                    sittingRankDisposable = null
                    handleRankDisposable?.dispose()
                    handleRankDisposable = null
                    batteryDisposable?.dispose()
                    batteryDisposable = null
                    if (sceneState != SceneState.Connected) {
                        sceneState = SceneState.Connected
                        TransitionManager.go(sceneConnected)
                        Log.d(TAG, "TransitionManager.go(sceneConnected)")
                    }
                    // throttleLast(1, SECONDS) passes on only the latest rank in each one-second
                    // window, so at most one text update per second reaches the view.
                    sittingRankDisposable = pencapController?.sittingRankObservable?.throttleLast(1, TimeUnit.SECONDS)?.observeOn(AndroidSchedulers.mainThread())?.subscribe {
                        Log.d(TAG, "sittingRank: " + it)
                        when (it) {
                            // VeryHigh, High and Medium show as good, None as rest, and VeryLow
                            // and Low as bad. Every Rank value is listed, so only a null rank
                            // falls to unknown.
                            PencapController.Rank.VeryHigh, PencapController.Rank.Medium, PencapController.Rank.High ->
                                textDistance?.text = context.getString(R.string.view_hold_pencap_good)
                            PencapController.Rank.None -> textDistance?.text = context.getString(R.string.view_hold_pencap_rest)
                            PencapController.Rank.VeryLow, PencapController.Rank.Low ->
                                textDistance?.text = context.getString(R.string.view_hold_pencap_bad)
                            else -> textDistance?.text = context.getString(R.string.view_hold_pencap_unknown)
                        }
                    }
                    // pencapStateObservable uses the same rank-to-text mapping as sitting rank,
                    // but writes to textPencapState instead of textDistance.
                    handleRankDisposable = pencapController?.pencapStateObservable?.throttleLast(1, TimeUnit.SECONDS)?.observeOn(AndroidSchedulers.mainThread())?.subscribe {
                        when (it) {
                            PencapController.Rank.VeryHigh, PencapController.Rank.Medium, PencapController.Rank.High ->
                                textPencapState?.text = context.getString(R.string.view_hold_pencap_good)
                            PencapController.Rank.None -> textPencapState?.text = context.getString(R.string.view_hold_pencap_rest)
                            PencapController.Rank.VeryLow, PencapController.Rank.Low ->
                                textPencapState?.text = context.getString(R.string.view_hold_pencap_bad)
                            else -> textPencapState?.text = context.getString(R.string.view_hold_pencap_unknown)
                        }
                    }
                    // Battery rank is only logged; no view shows it.
                    batteryDisposable = pencapController?.batteryRankObservable?.throttleLast(1, TimeUnit.SECONDS)?.observeOn(AndroidSchedulers.mainThread())?.subscribe {
                        Log.d(TAG, "battery: " + it)
                    }
                }
                // SyncRecord leaves the rank and battery streams running, so they keep writing to
                // the distance and state text views that the sync scene looked up.
                PencapController.State.SyncRecord -> {
                    if (sceneState != SceneState.Sync) {
                        sceneState = SceneState.Sync
                        TransitionManager.go(sceneSync)
                        Log.d(TAG, "TransitionManager.go(sceneSync)")
                    }
                    // A repeated SyncRecord replaces the earlier sync subscriptions.
                    syncProgressDisposable?.dispose()
                    syncTimeDisposable?.dispose()
                    syncProgressDisposable = pencapController?.syncProgressObservable?.throttleLast(1, TimeUnit.SECONDS)?.observeOn(AndroidSchedulers.mainThread())?.subscribe {
                        // Divides by 100, so an emission of 50 gives 0.5 and 100 gives 1.0.
                        circleProgressView?.setProgress(it / 100f)
                    }
                    syncTimeDisposable = pencapController?.syncTimeObservable?.throttleLast(1, TimeUnit.SECONDS)?.observeOn(AndroidSchedulers.mainThread())?.subscribe {
                        // The formatter is built per emission with the device locale and prints
                        // year, month and day with no time of day.
                        val time = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(it)
                        Log.d(TAG, "update sync time: " + time)
                        textTime?.text = time
                    }
                }
                else -> {
                    Log.e(TAG, "unexpected error: pencapState == null")
                }
            }
        }
        // The streams from here on are subscribed once per bind whatever the state, so they keep
        // running through every scene change until onRecycled.
        currentWorkTimeDisposable = pencapController?.currentWorkTimeObservable?.throttleLast(1, TimeUnit.SECONDS)?.observeOn(AndroidSchedulers.mainThread())?.subscribe {
            Log.d(TAG, "currentWorkTime: " + it)
        }
        currentGoodWorkTimeDisposable = pencapController?.currentGoodWorkTimeObservable?.throttleLast(1, TimeUnit.SECONDS)?.observeOn(AndroidSchedulers.mainThread())?.subscribe {
            Log.d(TAG, "currentGoodWorkTime: " + it)
            // The value is divided by 1000 and compared with 180: 30000 gives 30, a progress of
            // 30/180, about 0.167, and a remainder of 150.
            circleProgressView?.setProgress((it / 1000).toFloat() / 180)
            val time = 180 - it/1000
            // Above 60, the remainder shows whole minutes by integer division, so 150 gives 2. At
            // 60 or less it shows the raw count with the second unit, so 60 prints as 60 rather
            // than 1.
            if (time > 60)
                textTime?.text = (time / 60).toString() + context.getString(R.string.view_hold_pencap_remain_minute)
            else
                textTime?.text = time.toString() + context.getString(R.string.view_hold_pencap_remain_second)
        }
        todayWorkTimeDisposable = pencapController?.todayWorkTimeObservable?.throttleLast(1, TimeUnit.SECONDS)?.observeOn(AndroidSchedulers.mainThread())?.subscribe {
            Log.d(TAG, "todayWorkTime: " + it)
            todayWorkTime = it
        }
        // Water and day counts are not throttled, so each emission updates the text at once.
        todayWaterDisposable = pencapController?.todayWaterObservable?.observeOn(AndroidSchedulers.mainThread())?.subscribe {
            textWater?.text = it.toString() + context.getString(R.string.view_hold_pencap_water_unit)
        }
        continuousDaysDisposable = pencapController?.continuousDaysObservable?.observeOn(AndroidSchedulers.mainThread())?.subscribe {
            textDays?.text = it.toString() + context.getString(R.string.view_hold_pencap_day_unit)
        }
    }

    /**
     * Ends all eleven subscriptions and nulls their fields, so the next onBind starts without
     * leftover callbacks; a second call does nothing more because each field is null-checked.
     */
    fun onRecycled() {
        stateDisposable?.dispose()
        stateDisposable = null
        todayWorkTimeDisposable?.dispose()
        todayWorkTimeDisposable = null
        continuousDaysDisposable?.dispose()
        continuousDaysDisposable = null
        todayWaterDisposable?.dispose()
        todayWaterDisposable = null
        currentWorkTimeDisposable?.dispose()
        currentWorkTimeDisposable = null
        currentGoodWorkTimeDisposable?.dispose()
        currentGoodWorkTimeDisposable = null
        sittingRankDisposable?.dispose()
        sittingRankDisposable = null
        handleRankDisposable?.dispose()
        handleRankDisposable = null
        batteryDisposable?.dispose()
        batteryDisposable = null
        syncProgressDisposable?.dispose()
        syncProgressDisposable = null
        syncTimeDisposable?.dispose()
        syncTimeDisposable = null
    }

    // endregion

    enum class SceneState {
        /**
         * Compared before each transition, so a state changes the layout only when it maps to a
         * different scene from the one last entered.
         */
        Disconnected,
        Connected,
        Sync
    }

}

/*
 * Shows and edits the settings of one lamp, chosen from DeviceControllerManager by the "position"
 * intent extra. onCreate resolves the LampController and starts a throttled brightness pipeline.
 * onResume subscribes to the controller's connection-state and sync-time streams, and every
 * Connected emission goes through onConnected. onConnected subscribes to the client's
 * device-information, status and settings streams and wires each control to write back through
 * lampServiceHandler. onPause disposes the resume-time and connection-time subscriptions, and
 * onDestroy disposes the brightness one.
 */
package com.braroto.tovinapp.device.lamp.view

import android.app.Activity
import android.app.ProgressDialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

import com.braroto.tovinapp.R
import com.braroto.tovinapp.device.controller.DeviceControllerManager
import com.braroto.tovinapp.device.lamp.controller.LampClient
import com.braroto.tovinapp.device.lamp.controller.LampController
import com.braroto.tovinapp.device.lamp.controller.LampServiceHandler
import com.braroto.tovinapp.model.Preferences

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

class LampSettingActivity : Activity() {

    /**
     * Turns off every editing control and the firmware row's click handling, and puts placeholder
     * text in the firmware and model fields. It is used by each state handler except onConnected.
     */
    private fun disable(){
        findViewById<SeekBar>(R.id.seekBarTime).isEnabled = false
        findViewById<Switch>(R.id.switchMusic).isEnabled = false
        findViewById<RadioGroup>(R.id.radioGroupSitting).isEnabled = false
        findViewById<RadioButton>(R.id.radioSittingHigh).isEnabled = false
        findViewById<RadioButton>(R.id.radioSittingMedium).isEnabled = false
        findViewById<RadioButton>(R.id.radioSittingLow).isEnabled = false
        findViewById<Switch>(R.id.switchManualMode).isEnabled = false
        findViewById<SeekBar>(R.id.seekBarBrightness).isEnabled = false
        findViewById<TextView>(R.id.textFirmwareVersion).text = "--"
        findViewById<FrameLayout>(R.id.layoutFirmwareVersion).isClickable = false
        findViewById<TextView>(R.id.textModelNumber).text = "-------------"
    }

    /**
     * Counterpart of disable, called only from onConnected. The firmware and model fields keep
     * placeholders until the device-information subscriptions fill them in.
     */
    private fun enable(){
        findViewById<SeekBar>(R.id.seekBarTime).isEnabled = true
        findViewById<Switch>(R.id.switchMusic).isEnabled = true
        findViewById<RadioGroup>(R.id.radioGroupSitting).isEnabled = true
        findViewById<RadioButton>(R.id.radioSittingHigh).isEnabled = true
        findViewById<RadioButton>(R.id.radioSittingMedium).isEnabled = true
        findViewById<RadioButton>(R.id.radioSittingLow).isEnabled = true
        findViewById<Switch>(R.id.switchManualMode).isEnabled = true
        findViewById<SeekBar>(R.id.seekBarBrightness).isEnabled = true
        findViewById<TextView>(R.id.textFirmwareVersion).text = "--"
        findViewById<FrameLayout>(R.id.layoutFirmwareVersion).isClickable = true
        findViewById<TextView>(R.id.textModelNumber).text = "-------------"
    }

    private fun onNoLampModel(){
        findViewById<TextView>(R.id.textConnectionStatus).text = getString(R.string.activity_lamp_setting_no_lamp)
        disable()
    }

    private fun onScanning(){
        findViewById<TextView>(R.id.textConnectionStatus).text = getString(R.string.activity_lamp_setting_connecting)
        disable()
    }

    /**
     * Shows the same status text as onScanning, so the two states look alike on screen.
     */
    private fun onConnecting(){
        findViewById<TextView>(R.id.textConnectionStatus).text = getString(R.string.activity_lamp_setting_connecting)
        disable()
    }

    /**
     * The time bar counts in five-minute steps, so progress 6 gives 30. The settings handler does
     * the reverse with workTime / 5, so a reported workTime of 32 lands at progress 6, and the
     * next drag sends 30.
     */
    private fun getWorkTime(): Int {
        return findViewById<SeekBar>(R.id.seekBarTime).progress * 5
    }

    /**
     * Filled in only by the model-number stream, and null until the lamp reports one. The model
     * number shown in onCreate does not set it.
     */
    private var modelNumber: String? = null

    /**
     * Firmware revision reported by the lamp. Together with modelNumber it gates
     * updateTextFirmwareVersion.
     */
    private var currentFirmwareVersion: String? = null

    // The sixth character of the model number identifies the hardware revision.
    private fun getHardwareVersion(): Int?{
        // A null model number gives null. The model number must be at least six characters long,
        // because otherwise substring throws. For example, a model number whose sixth character is
        // D maps to revision 2.
        return when(modelNumber?.substring(5, 6)){
            "B" -> 1
            "D" ->2
            else -> null
        }
    }

    /**
     * The model number and the firmware revision arrive on separate streams in either order, so
     * this waits until both are set, and the second one to arrive fills the text. With revision
     * "1.2" and a stored latest "1.3" it shows "1.2 -> (1.3)". With no known hardware revision or
     * no stored version it shows only "1.2".
     */
    private fun updateTextFirmwareVersion(){
        if(currentFirmwareVersion == null || modelNumber == null){
            return
        }
        val latestFirmwareVersion = getHardwareVersion()?.let { Preferences.getLampFirmwareVersion(it) }
        findViewById<TextView>(R.id.textFirmwareVersion).text =
                if(latestFirmwareVersion == null)
                    currentFirmwareVersion
                else
                    "$currentFirmwareVersion -> ($latestFirmwareVersion)"
    }

    /**
     * Runs again on each Connected emission. If the controller has no client, only the status and
     * the enabled state change. Each view keeps a single listener, so the listeners set below
     * replace those from an earlier connection.
     */
    private fun onConnected(){
        findViewById<TextView>(R.id.textConnectionStatus).text = getString(R.string.activity_lamp_setting_connected)
        enable()
        lampController?.lampClient?.let {client ->
            // Subscriptions of an earlier connection are replaced, not stacked.
            modelNumberDisposable?.dispose()
            firmwareRevisionDisposable?.dispose()
            lampStatusDisposable?.dispose()
            lampSettingDisposable?.dispose()
            modelNumberDisposable = client.deviceInformationServiceHandler.modelNumberSubject
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { modelNumber ->
                        findViewById<TextView>(R.id.textModelNumber).text = modelNumber
                        this.modelNumber = modelNumber
                        updateTextFirmwareVersion()

                    }

            firmwareRevisionDisposable = client.deviceInformationServiceHandler.firmwareRevisionSubject
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { firmwareRevision ->
                        this.currentFirmwareVersion = firmwareRevision
                        updateTextFirmwareVersion()
                    }

            // Keeps only the last status in each one-second window, so the luminance and distance
            // labels change at most about once a second.
            lampStatusDisposable = client.lampServiceHandler
                    .statusObservable
                    .throttleLast(1, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        findViewById<TextView>(R.id.textLuminance).text = "${it.luminance.toString()} Lux"
                        findViewById<TextView>(R.id.textDistance).text = "${it.distance.toString()} CM"
                    }
            // Emissions arrive later on the main thread, after the listeners below are installed.
            // Switch and radio listeners also fire on programmatic changes, so a setting that
            // differs from a control's current state is also passed to that control's setter.
            lampSettingDisposable = client.lampServiceHandler
                    .settingsObservable
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { settings ->
                        Log.i(TAG, "Lamp settings onNext: $settings")

                        // Settings from the lamp enable the setting controls again.
                        findViewById<SeekBar>(R.id.seekBarTime).isEnabled = true
                        findViewById<Switch>(R.id.switchMusic).isEnabled = true
                        findViewById<Switch>(R.id.switchManualMode).isEnabled = true
                        findViewById<RadioButton>(R.id.radioSittingHigh).isEnabled = true
                        findViewById<RadioButton>(R.id.radioSittingMedium).isEnabled = true
                        findViewById<RadioButton>(R.id.radioSittingLow).isEnabled = true

                        // Integer division drops the remainder, so a workTime of 7 sets progress
                        // 1.
                        findViewById<SeekBar>(R.id.seekBarTime).progress = settings.workTime / 5
                        // The label shows the raw workTime, not the rounded bar value. Setting
                        // progress above fires onProgressChanged, but the label is overwritten
                        // here right after.
                        findViewById<TextView>(R.id.textTime).text = String.format(getString(R.string.activity_lamp_setting_minute), settings.workTime)

                        findViewById<Switch>(R.id.switchMusic).isChecked = !settings.mute
                        findViewById<Switch>(R.id.switchManualMode).isChecked = settings.manual
                        // The brightness control is shown only in manual mode.
                        if (settings.manual) {
                            findViewById<RelativeLayout>(R.id.layoutBrightnessControl).visibility = View.VISIBLE
                        } else {
                            findViewById<RelativeLayout>(R.id.layoutBrightnessControl).visibility = View.GONE
                        }

                        when (settings.distanceStandard) {
                            LampServiceHandler.DistanceStandard.Low -> findViewById<RadioButton>(R.id.radioSittingLow).isChecked = true
                            LampServiceHandler.DistanceStandard.Medium -> findViewById<RadioButton>(R.id.radioSittingMedium).isChecked = true
                            LampServiceHandler.DistanceStandard.High -> findViewById<RadioButton>(R.id.radioSittingHigh).isChecked = true
                        }


                    }
            // Writes the time only when a touch ends, while onProgressChanged just refreshes the
            // label. A drag therefore sends one value, and progress set from lamp settings sends
            // none.
            findViewById<SeekBar>(R.id.seekBarTime).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    client.lampServiceHandler.setWorkTime(findViewById<SeekBar>(R.id.seekBarTime).progress * 5)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {

                }

                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    findViewById<TextView>(R.id.textTime).text = String.format(getString(R.string.activity_lamp_setting_minute), getWorkTime())
                }
            })

            // The switch shows music as on, while the lamp takes a mute flag, hence the inversion.
            findViewById<Switch>(R.id.switchMusic).setOnCheckedChangeListener { buttonView, isChecked ->
                client.lampServiceHandler.setMute(!isChecked)
            }

            findViewById<Switch>(R.id.switchManualMode).setOnCheckedChangeListener { buttonView, isChecked ->
                Log.i(TAG, "switchManualMode OnCheckedChange: $isChecked")
                client.lampServiceHandler.setManualMode(findViewById<Switch>(R.id.switchManualMode).isChecked)
            }

            // Every progress step is fed to brightnessSubject. The throttled pipeline from
            // onCreate decides what reaches the lamp.
            findViewById<SeekBar>(R.id.seekBarBrightness).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    brightnessSubject.onNext(progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {

                }
            })

            // Any id other than the three buttons, such as the -1 that RadioGroup passes when its
            // check is cleared, falls back to Medium.
            findViewById<RadioGroup>(R.id.radioGroupSitting).setOnCheckedChangeListener { group, checkedId ->
                Log.i(TAG, "OnCheckedChangeListener: $checkedId")
                val standard = when(checkedId) {
                    R.id.radioSittingLow -> LampServiceHandler.DistanceStandard.Low
                    R.id.radioSittingMedium -> LampServiceHandler.DistanceStandard.Medium
                    R.id.radioSittingHigh -> LampServiceHandler.DistanceStandard.High
                    else -> LampServiceHandler.DistanceStandard.Medium
                }
                client.lampServiceHandler.setDistanceStandard(standard)
            }

            findViewById<FrameLayout>(R.id.layoutFirmwareVersion).setOnClickListener {
                updateFirmware(client)
            }
        }
    }

    /**
     * Returns silently when the hardware revision is unknown or no firmware is stored for it.
     * After confirmation it shows a horizontal progress dialog fed by the download. When the
     * download completes it reboots the lamp and dismisses the dialog. An error is only logged,
     * and the dialog stays until the user cancels it, which setCancelable(true) allows.
     */
    internal fun updateFirmware(client: LampClient){
        val hardwareVersion = getHardwareVersion()
        if(hardwareVersion == null){
            return
        }
        val firmwareUri = Preferences.getLampFirmware(hardwareVersion) ?: return
        AlertDialog.Builder(this)
                .setTitle(getString(R.string.activity_lamp_setting_firmware_upgrade_confirm))
                .setPositiveButton(getString(R.string.activity_lamp_setting_confirm)) { dialog, which ->
                    val progressDialog = ProgressDialog(this)
                    with(progressDialog){
                        setTitle(getString(R.string.activity_lamp_setting_firmware_upgrading))
                        setMessage(getString(R.string.activity_lamp_setting_firmware_upgrading_tip))
                        setCancelable(true)
                        setCanceledOnTouchOutside(false)
                        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                        isIndeterminate = false
                        show()

                        // Each emitted value becomes the dialog's progress, whose default maximum
                        // is 100.
                        client.settingsServiceHandler.downloadFirmware(firmwareUri)
                                .subscribeOn(AndroidSchedulers.mainThread())
                                .subscribe({progress ->
                                    progressDialog.progress = progress
                                },{
                                    Log.i(TAG, "onError: $it")
                                },{
                                    Log.i(TAG, "onComplete")
                                    // Reboots through whatever client the controller holds at
                                    // completion, not through the client captured for the
                                    // download.
                                    lampController?.lampClient?.settingsServiceHandler?.reboot()
                                    progressDialog.dismiss()
                                })
                    }
                }
                .setNegativeButton(getString(R.string.activity_lamp_setting_cancel), null)
                .show()
    }

    companion object {
        internal const val TAG = "LampSettingActivity"
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_lamp_setting, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Delete removes this lamp's controller from the manager, when there is one, and closes the
     * screen. Recovery consumes the item without doing anything.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when(item?.itemId){
            R.id.menu_item_delete -> {
                lampController?.also { DeviceControllerManager.remove(it) }
                finish()
                true
            }
            R.id.menu_item_recovery -> {
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Set once in onCreate from DeviceControllerManager. Every subscription and write goes through
     * it.
     */
    internal var lampController: LampController? = null

    /**
     * Lives as long as the activity. The brightness bar pushes into it, and onCreate subscribes to
     * it.
     */
    private var brightnessSubject: PublishSubject<Int> = PublishSubject.create()

    private var brightnessDisposable: Disposable? = null

    private var lampStateDisposable: Disposable? = null

    private var syncTimeDisposable: Disposable? = null

    private var setting: LampServiceHandler.Settings? = null

    private var lampStatusDisposable: Disposable? = null

    private var lampSettingDisposable: Disposable? = null

    private var firmwareRevisionDisposable: Disposable? = null

    private var modelNumberDisposable: Disposable? = null

    private fun onSyncRecord(){
        findViewById<TextView>(R.id.textConnectionStatus).text = getString(R.string.activity_lamp_setting_syncing)
        disable()
    }

    /**
     * While lampController is null, nothing is subscribed and both disposables stay null. Each
     * Connected emission re-runs onConnected, which also re-subscribes the connection streams that
     * onPause disposed.
     */
    override fun onResume() {
        super.onResume()
        lampStateDisposable = lampController?.lampStateObservable?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe { lampState ->
                    when(lampState){
                        LampController.LampState.None -> {
                            findViewById<TextView>(R.id.textConnectionStatus).text = getString(R.string.activity_lamp_setting_bluetooth_is_disabled)
                            disable()
                        }

                        LampController.LampState.Scanning -> onScanning()

                        LampController.LampState.Connecting -> onConnecting()

                        LampController.LampState.Connected -> onConnected()

                        LampController.LampState.SyncRecord -> onSyncRecord()

                        else -> Log.e(TAG, "unexpected error: lampState == null")
                    }
                }
        syncTimeDisposable = lampController?.syncTimeObservable?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe({
                    // Shows the sync time in the device's default locale, with seconds.
                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    findViewById<TextView>(R.id.textSyncTime).text = sdf.format(it)
                })
    }

    override fun onPause() {
        // Disposes everything subscribed in onResume and onConnected; the brightness subscription
        // from onCreate is disposed in onDestroy.
        lampStateDisposable?.dispose()
        syncTimeDisposable?.dispose()
        lampStatusDisposable?.dispose()
        lampSettingDisposable?.dispose()

        firmwareRevisionDisposable?.dispose()
        modelNumberDisposable?.dispose()
        super.onPause()
    }

    override fun onDestroy() {
        brightnessDisposable?.dispose()
        super.onDestroy()
    }

    /**
     * The "position" extra defaults to 0. The entry found there must be a LampController, or the
     * cast throws and the screen fails to open.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lamp_setting)

        setActionBar(findViewById(R.id.toolbar))
        actionBar?.setDisplayShowTitleEnabled(false)
        actionBar?.setDisplayShowHomeEnabled(true)
        actionBar?.setDisplayHomeAsUpEnabled(true)

        val position = intent.getIntExtra("position", 0)
        lampController = DeviceControllerManager.deviceControllers[position] as LampController

        with(findViewById<TextView>(R.id.textModelNumber)){
            // Shows the stored model's number before any connection. enable in onConnected
            // replaces it with a placeholder until the lamp reports its own.
            text = lampController?.model?.modelNumber
        }


        with(findViewById<Switch>(R.id.switchManualMode)){
            // Manual mode starts off and the brightness control starts hidden, until the lamp's
            // settings arrive.
            isChecked = false
        }

        with(findViewById<RelativeLayout>(R.id.layoutBrightnessControl)){
            visibility = View.GONE
        }



        with(findViewById<RelativeLayout>(R.id.layoutTime)){
            setOnClickListener {
                Log.i(TAG, "layoutTime.setOnClickListener")
            }
        }
        with(findViewById<SeekBar>(R.id.seekBarTime)){
            // The time bar stays disabled until a connection or lamp settings enable it.
            isEnabled = false
        }

        // A drag produces many progress values, but only the last one in each 200 ms window is
        // sent. The value is read from the bar rather than from the emission and divided by 100,
        // so progress 50 sends 0.5.
        brightnessDisposable = brightnessSubject.throttleLast(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    Log.i(TAG, "seekBarBrightness: ${findViewById<SeekBar>(R.id.seekBarBrightness).progress}")
                    lampController?.lampClient?.lampServiceHandler?.setBrightness(findViewById<SeekBar>(R.id.seekBarBrightness).progress / 100f)
                }
    }

}

/*
 * Shows and edits the settings of one pencap device picked by list position, and writes a readme
 * file into an external-storage folder if it is missing, asking for storage permissions first
 * where needed. Each time the activity resumes, it subscribes to the controller's connection state
 * and redraws the screen for that state. Only the Connected state subscribes to the client's
 * firmware, model and settings streams and wires the seek bar and radio groups to send changes
 * back. The disposables are the shared state between these steps: each client subscription
 * replaces the one before it, and onPause disposes all of them. A firmware upgrade is offered once
 * a stored firmware version exists; it decodes a stored Base64 image, streams it to the device
 * behind a progress dialog and reboots the device on completion.
 */
package com.braroto.tovinapp.device.pencap.view

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.v7.app.AlertDialog
import android.util.Base64
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.Toolbar

import com.braroto.tovinapp.R
import com.braroto.tovinapp.device.controller.DeviceControllerManager
import com.braroto.tovinapp.device.pencap.controller.PencapController
import com.braroto.tovinapp.device.pencap.controller.PencapServiceHandler
import com.braroto.tovinapp.model.Preferences

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Holds no device values of its own; everything shown arrives through the looked-up controller's
 * streams, and the subscriptions are owned here.
 */
class PencapSettingActivity : Activity() {

    companion object {
        internal const val TAG = "PencapSettingActivity"
        /**
         * Request code checked in onRequestPermissionsResult; results for any other code are
         * ignored there.
         */
        private const val PERMISSION_REQUEST_WRITE_FILE = 1
    }

    /**
     * Set in onCreate from the shared controller list; the other methods read it only through safe
     * calls.
     */
    var pencapController: PencapController? = null

    /**
     * Subscription to the controller's state stream, made in onResume and disposed in onPause.
     */
    private var stateDisposable: Disposable? = null
    /**
     * Set by onConnected to the client's settings stream and disposed before each reassignment, so
     * a new connection does not stack subscriptions.
     */
    private var pencapSettingDisposable: Disposable? = null
    /**
     * Firmware revision subscription from onConnected, disposed before each reassignment and in
     * onPause.
     */
    private var firmwareRevisionDisposable: Disposable? = null
    /**
     * Model number subscription from onConnected, disposed before each reassignment and in
     * onPause.
     */
    private var modelNumberDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pencap_setting)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setActionBar(toolbar)
        actionBar?.setDisplayShowTitleEnabled(false)
        actionBar?.setDisplayShowHomeEnabled(true)
        actionBar?.setDisplayHomeAsUpEnabled(true)

        // The caller's list position picks the controller, and a missing extra falls back to 0,
        // the first entry. The cast throws if that entry is not a PencapController.
        val index = intent.getIntExtra("position", 0)
        pencapController = DeviceControllerManager.deviceControllers[index] as PencapController

        // The model number stored on the controller is shown at once. The state handlers then
        // overwrite it with a dashed placeholder, and Connected fills it from the device.
        findViewById<TextView>(R.id.textModelNumber).text = pencapController?.model?.modelNumber

        // Tapping the time row only logs; the work time is changed through the seek bar.
        findViewById<RelativeLayout>(R.id.layoutTime).setOnClickListener {
            Log.i(TAG, "layoutTime.setOnClickListener")
        }

        val seekBarTime = findViewById<SeekBar>(R.id.seekBarTime)
        // Stays disabled until the Connected state enables it, so no work time can be sent without
        // a client.
        seekBarTime.isEnabled = false

        // Runtime permissions exist only from API 23. Older versions grant them at install, so the
        // readme is written right away.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissionList = arrayListOf<String>()
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            if (checkSelfPermission(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS)
            }
            // Only the missing permissions are requested; if both are already granted, the readme
            // is written without a prompt.
            if (permissionList.isNotEmpty()) {
                this.requestPermissions(permissionList.toTypedArray(), PERMISSION_REQUEST_WRITE_FILE)
            } else {
                makeReadmeFile()
            }
        } else {
            makeReadmeFile()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) {
        when (requestCode) {
            PERMISSION_REQUEST_WRITE_FILE -> {
                // Only the first result decides. If write access was already granted, only the
                // mount permission was requested, so its result alone controls the write. A
                // denial, or the empty array of a cancelled request, writes nothing and shows
                // nothing.
                if (grantResults != null && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    makeReadmeFile()
                }
                return
            }
        }
    }

    private fun makeReadmeFile() {
        // Nothing is written unless external storage is mounted read-write; otherwise the failure
        // toast is shown.
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            // The leading slash does not make this an absolute path; File(parent, child) still
            // resolves it under the external storage root.
            val dir = File(Environment.getExternalStorageDirectory(), "/BRAROTO")
            // A failed mkdir is only logged. The readme attempt below still runs, and
            // createNewFile then throws because the folder is missing, which lands in the catch.
            if (!dir.exists()) {
                if (dir.mkdir()) {
                    Log.d(TAG, "成功创建TOVIN文件夹。")
                } else {
                    Log.e(TAG, "创建TOVIN文件夹失败。")
                }
            } else {
                Log.e(TAG, "TOVIN文件夹已存在。")
            }

            val readmeFile = File(dir, "说明.txt")
            // An existing readme is left as it is with no toast, so the success toast appears only
            // on the run that creates the file.
            if (!readmeFile.exists()) {
                try {
                    readmeFile.createNewFile()
                    val fos = FileOutputStream(readmeFile)
                    fos.use { fos.write("把笔套固件firmware.bin放到该目录。".toByteArray()) }
                    Toast.makeText(this, "成功创建说明文件，请打开手机的TOVIN目录", Toast.LENGTH_LONG).show()
                } catch (e: IOException) {
                    // The stream is closed either way; a failed write gets the unmounted storage toast.
                    Toast.makeText(this, "手机目录打开失败，无法创建测试固件目录。", Toast.LENGTH_LONG).show()
                }
            }
        } else {
            Toast.makeText(this, "手机目录打开失败，无法创建测试固件目录。", Toast.LENGTH_LONG).show()
        }
    }


    /**
     * Called from the upgrade row's click listener set in onConnected. It checks for a client and
     * a stored image, then asks for confirmation; nothing is sent unless the user confirms.
     */
    internal fun updateFirmware() {
        // This client is captured by the confirm handler below. The reboot on completion instead
        // reads the controller's current client.
        val pencapClient = pencapController?.pencapClient
        if(pencapClient == null) {
            Toast.makeText(this, getString(R.string.activity_pencap_setting_firmware_disconnected), Toast.LENGTH_LONG).show()
            return
        }

        // The image is kept as Base64 text in Preferences; null means none has been downloaded
        // yet.
        val firmwareBase64 = Preferences.pencapFirmwareBase64
        if(firmwareBase64 == null) {
            Toast.makeText(this, getString(R.string.activity_pencap_setting_firmware_undownloaded), Toast.LENGTH_LONG).show()
            return
        }

        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.activity_pencap_setting_firmware_upgrade_confirm))
        // Decoding and sending happen only inside this positive-button handler.
        builder.setPositiveButton(getString(R.string.activity_pencap_setting_confirm)) { dialog: DialogInterface, i: Int ->
            val progressDialog = ProgressDialog(this)
            progressDialog.setTitle(getString(R.string.activity_pencap_setting_firmware_upgrading))
            progressDialog.setMessage(getString(R.string.activity_pencap_setting_firmware_upgrading_tip))
            // Back can hide the dialog, but a touch outside cannot. Hiding it does not stop the
            // transfer, which keeps running in the subscription below.
            progressDialog.setCancelable(true)
            progressDialog.setCanceledOnTouchOutside(false)
            // A determinate bar whose default maximum is 100, so it fills when the stream reports
            // 100.
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            progressDialog.isIndeterminate = false
            progressDialog.show()
            val firmware = Base64.decode(firmwareBase64, Base64.DEFAULT)
            // Each emitted Int is written straight to the bar. An error is only logged and leaves
            // the dialog open until the user backs out. Completion reboots the device and closes
            // the dialog.
            pencapClient.settingsServiceHandler.downloadFirmware(firmware)
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe({ progress: Int -> progressDialog.progress = progress }
                            ,{ error: Throwable -> Log.i(TAG, "onError: $error") }
                            ,{
                                Log.i(TAG, "onComplete")
                                pencapController?.pencapClient?.settingsServiceHandler?.reboot()
                                progressDialog.dismiss()
                            }
                    )
        }
        // A null listener just closes the dialog without further action.
        builder.setNegativeButton(getString(R.string.activity_pencap_setting_cancel), null)
        builder.show()
    }

    /**
     * Resets the controls to disabled and placeholder text. Connecting, SyncRecord and the None
     * branch in onResume do the same reset and differ only in the toast.
     */
    private fun onScanning() {
        Toast.makeText(this, getString(R.string.activity_pencap_setting_connecting), Toast.LENGTH_LONG).show()

        val seekBarTime = findViewById<SeekBar>(R.id.seekBarTime)
        seekBarTime.isEnabled = false

        val radioGroupSitting = findViewById<RadioGroup>(R.id.radioGroupSitting)
        // Disabling a RadioGroup does not cascade to its buttons; onConnected enables the buttons
        // one by one as well as the group.
        radioGroupSitting.isEnabled = false

        val radioGroupHandle = findViewById<RadioGroup>(R.id.radioGroupHandle)
        radioGroupHandle.isEnabled = false

        val textFirmwareVersion = findViewById<TextView>(R.id.textFirmwareVersion)
        // The two dashes and the dashed model text are placeholders until Connected delivers real
        // values.
        textFirmwareVersion.text = "--"
        val layoutFirmwareVersion = findViewById<FrameLayout>(R.id.layoutFirmwareVersion)
        layoutFirmwareVersion.isClickable = false

        val textModelNumber = findViewById<TextView>(R.id.textModelNumber)
        textModelNumber.text = "-------------"
    }

    /**
     * Same effect as onScanning, toast text included.
     */
    private fun onConnecting() {
        Toast.makeText(this, getString(R.string.activity_pencap_setting_connecting), Toast.LENGTH_LONG).show()

        val seekBarTime = findViewById<SeekBar>(R.id.seekBarTime)
        seekBarTime.isEnabled = false

        val radioGroupSitting = findViewById<RadioGroup>(R.id.radioGroupSitting)
        radioGroupSitting.isEnabled = false

        val radioGroupHandle = findViewById<RadioGroup>(R.id.radioGroupHandle)
        radioGroupHandle.isEnabled = false

        val textFirmwareVersion = findViewById<TextView>(R.id.textFirmwareVersion)
        textFirmwareVersion.text = "--"
        val layoutFirmwareVersion = findViewById<FrameLayout>(R.id.layoutFirmwareVersion)
        layoutFirmwareVersion.isClickable = false

        val textModelNumber = findViewById<TextView>(R.id.textModelNumber)
        textModelNumber.text = "-------------"
    }

    /**
     * Enables the controls and clears the two info texts. When a client exists, it also subscribes
     * to the client's streams and attaches listeners that write to it. With a null controller or
     * client, only the enabling and the placeholders happen.
     */
    private fun onConnected() {
        Toast.makeText(this, getString(R.string.activity_pencap_setting_connected), Toast.LENGTH_LONG).show()

        val seekBarTime = findViewById<SeekBar>(R.id.seekBarTime)
        seekBarTime.isEnabled = true

        val radioGroupSitting = findViewById<RadioGroup>(R.id.radioGroupSitting)
        radioGroupSitting.isEnabled = true

        val radioGroupHandle = findViewById<RadioGroup>(R.id.radioGroupHandle)
        radioGroupHandle.isEnabled = true

        // Each button is enabled separately because enabling the group does not reach its
        // children.
        findViewById<RadioButton>(R.id.radioSittingHigh).isEnabled = true
        findViewById<RadioButton>(R.id.radioSittingMedium).isEnabled = true
        findViewById<RadioButton>(R.id.radioSittingLow).isEnabled = true

        findViewById<RadioButton>(R.id.radioHandleHigh).isEnabled = true
        findViewById<RadioButton>(R.id.radioHandleMedium).isEnabled = true
        findViewById<RadioButton>(R.id.radioHandleLow).isEnabled = true

        val textFirmwareVersion = findViewById<TextView>(R.id.textFirmwareVersion)
        textFirmwareVersion.text = "--"

        val textModelNumber = findViewById<TextView>(R.id.textModelNumber)
        textModelNumber.text = "-------------"

        pencapController?.let {
            // Inside the block below `it` is the pencap client. The listeners below keep this
            // client and keep writing to it until they are replaced.
            it.pencapClient?.let {
                // Subscriptions of an earlier connection are replaced, not stacked.
                firmwareRevisionDisposable?.dispose()
                firmwareRevisionDisposable = it.deviceInformationServiceHandler.firmwareRevisionSubject
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            findViewById<TextView>(R.id.textFirmwareVersion).text = it
                        }

                modelNumberDisposable?.dispose()
                modelNumberDisposable = it.deviceInformationServiceHandler.modelNumberSubject
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            findViewById<TextView>(R.id.textModelNumber).text = it
                        }

                // Shows the device's firmware revision and, when a stored version exists in
                // Preferences, the upgrade row. Preferences is read on every emission, so a
                // version stored later shows up the next time a revision is emitted.
                firmwareRevisionDisposable?.dispose()
                firmwareRevisionDisposable = it.deviceInformationServiceHandler.firmwareRevisionSubject
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            findViewById<TextView>(R.id.textFirmwareVersion).text = it

                            val firmwareVersion = Preferences.pencapFirmwareVersion
                            // Without a stored version, the row is hidden and no upgrade can be
                            // started from this screen.
                            if(firmwareVersion == null) {
                                findViewById<FrameLayout>(R.id.layoutFirmwareUpgradeVersion).visibility = View.GONE
                            } else {
                                findViewById<TextView>(R.id.textFirmwareUpgradeVersion).text = firmwareVersion
                                findViewById<FrameLayout>(R.id.layoutFirmwareUpgradeVersion).visibility = View.VISIBLE

                                // The listener is set again on each emission, and
                                // setOnClickListener replaces the previous one, so one tap still
                                // starts one upgrade.
                                findViewById<FrameLayout>(R.id.layoutFirmwareUpgradeVersion).setOnClickListener {
                                    updateFirmware()
                                }
                            }
                        }

                modelNumberDisposable?.dispose()
                // Model strings from the device replace the dashed placeholder.
                modelNumberDisposable = it.deviceInformationServiceHandler.modelNumberSubject
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            findViewById<TextView>(R.id.textModelNumber).text = it
                        }

                pencapSettingDisposable?.dispose()
                // Settings pushed by the device re-enable the controls and mirror the device's
                // values on screen.
                pencapSettingDisposable = it.pencapServiceHandler.settingsObservable
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            Log.i(TAG, "Lamp settings: $it")

                            findViewById<SeekBar>(R.id.seekBarTime).isEnabled = true

                            findViewById<RadioButton>(R.id.radioSittingHigh).isEnabled = true
                            findViewById<RadioButton>(R.id.radioSittingMedium).isEnabled = true
                            findViewById<RadioButton>(R.id.radioSittingLow).isEnabled = true

                            findViewById<RadioButton>(R.id.radioHandleHigh).isEnabled = true
                            findViewById<RadioButton>(R.id.radioHandleMedium).isEnabled = true
                            findViewById<RadioButton>(R.id.radioHandleLow).isEnabled = true

                            // The seek bar starts at 0 while the interval starts at 2, so progress
                            // is the interval minus 2. For example, an interval of 10 puts the
                            // thumb at 8, and the label reads 10 followed by the seconds string.
                            // Setting progress also fires onProgressChanged below, which writes
                            // the same label again.
                            findViewById<SeekBar>(R.id.seekBarTime).progress = (it.interval - 2)
                            findViewById<TextView>(R.id.textTime).text = "${it.interval}" + getString(R.string.activity_pencap_setting_second)

                            // Checking a button in the group fires the group's change listener
                            // once it is attached below, so a received value is also sent back
                            // through the matching setter.
                            when (it.sittingSensitiveness) {
                                PencapServiceHandler.SittingSensitiveness.Low -> findViewById<RadioButton>(R.id.radioSittingLow).isChecked = true
                                PencapServiceHandler.SittingSensitiveness.Medium -> findViewById<RadioButton>(R.id.radioSittingMedium).isChecked = true
                                PencapServiceHandler.SittingSensitiveness.High -> findViewById<RadioButton>(R.id.radioSittingHigh).isChecked = true
                            }
                            // Same mapping for the handle group, with one button checked per enum
                            // value.
                            when (it.handleSensitiveness) {
                                PencapServiceHandler.HandleSensitiveness.Low -> findViewById<RadioButton>(R.id.radioHandleLow).isChecked = true
                                PencapServiceHandler.HandleSensitiveness.Medium -> findViewById<RadioButton>(R.id.radioHandleMedium).isChecked = true
                                PencapServiceHandler.HandleSensitiveness.High -> findViewById<RadioButton>(R.id.radioHandleHigh).isChecked = true
                            }
                        }

                // Listeners are attached again on every Connected event and replace the earlier
                // ones, so they always write to the latest client.
                findViewById<SeekBar>(R.id.seekBarTime).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                        // Reads the bar's own progress and adds 2, the inverse of the mapping
                        // above; progress 0 shows 2 seconds.
                        findViewById<TextView>(R.id.textTime).text = "${findViewById<SeekBar>(R.id.seekBarTime).progress + 2}" + getString(R.string.activity_pencap_setting_second)
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar?) {
                        // The work time is sent only when the drag ends, not on every step. The +2
                        // is the inverse of the - 2 applied when settings arrive.
                        it.pencapServiceHandler.setWorkTime(findViewById<SeekBar>(R.id.seekBarTime).progress + 2)
                    }
                })

                findViewById<RadioGroup>(R.id.radioGroupSitting).setOnCheckedChangeListener { radioGroup, checkedId ->
                    Log.i(TAG, "OnCheckedChangeListener: $checkedId")

                    // An unknown id, including -1 when the group's check is cleared, falls back to
                    // Medium.
                    val sittingSensitiveness = when (checkedId) {
                        R.id.radioSittingHigh -> PencapServiceHandler.SittingSensitiveness.High
                        R.id.radioSittingLow -> PencapServiceHandler.SittingSensitiveness.Low
                        R.id.radioSittingMedium -> PencapServiceHandler.SittingSensitiveness.Medium
                        else -> PencapServiceHandler.SittingSensitiveness.Medium
                    }
                    // Each check change sends one value to the device right away.
                    it.pencapServiceHandler.setSittingSensitiveness(sittingSensitiveness)
                }

                findViewById<RadioGroup>(R.id.radioGroupHandle).setOnCheckedChangeListener { radioGroup, checkedId ->
                    Log.i(TAG, "OnCheckedChangeListener: $checkedId")

                    // Same mapping and Medium fallback as the sitting group.
                    val handleSensitiveness = when (checkedId) {
                        R.id.radioHandleHigh -> PencapServiceHandler.HandleSensitiveness.High
                        R.id.radioHandleLow -> PencapServiceHandler.HandleSensitiveness.Low
                        R.id.radioHandleMedium -> PencapServiceHandler.HandleSensitiveness.Medium
                        else -> PencapServiceHandler.HandleSensitiveness.Medium
                    }
                    it.pencapServiceHandler.setHandleSensitiveness(handleSensitiveness)
                }
            }
        }
    }

    /**
     * Same reset as onScanning, with the syncing toast instead.
     */
    private fun onSyncRecord() {
        Toast.makeText(this, getString(R.string.activity_pencap_setting_syncing), Toast.LENGTH_LONG).show()

        val seekBarTime = findViewById<SeekBar>(R.id.seekBarTime)
        seekBarTime.isEnabled = false

        val radioGroupSitting = findViewById<RadioGroup>(R.id.radioGroupSitting)
        radioGroupSitting.isEnabled = false

        val radioGroupHandle = findViewById<RadioGroup>(R.id.radioGroupHandle)
        radioGroupHandle.isEnabled = false

        val textFirmwareVersion = findViewById<TextView>(R.id.textFirmwareVersion)
        textFirmwareVersion.text = "--"
        val layoutFirmwareVersion = findViewById<FrameLayout>(R.id.layoutFirmwareVersion)
        layoutFirmwareVersion.isClickable = false

        val textModelNumber = findViewById<TextView>(R.id.textModelNumber)
        textModelNumber.text = "-------------"
    }

    /**
     * Subscribes afresh on each resume. The screen is redrawn only when the state stream emits,
     * and only the Connected branch re-creates the client subscriptions that onPause disposed.
     */
    override fun onResume() {
        super.onResume()
        // With a null controller, no subscription is made, stateDisposable becomes null, and the
        // screen keeps what onCreate set.
        stateDisposable = pencapController?.stateObservable
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe {
                    when(it) {
                        // None performs the same reset as the other handlers, but shows no toast.
                        PencapController.State.None -> {
                            val seekBarTime = findViewById<SeekBar>(R.id.seekBarTime)
                            seekBarTime.isEnabled = false

                            val radioGroupSitting = findViewById<RadioGroup>(R.id.radioGroupSitting)
                            radioGroupSitting.isEnabled = false

                            val radioGroupHandle = findViewById<RadioGroup>(R.id.radioGroupHandle)
                            radioGroupHandle.isEnabled = false

                            val textFirmwareVersion = findViewById<TextView>(R.id.textFirmwareVersion)
                            textFirmwareVersion.text = "--"
                            val layoutFirmwareVersion = findViewById<FrameLayout>(R.id.layoutFirmwareVersion)
                            layoutFirmwareVersion.isClickable = false

                            val textModelNumber = findViewById<TextView>(R.id.textModelNumber)
                            textModelNumber.text = "-------------"
                        }
                        PencapController.State.Scanning -> {
                            onScanning()
                        }
                        PencapController.State.Connecting -> {
                            onConnecting()
                        }
                        PencapController.State.Connected -> {
                            onConnected()
                        }
                        PencapController.State.SyncRecord -> {
                            onSyncRecord()
                        }
                        else -> {
                            // Every State value is listed above, so only a null state reaches
                            // this branch.
                            Log.e(TAG, "unexpected error: lampState == null")
                        }
                    }
                }
    }

    /**
     * Disposing all four stops the screen updates while paused. The client subscriptions return
     * only after a new Connected emission once the activity resumes.
     */
    override fun onPause() {
        stateDisposable?.dispose()
        pencapSettingDisposable?.dispose()
        firmwareRevisionDisposable?.dispose()
        modelNumberDisposable?.dispose()
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflates the menu that holds the recovery and delete items handled below.
        menuInflater.inflate(R.menu.menu_lamp_setting, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId) {
            // Consumes the tap without any further action.
            R.id.menu_item_recovery -> {
                // 恢复
                return true
            }
            // Removes this device from the shared controller list and closes the screen.
            R.id.menu_item_delete -> {
                // 删除
                pencapController?.let { DeviceControllerManager.remove(it) }
                finish()
                return true
            }
        }
        // Other items, including the up arrow enabled in onCreate, go to the framework's default
        // handling.
        return super.onOptionsItemSelected(item)
    }
}

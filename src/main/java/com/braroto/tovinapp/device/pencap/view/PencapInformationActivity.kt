/*
 * Shows one pencap device's details and lets the user rename or remove it. The device is the
 * controller found at the "position" extra in DeviceControllerManager. Name, model number,
 * creation time and a count of watering records are read once in onCreate and are not refreshed
 * afterwards. Renaming writes the new name to the Realm-managed model inside a transaction, then
 * copies it into the on-screen label. Removing hands the controller to DeviceControllerManager and
 * closes the screen.
 */
package com.braroto.tovinapp.device.pencap.view

import android.app.Activity
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialog
import android.util.Log
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toolbar

import com.braroto.tovinapp.R
import com.braroto.tovinapp.device.controller.DeviceControllerManager
import com.braroto.tovinapp.device.pencap.controller.PencapController
import com.braroto.tovinapp.garden.model.WaterModel
import com.braroto.tovinapp.model.MainRealm

import java.text.SimpleDateFormat
import java.util.Locale

class PencapInformationActivity : Activity() {
    private var pencapController: PencapController? = null
    companion object {
        const val TAG = "PencapInformationActivity"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pencap_information)
        // The toolbar is a platform android.widget.Toolbar, so it goes through the platform
        // setActionBar rather than the support-library version.
        setActionBar(findViewById<Toolbar>(R.id.toolbar))
        getActionBar()?.setDisplayShowTitleEnabled(false)
        getActionBar()?.setDisplayShowHomeEnabled(true)
        getActionBar()?.setDisplayHomeAsUpEnabled(true)
        var position = intent.getIntExtra("position",0)
        // The position extra must index a PencapController in deviceControllers; a missing extra
        // falls back to index 0, and the cast throws if that entry is another controller type.
        pencapController = DeviceControllerManager.deviceControllers[position] as PencapController
        pencapController?.let { controller ->
            val header = findViewById<FrameLayout>(R.id.layoutName)
            header.setOnClickListener {
                AlertDialog.Builder(this)
                        .setTitle(getString(R.string.activity_pencap_information_change_name))
                        .setView(R.layout.dialog_content_name)
                        .setPositiveButton(getString(R.string.activity_pencap_information_confirm)) { dialog, which ->
                            var newName = (dialog as AppCompatDialog).findViewById<EditText>(R.id.textName)!!.text.toString()
                            // The EditText is looked up on the dialog rather than the activity
                            // because the dialog layout reuses the textName id that the header
                            // label also uses.
                            Log.d(TAG,"Change name: $newName")
                            // Realm only lets managed objects be changed inside a write
                            // transaction.
                            MainRealm.realm.executeTransaction {
                                pencapController?.model?.name = newName
                            }
                            (findViewById<TextView>(R.id.textName)).text = newName
                        }.show()
            }
            val name = findViewById<TextView>(R.id.textName)
            name.text = controller.model.name

            val modelNumber = findViewById<TextView>(R.id.textModelNumber)
            modelNumber.text = controller.model.modelNumber

            val createTime = findViewById<TextView>(R.id.textCreateDate)
            // The creation time is shown to the minute, in the device's default locale.
            createTime.text = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(controller.model.createTime)
            //Water History
            val result = MainRealm.realm.where(WaterModel::class.java).equalTo("deviceModelNumber",controller.model.modelNumber).findAll()
            // The count covers every WaterModel row whose deviceModelNumber equals this device's
            // model number. It is taken once here, so water records added later do not change it.
            val textCount = findViewById<TextView>(R.id.textWaterCount)
            textCount.text = result.size.toString()

            val remove = findViewById<FrameLayout>(R.id.layoutRemove)
            remove.setOnClickListener {
                AlertDialog.Builder(this)
                        .setTitle(getString(R.string.activity_pencap_information_remove_confirm))
                        .setPositiveButton(getString(R.string.activity_pencap_information_confirm)){ dialog,which ->
                            pencapController?.let{
                                // Removal goes through the manager.
                                DeviceControllerManager.remove(it)
                            }
                            // finish() runs even when pencapController is null, and the negative
                            // button only dismisses the dialog.
                            finish()
                        }.setNegativeButton(getString(R.string.activity_pencap_information_cancel)){dialog,which ->

                        }.show()
            }
        }

    }
}

/*
 * Shows details for a lamp chosen by list position and lets the user rename it or remove it. The
 * controller is looked up in DeviceControllerManager, and its model supplies the name, model
 * number and creation time. The screen also shows a count of stored SunshineModel rows. Renaming
 * writes to the model inside a Realm transaction. Removing drops the controller from the manager
 * and closes the screen.
 */
package com.braroto.tovinapp.device.lamp.view

import android.app.Activity
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialog
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toolbar
import com.braroto.tovinapp.R
import com.braroto.tovinapp.device.controller.DeviceControllerManager
import com.braroto.tovinapp.device.lamp.controller.LampController
import com.braroto.tovinapp.garden.model.SunshineModel
import com.braroto.tovinapp.model.MainRealm
import java.text.SimpleDateFormat
import java.util.Locale

class LampInformationActivity : Activity() {

  companion object {
    private val TAG = "LampInformationActivity"
  }

  private var lampController: LampController? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_lamp_information)

    val toolbar: Toolbar = findViewById(R.id.toolbar)
    setActionBar(toolbar)
    getActionBar()?.setDisplayShowTitleEnabled(false)
    getActionBar()?.setDisplayShowHomeEnabled(true)
    getActionBar()?.setDisplayHomeAsUpEnabled(true)

    // A missing "position" extra falls back to index 0. The cast throws if that entry is not a
    // LampController.
    val position = intent.getIntExtra("position", 0)
    lampController = DeviceControllerManager.deviceControllers[position] as LampController

    lampController?.let {
      findViewById<View>(R.id.layoutName).setOnClickListener({
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.activity_pencap_information_change_name))
            .setView(R.layout.dialog_content_name)
            .setPositiveButton(getString(R.string.activity_pencap_information_confirm), {
              dialog, which ->
              val nameText = (dialog as AppCompatDialog).findViewById<EditText>(R.id.textName)!!
              val name = nameText.text.toString()
              Log.d(TAG, "Change name: " + name)
              // The name is changed inside executeTransaction so that Realm records the change.
              MainRealm.realm.executeTransaction {
                lampController?.model?.name = name
              }
              (findViewById(R.id.textName) as TextView).text = name
            })
            .show()
      })

      (findViewById(R.id.textName) as TextView).text = it.model.name
      (findViewById(R.id.textModelNumber) as TextView).text = it.model.modelNumber
      (findViewById(R.id.textCreateDate) as TextView).text = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(it.model.createTime)
      // Counts only the sunshine rows whose deviceModelNumber equals this lamp's modelNumber, so a
      // lamp with no matches shows "0".
      val sunshings = MainRealm.realm.where(SunshineModel::class.java).equalTo("deviceModelNumber", it.model.modelNumber).findAll()
      val sunshingCount = sunshings.count()
      (findViewById(R.id.textSunshineCount) as TextView).text = sunshingCount.toString()

      findViewById<View>(R.id.layoutRemove).setOnClickListener({
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.activity_lamp_information_remove_confirm))
            .setPositiveButton(getString(R.string.activity_pencap_information_confirm), {
              dialog, which ->
              lampController?.let {
                // After the controller is removed, finish() returns to the previous screen.
                DeviceControllerManager.remove(it)
              }
              finish()
            })
            .setNegativeButton(getString(R.string.activity_pencap_information_cancel), {
              dialog, which ->

            })
            .show()
      })
    }
  }

}

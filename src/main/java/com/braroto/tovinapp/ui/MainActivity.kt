/*
 * Shows the main screen: a snapping vertical list of devices that opens lamp settings for the
 * tapped position, three garden counters fed by GardenManager streams, and an avatar image the
 * user can replace from any openable image. On creation it asks for coarse location, requests
 * Bluetooth enabling when the adapter is off, and listens for Bluetooth turning off. Results of
 * the Bluetooth, photo and permission requests come back through onActivityResult and
 * onRequestPermissionsResult. onCreate registers a receiver and three subscriptions that onDestroy
 * releases. The options menu navigates to the garden or FAQ screens, scrolls the device list, or
 * logs out.
 */
package com.braroto.tovinapp.ui

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSnapHelper
import android.util.Base64
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import com.braroto.tovinapp.R
import com.braroto.tovinapp.device.lamp.view.LampSettingActivity
import com.braroto.tovinapp.garden.view.GardenActivity
import com.braroto.tovinapp.garden.view.GardenManager
import com.braroto.tovinapp.model.Preferences
import com.braroto.tovinapp.util.bitmap

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_main.*

import java.io.ByteArrayOutputStream

class MainActivity : AppCompatActivity() {

    companion object {
        const val TAG = "MainActivity"

        /**
         * Lets onActivityResult tell the Bluetooth request apart from the photo pick started by
         * the avatar click.
         */
        private const val REQUEST_CODE_ENABLE_BLUETOOTH = 1

        private const val REQUEST_CODE_PHOTO = 2
    }

    /**
     * Kept so onDestroy can stop the sunshine count stream from updating views after the screen is
     * gone; the two fields below work the same way.
     */
    private var sunshineCountDisposable: Disposable? = null

    private var waterCountDisposable: Disposable? = null

    private var fruitCountDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Log.i(TAG, "onCreate")


        recyclerView.layoutManager = LinearLayoutManager(this)
        // The tapped position is passed to LampSettingActivity as the "position" extra.
        recyclerView.adapter = DeviceListAdapter(object: DeviceListAdapter.Listener{
            override fun onSelected(position: Int) {
                Log.d(TAG, "recyclerView onSelected: ${position}")

                // Handler() binds to the looper of the calling thread, here the main thread, so
                // the activity starts there 200 ms after the tap.
                Handler().postDelayed({
                    val intent = Intent(this@MainActivity, LampSettingActivity::class.java)
                    intent.putExtra("position", position)
                    startActivity(intent)
                }, 200)
            }
        }, this)

        // Makes scrolling settle with the nearest item's centre aligned to the list's centre.
        LinearSnapHelper().attachToRecyclerView(recyclerView)

        // Only works for Android 6.0 and above.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // The dialog only explains; the permission request fires on dismiss, so it follows
                // whether the user taps OK or backs out, and its answer arrives in
                // onRequestPermissionsResult.
                val builder = AlertDialog.Builder(this)
                builder.setTitle(getString(R.string.activity_main_need_location_permission))
                    .setMessage(getString(R.string.activity_main_enable_location_permission))
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener {
                        requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), PERMISSION_REQUEST_COARSE_LOCATION)
                    }
                    .show()
            }
        }

        // Enable Bluetooth if necessary.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // A device without Bluetooth has no adapter, so there is nothing to enable.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled) {
            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            // The system dialog's answer arrives in onActivityResult, where a cancel shows a
            // toast.
            startActivityForResult(intent, REQUEST_CODE_ENABLE_BLUETOOTH)
        }

        // Register listener to Bluetooth state change.
        val intentFilter = IntentFilter()
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        // The receiver is a property initialised at construction, so it already exists here;
        // onDestroy unregisters this same instance.
        registerReceiver(bluetoothStateBroadcastReceiver, intentFilter)

        cardViewSunshine.setOnClickListener{
            Log.d(TAG, "cardViewSunshine clicked")
            startGardenActivity()
        }

        cardViewWater.setOnClickListener {
            startGardenActivity()
        }

        cardViewSeed.setOnClickListener {
            startGardenActivity()
        }

        // Setup avatar.
        val avatarBase64 = Preferences.avatarBase64
        // A null value means no avatar has been chosen, and the layout's default image stays.
        if (avatarBase64 != null) {
            val avatarBytes = Base64.decode(avatarBase64, Base64.DEFAULT)
            imageAvatar.setImageBitmap(avatarBytes.bitmap())
        }
        imageAvatar.setOnClickListener {
            // CATEGORY_OPENABLE limits the picker to content that can be opened as a stream, which
            // the read in onActivityResult relies on.
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "image/*"
            startActivityForResult(intent, REQUEST_CODE_PHOTO)
        }

        // Each count is moved to the main thread before it sets the text, because views may only
        // be changed there.
        sunshineCountDisposable = GardenManager.sunshineCountObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe{
                textSunshine.text = "${it}"
            }
        waterCountDisposable = GardenManager.waterCountObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe{
                textWater.text = "${it}"
            }
        fruitCountDisposable = GardenManager.fruitCountObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe{
                textFruit.text = "${it}"
            }
    }

    private fun startGardenActivity() {
        startActivity(Intent(this@MainActivity, GardenActivity::class.java))
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_ENABLE_BLUETOOTH -> {
                if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(this, getString(R.string.activity_main_bluetooth_enable_failed), Toast.LENGTH_LONG).show()
                }
            }
            REQUEST_CODE_PHOTO -> {
                // Data is null when the picker closes without a choice; the avatar then stays as
                // it is.
                if (data != null) {
                    // The file is read on the io scheduler, keeping disk work off the main thread,
                    // and the bytes are handed back to the main thread for storing and display.
                    Observable.just(data)
                        .subscribeOn(Schedulers.io())
                        .map{
                            val stream = contentResolver.openInputStream(Uri.parse(it.data.toString()))
                            val buffer = ByteArray(1024)
                            val output = ByteArrayOutputStream()
                            // Copies the stream in chunks of up to 1024 bytes until read returns
                            // -1; a 2500-byte image might arrive as 1024, 1024 and 452 bytes,
                            // giving a 2500-byte array.
                            while (true) {
                                val numRead = stream.read(buffer)
                                if (numRead == -1) {
                                    break
                                }
                                output.write(buffer, 0, numRead)
                            }
                            val result = output.toByteArray()
                            output.close()
                            stream.close()
                            return@map result
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // Stored as Base64 so onCreate can decode and show it on the next
                            // launch; the DEFAULT flag's line breaks are accepted by the matching
                            // decode there.
                            Preferences.avatarBase64 = Base64.encodeToString(it, Base64.DEFAULT)
                            imageAvatar.setImageBitmap(it.bitmap())
                        }, {
                            // An unreadable pick leaves the stored and shown avatar unchanged.
                            Log.e(TAG, "REQUEST_CODE_PHOTO read failed: $it")
                        })
                }
            }
            else -> {}
        }

        // Runs for every request code, after this class's own handling.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the single registerReceiver in onCreate; disposing the subscriptions stops
        // further text updates.
        unregisterReceiver(bluetoothStateBroadcastReceiver)
        sunshineCountDisposable?.dispose()
        waterCountDisposable?.dispose()
        fruitCountDisposable?.dispose()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.menu_garden -> {
                startActivity(Intent(this, GardenActivity::class.java))
            }
            R.id.menu_add -> {
                // Scrolls to the adapter's last position.
                recyclerView.scrollToPosition(recyclerView.adapter!!.itemCount - 1)
            }
            R.id.menu_faq -> {
                startActivity(Intent(this, FAQActivity::class.java))
            }
            R.id.menu_logout -> {
                // Stored credentials are cleared before leaving, so they are gone whatever
                // LoginActivity does next.
                Preferences.mobileNumber = null
                Preferences.password = null

                val intent = Intent(this, LoginActivity::class.java)
                // CLEAR_TOP with SINGLE_TOP reuses a LoginActivity already in the task and removes
                // the activities above it; finish then removes this screen as well.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                startActivity(intent)
                finish()
            }
            else -> {}
        }
        // The superclass result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item)
    }

    private val bluetoothStateBroadcastReceiver  = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The STATE_OFF default means a broadcast lacking the extra is treated as off; the
            // value is null only when the intent itself is null.
            val bluetoothState = intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)
            if (bluetoothState != null) {
                when (bluetoothState) {
                    // Only the off state shows a toast; turning on, on and turning off are
                    // ignored.
                    BluetoothAdapter.STATE_OFF -> {
                        Toast.makeText(this@MainActivity, getString(R.string.activity_main_bluetooth_is_disabled), Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * Equals REQUEST_CODE_ENABLE_BLUETOOTH, but permission answers come through
     * onRequestPermissionsResult rather than onActivityResult, so the two codes never meet.
     */
    private val PERMISSION_REQUEST_COARSE_LOCATION = 1
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSION_REQUEST_COARSE_LOCATION -> {
                // An empty result means the request was cancelled.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getString(R.string.activity_main_got_location_permission), Toast.LENGTH_LONG).show()
                } else {
                    AlertDialog.Builder(this).setTitle("")
                        .setMessage("")
                        .setPositiveButton(android.R.string.ok, null)
                        .setOnDismissListener { }
                        .show()
                }
                return
            }
            else -> {
                // Codes this activity did not issue are passed to the superclass unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }


}

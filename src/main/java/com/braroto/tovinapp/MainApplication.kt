/*
 * At startup this initializes Realm, crash reporting, Stetho debugging with a Realm inspector, and
 * Kotpref preferences, then registers a Bluetooth state receiver and activity lifecycle callbacks.
 * Last, it asynchronously fetches a system config whose firmware lists drive the lamp and pencap
 * firmware checks. For each check, the version stored in Preferences is compared with the server's
 * version, and on a mismatch the file is downloaded and stored with its version. The lifecycle
 * callbacks count started activities and publish foreground and background transitions through a
 * BehaviorSubject that starts as Startup.
 */
package com.braroto.tovinapp

import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.multidex.MultiDex
import android.support.multidex.MultiDexApplication
import android.util.Base64
import android.util.Log
import com.chibatching.kotpref.Kotpref
import com.facebook.stetho.Stetho
import com.tencent.bugly.Bugly
import com.braroto.tovinapp.model.Preferences
import com.braroto.tovinapp.restapi.FirmwareResponse
import com.braroto.tovinapp.restapi.RestApi
import com.braroto.tovinapp.restapi.SystemConfigResponse
import com.uphyca.stetho_realm.RealmInspectorModulesProvider
import io.reactivex.subjects.BehaviorSubject
import io.realm.Realm
import java.io.IOException
import java.net.ConnectException
import java.util.Date
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainApplication : MultiDexApplication() {
    /**
     * Startup is only the initial value; after the first activity start the state moves between
     * Active and Inactive.
     */
    enum class ApplicationState {
        Startup,
        Active,
        Inactive
    }

    companion object {
        const val TAG = "MainApplication"

        /**
         * Assigned in onCreate; because it is lateinit, reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: MainApplication private set
    }

    /**
     * A BehaviorSubject replays its latest value, so a subscriber that joins late immediately gets
     * the current state.
     */
    var applicationStateSubject = BehaviorSubject.createDefault(ApplicationState.Startup)!!
    /**
     * Counts activities between onStart and onStop: going from 0 to 1 emits Active, and dropping
     * back to 0 emits Inactive.
     */
    private var activityStartCount = 0
    /**
     * Set in the config callback just before the pencap download starts, then read in that
     * download's callback so the saved bytes are labelled with this version.
     */
    private var downloadingPencapFirmwareVersion: String? = null

    /**
     * Installs the secondary dex files before onCreate runs any code that may depend on them.
     */
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        Log.i(TAG, "MainApplication.onCreate")

        super.onCreate()

        // Realm must be initialized before any Realm use, including the Realm inspector module
        // built below.
        Realm.init(this)
        Bugly.init(applicationContext, "YOUR_BUGLY_APP_ID", true)

        val realmInspectorModulesProvider = RealmInspectorModulesProvider.builder(this).build()
        val initializer = Stetho.newInitializerBuilder(this)
                .enableDumpapp(Stetho.defaultDumperPluginsProvider(this))
                .enableWebKitInspector(realmInspectorModulesProvider)
                .build()
        Stetho.initialize(initializer)

        MainApplication.instance = this

        getSharedPreferences("Braroto", Context.MODE_PRIVATE)
        // Kotpref must be initialized before Preferences is touched on the next line.
        Kotpref.init(this)
        // Zero means the value was never written, so only the first launch records the time and
        // later launches keep it.
        if (Preferences.firstStartupTime == 0L) {
            Log.d(TAG, "Set firstStartupTime: " + Date())
            Preferences.firstStartupTime = Date().time
        }

        // Only Bluetooth adapter on/off transitions reach broadcastReceiver; it is unregistered in
        // onTerminate.
        val intentFilter = IntentFilter()
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        registerReceiver(broadcastReceiver, intentFilter)

        registerActivityLifecycleCallbacks(activityLifecycleCallbacks)

        // The request is enqueued asynchronously, so onCreate returns without waiting for the
        // config or any firmware download.
        getSystemConfig()
    }

    /**
     * Uses the first server entry whose hardwareVersion matches, and does nothing if there is
     * none. Example: stored "1.0" and server "1.1" differ, so a download starts; if both are
     * "1.1", it only logs.
     */
    private fun resolveLampFirmware(hardwareVersion: Int, firmwareResponse: Array<FirmwareResponse>) {
        val firmwareForOneBoardVersion = firmwareResponse.firstOrNull { it.hardwareVersion == hardwareVersion }
        if (firmwareForOneBoardVersion != null) {
            val versionForOneBoardVersion = Preferences.getLampFirmwareVersion(hardwareVersion)

            if (versionForOneBoardVersion != firmwareForOneBoardVersion.versionNo) {
                downloadLampFirmware(hardwareVersion,
                        firmwareForOneBoardVersion.versionNo, firmwareForOneBoardVersion.downloadUrl)
            } else {
                Log.d(TAG, "Lamp firmware already up to date, hardwareVersion: " + hardwareVersion)
            }
        }
    }

    /**
     * The response fans out to lamp firmware checks for hardware versions 1 and 2 and a pencap
     * check on the first lampSmartPensTest entry, and each check may start its own download.
     */
    private fun getSystemConfig() {
        RestApi.brarotoService.getSystemConfig()
                .enqueue(object : Callback<SystemConfigResponse> {
                    override fun onResponse(call: Call<SystemConfigResponse>?, response: Response<SystemConfigResponse>?) {
                        if (response != null) {
                            if (response.isSuccessful) {
                                // 2xx
                                val systemConfig = response.body()
                                if (systemConfig != null) {
                                    Log.d(TAG, "SystemConfig: " + systemConfig)
                                    val lampFirmwares = systemConfig.lampFirmwares
                                    if (lampFirmwares != null) {
                                        // Each hardware version is resolved on its own, so both
                                        // lamp downloads can be in flight at once.
                                        if (lampFirmwares.isNotEmpty()) {
                                            resolveLampFirmware(1, lampFirmwares)
                                            resolveLampFirmware(2, lampFirmwares)
                                        } else {
                                            Log.d(TAG, "lampFirmwares is empty")
                                        }
                                    }

                                    val pencapFirmwares = systemConfig.lampSmartPensTest
                                    if (pencapFirmwares != null) {
                                        if (pencapFirmwares.isNotEmpty()) {
                                            // Only the first entry of the list is considered; any
                                            // later entries are ignored.
                                            if (Preferences.pencapFirmwareVersion != pencapFirmwares[0].versionNo) {
                                                // The version has to be recorded before the call is
                                                // enqueued, because the download callback receives
                                                // only the body and not the version.
                                                downloadingPencapFirmwareVersion = pencapFirmwares[0].versionNo
                                                downloadPencapFirmware(pencapFirmwares[0].downloadUrl)
                                            } else {
                                                Log.d(TAG, "Pencap firmware already up to date")
                                            }
                                        } else {
                                            Log.d(TAG, "pencapFirmwares is empty")
                                        }
                                    }
                                }
                            } else {
                                // others
                                val errorResponse = RestApi.errorConverter.convert(response.errorBody())
                            }
                        }
                    }

                    override fun onFailure(call: Call<SystemConfigResponse>?, t: Throwable?) {
                        val connectException = t is ConnectException

                    }
                })
    }

    /**
     * hardwareVersion and version are captured by the callback, so several lamp downloads can run
     * at the same time without mixing up their labels.
     */
    private fun downloadLampFirmware(hardwareVersion: Int, version: String, url: String) {
        RestApi.brarotoService.downloadFirmware(url)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                        if (response != null) {
                            if (response.isSuccessful) {
                                val responseBody = response.body()
                                if (responseBody != null) {
                                    try {
                                        // If reading the body throws IOException, neither the
                                        // version nor the bytes are saved, so the version check
                                        // still differs and the next startup tries the download
                                        // again.
                                        val bytes = responseBody.bytes()
                                        Log.i(TAG, "download lamp firmware: " + bytes.size +
                                                ", version: " + version + ", hardwareVersion: " + hardwareVersion)
                                        // The version is written first and the bytes second; both
                                        // are keyed by hardwareVersion, so boards 1 and 2 keep
                                        // separate firmware.
                                        Preferences.setLampFirmwareVersion(hardwareVersion, version)
                                        Preferences.setLampFirmware(hardwareVersion, bytes)
                                    } catch (e: IOException) {
                                        Log.i(TAG, e.toString() + ".stackTrace")
                                    }
                                }
                            } else {
                                // A non-2xx status stores nothing, so the version check still
                                // differs and a later startup downloads again.
                                Log.e(TAG, "download lamp firmware error code: " + response.code() + ", hardwareVersion: " + hardwareVersion)
                            }
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                        if (t is ConnectException) {
                            Log.w(TAG, "网络异常，请检查手机网络是否打开。")
                        } else {
                            Log.w(TAG, "未知错误。")
                        }
                    }
                })
    }

    /**
     * Unlike the lamp path, the version comes from the shared downloadingPencapFirmwareVersion
     * field rather than a parameter.
     */
    private fun downloadPencapFirmware(url: String) {
        RestApi.brarotoService.downloadFirmware(url)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                        if (response != null) {
                            if (response.isSuccessful) {
                                val responseBody = response.body()
                                if (responseBody != null) {
                                    try {
                                        val bytes = responseBody.bytes()
                                        Log.i(TAG, "download pencap firmware: " + bytes.size +
                                                ", version: " + downloadingPencapFirmwareVersion)
                                        Preferences.pencapFirmwareVersion = downloadingPencapFirmwareVersion
                                        // The firmware is kept as a Base64 string in preferences
                                        // rather than as raw bytes.
                                        Preferences.pencapFirmwareBase64 = Base64.encodeToString(bytes, Base64.DEFAULT)
                                    } catch (e: IOException) {
                                        Log.i(TAG, e.toString() + ".stackTrace")
                                    }
                                }
                            } else {
                                Log.e(TAG, "download pencap firmware error code: " + response.code())
                            }
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                        if (t is ConnectException) {
                            Log.w(TAG, "网络异常，请检查手机网络是否打开。")
                        } else {
                            Log.w(TAG, "未知错误。")
                        }
                    }
                })
    }

    /**
     * Removes the receiver registered in onCreate.
     */
    override fun onTerminate() {
        Log.i(TAG, "onTerminate")
        unregisterReceiver(broadcastReceiver)
        super.onTerminate()
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing extra defaults to STATE_OFF; a null intent yields null, which matches
            // neither branch.
            val bluetoothState: Int? = intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)
            when (bluetoothState) {
                BluetoothAdapter.STATE_OFF -> {

                }
                BluetoothAdapter.STATE_ON -> {

                }
            }
        }
    }

    private val activityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityPaused(activity: Activity?) {
            Log.i(TAG, "onActivityPaused")
        }

        // The check happens before the increment, so only the 0-to-1 transition emits Active.
        // Example: if A is started and then B is started, only A's start emits.
        override fun onActivityStarted(activity: Activity?) {
            if (activityStartCount == 0) {
                applicationStateSubject.onNext(ApplicationState.Active)
            }
            activityStartCount += 1
            Log.i(TAG, "onActivityStarted: " + activityStartCount)
        }

        override fun onActivityDestroyed(activity: Activity?) {
            Log.i(TAG, "onActivityDestroyed")
        }

        override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {
            Log.i(TAG, "onActivitySaveInstanceState")
        }

        override fun onActivityStopped(activity: Activity?) {
            // The decrement happens before the check, so Inactive is emitted only when the last
            // started activity stops. When going from one activity to another, the next one's
            // onStart usually comes before the previous one's onStop, so the count does not reach
            // 0 in between.
            activityStartCount -= 1
            if (activityStartCount == 0) {
                applicationStateSubject.onNext(ApplicationState.Inactive)
            }
            Log.i(TAG, "onActivityStopped: " + activityStartCount)
        }

        override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
            Log.i(TAG, "onActivityCreated")
        }

        override fun onActivityResumed(activity: Activity?) {
            Log.i(TAG, "onActivityResumed")
        }

    }
}

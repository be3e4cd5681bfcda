/*
 * Drives a simulated pen cap end to end under Robolectric: each test adds one through
 * DeviceControllerManager, lets its controller connect and sync the records it holds, and then
 * checks what lands in Realm and on the screens. connect is the shared entry point. It sets up
 * Bluetooth, the account stub and the first-start preference before reading the controller list.
 * It then blocks until the controller is connected and the expected number of records is stored.
 * Record times come from at, so expected dates are computed the same way the records were built.
 */
package com.braroto.tovinapp.device.pencap

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import com.braroto.tovinapp.R
import com.braroto.tovinapp.device.controller.DeviceControllerManager
import com.braroto.tovinapp.device.model.DeviceModel
import com.braroto.tovinapp.device.model.WorkRecordModel
import com.braroto.tovinapp.device.pencap.controller.PencapController
import com.braroto.tovinapp.device.pencap.controller.PencapController.Rank
import com.braroto.tovinapp.device.pencap.controller.PencapServiceHandler.HandleSensitiveness
import com.braroto.tovinapp.device.pencap.controller.PencapServiceHandler.Settings
import com.braroto.tovinapp.device.pencap.controller.PencapServiceHandler.SittingSensitiveness
import com.braroto.tovinapp.device.pencap.controller.PencapState
import com.braroto.tovinapp.device.pencap.model.PencapRecordModel
import com.braroto.tovinapp.device.pencap.view.PencapInformationActivity
import com.braroto.tovinapp.device.pencap.view.PencapRecordDataActivity
import com.braroto.tovinapp.device.pencap.view.PencapSettingActivity
import com.braroto.tovinapp.device.pencap.view.PencapWorkRecordAdapter
import com.braroto.tovinapp.garden.model.WaterModel
import com.braroto.tovinapp.model.MainRealm
import com.braroto.tovinapp.model.Preferences
import com.braroto.tovinapp.stubs.AccountServer
import com.braroto.tovinapp.stubs.SimulatedDevice.Record
import com.braroto.tovinapp.stubs.SimulatedPencap
import com.braroto.tovinapp.ui.MainActivity
import com.braroto.tovinapp.waitFor
import com.github.mikephil.charting.charts.CombinedChart
import io.realm.RealmObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PencapTest {
    companion object {
        // Each test adds its own pen cap: controllers and stored data stay for the whole class.
        private var count = 0
    }

    // A writing session on 2026-01-15, before the cut-off: work from 9:00 to 9:10, a full three
    // minutes twice before the sitting warning stops the clock.
    private val session = listOf(
            Record(at(15, -1), PencapState.Normal.value, 30, 0),
            Record(at(15, 0), PencapState.Vertical.value, 30, 0),
            Record(at(15, 7), PencapState.Normal.value, 30, 0),
            Record(at(15, 8), PencapState.SittingWarning.value, 30, 0),
            Record(at(15, 10), PencapState.Sleep.value, 30, 0))

    /**
     * Returns epoch seconds at 9:00 on the given day of the year set here, shifted by minute,
     * which may be negative: at(15, -1) is 8:59 on the 15th. Calendar.getInstance keeps the
     * current milliseconds, but the division by 1000 drops them, so two calls with the same
     * arguments agree.
     */
    private fun at(day: Int, minute: Int, month: Int = Calendar.JANUARY): Int {
        val calendar = Calendar.getInstance()
        calendar.set(2026, month, day, 9, 0, 0)
        calendar.add(Calendar.MINUTE, minute)
        return (calendar.timeInMillis / 1000).toInt()
    }

    /**
     * Live query over any Realm model with a deviceModelNumber field, narrowed to one pen cap, so
     * rows left by pen caps of earlier tests in the class are not counted.
     */
    private fun <T : RealmObject> stored(type: Class<T>, modelNumber: String) =
            MainRealm.realm.where(type).equalTo("deviceModelNumber", modelNumber).findAll()

    /**
     * Takes the first value stateObservable emits, blocking the test thread until there is one;
     * waitFor calls it repeatedly to poll the connection state.
     */
    private fun state(controller: PencapController) = controller.stateObservable.blockingFirst()

    /**
     * Adds a pen cap holding [records] and waits until they are synced. The app's first start is
     * put on 2026-01-01, as a first start before the records would have stored it.
     */
    private fun connect(records: List<Record> = emptyList(), kept: Int = records.size): Pair<SimulatedPencap, PencapController> {
        // Only read, for the access itself; the returned value is not used. Bluetooth is then
        // switched on through the shadow before the controllers are reached below.
        AccountServer.shared
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        RuntimeEnvironment.getApplication()
        val firstStart = Calendar.getInstance()
        firstStart.set(2026, Calendar.JANUARY, 1, 0, 0, 0)
        Preferences.firstStartupTime = firstStart.timeInMillis
        // Reading the list creates or returns the controllers; idling the main looper then runs
        // what they posted before a new pen cap is added.
        DeviceControllerManager.deviceControllers
        shadowOf(Looper.getMainLooper()).idle()

        // count is class-wide, so each call gets a new address and model number: the third call
        // gives address suffix 03 and model number SC00100000003. The address field is
        // hexadecimal.
        count++
        val pencap = SimulatedPencap("00:11:22:33:55:%02X".format(count), "SC0010000%04d".format(count))
        pencap.records.addAll(records)
        DeviceControllerManager.add("笔套$count", pencap.modelNumber, DeviceModel.Type.Pencap)
        // add is expected to append, so last() picks the new controller; the cast fails if it is
        // not a PencapController.
        val controller = DeviceControllerManager.deviceControllers.last() as PencapController
        pencap.advertise()
        // Polls every 60 ms until the controller is connected and Realm holds kept records for
        // this model number. kept differs from records.size only when some sent records are not
        // stored: the unset-clock test sends seven and waits for six.
        waitFor(step = Duration.ofMillis(60)) {
            state(controller) == PencapController.State.Connected &&
                    stored(PencapRecordModel::class.java, pencap.modelNumber).size == kept
        }
        return Pair(pencap, controller)
    }

    /**
     * Scrolls the main list to the controller's index in deviceControllers and waits until that
     * row is bound with its cardViewState view; the lambda keeps the last row it found, which the
     * caller gets.
     */
    private fun card(activity: MainActivity, controller: PencapController): View {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val position = DeviceControllerManager.deviceControllers.indexOf(controller)
        list.scrollToPosition(position)
        var card: View? = null
        waitFor(step = Duration.ofMillis(60)) {
            card = list.findViewHolderForAdapterPosition(position)?.itemView
            card?.findViewById<View>(R.id.cardViewState) != null
        }
        return card!!
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * Clicks the positive button of the most recent AlertDialog, then idles the main looper so
     * work posted by the click has run before the caller asserts.
     */
    private fun positive() {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Records synced and analysed, water credited, ranks on the card.
    @Test
    fun connectsAndSyncs() {
        AccountServer.shared
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Water already shown, which may include rows from earlier tests, so the check below adds
        // 2 to it rather than expecting a fixed total.
        val waterBefore = main.findViewById<TextView>(R.id.textWater).text.toString().toInt()
        // A device nearby that advertises no name is passed over.
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        // Added to the shadow scanner's results before connect; the pen cap below still connects.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(adapter.getRemoteDevice("00:11:22:33:66:01"),
                ScanRecord.parseFromBytes(byteArrayOf(2, 0x01, 0x06)), -40, SystemClock.elapsedRealtimeNanos()))
        val (pencap, controller) = connect(session)
        val modelNumber = pencap.modelNumber

        // One work record for the session. The clock runs from Vertical at minute 0 to the sitting
        // warning at 8: eight minutes hold two full three-minute spans, so waterCount is 2, with
        // one WaterModel row each.
        val work = stored(WorkRecordModel::class.java, modelNumber).single()
        assertEquals(Date(at(15, 0) * 1000L), work.startTime)
        assertEquals(Date(at(15, 10) * 1000L), work.endTime)
        assertEquals(2, work.waterCount)
        assertEquals(1, work.warningCount)
        assertEquals(2, stored(WaterModel::class.java, modelNumber).size)
        waitFor(step = Duration.ofMillis(60)) { main.findViewById<TextView>(R.id.textWater).text.toString() == "${waterBefore + 2}" }

        val card = card(main, controller)
        assertEquals("笔套$count", text(card, R.id.textName))
        // Today's water and the streak: the records are before the cut-off, not today.
        assertEquals("0滴水", text(card, R.id.textWater))
        assertEquals("0天", text(card, R.id.textDays))
        // A water row stamped now counts as today's, so the card goes from 0 to 1 once the change
        // reaches it.
        MainRealm.realm.executeTransaction { it.copyToRealm(WaterModel().apply { DeviceModelNumber = modelNumber; GainTime = Date() }) }
        waitFor(step = Duration.ofMillis(60)) { text(card, R.id.textWater) == "1滴水" }
        // Battery 400 is below the 430 threshold checked in statusRanks, so batteryRank reads Low.
        pencap.notifyStatus(PencapState.Vertical.value, 30, 400)
        waitFor(step = Duration.ofMillis(60)) { text(card, R.id.textDistance) == "良好" && text(card, R.id.textState) == "良好" }
        assertEquals(Rank.Low, controller.batteryRank)
        // With the other arguments left at their defaults, the sitting warning changes only the
        // distance label; the state label keeps its value.
        pencap.notifyStatus(PencapState.SittingWarning.value)
        waitFor(step = Duration.ofMillis(60)) { text(card, R.id.textDistance) == "不佳" }
        assertEquals("良好", text(card, R.id.textState))
    }

    // Settings written to the pen cap, readme file, firmware upgrade, delete.
    @Test
    fun settings() {
        // The server offers version 2.0 with a 40-byte image of the values 0 to 39; after the
        // upgrade the pen cap must hold exactly these bytes.
        AccountServer.shared.setPencapFirmware("2.0", ByteArray(40) { it.toByte() })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val (pencap, controller) = connect()
        // Waits until the firmware from the server is cached in Preferences before the setting
        // screen is opened.
        waitFor(step = Duration.ofMillis(60)) { Preferences.pencapFirmwareBase64 != null }
        val position = DeviceControllerManager.deviceControllers.indexOf(controller)
        val screen = Robolectric.buildActivity(PencapSettingActivity::class.java, Intent().putExtra("position", position)).setup()
        val activity = screen.get()

        val readme = File(Environment.getExternalStorageDirectory(), "BRAROTO/说明.txt")
        assertEquals("把笔套固件firmware.bin放到该目录。", readme.readText())
        // A file where the folder should be: the readme can't be written, and the screen says so.
        readme.parentFile.deleteRecursively()
        readme.parentFile.writeText("")
        Robolectric.buildActivity(PencapSettingActivity::class.java, Intent().putExtra("position", position)).setup().pause()
        assertTrue(ShadowToast.showedToast("手机目录打开失败，无法创建测试固件目录。"))
        waitFor(step = Duration.ofMillis(60)) { text(activity.window.decorView, R.id.textFirmwareUpgradeVersion) == "2.0" }
        assertEquals(pencap.modelNumber, text(activity.window.decorView, R.id.textModelNumber))
        assertEquals("1.0", text(activity.window.decorView, R.id.textFirmwareVersion))
        assertEquals("4秒", text(activity.window.decorView, R.id.textTime))
        assertTrue(activity.findViewById<RadioButton>(R.id.radioSittingMedium).isChecked)

        // Setting progress in code does not call onStopTrackingTouch, so the listener is called by
        // hand; progress 4 is written to the pen cap as a 6-second interval.
        val seekBar = activity.findViewById<SeekBar>(R.id.seekBarTime)
        seekBar.progress = 4
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        activity.findViewById<RadioButton>(R.id.radioSittingHigh).performClick()
        activity.findViewById<RadioButton>(R.id.radioHandleLow).performClick()
        // High sitting is written as 750 and Low handle as 0; all three writes are awaited
        // together.
        waitFor(step = Duration.ofMillis(60)) { pencap.interval == 6 && pencap.sittingSensitiveness == 750 && pencap.handleSensitiveness == 0 }
        assertEquals("6秒", text(activity.window.decorView, R.id.textTime))

        // Tapping the upgrade row asks for confirmation; positive accepts it. The pen cap then
        // reboots once with the 40 bytes installed.
        activity.findViewById<View>(R.id.layoutFirmwareUpgradeVersion).performClick()
        positive()
        waitFor(step = Duration.ofMillis(60)) { pencap.rebootCount == 1 }
        assertArrayEquals(ByteArray(40) { it.toByte() }, pencap.installedFirmware)

        // Paused, the screen keeps no subscription to the pen cap's information.
        waitFor(step = Duration.ofMillis(60)) { state(controller) == PencapController.State.Connected }
        // After the reboot the test has waited for Connected again, so pencapClient belongs to the
        // current connection.
        screen.pause()
        val information = controller.pencapClient!!.deviceInformationServiceHandler
        assertFalse(information.firmwareRevisionSubject.hasObservers() || information.modelNumberSubject.hasObservers())
        screen.resume()

        shadowOf(activity).clickMenuItem(R.id.menu_item_delete)
        assertFalse(DeviceControllerManager.deviceControllers.contains(controller))
        assertEquals(0, MainRealm.realm.where(DeviceModel::class.java).equalTo("modelNumber", pencap.modelNumber).findAll().size)
        assertTrue(activity.isFinishing)
    }

    // The name on the card opens the information; rename, water count, remove.
    @Test
    fun information() {
        AccountServer.shared
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val (pencap, controller) = connect(session)
        // The click starts an intent that Robolectric records instead of launching, so the
        // activity is built from it by hand.
        card(main, controller).findViewById<View>(R.id.textName).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(PencapInformationActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(PencapInformationActivity::class.java, intent).setup().get()
        assertEquals("2", text(activity.window.decorView, R.id.textWaterCount))
        assertEquals(pencap.modelNumber, text(activity.window.decorView, R.id.textModelNumber))

        activity.findViewById<View>(R.id.layoutName).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's field is filled before accepting; the new name must reach both the
        // controller's model and the screen.
        dialog.findViewById<EditText>(R.id.textName)!!.setText("书桌笔套")
        positive()
        assertEquals("书桌笔套", controller.model.name)
        assertEquals("书桌笔套", text(activity.window.decorView, R.id.textName))

        activity.findViewById<View>(R.id.layoutRemove).performClick()
        positive()
        assertFalse(DeviceControllerManager.deviceControllers.contains(controller))
        assertTrue(activity.isFinishing)
    }

    // The days card opens 60 days of records; a tapped day lists its work records.
    @Test
    fun records() {
        AccountServer.shared
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val (_, controller) = connect(session)
        card(main, controller).findViewById<View>(R.id.cardViewDays).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(PencapRecordDataActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(PencapRecordDataActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val chart = activity.findViewById<CombinedChart>(R.id.combinedChart)
        val bars = chart.data.barData.dataSets[0].values
        assertEquals(61, bars.size)
        // The January session is older than the 60 days shown: every day is empty.
        assertTrue(bars.all { it.y == 0f })
        val adapter = activity.findViewById<RecyclerView>(R.id.recyclerView).adapter as PencapWorkRecordAdapter
        // Identity, not equality: the list shows the last bar's own data object, so the newest day
        // is selected at first.
        assertTrue(adapter.dailyRecordSubject === bars.last().data)

        // A down and an up at one point and time make a tap. Here it lands on bar 57, and the list
        // switches to that bar's data, which holds no work records.
        val x = chart.width / 2f
        val time = SystemClock.uptimeMillis()
        chart.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 50f, 0))
        chart.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, 50f, 0))
        assertTrue(adapter.dailyRecordSubject === bars[57].data)
        assertEquals(0, adapter.itemCount)
    }

    // The three-minute clock runs from a Vertical record while the pen moves, stops on a warning
    // and restarts only on Vertical; water is given per full three minutes of it.
    @Test
    fun waterOnlyWhileTheClockRuns() {
        // Clock runs from minute 0 to 7, and Pressed at 4 does not stop it: seven minutes, two
        // spans. Normal at 20 does not restart it; Vertical at 21 does, until the handle warning
        // at 25: four minutes, one span. That gives 3 water and 2 warnings in one work record,
        // which ends at the Horizontal record at minute 40.
        val (pencap, _) = connect(listOf(
                Record(at(20, -1), PencapState.Normal.value, 30, 0),
                Record(at(20, 0), PencapState.Vertical.value, 30, 0),
                Record(at(20, 4), PencapState.Pressed.value, 30, 0),
                Record(at(20, 7), PencapState.SittingWarning.value, 30, 0),
                Record(at(20, 20), PencapState.Normal.value, 30, 0),
                Record(at(20, 21), PencapState.Vertical.value, 30, 0),
                Record(at(20, 25), PencapState.HandleWarning.value, 30, 0),
                Record(at(20, 40), PencapState.Horizontal.value, 30, 0)))
        val work = stored(WorkRecordModel::class.java, pencap.modelNumber).single()
        assertEquals(3, work.waterCount)
        assertEquals(2, work.warningCount)
        assertEquals(Date(at(20, 40) * 1000L), work.endTime)
        assertEquals(3, stored(WaterModel::class.java, pencap.modelNumber).size)
    }

    // A record from an unset clock closes the open work record at its last synced time; a record of
    // an unknown state (the high bit of its state set) is passed over.
    @Test
    fun unsetClockClosesTheWorkRecordAndAnUnknownStateIsPassedOver() {
        // Record(600, ...) carries a time 600 seconds after the epoch, the unset clock; 0x8000
        // sets the state's high bit. Seven records go in and six are awaited as stored.
        val (pencap, _) = connect(listOf(
                Record(at(22, -1), PencapState.Normal.value, 30, 0),
                Record(at(22, 0), PencapState.Vertical.value, 30, 0),
                Record(at(22, 2), PencapState.Normal.value, 30, 0),
                Record(600, PencapState.Normal.value, 30, 0),
                Record(at(22, 5), 0x8000, 30, 0),
                Record(at(22, 6), PencapState.Vertical.value, 30, 0),
                Record(at(22, 8), PencapState.Sleep.value, 30, 0)), kept = 6)
        val work = stored(WorkRecordModel::class.java, pencap.modelNumber)
        // The first work record ends at minute 2, the last record before the unset clock, not at
        // the unset time.
        assertEquals(Date(at(22, 2) * 1000L), work[0].endTime)
        // The next record from a set clock opens a new work record.
        assertEquals(listOf(Date(at(22, 6) * 1000L), Date(at(22, 8) * 1000L)), listOf(work[1].startTime, work[1].endTime))
    }

    // Records after the cut-off (2026-02-01) are stored and shown as synced, but give no work.
    @Test
    fun recordsAfterCutOffGiveNoWater() {
        val (pencap, controller) = connect(listOf(
                Record(at(10, -1, Calendar.FEBRUARY), PencapState.Normal.value, 30, 0),
                Record(at(10, 0, Calendar.FEBRUARY), PencapState.Vertical.value, 30, 0),
                Record(at(10, 10, Calendar.FEBRUARY), PencapState.Normal.value, 30, 0),
                Record(at(10, 12, Calendar.FEBRUARY), PencapState.Sleep.value, 30, 0)))
        // The sync time follows the last record even though nothing after the cut-off counts.
        assertEquals(Date(at(10, 12, Calendar.FEBRUARY) * 1000L), controller.syncTimeObservable.blockingFirst())
        assertEquals(0, stored(WorkRecordModel::class.java, pencap.modelNumber).size)
        assertEquals(0, stored(WaterModel::class.java, pencap.modelNumber).size)
    }

    // State to rank, and the battery rank's hysteresis: Low below 430, High again only above 470.
    @Test
    fun statusRanks() {
        val (pencap, controller) = connect()
        // The status before any notification reads battery 0; statuses are debounced for 200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        assertEquals(Rank.Low, controller.batteryRank)
        // Sends one status, waits past the 200 ms debounce and checks all three ranks; each
        // message names the state or battery, so a failure shows which step broke.
        fun status(state: PencapState, battery: Int, handle: Rank, sitting: Rank, batteryRank: Rank) {
            pencap.notifyStatus(state.value, 30, battery)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            assertEquals("handle $state", handle, controller.pencapState)
            assertEquals("sitting $state", sitting, controller.sittingRank)
            assertEquals("battery $battery", batteryRank, controller.batteryRank)
        }
        // Battery trace: it starts Low. 470 is not above 470, so it stays Low; 471 goes High. 430
        // is not below 430, so it stays High; 429 goes Low. 450 lies between and keeps Low.
        status(PencapState.Vertical, 470, Rank.High, Rank.High, Rank.Low)
        status(PencapState.HandleWarning, 471, Rank.Low, Rank.High, Rank.High)
        status(PencapState.SittingWarning, 430, Rank.Low, Rank.Low, Rank.High)
        status(PencapState.Pressed, 429, Rank.Low, Rank.Low, Rank.Low)
        status(PencapState.Horizontal, 450, Rank.None, Rank.None, Rank.Low)
    }

    // Settings from the pen cap: interval below 2 reads 0 and above 6 reads 6, an unknown handle
    // code reads Medium, sitting codes above 1500 read Low, above 1050 Medium, others High.
    @Test
    fun settingsDecodingBounds() {
        val (pencap, controller) = connect()
        // Sets the raw values on the simulated pen cap, notifies them, idles, then compares the
        // decoded Settings through assertEquals, which relies on Settings' equals.
        fun settings(interval: Int, handle: Int, sitting: Int, expected: Settings) {
            pencap.interval = interval
            pencap.handleSensitiveness = handle
            pencap.sittingSensitiveness = sitting
            pencap.notifySettings()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(expected, controller.pencapClient!!.pencapServiceHandler.getSettings())
        }
        // Each row sits on a boundary: intervals 1, 2, 6 and 7, and sitting codes 1501, 1500, 1051
        // and 1050. Handle codes read 0 as Low, 1 as Medium and 2 as High, and 7, unknown, as
        // Medium.
        settings(1, 7, 1501, Settings(0, SittingSensitiveness.Low, HandleSensitiveness.Medium))
        settings(2, 0, 1500, Settings(2, SittingSensitiveness.Medium, HandleSensitiveness.Low))
        settings(6, 2, 1051, Settings(6, SittingSensitiveness.Medium, HandleSensitiveness.High))
        settings(7, 1, 1050, Settings(6, SittingSensitiveness.High, HandleSensitiveness.Medium))
    }
}

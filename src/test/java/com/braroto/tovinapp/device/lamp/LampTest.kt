/*
 * Drives the lamp features end to end against SimulatedLamp instances. A controller is added
 * through DeviceControllerManager, the lamp advertises, and the app connects and syncs its records
 * into Realm. Screens are then built with Robolectric, and their views and the lamp's fields are
 * read back. Each test runs with Bluetooth on, location permission granted and the first start set
 * to 1 January, and afterward removes all controllers so the next test starts with an empty list.
 * Because BLE traffic and storage finish on other threads, the tests advance the looper clock and
 * sleep briefly (settle, waitFor) instead of asserting right after an action.
 */
package com.braroto.tovinapp.device.lamp

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.braroto.tovinapp.R
import com.braroto.tovinapp.device.ble.Client
import com.braroto.tovinapp.device.ble.ClientManager
import com.braroto.tovinapp.device.controller.DeviceControllerManager
import com.braroto.tovinapp.device.lamp.controller.LampClient
import com.braroto.tovinapp.device.lamp.controller.LampController
import com.braroto.tovinapp.device.lamp.controller.LampController.LampState
import com.braroto.tovinapp.device.lamp.controller.LampServiceHandler
import com.braroto.tovinapp.device.lamp.controller.LampServiceHandler.DistanceStandard
import com.braroto.tovinapp.device.lamp.model.LampRecordModel
import com.braroto.tovinapp.device.lamp.view.LampInformationActivity
import com.braroto.tovinapp.device.lamp.view.LampRecordDataActivity
import com.braroto.tovinapp.device.lamp.view.LampSettingActivity
import com.braroto.tovinapp.device.lamp.view.LampViewHold
import com.braroto.tovinapp.device.lamp.view.LampWorkRecordAdapter
import com.braroto.tovinapp.device.model.DeviceModel
import com.braroto.tovinapp.device.model.WorkRecordModel
import com.braroto.tovinapp.garden.model.SunshineModel
import com.braroto.tovinapp.model.MainRealm
import com.braroto.tovinapp.model.Preferences
import com.braroto.tovinapp.stubs.AccountServer
import com.braroto.tovinapp.stubs.SimulatedDevice
import com.braroto.tovinapp.stubs.SimulatedDevice.Record
import com.braroto.tovinapp.stubs.SimulatedLamp
import com.braroto.tovinapp.ui.MainActivity
import com.braroto.tovinapp.waitFor
import com.github.mikephil.charting.charts.CombinedChart
import io.realm.RealmObject
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog

/**
 * The lamp's card, screens, sync and firmware upgrade on the simulated lamp, then the rules they
 * rest on. Records that make statistics are dated January 2026, after a first start on 2026-01-01
 * and before the cut-off (2026-02-01).
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class LampTest {
    /**
     * State codes as the lamp sends them in records and status notifications.
     */
    private val normal = LampRecordModel.State.Normal.value
    private val idle = LampRecordModel.State.Idle.value
    private val warning = LampRecordModel.State.Warning.value

    @Before
    fun setUp() {
        AccountServer.shared
        // BluetoothLeScanner is null while the adapter is off, and then no scan would start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // BLE scan results on Android need a location permission, so it is granted up front.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // jan returns seconds, while firstStartupTime holds milliseconds, hence the factor of
        // 1000.
        Preferences.firstStartupTime = jan(1, 0, 0) * 1000L
        // Touched so the manager is set up before the first step of a test.
        DeviceControllerManager.deviceControllers
        settle()
    }

    @After
    fun tearDown() {
        // A copy is iterated because each remove changes the manager's own list.
        DeviceControllerManager.deviceControllers.toList().forEach { DeviceControllerManager.remove(it) }
        settle()
    }

    /** Seconds since the epoch of a local time in January 2026. */
    private fun jan(day: Int, hour: Int, minute: Int) =
            (Calendar.getInstance().apply { clear(); set(2026, Calendar.JANUARY, day, hour, minute) }.timeInMillis / 1000).toInt()

    /**
     * Every helper record shares the same two trailing values, so records differ only in time and
     * state.
     */
    private fun rec(day: Int, hour: Int, minute: Int, state: Int) = Record(jan(day, hour, minute), state, 40, 300)

    /**
     * The address and model number both end in n as two digits; for example, n = 14 with hardware
     * 'D' gives the model number SL001D0000014.
     */
    private fun lamp(n: Int, vararg records: Record, hardware: Char = 'B') =
            SimulatedLamp("00:11:22:33:44:%02d".format(n), "SL001${hardware}00000%02d".format(n)).apply { this.records += records }

    /**
     * Each round moves the looper clock by 60 ms and then sleeps 20 ms of real time, so results
     * from BLE and storage threads can be posted and run.
     */
    private fun settle(times: Int = 1) = repeat(times) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
        Thread.sleep(20)
    }

    /**
     * The new controller is taken as the last one in the list, which relies on add appending it.
     */
    private fun add(lamp: SimulatedLamp, name: String = "台灯"): LampController {
        DeviceControllerManager.add(name, lamp.modelNumber, DeviceModel.Type.Lamp)
        return DeviceControllerManager.deviceControllers.last() as LampController
    }

    /** Adds the lamp, lets it advertise and waits until it is connected and synced. */
    private fun connect(lamp: SimulatedLamp, name: String = "台灯") = add(lamp, name).also { controller ->
        lamp.advertise()
        // Done only when the lamp is connected and Realm holds as many records for this model
        // number as the lamp has.
        waitFor(step = Duration.ofMillis(60)) { controller.lampStateObservable.blockingFirst() == LampState.Connected && stored<LampRecordModel>(lamp).size == lamp.records.size }
    }

    /**
     * Matches by model number, so records of the other lamps in a test are not counted.
     */
    private inline fun <reified T : RealmObject> stored(lamp: SimulatedLamp) =
            MainRealm.realm.where(T::class.java).equalTo("deviceModelNumber", lamp.modelNumber).findAll()

    /**
     * setup runs the activity through create, start and resume; three rounds of settle let the
     * device list fill.
     */
    private fun mainActivity() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle(3) }

    private fun card(activity: MainActivity, controller: LampController): View {
        settle(3)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // The list position is the controller's index in the manager, which holds only while the
        // list shows controllers in manager order.
        return (list.findViewHolderForAdapterPosition(DeviceControllerManager.deviceControllers.indexOf(controller)) as LampViewHold).cardViewRoot
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.text(id: Int) = window.decorView.text(id)

    /**
     * The settings screen finds its controller through the position extra, which is the same
     * index.
     */
    private fun settingScreen(controller: LampController) = Robolectric.buildActivity(LampSettingActivity::class.java,
            Intent().putExtra("position", DeviceControllerManager.deviceControllers.indexOf(controller))).setup().get().also { settle(3) }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun confirm() {
        // Taps the positive button of the most recently shown dialog, then lets its work run.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
    }

    @Test
    fun connectsSyncsAndBuildsWorkRecordsOnlyFromRecordsBeforeTheCutOff() {
        val now = (System.currentTimeMillis() / 1000).toInt()
        // Four records on 10 January (idle at 7:50, normal at 8:00 and 8:25, idle at 8:40) and two
        // records from an hour or two ago, six in all.
        val lamp = lamp(12, rec(10, 7, 50, idle), rec(10, 8, 0, normal), rec(10, 8, 25, normal), rec(10, 8, 40, idle),
                Record(now - 7200, normal, 40, 300), Record(now - 3600, idle, 40, 300))
        val activity = mainActivity()
        val controller = add(lamp, "书桌台灯")
        val states = mutableListOf<LampState>()
        controller.lampStateObservable.subscribe { states += it }
        lamp.advertise()
        // The states are collected from before advertising, so every step of the connection is
        // seen.
        waitFor(step = Duration.ofMillis(60)) { stored<LampRecordModel>(lamp).size == 6 && states.last() == LampState.Connected }

        // The lamp passes through SyncRecord and settles on Connected.
        assertEquals(listOf(LampState.SyncRecord, LampState.Connected), states.takeLast(2))
        // January's work record gets one sunshine per full ten minutes; today's records are
        // stored and synced but make no work record.
        val workRecord = stored<WorkRecordModel>(lamp).single()
        // The work record starts at the first normal record (8:00), not at the idle one at 7:50,
        // and ends at the idle record at 8:40.
        assertEquals(Date(jan(10, 8, 0) * 1000L), workRecord.startTime)
        assertEquals(Date(jan(10, 8, 40) * 1000L), workRecord.endTime)
        assertEquals(3, workRecord.sunshineCount)
        assertEquals(3, stored<SunshineModel>(lamp).size)
        // The sync time is the time of the newest synced record, not the moment of the sync.
        assertEquals(Date((now - 3600) * 1000L), controller.syncTimeObservable.blockingFirst())
        assertEquals(0L, controller.todayWorkTimeObservable.blockingFirst())

        val card = card(activity, controller)
        assertEquals("书桌台灯", card.text(R.id.textName))
        // The card shows 0 sunshine and 0 days, even though January holds three sunshines and a
        // work record.
        assertEquals("0个阳光", card.text(R.id.textSunshine))
        assertEquals("0天", card.text(R.id.textDays))
        // The status arrives as a notification, hence the wait; distance 25 shows as near and
        // luminance 300 as good.
        lamp.notifyStatus(distance = 25, luminance = 300)
        waitFor(step = Duration.ofMillis(60)) { card.text(R.id.textDistance) == "近" }
        assertEquals("良好", card.text(R.id.textLightness))
    }

    @Test
    fun doubleTapOnTheNameTurnsTheNightLightOnAndOff() {
        val lamp = lamp(13)
        val activity = mainActivity()
        val controller = connect(lamp)
        val name = card(activity, controller).findViewById<TextView>(R.id.textName)
        // Before the lamp's first status, a double tap turns the night light off.
        name.performClick()
        name.performClick()
        settle(12)
        // With no status received yet, a double tap switches the night light off.
        assertEquals(0, lamp.nightBrightness)
        lamp.notifyStatus()
        // Once a status exists, each double tap toggles: first on to the lamp's
        // nightLightBrightness, then off to 0, and the handler's cached status follows each time.
        for (expected in listOf(lamp.nightLightBrightness, 0)) {
            name.performClick()
            name.performClick()
            settle(12)
            assertEquals(expected, lamp.nightBrightness)
            assertEquals(expected, controller.lampClient!!.lampServiceHandler.status!!.nightBrightness)
        }
        // No screen opens, so a double tap never also counts as the single tap that opens the
        // information screen.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun settingsShowTheLampAndWriteToIt() {
        val lamp = lamp(14, hardware = 'D').apply { firmwareRevision = "1.2" }
        val controller = connect(lamp)
        val screen = settingScreen(controller)
        assertEquals("已连接", screen.text(R.id.textConnectionStatus))
        assertEquals(lamp.modelNumber, screen.text(R.id.textModelNumber))
        assertEquals("1.2", screen.text(R.id.textFirmwareVersion))
        // These are the simulated lamp's settings as read at connection: 45 minutes, music on and
        // medium sitting distance.
        assertEquals("45分钟", screen.text(R.id.textTime))
        assertTrue(screen.findViewById<Switch>(R.id.switchMusic).isChecked)
        assertTrue(screen.findViewById<RadioButton>(R.id.radioSittingMedium).isChecked)
        lamp.notifyStatus(distance = 42, luminance = 350)
        waitFor(step = Duration.ofMillis(60)) { screen.text(R.id.textLuminance) == "350 Lux" }
        assertEquals("42 CM", screen.text(R.id.textDistance))

        val seekBarTime = screen.findViewById<SeekBar>(R.id.seekBarTime)
        // Setting progress does not call onStopTrackingTouch, which is where the time is written,
        // so it is called through the shadow; step 6 reaches the lamp as 30 minutes.
        seekBarTime.progress = 6
        shadowOf(seekBarTime).onSeekBarChangeListener.onStopTrackingTouch(seekBarTime)
        screen.findViewById<Switch>(R.id.switchMusic).performClick()
        screen.findViewById<RadioButton>(R.id.radioSittingHigh).performClick()
        // Switching to manual mode shows the brightness controls that are checked next.
        screen.findViewById<Switch>(R.id.switchManualMode).performClick()
        settle()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layoutBrightnessControl).visibility)
        // Unlike the time bar, this write happens on the progress change itself, and progress 50
        // reaches the lamp as brightness 120.
        screen.findViewById<SeekBar>(R.id.seekBarBrightness).progress = 50
        waitFor(step = Duration.ofMillis(60)) { lamp.brightness == 120 }
        // Turning the music switch off sets mute, the high sitting option sends standard 2, and
        // manual mode is on.
        assertEquals(listOf(30, true, 2, true), listOf(lamp.workTime, lamp.mute, lamp.distanceStandard, lamp.manual))

        // Deleting finishes the screen and removes both the controller and its stored DeviceModel
        // row.
        shadowOf(screen).clickMenuItem(R.id.menu_item_delete)
        assertTrue(screen.isFinishing)
        assertFalse(DeviceControllerManager.deviceControllers.contains(controller))
        assertEquals(0, MainRealm.realm.where(DeviceModel::class.java).equalTo("modelNumber", lamp.modelNumber).findAll().size)
    }

    @Test
    fun firmwareRowSendsTheStoredFirmwareAndRebootsTheLamp() {
        // A 100-byte image holding the bytes 0 to 99, so any reordering or truncation during
        // transfer fails the comparison.
        val image = ByteArray(100) { it.toByte() }
        Preferences.setLampFirmware(1, image)
        Preferences.setLampFirmwareVersion(1, "1.1")
        val lamp = lamp(15)
        val screen = settingScreen(connect(lamp))
        // The row shows the lamp's own version followed by the stored version in parentheses; this
        // lamp's default hardware letter reads firmware slot 1 here.
        assertEquals("1.0 -> (1.1)", screen.text(R.id.textFirmwareVersion))

        screen.findViewById<View>(R.id.layoutFirmwareVersion).performClick()
        // Confirming starts the upgrade, and a progress dialog stays up while the image is sent.
        confirm()
        val progress = ShadowDialog.getLatestDialog() as ProgressDialog
        assertTrue(progress.isShowing)
        // The upgrade ends with exactly one reboot, after which the lamp holds the whole image,
        // the progress reads 100 and the dialog is gone.
        waitFor(step = Duration.ofMillis(60)) { lamp.rebootCount == 1 }
        assertArrayEquals(image, lamp.installedFirmware)
        assertEquals(100, progress.progress)
        assertFalse(progress.isShowing)
    }

    @Test
    fun tapOnTheNameOpensInformationWithRenameAndRemove() {
        // An 11-minute run on 11 January (normal at 8:00, idle at 8:11), which the information
        // screen shows as one sunshine.
        val lamp = lamp(16, rec(11, 8, 0, idle), rec(11, 8, 0, normal), rec(11, 8, 11, idle))
        val activity = mainActivity()
        val controller = connect(lamp, "台灯一")
        // A single tap followed by 720 ms of looper time opens the information screen.
        card(activity, controller).findViewById<TextView>(R.id.textName).performClick()
        settle(12)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(LampInformationActivity::class.java.name, intent.component!!.className)

        val screen = Robolectric.buildActivity(LampInformationActivity::class.java, intent).setup().get()
        assertEquals("台灯一", screen.text(R.id.textName))
        assertEquals(lamp.modelNumber, screen.text(R.id.textModelNumber))
        // The creation date is shown in the local format pattern used here.
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(controller.model.createTime), screen.text(R.id.textCreateDate))
        assertEquals("1", screen.text(R.id.textSunshineCount))

        screen.findViewById<View>(R.id.layoutName).performClick()
        // Types the new name into the rename dialog; confirming updates the screen, the stored
        // model and the card.
        dialog().findViewById<EditText>(R.id.textName)!!.setText("台灯二")
        confirm()
        assertEquals("台灯二", screen.text(R.id.textName))
        assertEquals("台灯二", controller.model.name)
        assertEquals("台灯二", card(activity, controller).text(R.id.textName))

        screen.findViewById<View>(R.id.layoutRemove).performClick()
        confirm()
        assertTrue(screen.isFinishing)
        assertFalse(DeviceControllerManager.deviceControllers.contains(controller))
    }

    /** Stores a work record as an earlier sync left it (syncs after the cut-off make none). */
    private fun storeWorkRecord(lamp: SimulatedLamp, start: Date, minutes: Int, warnings: Int = 0, open: Boolean = false) {
        MainRealm.realm.executeTransaction { realm ->
            realm.copyToRealm(WorkRecordModel().apply {
                // Keys come from MainRealm's counter, so records stored by several calls never
                // share a key.
                primaryKey = MainRealm.getNextWorkRecordPrimaryKey()
                deviceModelNumber = lamp.modelNumber
                startTime = start
                statisticTime = start
                // The sync time is the start plus the minutes; for example, 19:00 plus 30 gives
                // 19:30. A closed record ends then, and an open one has no end time.
                syncTime = Date(start.time + minutes * 60000L)
                endTime = if (open) null else syncTime
                warningCount = warnings
            })
        }
    }

    @Test
    fun daysCardChartsSixtyDaysAndATappedDayListsItsWorkRecords() {
        val lamp = lamp(17)
        val activity = mainActivity()
        val controller = add(lamp)
        // Three days ago at 19:00; the records below start at 19:00 (30 minutes, 2 warnings),
        // 20:00 (45 minutes, 1 warning) and 21:00 (still open).
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -3); set(Calendar.HOUR_OF_DAY, 19); set(Calendar.MINUTE, 0) }
        storeWorkRecord(lamp, day.time, 30, 2)
        storeWorkRecord(lamp, Date(day.timeInMillis + 3600000), 45, 1)
        storeWorkRecord(lamp, Date(day.timeInMillis + 7200000), 0, open = true)

        card(activity, controller).findViewById<View>(R.id.cardViewDays).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(LampRecordDataActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(LampRecordDataActivity::class.java, intent).setup().get()
        settle(3)
        val chart = screen.findViewById<CombinedChart>(R.id.combinedChart)
        val bars = chart.data.barData.dataSets[0].values
        // 61 bars run up to today, so index 60 is today and index 57 is three days ago.
        assertEquals(61, bars.size)
        // The three records give 30 + 45 + 0 = 75 minutes for that day.
        assertEquals(75f, bars[57].y)
        assertEquals(3f, chart.data.lineData.dataSets[0].values[57].y)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // The list stays empty until a day is tapped.
        assertEquals(0, list.adapter!!.itemCount)

        // A tap in the middle of the last seven days hits the bar of three days ago.
        val time = SystemClock.uptimeMillis()
        // A down event and an up event at the same time and place form one tap.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            chart.dispatchTouchEvent(MotionEvent.obtain(time, time, action, chart.width / 2f, chart.height / 2f, 0))
        }
        settle(3)
        assertEquals(3, list.adapter!!.itemCount)
        // Position 1 is the 20:00 record, so the rows are in start order.
        val holder = list.findViewHolderForAdapterPosition(1) as LampWorkRecordAdapter.WorkRecordViewHold
        val row = holder.itemView
        assertEquals(listOf("20:00", "20:45", "1"), listOf(row.text(R.id.textStartTime), row.text(R.id.textEndTime), row.text(R.id.textWarningCount)))
        // The row reused for the record still open shows no end time.
        (list.adapter as LampWorkRecordAdapter).onBindViewHolder(holder, 2)
        assertEquals(listOf("21:00", ""), listOf(row.text(R.id.textStartTime), row.text(R.id.textEndTime)))
    }

    @Test
    fun aFailedReadOrConnectionAttemptDoesNotStopTheSync() {
        // The first read of this lamp's connection fails.
        val lamp = lamp(25, rec(13, 9, 0, idle), rec(13, 9, 0, normal)).apply { failedReads = 1 }
        connect(lamp)
        // This lamp was found by an earlier scan; its first connection attempt fails.
        val found = lamp(26, rec(13, 9, 0, idle), rec(13, 9, 0, normal)).apply { failedConnections = 1 }
        // Subscribing starts a scan, so ClientManager meets the lamp before it is added;
        // stopDiscover then stops the scan because no other subscriber is left.
        val scan = ClientManager.discoverClient().subscribe()
        found.advertise()
        ClientManager.stopDiscover(scan)
        // The lamp is added after ClientManager already knows it, and it must still reach
        // Connected with both records stored.
        val controller = add(found)
        waitFor(step = Duration.ofMillis(60)) { controller.lampStateObservable.blockingFirst() == LampState.Connected && stored<LampRecordModel>(found).size == 2 }
    }

    @Test
    fun aRecordFromAnUnsetClockClosesTheOpenWorkRecord() {
        // Record(600, …) has a time 600 seconds after the epoch, so it comes from a lamp whose
        // clock is unset; it falls between the 8:25 and 9:00 records.
        val lamp = lamp(27, rec(15, 8, 0, idle), rec(15, 8, 0, normal), rec(15, 8, 25, normal),
                Record(600, normal, 40, 300), rec(15, 9, 0, normal))
        connect(lamp)
        val workRecords = stored<WorkRecordModel>(lamp)
        // The first work record ends at 8:25, the last record before the unset clock.
        assertEquals(Date(jan(15, 8, 25) * 1000L), workRecords[0].endTime)
        // The next record from a set clock opens a new work record.
        assertEquals(listOf(Date(jan(15, 9, 0) * 1000L), null), listOf(workRecords[1].startTime, workRecords[1].endTime))
    }

    @Test
    fun syncResumesFromTheExpectedIdAfterAWrongIdAndDropsRepeatedIds() {
        val lamp = lamp(21, rec(14, 9, 0, normal), rec(14, 9, 1, normal), rec(14, 9, 2, normal)).apply { firstRecordId = 10 }
        // A LampClient is built straight from the scan result, bypassing the controller, so the
        // record handler can be driven directly.
        val client = LampClient.create(RuntimeEnvironment.getApplication(), lamp.scanResult())!!
        client.connect()
        waitFor(step = Duration.ofMillis(60)) { client.stateObservable.blockingFirst() == Client.State.Connected }
        client.discoverServices()
        settle()
        val handler = client.lampRecordServiceHandler
        val ids = mutableListOf<Int>()
        handler.recordObservable.subscribe { ids += it.id }
        var completed = false
        handler.sync(10, 15, true).subscribe({}, {}, { completed = true })
        // The lamp sends 10..12 now; 13..15 are recorded later and 14 arrives ahead of its turn.
        lamp.records += listOf(rec(14, 9, 3, normal), rec(14, 9, 4, normal), rec(14, 9, 5, normal))
        // A hand-built 14-byte record (4-byte id, 4-byte time and three 2-byte fields,
        // little-endian) for id 14, delivered before 13.
        handler.dataHandler.onUpdate(SimulatedDevice.littleEndian(14).putInt(14).putInt(jan(14, 9, 4))
                .putShort(normal.toShort()).putShort(40).putShort(300).array())
        settle(3)
        // Each id from 10 to 15 arrives once and in order, so the early 14 is neither kept early
        // nor repeated.
        assertEquals((10..15).toList(), ids)
        // The sync completes once the last requested id has arrived.
        assertTrue(completed)
    }

    @Test
    fun sunshineComesPerFullTenMinutesAndAWarningRestartsTheCount() {
        val lamp = lamp(22, rec(12, 9, 0, idle), rec(12, 9, 0, normal), rec(12, 9, 10, normal),
                rec(12, 9, 15, warning), rec(12, 9, 24, normal), rec(12, 9, 35, idle))
        connect(lamp)
        val workRecord = stored<WorkRecordModel>(lamp).single()
        // The 9:15 warning is counted once, and two sunshines are gained, at 9:15 and 9:35.
        assertEquals(listOf(1, 2), listOf(workRecord.warningCount, workRecord.sunshineCount))
        assertEquals(Date(jan(12, 9, 35) * 1000L), workRecord.endTime)
        assertEquals(listOf(Date(jan(12, 9, 15) * 1000L), Date(jan(12, 9, 35) * 1000L)), stored<SunshineModel>(lamp).map { it.GainTime })
    }

    @Test
    fun streakCountsDaysBackFromTodayAndTodaysTimeAndSunshineShowOnTheCard() {
        val lamp = lamp(23)
        val activity = mainActivity()
        val controller = add(lamp)
        // Today at 00:00:01, so shifting back by whole days keeps each record inside its own day.
        val today = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 1) }
        // Records today (two), one day ago, two days ago and four days ago; the missing third day
        // ends the streak at 3.
        for (daysAgo in listOf(4, 2, 1, 0, 0)) {
            storeWorkRecord(lamp, Date(today.timeInMillis - daysAgo * 86400000L), 1)
        }
        MainRealm.realm.executeTransaction { realm ->
            realm.copyToRealm(SunshineModel().apply { DeviceModelNumber = lamp.modelNumber; GainTime = today.time })
        }
        val card = card(activity, controller)
        assertEquals(3, controller.continuousDays)
        assertEquals("3天", card.text(R.id.textDays))
        // Today's two one-minute records give 120, so today's work time is counted in seconds; the
        // one sunshine stored for today shows on the card.
        waitFor(step = Duration.ofMillis(60)) { card.text(R.id.textSunshine) == "1个阳光" && controller.todayWorkTimeObservable.blockingFirst() == 120L }
    }

    @Test
    fun statusAndSettingsFollowTheLampByteLayouts() {
        val lamp = lamp(24)
        val handler = connect(lamp).lampClient!!.lampServiceHandler
        // Set before the notification, so the status must carry the night brightness as well as
        // the values passed in.
        lamp.nightBrightness = 17
        // The negative acceleration checks that the field is read as signed.
        lamp.notifyStatus(state = warning, distance = 33, luminance = 520, accX = -7, accY = 12, accZ = 980)
        lamp.apply { luminanceThreshold = 150; mute = true; workTime = 40; manual = true; distanceStandard = 0 }
        lamp.notifySettings()
        settle()
        assertEquals(LampServiceHandler.Status(warning, 17, 33, 520, -7, 12, 980), handler.status)
        // Distance standard 0 is read as DistanceStandard.Low, while the high sitting option in
        // the settings test sends 2.
        assertEquals(LampServiceHandler.Settings(150, true, 40, true, DistanceStandard.Low), handler.settingsObservable.blockingFirst())
    }
}

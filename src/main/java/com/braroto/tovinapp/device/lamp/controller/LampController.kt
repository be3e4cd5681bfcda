/*
 * Tracks one lamp, matched by model number, over a Bluetooth link and turns its readings into
 * stored records and live values. Construction first looks for the lamp client, then loads the
 * last stored lamp and work records and sets up store queries that keep the streak and today's
 * totals current. Once the client reports its services found, record batches are written in
 * background store transactions through addRecord, which opens, extends and closes work records
 * and grants sunshine. At the same time, debounced lamp status updates feed distance, luminance
 * and the sunshine earned by the open work record. All Rx results are observed on the main thread,
 * and each value is published through a BehaviorSubject, so a new subscriber gets the latest value
 * at once.
 */
package com.braroto.tovinapp.device.lamp.controller

import android.util.Log

import com.braroto.tovinapp.MainApplication
import com.braroto.tovinapp.device.ble.Client
import com.braroto.tovinapp.device.ble.ClientManager
import com.braroto.tovinapp.device.controller.DeviceController
import com.braroto.tovinapp.device.lamp.model.LampRecordModel
import com.braroto.tovinapp.device.model.DeviceModel
import com.braroto.tovinapp.device.model.WorkRecordModel
import com.braroto.tovinapp.garden.model.SunshineModel
import com.braroto.tovinapp.model.MainRealm
import com.braroto.tovinapp.model.Preferences
import com.braroto.tovinapp.util.days
import com.braroto.tovinapp.util.startOfDay

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults
import io.realm.Sort

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.properties.Delegates

/**
 * Each instance serves the device whose modelNumber it was built with; every store query and
 * discovered client is filtered by that number.
 */
class LampController(model: DeviceModel): DeviceController(model) {
    companion object {
        val defaultName = "我的台灯"
        /**
         * One sunshine is granted per full ten minutes of work, counted in milliseconds, from a
         * work record's statisticTime.
         */
        const val sunshineTime = 10 * 60 * 1000
        private const val TAG = "LampController"
        private val formatter = SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault())
    }

    /**
     * Connection progress as published to the UI: None until first disconnect or error, Scanning
     * while searching again, Connecting after the link is up, Connected once services are found,
     * and SyncRecord while stored records are pulled from the lamp.
     */
    enum class LampState {
        None,
        Scanning,
        Connecting,
        Connected,
        SyncRecord,
    }

    /**
     * Set only by discover when a client with the same model number is found; cleared on
     * disconnect or connect error so that discover will accept a new client.
     */
    var lampClient: LampClient? = null

    private val lampStateSubject: BehaviorSubject<LampState> = BehaviorSubject.createDefault(LampState.None)
    /**
     * Holds the date of the newest record seen; the epoch value means nothing has been synced yet.
     */
    private var syncTimeSubject: BehaviorSubject<Date> = BehaviorSubject.createDefault(Date(0))
    private var syncProgressSubject: BehaviorSubject<Int> = BehaviorSubject.createDefault(0)

    private var todayWorkTimeSubject = BehaviorSubject.createDefault(0L)
    /**
     * Sum in seconds of today's work records; the subject below republishes it after each recount.
     */
    private var todayWorkTime = 0L
    private var todaySunshineSubject = BehaviorSubject.createDefault(0)

    private var continuousDaysSubject = BehaviorSubject.createDefault(0)

    private var currentWorkTimeSubject = BehaviorSubject.createDefault(0L)
    private var currentGoodWorkTimeSubject = BehaviorSubject.createDefault(0L)
    private var distanceSubject = BehaviorSubject.createDefault(0)
    private var luminanceSubject = BehaviorSubject.createDefault(0)

    val lampStateObservable: Observable<LampState>
        get() = lampStateSubject
    val syncTimeObservable: Observable<Date>
        get() = syncTimeSubject
    val syncProgressObservable: Observable<Int>
        get() = syncProgressSubject

    val todayWorkTimeObservable: Observable<Long>
        get() = todayWorkTimeSubject

    val todaySunshineObservable: Observable<Int>
        get() = todaySunshineSubject
    val todaySunshine: Int
        get() = todaySunshineSubject.value!!

    val continuousDaysObservable: Observable<Int>
        get() = continuousDaysSubject
    val continuousDays: Int
        get() = continuousDaysSubject.value!!

    val currentWorkTimeObservable: Observable<Long>
        get() = currentWorkTimeSubject
    val currentWorkTime: Long
        get() = currentWorkTimeSubject.value!!

    val currentGoodWorkTimeObservable: Observable<Long>
        get() = currentGoodWorkTimeSubject
    val currentGoodWorkTime: Long
        get() = currentGoodWorkTimeSubject.value!!

    val distanceObservable: Observable<Int>
        get() = distanceSubject
    val luminanceObservable: Observable<Int>
        get() = luminanceSubject

    /**
     * Detached copy of the last lamp record handled; addRecord compares new records against its
     * date and id, and onLampRecordStatusUpdated uses its id to choose where a sync starts.
     */
    private var lastRecord: LampRecordModel? = null
    /**
     * Detached copy of the work record addRecord is extending, or null when none is open; set to
     * null once the record gets an endTime.
     */
    private var lastWorkRecord: WorkRecordModel? = null
    /**
     * Date of the last rebuild of today's queries; the epoch start value makes the first
     * activation differ from it.
     */
    private var activeTime: Date = Date(0)
    /**
     * Read with a non-null assertion, so constructing the controller throws if the device model
     * has no model number.
     */
    private var modelNumber: String = model.modelNumber!!
    private var todayWorkRecordResults: RealmResults<WorkRecordModel>? = null
    private var todaySunshineResults: RealmResults<SunshineModel>? = null
    /**
     * Managed object from today's live query, so transactions on the main store can change it in
     * place in onLampStatusUpdated.
     */
    private var todayLastWorkRecord: WorkRecordModel? = null

    private var discoverClientDisposable: Disposable? = null
    private var stateDisposable: Disposable? = null
    private var applicationStateDisposable: Disposable? = null
    private var recordStatusDisposable: Disposable? = null
    private var recordDataDisposable: Disposable? = null
    private var lampStatusDisposable: Disposable? = null
    private var syncProgressDisposable: Disposable? = null

    /**
     * Work records of this device, newest start first; its listener recomputes the continuous-days
     * streak after every change.
     */
    var workRecordSortedResults: RealmResults<WorkRecordModel> by Delegates.notNull()

    /**
     * Lamp records dated before the app's first start time are treated as having no valid clock.
     */
    private val invalidStartTime: Date = Date(Preferences.firstStartupTime)
    private val invalidEndTime: Date
    init {
        Log.d(TAG, "invalidStartTime: ${invalidStartTime}")
        val calendar = Calendar.getInstance()
        // Calendar months are zero-based, so the month argument here is counted from zero; records
        // after this bound are stored but never counted as work.
        calendar.set(2026, 1, 1, 0, 0, 0)
        invalidEndTime = calendar.time

        // Discovery runs before the stored state loads, so a client already found is connected at
        // once.
        discover()

        // This query has no sort, so the last element is simply the last one returned; its date
        // seeds the sync time shown before any new data arrives.
        val result = MainRealm.realm.where(LampRecordModel::class.java)
                .equalTo("deviceModelNumber", modelNumber)
                .findAll()

        if (result.isNotEmpty()) {
            lastRecord = MainRealm.realm.copyFromRealm(result.last()!!)
            syncTimeSubject.onNext(result.last()!!.date)
        }

        val workRecordResults = MainRealm.realm.where(WorkRecordModel::class.java)
                .equalTo("deviceModelNumber", modelNumber)
                .findAll()

        if (workRecordResults.isNotEmpty()) {
            lastWorkRecord = MainRealm.realm.copyFromRealm(workRecordResults.last()!!)
        }

        // The query runs asynchronously, so the streak is first computed when its listener fires,
        // not in this constructor.
        workRecordSortedResults = MainRealm.realm.where(WorkRecordModel::class.java)
                .equalTo("deviceModelNumber", modelNumber)
                .findAllSortedAsync("startTime", Sort.DESCENDING)

        workRecordSortedResults.addChangeListener(object : RealmChangeListener<RealmResults<WorkRecordModel>> {
            override fun onChange(workRecordResults: RealmResults<WorkRecordModel>) {
                Log.d(TAG, "workRecordSortedResults ChangeListener: ${workRecordResults.size}")
                if (workRecordResults.isEmpty()) {
                    continuousDaysSubject.onNext(0)
                    Log.d(TAG, "workRecordResults.isEmpty continuousDays = 0")
                } else {
                    // Count consecutive days with work records, newest first
                    var day = 0
                    // Example with today as day 100 and records newest first on days 100, 100, 99,
                    // 97: the first check gives 1, both day-100 records are skipped as equal, 99
                    // makes 2, and 97 breaks, so the streak is 2. If the newest record were on day
                    // 99, the first check adds nothing and the loop counts 99 as 1.
                    var lastDay = Date().days()
                    if (lastDay == workRecordResults[0]!!.startTime!!.days()) {
                        day += 1
                    }

                    for (workRecord in workRecordResults) {
                        Log.d(TAG, "continuousDays for workRecord: ${formatter.format(workRecord.startTime!!)}")
                        val d = workRecord.startTime!!.days()
                        if (lastDay == d+1) {
                            day += 1
                            lastDay = d
                        } else if (lastDay == d) {
                        } else {
                            break
                        }
                    }
                    continuousDaysSubject.onNext(day)
                    Log.d(TAG, "continuousDays: $day")
                }
            }
        })

        // Today's queries depend on the current day, so they are rebuilt on activation rather than
        // once at construction.
        applicationStateDisposable = MainApplication.instance.applicationStateSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<MainApplication.ApplicationState> {
                    override fun accept(applicationState: MainApplication.ApplicationState?) {
                        Log.i(TAG, "applicationState: $applicationState")
                        when (applicationState) {
                            MainApplication.ApplicationState.Active -> {
                                val date = Date()
                                // The today queries are rebuilt only when the app becomes active
                                // on a different day than the last rebuild; the first activation
                                // builds them.
                                if (date.startOfDay() != activeTime.startOfDay()) {
                                    activeTime = date
                                    updateTodayQuery()
                                }
                            }
                            else -> {
                            }
                        }
                    }
                })
    }

    /**
     * Swaps both today queries for new ones starting after midnight today; the old listeners are
     * removed first so that yesterday's results stop publishing into the same subjects.
     */
    private fun updateTodayQuery() {
        Log.d(TAG, "updateTodayQuery")

        todayWorkRecordResults?.removeChangeListener(todayWorkRecordResultsListener)

        todayWorkRecordResults = MainRealm.realm.where(WorkRecordModel::class.java)
                .equalTo("deviceModelNumber", model.modelNumber!!)
                .greaterThan("startTime", Date().startOfDay())
                .findAllAsync()

        todayWorkRecordResults?.addChangeListener(todayWorkRecordResultsListener)

        todaySunshineResults?.removeChangeListener(todaySunshineResultsListener)

        todaySunshineResults = MainRealm.realm.where(SunshineModel::class.java)
                .equalTo("deviceModelNumber", model.modelNumber!!)
                .greaterThan("gainTime", Date().startOfDay())
                .findAllAsync()

        this.todaySunshineResults?.addChangeListener(todaySunshineResultsListener)
    }

    /**
     * Recounts from scratch on every change, so deleted or edited records are reflected without
     * keeping a running total.
     */
    private val todayWorkRecordResultsListener = object : RealmChangeListener<RealmResults<WorkRecordModel>> {
        override fun onChange(workRecordResults: RealmResults<WorkRecordModel>) {
            todayWorkTime = 0
            for (workRecord in workRecordResults) {
                // Each record adds whole seconds between its start and its last sync; a record
                // from 9:00 synced at 9:30 adds 1800.
                todayWorkTime += ((workRecord.syncTime!!.time - workRecord.startTime!!.time) / 1000).toInt()
            }
            Log.i(TAG, "todayWorkRecordResults todayWorkTime: $todayWorkTime")
            todayWorkTimeSubject.onNext(todayWorkTime)

            // The last element of today's results is taken as the record still being worked on;
            // onLampStatusUpdated reads it for live sunshine.
            todayLastWorkRecord = workRecordResults.lastOrNull()
        }
    }

    /**
     * Today's sunshine is simply the number of sunshine rows gained since midnight.
     */
    private val todaySunshineResultsListener = object : RealmChangeListener<RealmResults<SunshineModel>> {
        override fun onChange(sunshineResults: RealmResults<SunshineModel>) {
            Log.d(TAG, "todaySunshineResultsListener updated: ${sunshineResults.size}")
            todaySunshineSubject.onNext(sunshineResults.size)
        }
    }

    /**
     * Drops the client and stops both discovery and connection-state updates before the device is
     * removed.
     */
    override fun willRemove() {
        lampClient?.disconnect()
        lampClient = null
        ClientManager.stopDiscover(discoverClientDisposable)
        stateDisposable?.dispose()
    }

    override val isConnected: Boolean
        get() = false

    /**
     * Tries clients that were already discovered first; only if none matches does it subscribe to
     * new discoveries, and a match there is ignored once a client is already set.
     */
    fun discover() {
        var found = false
        // The null check skips the whole list when a client is already held, so a second discover
        // call does not replace it.
        for (client in ClientManager.discoveredClients) {
            if (lampClient != null) {
                continue
            }
            if (client is LampClient && client.modelNumber == model.modelNumber) {
                Log.d(TAG, "discover lamp client: ${client.modelNumber}")
                lampClient = client
                found = true

                onDiscover()
                break
            }
        }
        if (!found) {
            discoverClientDisposable = ClientManager.discoverClient()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        if (lampClient != null) {
                            return@subscribe
                        }

                        if (it is LampClient && it.modelNumber == model.modelNumber) {
                            Log.d(TAG, "discover lamp client: ${it.modelNumber}")
                            lampClient = it
                            onDiscover()
                        }
                    }
        }
    }

    /**
     * Starts the connection and follows the client's state; each state below moves
     * lampStateSubject and sets up or tears down the subscriptions that depend on the link.
     */
    fun onDiscover() {
        Log.d(TAG, "discover lamp client: ${lampClient?.modelNumber}")

        lampClient?.connect()

        stateDisposable = lampClient?.stateObservable
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : Consumer<Client.State> {
                    override fun accept(state: Client.State?) {
                        Log.d(TAG, "lamp: ${lampClient?.modelNumber}, state: $state")
                        when (state) {
                            // All link-bound subscriptions are dropped before discover runs again,
                            // so a new client never shares them with the lost one.
                            Client.State.Disconnected -> {
                                lampClient = null
                                lampStateSubject.onNext(LampState.Scanning)
                                stateDisposable?.dispose()
                                stateDisposable = null
                                recordStatusDisposable?.dispose()
                                recordStatusDisposable = null
                                recordDataDisposable?.dispose()
                                recordDataDisposable = null
                                lampStatusDisposable?.dispose()
                                lampStatusDisposable = null
                                discover()
                            }
                            // Only the state subscription exists yet when connecting fails, so
                            // only it is disposed before searching again.
                            Client.State.ConnectingError -> {
                                lampClient = null
                                lampStateSubject.onNext(LampState.Scanning)
                                stateDisposable?.dispose()
                                stateDisposable = null
                                discover()
                            }
                            // Services must be discovered before the record and lamp handlers can
                            // be used, so GattDiscovered, not Connected, starts the data
                            // subscriptions.
                            Client.State.Connected -> {
                                lampClient?.discoverServices()
                                lampStateSubject.onNext(LampState.Connecting)
                            }
                            // Discovery is stopped only now, when the lamp is fully usable, so a
                            // failed connection can still fall back to the running scan.
                            Client.State.GattDiscovered -> {
                                ClientManager.stopDiscover(discoverClientDisposable)
                                discoverClientDisposable = null

                                lampStateSubject.onNext(LampState.Connected)

                                recordStatusDisposable = lampClient?.lampRecordServiceHandler?.statusObservable
                                            ?.observeOn(AndroidSchedulers.mainThread())
                                            ?.subscribe {
                                                onLampRecordStatusUpdated(it)
                                            }
                                // Records arriving within each 100 ms window are gathered on the
                                // io scheduler, so a burst is written in one transaction instead
                                // of one per record.
                                recordDataDisposable = lampClient?.lampRecordServiceHandler?.recordObservable
                                    ?.buffer(100, TimeUnit.MILLISECONDS, Schedulers.io())
                                    ?.observeOn(AndroidSchedulers.mainThread())
                                            ?.subscribe {
                                                if (it.isEmpty()) {
                                                    return@subscribe
                                                }

                                                // addRecord runs on the background store and handles
                                                // the batch in arrival order, since each record is
                                                // checked against the one before it.
                                                MainRealm.realm.executeTransactionAsync { asyncRealm: Realm ->
                                                    for (lampRecord in it) {
                                                        addRecord(asyncRealm, lampRecord)
                                                    }
                                                }
                                            }

                                // Debouncing keeps only the last status of a burst that has a 200
                                // ms gap after it, which limits the sunshine transactions done in
                                // onLampStatusUpdated.
                                lampStatusDisposable = lampClient?.lampServiceHandler?.statusObservable
                                        ?.observeOn(AndroidSchedulers.mainThread())
                                        ?.debounce(200, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                                        ?.subscribe {
                                            onLampStatusUpdated(it)
                                        }
                            }
                            else -> {
                            }
                        }
                    }
                })
    }

    /**
     * Does nothing without a client.
     */
    fun toggleNightLight() {
        if (lampClient == null) {
            return
        }

        val status = lampClient?.lampServiceHandler?.status
        // A known status with zero night brightness turns the night light on; any other case,
        // including no status yet, turns it off.
        if (status != null && status.nightBrightness == 0) {
            lampClient?.lampServiceHandler?.turnOnNightLight()
        } else {
            lampClient?.lampServiceHandler?.turnOffNightLight()
        }
    }

    /**
     * Picks the range of record ids to pull from the lamp, from start up to next minus one, and
     * reports sync progress until it completes.
     */
    private fun onLampRecordStatusUpdated(status: LampRecordServiceHandler.Status) {
        Log.d(TAG, "onLampRecordStatusUpdated: $status")

        // A range of one id or fewer is logged and not synced.
        if (status.next - status.start <= 1) {
            Log.e(TAG, "((status.next - status.start) <= 1)")
            return
        }

        var start = -1
        val end = status.next - 1

        // Without a stored record the sync starts at the lamp's first id; otherwise it starts at
        // the last stored id while that is below end. For start 0, next 50 and a last stored id of
        // 30, ids 30 to 49 are requested; with a last stored id of 49 nothing is synced.
        if (lastRecord == null) {
            start = status.start
        } else if (lastRecord!!.id < end) {
            start = lastRecord!!.id
        }

        if (start >= 0) {
            lampStateSubject.onNext(LampState.SyncRecord)

            // The records themselves arrive through recordObservable; this stream only carries
            // progress values and the end of the sync.
            syncProgressDisposable = lampClient?.lampRecordServiceHandler?.sync(start, end, true)
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe({
                        Log.i(TAG, "sync progress: $it")
                        syncProgressSubject.onNext(it)
                    }, {
                        Log.i(TAG, "sync progress error: $it")
                        syncProgressDisposable?.dispose()
                        syncProgressDisposable = null
                    }, {
                        Log.i(TAG, "sync completed")
                        lampStateSubject.onNext(LampState.Connected)
                        syncProgressDisposable?.dispose()
                        syncProgressDisposable = null
                    })
        }
    }

    /**
     * Publishes distance and luminance, then grants sunshine live for today's open work record so
     * the UI need not wait for the next synced record.
     */
    private fun onLampStatusUpdated(status: LampServiceHandler.Status) {
        distanceSubject.onNext(status.distance)
        luminanceSubject.onNext(status.luminance)

        // An open record with a statisticTime earns sunshine; an open one without it or a closed
        // one only resets the good work time to zero.
        todayLastWorkRecord?.let { workRecord ->
            if (workRecord.endTime == null &&
                    workRecord.statisticTime != null) {
                var statisticTime = workRecord.statisticTime!!
                // With statisticTime at 12:00 and the time now 12:25, two sunshines are granted at
                // 12:10 and 12:20; the strict comparison means exactly ten minutes does not yet
                // count.
                while (Date().time - statisticTime.time > sunshineTime) {
                    statisticTime = Date(statisticTime.time + sunshineTime)

                    MainRealm.realm.executeTransaction({
                        workRecord.sunshineCount += 1

                        val sunshine = SunshineModel()
                        sunshine.deviceModelNumber = model.modelNumber!!
                        sunshine.gainTime = Date()
                        sunshine.syncTime = Date()
                        sunshine.source = SunshineModel.Source.Lamp.value
                        MainRealm.realm.copyToRealm(sunshine)

                        Log.i(TAG, "Got sunshine at: ${formatter.format(workRecord.statisticTime)}")
                    })
                }

                // statisticTime is written only when it moved, which saves an empty transaction on
                // most status updates.
                if (statisticTime != workRecord.statisticTime) {
                    MainRealm.realm.executeTransaction({
                        workRecord.statisticTime = statisticTime
                    })
                }

                // Time worked since the last granted sunshine, in milliseconds; in the example
                // above it is five minutes.
                val goodWorkTime = Date().time - statisticTime.time
                currentGoodWorkTimeSubject.onNext(goodWorkTime)
            } else if (workRecord.endTime == null) {
                Log.d(TAG, "statisticTime == null")
                // Zero is published only when the value differs, so subscribers are not notified
                // on every status.
                if (currentGoodWorkTime != 0L) {
                    currentGoodWorkTimeSubject.onNext(0)
                }
            } else {
                Log.d(TAG, "workRecord.endTime != null")
                if (currentGoodWorkTime != 0L) {
                    currentGoodWorkTimeSubject.onNext(0)
                }
            }
        }
    }

    /**
     * Runs inside a background transaction for each lamp record in a batch; it stores the record
     * and then moves the work-record state by the record's state and date.
     */
    fun addRecord(asyncRealm: Realm, lampRecord: LampRecordServiceHandler.Record) {
        Log.i(TAG, "addRecord record async: $lampRecord")

        // The lamp reports time in seconds since the epoch, and Date takes milliseconds.
        val date = Date(lampRecord.time * 1000L)
        val record = LampRecordModel()
        record.deviceModelNumber = modelNumber
        record.id = lampRecord.id
        record.date = date
        record.state = lampRecord.state
        record.luminance = lampRecord.luminance
        record.distance = lampRecord.distance

        // The very first record of a device is only stored and becomes the reference; it never
        // opens a work record.
        if (lastRecord == null) {
            if (record.date.after(invalidStartTime)) {
                syncTimeSubject.onNext(record.date)
            }

            lastRecord = record
            asyncRealm.copyToRealm(record)
            Log.i(TAG, "records.isEmpty add first record id:${record.id}")
            return
        }

        // The previous record is kept before lastRecord is replaced, for the date-order check
        // below.
        val preRecord = lastRecord!!
        // The open work record is read again from the store, where onLampStatusUpdated may have
        // credited sunshine to it since this copy was made.
        lastWorkRecord = lastWorkRecord?.let {
            asyncRealm.copyFromRealm(asyncRealm.where(WorkRecordModel::class.java).equalTo("primaryKey", it.primaryKey).findFirst()!!)
        }

        if (record.date.after(invalidStartTime)) {
            syncTimeSubject.onNext(record.date)
        } else {
            // A record with an unset clock is stored with the previous record's date; its own date
            // still sends it to the branch below.
            record.date = lastRecord!!.date
            syncTimeSubject.onNext(record.date)
        }

        lastRecord = record
        asyncRealm.copyToRealm(record)

        // A record with an invalid clock ends any open work record at its last sync time, since
        // the gap after it cannot be measured.
        if (date.before(invalidStartTime)) {
            Log.w(TAG, "record.date.before(invalidStartTime)  id:${record.id}, date: ${formatter.format(record.date)}")

            if (lastWorkRecord == null) {
                return
            }

            lastWorkRecord?.let {
                if (it.endTime == null) {
                    it.endTime = it.syncTime
                    asyncRealm.copyToRealmOrUpdate(it)
                    Log.i(TAG, "complete last unfinished work record endTime: ${formatter.format(it.endTime)}")
                    lastWorkRecord = null
                }
            }

            return
        } else {
            // Records after the fixed bound are kept in the store but do not touch work records.
            if (record.date.after(invalidEndTime)) {
                Log.w(TAG, "record.date.after(invalidEndTime)  id:${record.id}, date: ${formatter.format(record.date)}")
                return
            }
        }

        // A record older than the one before it is stored but skipped, so time never runs
        // backwards inside a work record.
        if (record.date.before(preRecord.date)) {
            Log.w(TAG, "record.date.before(preRecord.date)  id:${record.id}, date: ${formatter.format(record.date)}")
            return
        }

        // Records dated in the future are likewise stored but skipped.
        if (record.date.after(Date())) {
            Log.w(TAG, "record.date.after(Date())  id:${record.id}, date: ${formatter.format(record.date)}")
            return
        }

        val state = record.state

        // An open work record is either closed or extended; without one, only a Normal state
        // starts a new record, and any other state is ignored.
        if (lastWorkRecord != null && lastWorkRecord!!.endTime == null) {
            val workRecord = lastWorkRecord!!

            // Idle, Inhibition and Rest all end work; the record closes at this record's date
            // after any sunshine still owed is granted.
            if (state ==  LampRecordModel.State.Idle.value ||
                state ==  LampRecordModel.State.Inhibition.value ||
                state ==  LampRecordModel.State.Rest.value) {

                workRecord.syncTime = record.date
                workRecord.endTime = record.date
                Log.i(TAG, "End work record ${workRecord}")

                // Sunshine here is dated by the lamp record, not the current time, so synced
                // history is credited when it happened.
                while (record.date.time - workRecord.statisticTime!!.time > sunshineTime) {
                    workRecord.statisticTime = Date(workRecord.statisticTime!!.time + sunshineTime)

                    workRecord.sunshineCount += 1
                    val sunshine = SunshineModel()
                    sunshine.deviceModelNumber = modelNumber
                    sunshine.gainTime = record.date
                    sunshine.syncTime = Date()
                    sunshine.source = SunshineModel.Source.Lamp.value
                    asyncRealm.copyToRealm(sunshine)

                    Log.i(TAG, "Got sunshine at: ${formatter.format(workRecord.statisticTime)}")
                }

                // Clearing the open record means the next Normal record starts a new one.
                lastWorkRecord = null

            } else {
                val workTime = record.date.time - workRecord.startTime!!.time
                workRecord.syncTime = record.date

                // While work continues, each full ten minutes since statisticTime grants one
                // sunshine, as when closing.
                while (record.date.time - workRecord.statisticTime!!.time > sunshineTime) {
                    workRecord.statisticTime = Date(workRecord.statisticTime!!.time + sunshineTime)

                    workRecord.sunshineCount += 1
                    val sunshine = SunshineModel()
                    sunshine.deviceModelNumber = modelNumber
                    sunshine.gainTime = record.date
                    sunshine.syncTime = Date()
                    sunshine.source = SunshineModel.Source.Lamp.value
                    asyncRealm.copyToRealm(sunshine)

                    Log.i(TAG, "Got sunshine at: ${formatter.format(workRecord.statisticTime)}")
                }

                // A Warning counts against the record and restarts the ten-minute count from this
                // record's date, so the time before it earns no further sunshine.
                if (state == LampRecordModel.State.Warning.value) {
                    workRecord.warningCount = workRecord.warningCount + 1
                    workRecord.statisticTime = record.date
                }

                Log.d(TAG, "continue work record id:${record.id}, date: ${formatter.format(record.date)}" +
                        ", workTime: ${workTime / 1000}, warningCount: ${workRecord.warningCount}")
            }
            // The detached copy is written back by primary key, overwriting the stored work
            // record.
            asyncRealm.copyToRealmOrUpdate(workRecord)
        } else if (state == LampRecordModel.State.Normal.value) {
            val workRecord = WorkRecordModel()
            // Primary keys come from MainRealm rather than the lamp, since work records are built
            // by this code and not sent by the device.
            workRecord.primaryKey = MainRealm.getNextWorkRecordPrimaryKey()
            workRecord.deviceModelNumber = modelNumber
            workRecord.startTime = record.date
            workRecord.syncTime = record.date
            workRecord.statisticTime = record.date
            lastWorkRecord = workRecord
            asyncRealm.copyToRealm(workRecord)
            Log.i(TAG, "new work record id:${record.id}, date: ${formatter.format(record.date)}")
        }
    }
}
